package com.soldavan.cardsdk;

import android.bluetooth.BluetoothDevice;
import android.nfc.Tag;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.soldavan.cardsdk.bean.CardBean;

/**
 * Card operations for one card, bound to a device source through one of the setTag overloads.
 * CardManager holds a single shared instance of it.
 */
public abstract class BaseCard {
    protected String id;
    protected String name;
	protected static final byte[] DFI_MF = new byte[] {0x3F, 0x00};
	protected static final byte[] DFI_EP = new byte[] {0x10, 0x01};
	protected static final byte[] DFN_PSE = new byte[] {0x44, 0x46, 0x30, 0x31};
	protected static final byte[] DFI_PSE = new byte[] {0x10, 0x01};

    /**
     * 解析卡片余额
     * @param data
     */
    protected int parseBalance(final Iso7816.Response data){
		// Needs an OK status word and at least 4 data bytes. The balance is the first 4 bytes as
		// an int, and -1 means it could not be read.
		if (!data.isOkey() || data.size() < 4) {
			return -1;
		}
		return Util.toInt(data.getBytes(), 0, 4);
	}

    /**
     * 设置Tag
     * @param tag
     */
    public abstract void setTag(Tag tag);
    
    /**
     * The BluetoothDevice overload returns a flag. CardManager reads 1 as "device verification
     * needed".
     */
    public abstract int setTag(final BluetoothDevice device);
    /**
     * 设置 金溢Obu 的接口对象
     * @param obu
     * @param isVerifyDev 是否需要设备认证
     */
    public abstract int setTag(final ObuInterface obu, boolean isVerifyDev);

    public abstract void setTag(AidlRFCard rfCardDev);
    public abstract void setTag(String devName);
    
    public abstract void setTag(Reader reader);

    public abstract boolean isConnected();

    /**
     * Returns null by default, so subclasses that support this query must override it.
     */
    public String queryCardInfo1() { return null; }

    /**
     * 读卡
     * @return
     */
    public abstract String read();

    /**
     * 充值
     * @param jsonParams
     * @return
     */
    public abstract String load(String jsonParams, XLResponseHandlerInterface responseHandler);

    /**
     * 充值异常返还金额处理
     * @param cardBean
     * @param strReqSW
     * @param oldbalance
     * @param loadamount
     * @param cardTAC
     * @param onlinesn
     * @param cardNOFromApp
     * @param responseHandler
     * @return
     * @throws MyException
     */
    public abstract int handleLoadFailed(CardBean cardBean, String strReqSW, int oldbalance, int loadamount, String cardTAC, String onlinesn, String cardNOFromApp, XLResponseHandlerInterface responseHandler) throws MyException;
    
    /**
     * 设置寻卡时间
     * @param timeOutSecond
     */
    public abstract void setSeekCardTime(int timeOutSecond);

    /**
     * 寻卡
     * @return
     */
    public abstract int seekCard();

    /**
     * 寻卡
     * @param timeOutSecond 超时时间
     * @param callback 回调函数
     * @return
     */
    public abstract int seekCard(int timeOutSecond, XLResponseHandlerInterface callback);

    /**
     * Stop SeekCard
     * @return
     */
    public abstract int stopSeekCard();

    /**
     * 获取TagID
     * @return
     */
    public abstract int getTagID();

    /**
     * 获取Tag对象
     * @return
     */
    public abstract Iso7816.Tag getTag();

    /**
     * 断开连接
     */
    public abstract void disConnect();
}
