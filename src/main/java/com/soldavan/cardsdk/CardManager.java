/*
 * A static front for one shared BaseCard, held in ltkCard. The first device setter (NFC tag, RF
 * card, Bluetooth device, OBU or USB reader) creates a LuTongKa, and later setters pass their
 * device to that same object. Each operation then forwards to the card. Before any setter has run,
 * most operations log an error and return -1, "", false or null, or do nothing. The static
 * initializer builds the NFC tech lists and intent filter that callers use for NFC dispatch.
 */
package com.soldavan.cardsdk;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.soldavan.cardsdk.biz.Response;

import etc.obu.data.DeviceInformation;

/**
 * 卡片管理
 *
 */
public class CardManager {

	static {
		// Any exception here is swallowed, which leaves TECHLISTS and FILTERS null.
		try {
			// Each inner array holds one technology, so a tag that supports any single one of them
			// matches.
			TECHLISTS = new String[][] { { IsoDep.class.getName() },
					{ NfcV.class.getName() }, { NfcF.class.getName() },
					{ MifareClassic.class.getName() },
					{ MifareUltralight.class.getName() },
					{ NfcA.class.getName() }, { NfcB.class.getName() },
					{ Ndef.class.getName() }, { NdefFormatable.class.getName() } };
			FILTERS = new IntentFilter[] { new IntentFilter(
					"android.nfc.action.TECH_DISCOVERED", "*/*") };
		} catch (Exception e) {
			// Ignore.
		}
	}

	private java.util.logging.Logger logger = java.util.logging.Logger.getLogger(CardManager.class.getSimpleName());
	/**
	 * Created lazily by the first setter and never cleared in this class. Every static method
	 * below reads it.
	 */
	private static BaseCard ltkCard = null;
	public static String[][] TECHLISTS;
	public static IntentFilter[] FILTERS;

	/**
	 * Returns null until a setter has run.
	 */
	public static BaseCard getCardInstance() {
		return ltkCard;
	}

	/**
	 * Unlike the methods below, this one has no null guard, so a setter must have run first.
	 */
	public static String query1() throws MyException {
		return ltkCard.queryCardInfo1();
	}

	/** 设置NFC返回的Tag对象 */
	public static void setNFCTagOnNewIntent(Parcelable parcelable) {
		// The parcelable must be an android.nfc.Tag, or the cast throws ClassCastException.
		Tag tag = (Tag) parcelable;
		// In each setter, both branches call setTag. The only difference is that the card is
		// created first when none exists.
		if (ltkCard == null) {
			// create card
			ltkCard = new LuTongKa();
			ltkCard.setTag(tag);
		} else {
			ltkCard.setTag(tag);
		}
		Log.i("CardManager", "setNFCTagOnNewIntent inVoke~~~");
	}

	/** 设置中正RFCard设备 */
	public static void setCentermRFCardDev(final AidlRFCard rfCardDev) {
		if (ltkCard == null) {
			// create card
			ltkCard = new LuTongKa();
			ltkCard.setTag(rfCardDev);
		} else {
			ltkCard.setTag(rfCardDev);
		}
		Log.i("CardManager", "setCentermRFCardDev inVoke~~~");
	}

	/** 设置BluetoothDevice对象 */
	public static DeviceEtc setBluetoothDev(final BluetoothDevice device) {
		int flag = 0;
		if (ltkCard == null) {
			// create card
			ltkCard = new LuTongKa();
			flag = ltkCard.setTag(device);
		} else {
			flag = ltkCard.setTag(device);
		}

		DeviceEtc dev = new DeviceEtc();
		// A setTag result of exactly 1 means verification is needed. Any other value means it is
		// not.
		dev.isNeedVerify = (flag == 1);
		// The device id comes from the card's Iso7816.Tag, or is an empty string when there is no
		// tag.
		Iso7816.Tag tag = getTag();
		if( tag != null ) {
			dev.mDevId = tag.getDevId();
			Log.i("CardManager", "setBluetoothDev inVoke~~~");
		}
		else {
			dev.mDevId = "";
			Log.e("CardManager", "setBluetoothDev Tag is null~~~");
		}
		return dev;
	}

