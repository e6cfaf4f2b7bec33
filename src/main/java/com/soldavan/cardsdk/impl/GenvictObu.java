/*
 * Adapts an OBU reached through ObuInterface to the ICardCommTech card interface. Card APDUs are
 * wrapped in a length-prefixed TLV frame and sent with transCommand, and the reply APDU is cut out
 * of the response buffer. getDevId reads the device version and sets isNewDev. That flag decides
 * whether connect runs device authentication with the key from setDevVerKey plus a one-time
 * iccReset step. It also decides whether encryption and decryption go straight to Jni or through
 * OBU signing and private-key decryption. For new devices transceive refuses commands until
 * authentication succeeds, so callers need getDevId, then setDevVerKey, then connect, before
 * transceive.
 */
package com.soldavan.cardsdk.impl;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.recharge.ObuInterface;
import com.genvict.bluetooth.manage.OnCardCheckListener;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.utils.NewDES;
import com.soldavan.cardsdk.utils.StringTools;

import etc.obu.data.DeviceInformation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OBU接口具体实现
 */
public class GenvictObu implements ICardCommTech {
    /**
     * Every card, reset, signing and decryption call goes through this object, and no method
     * checks it for null.
     */
    private ObuInterface mObuInterface = null;

    private Logger logger = Logger.getLogger(GenvictObu.class);
    
    /**
     * Filled from DeviceInformation.VerId in getDevId and parsed as an integer there.
     */
    private String mDevVerID = ""; //金溢设备版本号
    
    /**
     * Set only through setNewDevFlag. Until getDevId sets it, the object acts as an old device:
     * authentication and the A2 step are skipped, and transceive is not gated.
     */
    private volatile boolean isNewDev; //是否为新版设备
    
    /**
     * Becomes true only when intAuthDev returns 0; any other outcome leaves it false, so the next
     * connect tries again.
     */
    private volatile boolean isHadAuthed = false; //标识是否已经做过设备认证，设备认证不需要每次都做
    
    /**
     * Latched by doA2 after the first successful iccReset; a failure leaves it false, so the next
     * doA2 retries.
     */
    private boolean isA2OK = false; //A2指令是否执行成功,设备连接成功后只做一次
    
    /**
     * Starts at -1, so a new device has every transceive refused with ERROR_AUTH until
     * authentication succeeds. A positive failure code is instead returned to the caller as two
     * status bytes.
     */
    private int mExAuthResult = -1; //设备认证结果;0:成功 其他:失败
    
    /**
     * Fed to the MAC in exDevAuth; while it is empty, authentication stops with ERR_RESET_NO_KEY
     * before the device is contacted.
     */
    private String mDevKey = "";

    /**
     * ERR_RESET_NO_KEY and ERR_RESET_NO_MAC are returned by exDevAuth without being stored in
     * mExAuthResult, so transceive keeps reporting the earlier state after them.
     */
    private final int ERR_RESET_NO_KEY = -10; //复位前认证错误-复位无密钥
    private final int ERR_RESET_AUTH = -11; //复位前认证异常
    private final int ERR_RESET_NO_MAC = -12; //复位前认证计算MAC为空异常

    /**
     * Each instance starts as an unauthenticated old device; getDevId must run to detect a new
     * one.
     */
    public GenvictObu(ObuInterface obu) {
        this.mObuInterface = obu;
        isNewDev = false;
        isA2OK = false;
        isHadAuthed = false;
    }
    
    public void setNewDevFlag(boolean isNew){
    	this.isNewDev = isNew;
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_GENVICT_REARVIEW;
    }
       
