package com.soldavan.cardsdk;

public class Jni {

	public static native String getVersion();

	public static native void setLocalUri(String uri);

	public static native void logEnable(int enable);

	public static native String Sign(String signstr);

	public static native String XLNetRequestEx(int tmp1, String param1, int param2,
			String requrl, String header, int httpPoolSize);

	public static native String EncryptNetReq(String param, int type);

	public static native String EncryptNetReqEx(String certno, int encryflag, String pubkey, String paramData, String param3) throws MyException;

	public static native String DecryptNetResp(String param, int type) throws MyException;

	public static native String DecryptNetRespEx(String paramData, String param2, int ret) throws MyException;
	
	public static native String EncryptDES(String msg, int key_len);
	
	public static native String DecryptDES(String msg, int key_len);
	
	public static native String XLGetOnLineCert(String param1, int encry,
			String host, String param2, int timeout);

    public static native void setServModulus(String servModulus);

    public static native String getRandom(int len, String type);

    public static native String publicEncrypt(int padding, String str, String keyStr);
}