	/** 设置金溢OBU对象 */
	public static DeviceEtc setBluetoothDev(final ObuInterface gvObu) {
		int flag = 0;
		DeviceEtc dev = new DeviceEtc();
		
		// Here the need for verification is decided from the device info before setTag runs, the
		// reverse of the BluetoothDevice overload.
		DeviceInformation devInfo = gvObu.getDeviceInformation();
		// When there is no device info, mDevId and isNeedVerify are not set by this method.
		if( devInfo != null ) {
			dev.mDevId = devInfo.Sn;
			// VerId is parsed as a decimal int. For example, "150" gives 150, which is below 200,
			// so no verification; "200" requires it. A non-numeric value throws
			// NumberFormatException out of this method.
			int devVerId = Integer.valueOf( devInfo.VerId );
			if( devVerId < 200 ) {
				dev.isNeedVerify = false;
				Log.e("CardManager", "金溢老设备");
			}
			else {
				dev.isNeedVerify = true;
				Log.e("CardManager", "金溢新设备");
			}
		}

		if (ltkCard == null) {
			// create card
			ltkCard = new LuTongKa();
			flag = ltkCard.setTag(gvObu, dev.isNeedVerify);
		} else {
			flag = ltkCard.setTag(gvObu, dev.isNeedVerify);
		}
		Log.i("CardManager", "setBluetoothDev ObuInterface inVoke~~~");
		return dev;
	}

	/** 设置读卡器对象 */
	public static void initUsbDev(final UsbDevice device, Reader reader) {
		if (ltkCard == null) {
			// create card
			ltkCard = new LuTongKa();
			ltkCard.setTag(reader);
		} else {
			ltkCard.setTag(reader);
		}
		Log.i("CardManager", "initUsbDev Reader inVoke~~~");
	}

	/**
	 * 离线读卡
	 *
	 * @throws MyException
	 *             异常信息
	 */
	public static String offLineRead() throws MyException {
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return "";
		}
		return ltkCard.read();
	}

	/**
	 * 判断是否，连接
	 * 
	 * @return
	 */
	public static boolean isConnected() {
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return false;
		}
		return ltkCard.isConnected();
	}

	/**
	 * 联网充值
	 *
	 * @throws MyException
	 *             异常
	 */
	public static String load(String jsonParams, XLResponseHandlerInterface responseHandler)
			throws MyException {
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return "";
		}
		return ltkCard.load(jsonParams, responseHandler);
	}

	/**
	 * 寻卡超时时间 单位秒
	 *
	 * @param timeOutSecond
	 */
	public static void setSeekCardTime(int timeOutSecond) {
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return;
		}
		ltkCard.setSeekCardTime(timeOutSecond);
	}

	/**
	 * 寻卡
	 */
	public static int seekCard() {
		// If no card exists, the -1 falls into AutoReadTimerTask's error branch because it is
		// neither 1 nor 0.
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return -1;
		}
		return ltkCard.seekCard();
	}

	/**
	 * 寻卡
	 *
	 * @param timeOutSecond 超时时间
	 * @param responseHandler 回调函数
	 */
	public static int seekCard(int timeOutSecond, CardSDKAsyncResponseHandler responseHandler) {
		// With no card, the failure goes both to the handler and out as -1, so responseHandler
		// must not be null.
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			Response resp = new Response();
			resp.setResult(-1);
			resp.setDesc("please init tag first");
			responseHandler.sendFailureMessage(resp.toString());
			return -1;
		}
		return ltkCard.seekCard(timeOutSecond, responseHandler);
	}

	/**
	 * Stop SeekCard
	 */
	public static int stopSeekCard() {
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return -1;
		}
		return ltkCard.stopSeekCard();
	}
	
	public static int getTagID() {
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return -1;
		}
		return ltkCard.getTagID();
	}

	/**
	 * 获取Tag对象
	 * @return Tag对象
	 */
	public static Iso7816.Tag getTag() {
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return null;
		} else {
			return ltkCard.getTag();
		}
	}

	/**
	 * 断开连接
	 */
	public static void disConnect() {
		// With no card this is a no-op, so AutoReadTimerTask's finally block can call it at any
		// time.
		if (ltkCard == null) {
			Log.e("CardManager", "please init tag first");
			return;
		}
		ltkCard.disConnect();
	}

}