	/**
	 * Sends one APDU on the A300 channel and returns only the card's reply APDU. It returns null
	 * for an empty command, ERROR_INVALID for a malformed reply and ERROR_EXCEPT if transCommand
	 * throws.
	 */
	@Override
	public byte[] transceive(byte[] cmd) {
		String apdu_cmd = Util.ByteArrayToHexString(cmd); 
		
		if(TextUtils.isEmpty(apdu_cmd)
				|| apdu_cmd.length() % 2 != 0
				){
			logger.e("transceive cmd is invalid:%s", apdu_cmd);
			return null;
		}
		      //设备认证结果检查
		    if(isNewDev && mExAuthResult != 0){
				// Negative results, including the initial -1, map to one fixed error response.
				if(mExAuthResult < 0){
					return Iso7816.Response.ERROR_AUTH;
				}
				// A positive code becomes two bytes: 5 formats as "0005", giving bytes 00 05. A
				// code above 0xFFFF, such as 0x12345, formats to five digits and is cut to "1234".
				String auth_err_code = String.format("%04X", mExAuthResult);
				if(auth_err_code.length() > 4){
					auth_err_code = auth_err_code.substring(0, 4);
				}
				
				byte[] by_auth_err_code = Util.HexStringToByteArray(auth_err_code);
				if(by_auth_err_code == null){
					return Iso7816.Response.ERROR_AUTH2;
				}else{
					return by_auth_err_code;
				}
			}
		    
		    byte[] resData = new byte[390];
		    
			/*
			 * 转换为CPU数据
			 * 发送数据: A300 总长度[2字节小端] 80 TLV长度 01 APDU长度 APDU
			 * 返回数据: 第8字节为APDU响应长度，第9字节起为APDU响应
			 */
			StringBuilder sb_cmd = new StringBuilder("A300");
			StringBuilder sb_tlv = new StringBuilder("80");
			String apdu_len;
			int n = 0;
			// The TLV value covers the 01 tag, the length byte and the APDU, hence two more than
			// the command length.
			int apdu_len_i = cmd.length + 2;
			if(apdu_len_i <= 0xFF){
				apdu_len = String.format("%02X", apdu_len_i);
				n = 1;
			}else{
				apdu_len = String.format("%04X", apdu_len_i);
				n = 2;
			}
			String str_apdu_hex_cmd_len = String.format("%02X", cmd.length);
			// In the short form one byte holds the value length: a 5-byte APDU gives 80 07 01 05
			// followed by the APDU, nine bytes in all.
			if(apdu_len_i < 0x80){
				sb_tlv.append(apdu_len);
				sb_tlv.append("01");
				sb_tlv.append(str_apdu_hex_cmd_len);
				sb_tlv.append(apdu_cmd);
			}else{
				//长长度格式
				int tlv_len = 0x80 + n;
				String str_tlv_len = String.format("%02X", tlv_len);
				sb_tlv.append(str_tlv_len);
				sb_tlv.append(apdu_len);
				sb_tlv.append("01");
				sb_tlv.append(str_apdu_hex_cmd_len);
				sb_tlv.append(apdu_cmd);
			}
			//TLV部分总长度
			short cmd_total_len = (short)(sb_tlv.toString().length() / 2);
			logger.i("cmd total len:%d",cmd_total_len);
			ByteBuffer buffer = ByteBuffer.allocate(2);  
			buffer.order(ByteOrder.LITTLE_ENDIAN);  
			buffer.asShortBuffer().put(cmd_total_len);  
			String little_end_len = Util.ByteArrayToHexString(buffer.array());
			logger.i("小端模式len:%s",little_end_len);
			sb_cmd.append(little_end_len);	
			sb_cmd.append(sb_tlv.toString());
			
			String fullCMD = sb_cmd.toString();
		    String ic_real_resp;
			logger.i("ic cmd:%s", fullCMD);
		    byte[] by_full_cmd = Util.HexStringToByteArray(fullCMD);
			int apdu_01_len = 0;
			byte[] real_apdu = null;
			
		    try {
			    // resData is filled in place, with a little-endian length at offsets 3 and 4 and
			    // the APDU length at offset 8.
			    mObuInterface.transCommand(false, (byte)0, by_full_cmd, by_full_cmd.length, resData);
			    if(null == resData || resData.length < 2){
			    	logger.e("transceive resp is invalid");
			    	return Iso7816.Response.ERROR_INVALID;
			    }
			} catch (Exception e) {
				logger.e("transceive resp is exception:%s", e.getMessage());
		    	return Iso7816.Response.ERROR_EXCEPT;
			}
		    //把resp转换为实际的cpu返回
		    byte status1 = resData[1];
		    String resp_hex_string = Util.ByteArrayToHexString(resData);
		    
		    byte[] by_data_len = new byte[2];
		    by_data_len[0] = resData[3];
		    by_data_len[1] = resData[4];
		    
		    short resp_cmd_len = ByteBuffer.wrap(by_data_len).order(ByteOrder.LITTLE_ENDIAN).getShort();
		    apdu_01_len = resData[8] & 0xFF;
		    // Rejects a stated APDU length that would run past the end of resData before the copy
		    // from offset 9.
		    if(apdu_01_len > resData.length - 9){
		    	logger.e("transceive resp apdu len is invalid:%d", apdu_01_len);
		    	return Iso7816.Response.ERROR_INVALID;
		    }
		    
		    logger.i("resp cmd len:%d, real apdu len:%d", resp_cmd_len, apdu_01_len);
		    real_apdu = new byte[apdu_01_len];
		    System.arraycopy(resData, 9, real_apdu, 0, apdu_01_len);
		    
		    ic_real_resp = Util.ByteArrayToHexString(real_apdu, apdu_01_len);
		    logger.i("real ic resp:%s", ic_real_resp);
		    
			return real_apdu;
	}	
	
