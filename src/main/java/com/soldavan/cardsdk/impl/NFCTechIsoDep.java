/*
 * Wraps an Android IsoDep tag as an ICardCommTech so the SDK can exchange APDUs with a contactless
 * card. open() and close() map onto connect() and disconnect(), and connect() makes up to two
 * attempts with 200 ms pauses between them. transceive() passes commands straight to the tag and
 * turns I/O failures into sentinel response arrays. The tag is handed in already discovered, so
 * the seek methods only return fixed codes.
 */
package com.soldavan.cardsdk.impl;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.config.SysConstant;

import java.io.IOException;

public class NFCTechIsoDep implements ICardCommTech {
    private static final String TAG = "NFCTechIsoDep";
    private IsoDep nfcTag = null;

    private Logger logger = Logger.getLogger(NFCTechIsoDep.class);

    public NFCTechIsoDep(IsoDep tag){
        nfcTag = tag;
    }

    @Override
    public synchronized byte[] transceive(byte[] apdu_cmd) {
        byte[] retVal = null;
        try {
            int len = nfcTag.getMaxTransceiveLength();
            logger.i("nfc max len:%d",len);
            retVal = nfcTag.transceive(apdu_cmd);
            return retVal;
        } catch (TagLostException e) {
            e.printStackTrace();
            return Iso7816.Response.ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return Iso7816.Response.ERROR_TRANS;
        }
    }

    @Override
    public int open() {

        try {
            // Any exception is printed, so open() returns 0 whatever connect() does.
            connect();
        } catch (MyException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void close() {
        disconnect();
    }

    /**
     * An already connected tag is closed, left for 200 ms and reconnected. A failed attempt closes
     * the tag, waits 200 ms and tries again. Every exception is caught, so 0 comes back even when
     * both attempts fail; isConnected() is the way to learn the outcome.
     */
    @Override
	public int connect() throws MyException {
        boolean bneedclose = true;
        int try_cnt = 2;
        do{
            try{
                if(nfcTag.isConnected()) {
                    nfcTag.close();
                    Thread.sleep(200);
                    nfcTag.connect();
                    bneedclose = false;
                }
                else
                    nfcTag.connect();
                try_cnt = 0;
                logger.e("nfc connect success");
            }
            catch(Exception e){
                e.printStackTrace();
                logger.e("nfc connect exception");
                // bneedclose turns false after a successful reconnect, or when a close itself
                // fails, so a failing close is not tried again on the second attempt.
                if(bneedclose == true) {
                    try {
                        nfcTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        bneedclose = false;
                    }
                }
                try_cnt--;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }while(try_cnt > 0);
        return 0;
	}

    @Override
    public void disconnect() {
        try {
            nfcTag.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        //if nfcTag is Connected ,isConnected() will return true
        boolean is_connect = false;
        try {
            // Any exception here counts as not connected.
            is_connect =  nfcTag.isConnected();
       }
        catch (Exception e){
            Log.e("Test", "isConected exception");
            e.printStackTrace();
            is_connect =  false;
        }
        return is_connect;
    }

    @Override
    public void setTimeOut(int millsecons) {
        try {
            // Sets the IsoDep transceive timeout in milliseconds; any failure is ignored.
            nfcTag.setTimeout(millsecons);
        } catch (Exception e) {
        }

    }

    @Override
    public String putCardTips() {
        return "未寻到卡片，请将卡片贴于手机背面NFC感应区";
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_NFC;
    }

	@Override
	public int seekCard() {
		return 0;
	}

    @Override
    public int seekCard(int timeOutSecond, XLResponseHandlerInterface responseHandler) {
        logger.e("NFC should not use this method");
        return -1;
    }

    @Override
    public int stopSeekCard() {
        return 0;
    }

    @Override
	public String enCryptData(byte encryptMode, String data) {
        return  Jni.EncryptNetReq( data, data.length());
	}

	@Override
	public String deCryptData(byte decryptMode, String data) throws MyException {
        return  Jni.DecryptNetResp( data, data.length());
	}

    @Override
    public String reputCardTips() {
        return "请移开卡片，重新贴于手机背部NFC区域";
    }

    @Override
    public String getDevId() {
        // Returns null, whereas the USB reader implementation returns an empty string.
        return null;
    }

    @Override
    public int setDevVerKey(String verKey) {
        return 0;
    }

}
