/*
 * Implements ICardCommTech on an AidlRFCard handle passed to the constructor. open, connect,
 * reconnect and disconnect map onto the device's open, reset and halt calls, and transceive passes
 * APDUs through with retries for failed SELECT commands. Encryption and decryption go to the Jni
 * native routines rather than the device. Several interface methods do no work and return 0, null
 * or nothing.
 */
package com.soldavan.cardsdk.impl;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.umeng.analytics.MobclickAgent;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.config.SysConstant;

public class CentermTech implements ICardCommTech{
	
	/**
	 * All device calls go through this handle. open, connect, reconnect, disconnect and
	 * isConnected check it for null before calling the service.
	 */
	private AidlRFCard priRfCardDev_ = null; //私有的非接卡设备操作句柄
	
	private final String TAG = "CentermTech";
	
	public CentermTech(AidlRFCard aidlRFCardDev){
		
		priRfCardDev_ = aidlRFCardDev;
		
	}
	
	/**
	 * Returns the card's reply, or null when every attempt gets null or send throws
	 * RemoteException. Any other exception, including a send on a null handle, yields
	 * Iso7816.Response.ERROR.
	 */
	@Override
	public byte[] transceive(byte[] apdu_cmd) {
		
		try{
		
			byte[] apdu_resp = null;
			
			if (priRfCardDev_ == null)
			{
				Log.e(TAG, "非接设备句柄为空，请先绑定");				
			}
			
			// Retries left. A SELECT (CLA 00, INS A4) that keeps getting null is sent three times
			// as the count goes 2→1→0→-1, with two reconnects in between. Any other command is
			// sent once.
			int retry_cnt = 2;
			
			//重试三次
			
			try{
				while(true)
				{

					Log.d(TAG, "升腾发送apdu start "+retry_cnt);
					
					apdu_resp = priRfCardDev_.send(apdu_cmd);
					if(apdu_resp != null)
					{
						
						Log.d(TAG, "升腾发送apdu end OK...");
						
						break;
					}
					else
					{
						String apduHex = "升腾发送apdu返回NULL, retry:"+retry_cnt+",apdu:" + Util.ByteArrayToHexString(apdu_cmd, 4);
						Log.e(TAG, apduHex);
						
						long start1=System.currentTimeMillis(); 
						// Each null reply is reported to analytics, and the time the report took
						// is logged.
						MobclickAgent.reportError(CardSDK.instance().getAppContext(), apduHex);				
						long end1=System.currentTimeMillis();
						Log.e(TAG, "MobclickAgent.reportError 耗时:" + (end1-start1));	

						//如果发送的是SELECT指令中的0x00A4指令，那么重试，其它直接返回
						if ((apdu_cmd[0]==(byte)0x00) && (apdu_cmd[1]==(byte)0xA4))
						{
							retry_cnt--;
							if (retry_cnt < 0)
							{
								break;
							}
							else
							{
								// Waits 300 ms, then halts and resets the RF module through
								// reconnect before resending the same APDU.
								SystemClock.sleep(300);
								
								Log.e(TAG, "retry to connect...");
								reconnect();
							}
						}
						else
						{
							Log.e(TAG, "不是00A4指令，不重试，直接返回错误");
							break;
						}
					}
				}
			}
			catch(RemoteException re) {
				Log.e(TAG, "priRfCardDev_ send RemoteException");
				re.printStackTrace();
			}
			
			return apdu_resp;
		}
		catch(Exception ex)
		{
			return Iso7816.Response.ERROR;
		}
	}

	@Override
	public int open() {
		try {
			
			if (priRfCardDev_ == null)
			{

				Log.e(TAG, "非接设备句柄为空，请先绑定");
				
				// A missing handle gives -2001; a RemoteException from open gives -1.
				return -2001;
			}
			
			priRfCardDev_.open();
					
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}		
		
		return 0;
	}

	@Override
	public void close() {
		
	}

	@Override
	public int connect() throws MyException {
		try {
						
			if (priRfCardDev_ == null)
			{
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				throw new MyException("非接设备句柄为空，请先绑定");
			}
			
			priRfCardDev_.reset();
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new MyException(e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Halts the RF module, waits 100 ms and resets it. A RemoteException is only printed, so
	 * transceive keeps retrying even if this fails.
	 */
	public void reconnect() {
		try {
			
			if (priRfCardDev_ == null)
			{
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				return;
			}
			
			priRfCardDev_.halt(); //重启非接模块
			
			SystemClock.sleep(100);
			
			priRfCardDev_.reset();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disconnect() {
		try {
			
			if (priRfCardDev_ == null)
			{
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				return;
			}
			
			priRfCardDev_.halt();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isConnected() {
		try {
			
			if (priRfCardDev_ == null)
			{
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				return false;
			}
			
			// Only a status of 1 counts as connected. Any other value, a null handle or a
			// RemoteException gives false.
			byte ret = priRfCardDev_.status();
			if(ret != 1) //返回值为1表示正常，这里取反
			{
				return false;
			}

			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		return false;
	}

	@Override
	public void setTimeOut(int millsecons) {
		
	}

	@Override
	public int getTechTagID() {
		return SysConstant.TECH_TAG_CENTERM;
	}
	
	@Override
	public String putCardTips() {
		return "请将卡片放在设备右上角射频读卡区域";
	}

	/**
	 * Resets the reader before each poll and returns the raw status byte as an int, the same value
	 * isConnected compares with 1. If reset or status throws RemoteException, it returns 0.
	 */
	@Override
	public int seekCard() {
		byte bret=0;
		try {			
			//每次寻卡前重新加载一次
			priRfCardDev_.reset();
						
			bret = priRfCardDev_.status();
			
		} catch (RemoteException e) {
			e.printStackTrace();	
		}
		
		return bret;
	}
	
	@Override
	public String enCryptData(byte encryptMode, String data) {
		// The mode argument is not used; the data and its length in chars go to the native
		// routine.
		return Jni.EncryptNetReq(data, data.length());
	}

	@Override
	public String deCryptData(byte decryptMode, String data)
			throws MyException {
		return Jni.DecryptNetResp(data, data.length());
	}

	@Override
	public int seekCard(int timeOutSecond,
			XLResponseHandlerInterface responseHandler) {
		return 0;
	}

	@Override
	public int stopSeekCard() {
		return 0;
	}

	@Override
	public String reputCardTips() {
		return "请重新将卡片放在射频感应区";
	}

	@Override
	public String getDevId() {
		return null;
	}

	@Override
	public int setDevVerKey(String key) {
		return 0;
	}
	

}