	/*
	 * 发送APDU指令
	 * @param channel 0:A300 其他:A400
	 */
	private byte[] transceive(int channel, byte[] cmd){
		// Same framing and parsing as the public transceive, but channel picks the prefix. Errors
		// come back as null, and an exception from transCommand propagates to the caller.
		String apdu_cmd = Util.ByteArrayToHexString(cmd); 
		
		if(TextUtils.isEmpty(apdu_cmd)
				|| apdu_cmd.length() % 2 != 0
				){
			logger.e("transceive cmd is invalid:%s", apdu_cmd);
			return null;
		}
		      //设备认证结果检查
		    if(isNewDev && mExAuthResult != 0){
				if(mExAuthResult < 0){
					return Iso7816.Response.ERROR_AUTH;
				}
				String auth_err_code = String.format("%04X", mExAuthResult);
				if(auth_err_code.length() > 4){
					auth_err_code = auth_err_code.substring(0, 4);
				}
				
				byte[] by_auth_err_code = Util.HexStringToByteArray(auth_err_code);
				if(by_auth_err_code == null){
					return Iso7816.Response.ERROR_AUTH2;
				}else{
					return by_auth_err_code;
				}
			}
		    
		    byte[] resData = new byte[390];
		    
			/*
			 * 转换为CPU数据
			 * 发送数据: A300/A400 总长度[2字节小端] 80 TLV长度 01 APDU长度 APDU
			 * 返回数据: 第8字节为APDU响应长度，第9字节起为APDU响应
			 */
		    StringBuilder sb_cmd = null;
			// enCryptData passes 1, so its select command goes out with A400.
			if(channel == 0){
				sb_cmd = new StringBuilder("A300");
			}else{
				sb_cmd = new StringBuilder("A400");
			}
			
			StringBuilder sb_tlv = new StringBuilder("80");
			String apdu_len;
			int n = 0;
			int apdu_len_i = cmd.length + 2;
			if(apdu_len_i <= 0xFF){
				apdu_len = String.format("%02X", apdu_len_i);
				n = 1;
			}else{
				apdu_len = String.format("%04X", apdu_len_i);
				n = 2;
			}
			String str_apdu_hex_cmd_len = String.format("%02X", cmd.length);
			if(apdu_len_i < 0x80){
				sb_tlv.append(apdu_len);
				sb_tlv.append("01");
				sb_tlv.append(str_apdu_hex_cmd_len);
				sb_tlv.append(apdu_cmd);
			}else{
				//长长度格式
				int tlv_len = 0x80 + n;
				String str_tlv_len = String.format("%02X", tlv_len);
				sb_tlv.append(str_tlv_len);
				sb_tlv.append(apdu_len);
				sb_tlv.append("01");
				sb_tlv.append(str_apdu_hex_cmd_len);
				sb_tlv.append(apdu_cmd);
			}
			//TLV部分总长度
			short cmd_total_len = (short)(sb_tlv.toString().length() / 2);
			logger.i("cmd total len:%d",cmd_total_len);
			ByteBuffer buffer = ByteBuffer.allocate(2);  
			buffer.order(ByteOrder.LITTLE_ENDIAN);  
			buffer.asShortBuffer().put(cmd_total_len);  
			String little_end_len = Util.ByteArrayToHexString(buffer.array());
			logger.i("小端模式len:%s",little_end_len);
			sb_cmd.append(little_end_len);	
			sb_cmd.append(sb_tlv.toString());
			
			String fullCMD = sb_cmd.toString();
		    String ic_real_resp;
			logger.i("ic cmd:%s", fullCMD);
		    byte[] by_full_cmd = Util.HexStringToByteArray(fullCMD);
			int apdu_01_len = 0;
			byte[] real_apdu = null;
			
		    mObuInterface.transCommand(false, (byte)0, by_full_cmd, by_full_cmd.length, resData);
		    if(null == resData || resData.length < 2){
		    	logger.e("transceive resp is invalid");
		    	return null;
		    }
		    
		    //把resp转换为实际的cpu返回
		    byte status1 = resData[1];
		    String resp_hex_string = Util.ByteArrayToHexString(resData);
		    
		    byte[] by_data_len = new byte[2];
		    by_data_len[0] = resData[3];
		    by_data_len[1] = resData[4];
		    
		    short resp_cmd_len = ByteBuffer.wrap(by_data_len).order(ByteOrder.LITTLE_ENDIAN).getShort();
		    apdu_01_len = resData[8] & 0xFF;
		    if(apdu_01_len > resData.length - 9){
		    	logger.e("transceive resp apdu len is invalid:%d", apdu_01_len);
		    	return null;
		    }
		    
		    logger.i("resp cmd len:%d, real apdu len:%d", resp_cmd_len, apdu_01_len);
		    real_apdu = new byte[apdu_01_len];
		    System.arraycopy(resData, 9, real_apdu, 0, apdu_01_len);
		    
		    ic_real_resp = Util.ByteArrayToHexString(real_apdu, apdu_01_len);
		    logger.i("real ic resp:%s", ic_real_resp);
		    
			return real_apdu;
	}

