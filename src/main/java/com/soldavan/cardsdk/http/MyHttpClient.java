/*
 * Sends HTTP POST requests through Apache HttpClient and returns a 200 response body as one
 * string. doSDKSafePost wraps doPost: it encrypts the parameters with Ciphertext into a msg query
 * value, then decrypts the reply. Only the logger and timeout are shared between calls, so
 * concurrent calls each use their own client and connection manager.
 */
package com.soldavan.cardsdk.http;

import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.utils.Ciphertext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * One shared instance; each doPost makes its own client and shuts it down when done.
 */
public class MyHttpClient {
	/**
	 * Milliseconds. doPost uses it as both the connect timeout and the socket read timeout, so
	 * each is 20000 ms.
	 */
	private static int TIMEOUT = 20 * 1000;

	private static Logger logger = Logger.getLogger(MyHttpClient.class);
	
	private static MyHttpClient mClient = new MyHttpClient();
	
	private MyHttpClient(){
	}
	
	public static MyHttpClient instance(){
		return mClient;
	}
	
	/**
	 * The request has no body; all data travels in reqUrl. Lines are joined without separators, so
	 * a body "a\nb" comes back as "ab". Any status other than 200 aborts the request and throws a
	 * bare IOException.
	 */
	public  String doPost(String reqUrl) throws IOException, Exception{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
		
		HttpPost post = new HttpPost(reqUrl);
		HttpResponse response = null;
		
		BufferedReader reader = null; 
		InputStream is = null;

		String resp = "";
		
		try {
			  					
			response = httpClient.execute(post);
			
			int code = response.getStatusLine().getStatusCode();
			if(code == 200)
			{
				is = response.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder respBuilder = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null){
					respBuilder.append(line);
				}
				resp = respBuilder.toString();
				
				return resp;
			}
			else
			{
				post.abort();
				// With post cleared, the IOException catch below skips a second abort on this path
				// and only logs and rethrows.
				post = null;
				
				logger.e("连接异常 code="+code);
				
				throw new IOException();
			}
			
		} 
		catch(IOException e){
			if(post != null){
				post.abort();
			}
			
			logger.e("连接异常0");
			
			throw e;
		}
		catch (Exception e) {
			if(post != null){
				post.abort();
			}
			
			logger.e("连接异常1");
			
			throw e;
		}
		finally{
			
			logger.i("http post 连接结束，回收端口");
			
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
			// This runs on every exit, including success, so each call shuts down the client it
			// created.
			httpClient.getConnectionManager().shutdown();
		}
		
	}

	
	public  String doSDKSafePost(String reqUrl, String reqParams) throws IOException, Exception{
		String message = "";
		String dec_resp= "";
		try {
			message = Ciphertext.encrypt(reqParams);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		// The encrypted parameters become the msg query value, and the full URL, ciphertext
		// included, goes to the info log.
		String sign_url = reqUrl+"?msg="+message;		
		logger.i("httpclient req sign_url:%s",sign_url);
		
		String resp = doPost(sign_url);
		
		try{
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
}
