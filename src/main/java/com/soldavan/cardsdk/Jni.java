/*
 * Declares static native methods with no Java bodies: version lookup, logging toggle, signing,
 * network request encryption and decryption, DES, certificate fetch, random generation and
 * public-key encryption. Calling any of them before their native code is loaded throws
 * UnsatisfiedLinkError.
 */
package com.soldavan.cardsdk;

public class Jni {

	public static native String getVersion();

	public static native void setLocalUri(String uri);

	public static native void logEnable(int enable);

	public static native String Sign(String signstr);

	public static native String XLNetRequestEx(int bizFlag, String host, int port,
			String workspace, String reqData, int reqLen);

	public static native String EncryptNetReq(String data, int len);

	/**
	 * Among these declarations, only EncryptNetReqEx, DecryptNetResp and DecryptNetRespEx declare
	 * the checked MyException, so callers must catch or rethrow it.
	 */
	public static native String EncryptNetReqEx(String data, int len, String certNo, String signData, String random) throws MyException;

	public static native String DecryptNetResp(String cipher, int len) throws MyException;

	public static native String DecryptNetRespEx(String sessionKey, String cipher, int len) throws MyException;
	
	public static native String EncryptDES(String msg, int len);
	
	public static native String DecryptDES(String msg, int len);
	
	public static native String XLGetOnLineCert(String host, int port,
			String workspace, String reqData, int reqLen);

    public static native void setServModulus(String servModulus);

    public static native String getRandom(int len, String seed);

    public static native String publicEncrypt(int padding, String str, String keyStr);
}