	@Override
	public int open() {
		return 0;
	}
	
	@Override
	public void close(){
		
	}

	@Override
	public int seekCard(int timeout, final XLResponseHandlerInterface xlResponseHandler) {
		// Registers a card-check listener and returns 0 at once, so results arrive later through
		// xlResponseHandler. Status 0 only sends a progress prompt. Any other status runs
		// CardSDK.offlineReadCard inside the callback and reports success when the JSON result
		// field is 0, failure otherwise.
		mObuInterface.startCardCheckListener(true, 1000, new OnCardCheckListener() {

			@Override
			public void onStatusChange(int status) {
				if(status == 0){
					xlResponseHandler.sendPrgressMessage(SDKResultCode.PRG_SEEKING_CARD, "请插卡");
					return;
				}else{
					CardSDK cardSdk = CardSDK.instance();
					xlResponseHandler.sendStartMessage();
					String result = cardSdk.offlineReadCard();
					// A null or empty read, or text that is not JSON, yields a fixed failure JSON
					// with result -1 instead of an exception.
					if (result != null && !result.equals("")) {
						try {
							JSONObject resObj = new JSONObject(result);// 把返回JSON字符串换成一个对象
					        // optInt gives 0 when the result key is missing, so such a reply is
					        // reported as success.
					        int ret = resObj.optInt("result");//执行返回结果
							if (ret != 0) {
								logger.i("调用新的回调函数处理...");
						        xlResponseHandler.sendFailureMessage(result);
							} else {
									logger.i("调用新的回调函数处理...");
							    xlResponseHandler.sendSuccessMessage(result);
							} 
						} catch (JSONException e) {
							   e.printStackTrace();
							   logger.e("解析返回结果JSON异常:%s", result);
						       xlResponseHandler.sendFailureMessage("{\"result\":-1,\"desc\":'解析结果异常',\"data\":''}");
						}
					} else {
					    logger.i("调用新的回调函数处理...");
				        xlResponseHandler.sendFailureMessage("{\"result\":-1,\"desc\":'返回数据为空',\"data\":''}");
					}
				}
				
			}
		});
		return 0;
	}
	
