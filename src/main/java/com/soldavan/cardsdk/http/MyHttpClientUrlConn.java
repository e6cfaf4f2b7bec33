/*
 * Sends HTTP POST requests through HttpURLConnection and returns a 200 response body.
 * doSDKSafePost adds Ciphertext encryption of the parameters into a msg query value and decrypts
 * the reply. SDKHttpPostEx does not use doPost; it hands the business flag, workspace and
 * parameters to CardSDK.instance().XLNetRequestEx. Both wrappers return an empty string, without
 * sending anything, when their inputs are null or empty.
 */
package com.soldavan.cardsdk.http;

import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.utils.Ciphertext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One shared instance; each doPost opens and closes its own connection.
 */
public class MyHttpClientUrlConn {
	/**
	 * Connect timeout in milliseconds, 10 s; reading the response is bounded by READ_TIMEOUT, 20
	 * s.
	 */
	private static int TIMEOUT = 10 * 1000;
	
	private static int READ_TIMEOUT = 20 * 1000;
	
	private static Logger logger = Logger.getLogger(MyHttpClientUrlConn.class);
	
	private static MyHttpClientUrlConn mClient = new MyHttpClientUrlConn();
	
	private MyHttpClientUrlConn(){
	}
	
	public static MyHttpClientUrlConn instance(){
		return mClient;
	}
	
	public  String doPost(String reqUrl) throws IOException, Exception{
		URL url = new URL(reqUrl);
		
		InputStream is = null;
			
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT); //很重要，设置本次post的超时时间
		conn.setUseCaches(false);
		
		String resp = "";
		// getResponseCode sends the request and waits for the status line. No body is written, so
		// all data travels in the URL.
		int code = conn.getResponseCode();
		
		if (code == 200)
		{
			// 读取响应
			is = conn.getInputStream();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder respBuilder = new StringBuilder();
			String line = null;
			
			try{
				// Lines are joined without separators. On a read failure the stream is closed here
				// and again in finally before the exception propagates.
				while ((line = reader.readLine()) != null)
				{
					respBuilder.append(line);
				}
				
				resp = respBuilder.toString();
				
				return resp;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				is.close();
				throw e;
			}
			finally
			{
				try
				{
					if (is != null)
					{
						is.close();
					}
					conn.disconnect();
				} 
				catch(IOException e)
				{
					e.printStackTrace();
				}
				
			}
		}
		else
		{
			// Any status other than 200, such as 404 or 500, drops the connection and ends in a
			// bare IOException.
			logger.e("连接异常 code="+code);
			conn.disconnect();
			throw new IOException();
		}
	}

		
	public  String doSDKSafePost(String reqUrl, String reqParams) throws IOException, Exception {
		String message = "";
		String dec_resp= "";
		
		// An empty result here means no request was sent; it is not an empty server reply.
		if (reqParams == null || reqParams.equals(""))
		{
			logger.e("Http网络请求参数为空");
			return dec_resp;
		}
		
		try
		{
			message = Ciphertext.encrypt(reqParams);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		String sign_url = reqUrl+"?msg="+message;		
						
		String resp = doPost(sign_url);
		
		try
		{
			dec_resp = Ciphertext.decrypt(resp);
			return dec_resp;	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String desc = "解析Post返回值异常:" + e.getMessage();
			logger.e("%s", desc);
			throw e;
		}
		
	}
	
	
	public String SDKHttpPostEx(int bizFlag, String bizWorkspace, String reqParams) throws IOException, MyException, Exception {
		
		String dec_resp= "";
		
		if (reqParams == null || reqParams.equals(""))
		{
			logger.e("Http网络请求参数为空");
			return dec_resp;
		}
		
		if (bizWorkspace == null || bizWorkspace.equals(""))
		{
			logger.e("业务空间为空");
			return dec_resp;
		}
		
		// A null or empty answer from this call is raised as MyException, so any non-empty string
		// this method returns came from XLNetRequestEx.
		dec_resp = CardSDK.instance().XLNetRequestEx(bizFlag, bizWorkspace, reqParams);
		
		if (dec_resp == null || dec_resp.equals(""))
		{
			throw new MyException("Jni执行网络请求失败");
		}
		else
		{
			return dec_resp;
		}
		
	}
	
	
	
}
