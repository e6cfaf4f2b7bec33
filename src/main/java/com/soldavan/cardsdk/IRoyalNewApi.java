/*
 * An app-supplied load request and load confirm, each returning the back end's JSON reply as text.
 */
package com.soldavan.cardsdk;

import com.soldavan.cardsdk.bean.CardBean;

/**
 * 由应用提供的新圈存接口：圈存申请和圈存确认，返回后台应答的JSON字符串
 */
public interface IRoyalNewApi {
	String etcLoadRequest(CardBean cardBean) throws MyException;

	String etcLoadConfirm(int loadResult, CardBean cardBean) throws MyException;
}