	@Override
    public int stopSeekCard(){
		// Passing false turns card checking off, and the listener given here ignores any status.
		mObuInterface.startCardCheckListener(false, 1000, new OnCardCheckListener() {
			@Override
			public void onStatusChange(int status) {

			}
		});
		return 0;
	}

	@Override
	public int seekCard() {
		return 0;
	}  
	
    /*
     * 复位前A2认证
     */
    private boolean doA2(){
    	// Runs iccReset only for a new device that has not yet passed it. Otherwise it returns
    	// true without contacting the device, so old devices and repeat calls succeed here.
    	if(isNewDev && !isA2OK){
	    	boolean ret = mObuInterface.iccReset();
			if(ret){
				logger.i("A2指令执行成功");
				isA2OK = true;
			}else{
				logger.e("A2指令执行失败");
			}
			return ret;
    	}
		return true;
    }
    
    /*
     * 设备认证
     */
    private int exDevAuth(){

    	// A fresh random from Jni.getRandom is MACed with mDevKey, and the first 8 hex characters
    	// of the MAC go to intAuthDev. The outcome is kept in isHadAuthed and mExAuthResult for
    	// transceive to check.
    	if(isNewDev && !isHadAuthed){
			String seekid = UUID.randomUUID().toString().replaceAll("-", "");
			String random = Jni.getRandom(4, seekid); //JNI取随机数
			Log.e("AUTH", "计算MAC随机数:" + random);
			String mac = null;
			
			if(TextUtils.isEmpty(mDevKey)){
				return ERR_RESET_NO_KEY;
			}
			
		    try {
		    	//计算MAC
				mac = NewDES.PBOC_3DES_MAC(random, mDevKey).substring(0, 8);
		    } catch (Exception e1) {
		    	e1.printStackTrace();
		    	// A MAC failure returns -1 without changing mExAuthResult.
		    	return -1;
		    }
		    
		    if(TextUtils.isEmpty(mac)){
		    	return ERR_RESET_NO_MAC;
		    }
		    
		    Log.e("AUTH", "计算MAC结果:" + mac);
		    
		    //Device设备调用接口
		    int ret = -1;
		    try {
		    	// random.length() / 2 turns hex characters into a byte count.
		    	ret = mObuInterface.intAuthDev(random.length() / 2, random, mac);
			    if(ret == 0){
			    	Log.e("AUTH", "设备认证系统成功:" + ret);
			    	this.isHadAuthed = true;
					this.mExAuthResult = 0;
			    }else{
			    	Log.e("AUTH", "设备认证系统失败:" + ret);
					this.isHadAuthed = false;
					this.mExAuthResult = ret;
			    }
		    	
			} catch (Exception e) {
				// An exception leaves ret at -1 and the state fields unchanged, so a later connect
				// retries.
				Log.e("AUTH", "设备认证异常:" + e);
			}
		    return ret;
    	}else{
    		return 0;
    	}
    }
    
