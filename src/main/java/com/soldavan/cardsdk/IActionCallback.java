/*
 * A callback pair for NFC actions, each given the action id and a result string.
 */
package com.soldavan.cardsdk;

/**
 * NFC动作（如读卡）的结果回调
 */
public interface IActionCallback {
	void onSuccess(int actionId, String result);

	void onFailed(int actionId, String result);
}