    @Override
    public int connect() throws MyException {
    	// The results of exDevAuth and doA2 are not acted on here: the module is still reset, and
    	// a failed authentication shows up later when transceive refuses commands. Only a nonzero
    	// ModuleReset throws.
    	exDevAuth(); //认证
    	doA2(); //复位前执行A2指令，启动通信（仅执行一次）

		int ret = mObuInterface.ModuleReset((byte)0);
		if(ret == 0){
			Log.e("RESET", "复位成功:" + ret);
		}else{
			Log.e("RESET", "复位失败:" + ret);
			throw new MyException("复位失败");
		}		

		return ret;
    }

    @Override
    public void disconnect() {
    }

	@Override
	public boolean isConnected() {
    	// Connection is judged by a fresh ModuleReset returning 0, so each call resets the module
    	// and may also run the one-time A2 step.
    	doA2();
    	
		int ret = mObuInterface.ModuleReset((byte)0);
		if(ret == 0){
			return true;
		}else{
			return false;
		}
		
	}

	@Override
	public void setTimeOut(int millsecons) {
	}    

	@Override
	public String putCardTips() {
		return "请插卡或检查蓝牙是否连接";
	}

	@Override
	public String enCryptData(byte encryptMode, String data) throws MyException {
		// New devices encrypt entirely in Jni. Old devices build the request from the OBU
		// certificate and a signature the OBU makes over a fresh random.
		if(isNewDev){
			return Jni.EncryptNetReq(data, data.length());
		}
		else{
			String mAppCmd = "00A4000002DF0A";
			// The reply to the DF0A select is only logged, so a failed select does not stop the
			// flow.
			byte[] resp1 = transceive(1, Util.HexStringToByteArray(mAppCmd));
			logger.i("选择ESAM DF0A:%s", Util.ByteArrayToHexString(resp1));		
			
			// The first 38 characters of the certificate are converted from ASCII to BCD to form
			// the certificate id; a shorter certificate string makes substring throw.
			String strASCCERTID = mObuInterface.GetCert().substring(0, 38);
			byte[] strASCII = strASCCERTID.getBytes();
			byte[] bytCERTID = StringTools.ASCII_To_BCD(strASCII, strASCII.length);
			strASCCERTID = new String(bytCERTID);
			
			logger.i("证书号:%s", strASCCERTID);
			
			//取种子
			long start10 = System.currentTimeMillis();
			String seekid = UUID.randomUUID().toString().replaceAll("-", "");
			long end10 = System.currentTimeMillis();
			logger.i("取种子时长 : %d ms", end10 - start10);
			
			//getRandom
			String strRANDOM = Jni.getRandom(4, seekid);
			logger.i("random : %s", strRANDOM);
			
			// The random passes through bcd2Str and is then parsed as hex to give the bytes the
			// OBU signs.
			byte[] strASCIIRANDOM = strRANDOM.getBytes();
			String strACIRANDOM = StringTools.bcd2Str(strASCIIRANDOM);
			byte[] byteTMPRANDOM = Util.HexStringToByteArray(strACIRANDOM);
			
			//DataSign
			byte[] byteSIGNDATA = new byte[128];
			String strSIGNDATA = "";
			
			logger.i("签名原数据 : %s(%d)", strACIRANDOM, byteTMPRANDOM.length);
			// All 128 bytes of the signature buffer are hex-encoded, and a nonzero status throws
			// MyException.
			int status = mObuInterface.GetDataSign(byteTMPRANDOM, byteTMPRANDOM.length, byteSIGNDATA);
			if(status == 0){
				strSIGNDATA = Util.ByteArrayToHexString(byteSIGNDATA);
				logger.i("私钥签名结果:%s", strSIGNDATA);
				
				//encryptData
				strSIGNDATA = Jni.EncryptNetReqEx(data, data.length(), strASCCERTID, strSIGNDATA, strRANDOM);
				logger.i("JNI加密结果:%s", strSIGNDATA);
			}else{
				throw new MyException("OBU签名失败:" + status);
			}
   
			return strSIGNDATA;
		}
	}

	@Override
	public String deCryptData(byte decryptMode, String data) throws MyException {
		// New devices decrypt in Jni. For old devices, the first 256 hex characters (128 bytes)
		// are a key cipher the OBU decrypts with its private key, and the recovered value goes to
		// Jni.DecryptNetRespEx with the full data. Input shorter than 256 characters makes
		// substring throw.
		if(isNewDev){
			return Jni.DecryptNetResp(data, data.length());
		}else{
			int status;
			
			String strKEYCIPHER = data.substring(0, 256);
			byte[] byteKEYCIPHER = Util.HexStringToByteArray(strKEYCIPHER);
			
			byte[] byteDECRYPTEDDATA = new byte[256];
			String strDECRYPTEDDATA = null;		
			
			status = mObuInterface.PrikeyDecypt(byteKEYCIPHER, byteKEYCIPHER.length, byteDECRYPTEDDATA);
			if(status == 0){
				// The decrypted buffer starts with a length byte; the iLEN bytes after it are
				// hex-encoded and then converted from ASCII to BCD.
				int iLEN = byteDECRYPTEDDATA[0] & 0xFF;
				String strTEMP = Util.ByteArrayToHexString(byteDECRYPTEDDATA, 1, iLEN); //ASCII码RANDOM
				byte[] bytTEMP = strTEMP.getBytes();
				byte[] bytTEMP1 = StringTools.ASCII_To_BCD(bytTEMP, strTEMP.length());
				strDECRYPTEDDATA = new String(bytTEMP1); //转换为BCD RANDOM
				logger.i("DEC ASCII len:%d", strTEMP.length());
				logger.i("DEC BCD len:%d", strDECRYPTEDDATA.length());
				
				strDECRYPTEDDATA = Jni.DecryptNetRespEx(strDECRYPTEDDATA, data, data.length());
			}else{
				throw new MyException("OBU私钥解密失败:" + status);
			}
			
			return strDECRYPTEDDATA;
		}
		
	}

	@Override
	public String reputCardTips() {
		return "检测不到卡片，请重新放置鲁通卡";
	}

	@Override
	public String getDevId() {
		String dev_sn = "";
		DeviceInformation di = null;		
		try {
			logger.i("获取金溢设备ID>>>");
			
			int retryCnt = 1;//重试次数
			
			// getDeviceInformation is tried at most twice. retryCnt starts at 1, so a first null
			// sleeps a second and retries, and a second null finds 0 and breaks.
			while(true){
				long start3 = System.currentTimeMillis();
				di = mObuInterface.getDeviceInformation();
				long end3 = System.currentTimeMillis();
				logger.i("getDeviceInformation耗时:%d ms", end3 - start3);
				if(di != null){
					mDevVerID = di.VerId;
					// A VerId that is null or not an integer throws, and getDevId then returns an
					// empty string without setting isNewDev.
					int intDevVerID = Integer.valueOf(mDevVerID);
					logger.i("金溢设备<%s>版本号:%s(%d)", di.Sn, mDevVerID, intDevVerID);
					// Versions below 200 keep the old flow; 200 and above switch to the new flow
					// and run the A2 step at once.
					if(intDevVerID < 200){
						this.setNewDevFlag(false);
						logger.e("金溢老设备");
					}else{
						this.setNewDevFlag(true);
						doA2();
						logger.e("金溢新设备");
					}	
					break;
				}else{
					logger.i("金溢getDeviceInformation is null:%d", retryCnt);
					if(retryCnt-- > 0){
						logger.i("金溢getDeviceInformation is null, retry:%d", retryCnt);
						SystemClock.sleep(1000);	
						continue;
					}else{
						logger.i("金溢getDeviceInformation is null, break, retry:%d", retryCnt);
						break;
					}
				}				
			}
			logger.i("获取金溢设备ID<<<");
		} catch (NullPointerException e) 
		{
			return dev_sn;
		}catch (Exception e){
			return dev_sn;
		}
		// Returns the serial number, or an empty string when both reads gave null.
		return di == null ? "" : di.Sn;
	}
	
	@Override
	public int setDevVerKey(String vkey){
		this.mDevKey = vkey;
		return 0;
	}


}
