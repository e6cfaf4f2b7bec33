/*
 * Singleton client that builds JSON requests, posts them with MyHttpClient.doSDKSafePost to paths
 * appended to CardSDK's server URL, and hands the replies back as a Response JSON string, a Map,
 * or a thrown MyException. A reply code of "000000" means success. The static pub_key is pushed to
 * the native layer by initPubKey, and checkUpdate can replace it together with the merchant number
 * and sign key; submitOrder and querySingleOrderSync later return those two values. Online query,
 * order submit, precharge and card load requests are encrypted by buildMsgWithCertEncrypt. The
 * card load reply is decrypted with the Tag captured during that encryption, so encryption must
 * run first. The remaining calls post plain JSON.
 */
package com.soldavan.cardsdk.biz;

import android.text.TextUtils;

import com.soldavan.cardsdk.CardManager;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.LuTongKa;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.bean.CardBean;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.http.MyHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.interfaces.RSAPrivateKey;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器交互，采用单例模式
 */
public class SDKBussinessApi implements SysTestParams, SysConstant,SDKResultCode {
	/**
	 * Created eagerly, and the constructor is private, so every caller shares this one instance,
	 * including its key, merchant and Tag state.
	 */
	private static SDKBussinessApi mBizApi = new SDKBussinessApi();
	private Logger logger = Logger.getLogger(SDKBussinessApi.class);
	/**
	 * Hex modulus handed to Jni.setServModulus. A successful checkUpdate replaces it. The
	 * encrypted business calls check it for null or empty before doing any work.
	 */
	private static String pub_key="cd090c9305b6eb8ea61c66da63e02bf5f42c182f926c518a40f7e5c188500894d8d578c1a45aae7361c73b8f102fe5cdeff2147850df7e50562f8e14743ce45b4b3fb3a3be5f54fca84092b1f71a026d21f850c86472e36811dd2e1e3549ab4d99d354df84dd3b7624c0d021f6a6ea254c0d307ce130e6279e5e6f266ae18935";
	/**
	 * Business ids choose the certificate. Ids 0, 1 and 2 use the native default cert, and 3 uses
	 * the device Tag cert in both buildMsgWithCertEncrypt and parseDecryptRespMsg.
	 */
	private final static int BIZ_ONLINE_QUERY = 0;
	private final static int BIZ_SUBMIT_ORDER = 1;
	private final static int BIZ_PRECHARGE = 2;
	private final static int BIZ_CARD_LOAD = 3;
	RSAPrivateKey priKey;
	/**
	 * Overwritten by checkUpdate's "paymerno" field on success. submitOrder and
	 * querySingleOrderSync copy it out as "partner_id".
	 */
	private String mMerchantNo = "YOUR_MERCHANT_NO";
	/**
	 * Overwritten by checkUpdate's "paykey" field on success and returned as "signKey" alongside
	 * the merchant number.
	 */
	private String mSignKey = "YOUR_SIGN_KEY";
	/**
	 * Written only by the card-load branch of buildMsgWithCertEncrypt and read by the card-load
	 * branch of parseDecryptRespMsg. A reply is therefore decrypted with the Tag from the most
	 * recent card-load encryption.
	 */
	private Iso7816.Tag mTechTag = null;
	private SDKBussinessApi() {
	}

	/**
	 * Loads the current pub_key into native code. Before any checkUpdate this is the built-in
	 * modulus; afterwards it is the server's.
	 */
	public void initPubKey(){
		Jni.setServModulus(pub_key);
	}
	/**
	 * Builds the common header of cardreaderno, username and posid from CardSDK. If a put fails,
	 * the exception is logged and the partly filled object is still returned.
	 */
	private JSONObject baseReqJsonObjBuilder(int bizType){
		JSONObject reqObj = new JSONObject();
		try {
			String termID = CardSDK.instance().getTermID();
			String userName3rd = CardSDK.instance().getUserName3rd();
			reqObj.put("cardreaderno",termID);
			reqObj.put("username", userName3rd);
			reqObj.put("posid",CardSDK.instance().getEtcPosId());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reqObj;
	}
	public static SDKBussinessApi instance() {
		return mBizApi;
	}

	/**
	 * 检查更新，成功时更新服务器公钥和支付商户信息
	 *
	 * @return 结果的JSON字符串
	 */
	public String checkUpdate(int localVersionCode, int osType) {
		// Result is -1 for an empty server URL, a network or parse failure, 16 when the server
		// answers with a code other than "000000", and 0 on success.
		logger.i(">>> checkUpdate E:%d, %d", localVersionCode, osType);
		int result = -1;
		String desc = "";
		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance()
				.getServerUrl());
		// The path is appended directly to the server URL with no separator added, so the
		// configured URL has to end where the path can follow.
		urlBuffer.append("ltkbusiness/appstart");
		String req_url = urlBuffer.toString();
		String dec_resp = "";
		Response response = new Response();

		if (CardSDK.instance().getServerUrl().equals("")) {
			desc = "服务器地址为空";

		} else {
			JSONObject reqObj = new JSONObject();
			try {
				reqObj.put("version", localVersionCode);
				reqObj.put("os", osType);

			} catch (JSONException e) {
				e.printStackTrace();
				desc = "build req json obj exception";
				logger.e("build req json obj exception:%s", e.getMessage());
				// build error response
				response.setResult(result);
				response.setDesc(desc);
				logger.i("<<< checkUpdate X:result:%d, Response:%s", result,
						response.toString());
				return response.toString();
			}

			try {
				// This reply is parsed as plain JSON; it does not go through parseDecryptRespMsg.
				dec_resp = MyHttpClient.instance().doSDKSafePost(req_url,
						reqObj.toString());
				JSONObject mainObj = new JSONObject(dec_resp);
				String code = mainObj.optString("code", "err999");
				String errmsg = mainObj.optString("errmsg", "deault");
				if (code.equals("000000")) {
					result = 0;
					desc = "OK";
					// optString returns "" when "pubkey" is absent. The key then becomes empty,
					// and later encrypted calls stop with their empty-key error, for example
					// ERR_PUBKEY_NULL in onLineQuery.
					pub_key=mainObj.optString("pubkey");
					// The whole server reply becomes the Response payload, so the caller also sees
					// the new key and payment fields.
					response.setJsonData(mainObj);
					mMerchantNo = mainObj.optString("paymerno");
					mSignKey = mainObj.optString("paykey");

					logger.i("pubkey:%s, merchant_id:%s", pub_key,
							mMerchantNo);

					// Refreshes the native modulus so that subsequent EncryptNetReq and
					// DecryptNetResp calls use the key just received.
					Jni.setServModulus(pub_key);

				} else {
					result = 16;
					desc = code + ":" + errmsg;
				}
			} catch (IOException e) {
				e.printStackTrace();
				desc = "检查更新网络异常";
				logger.e("doSDKSafePost IOException:%s", e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				desc = "检查更新解析结果异常";
				logger.e("doSDKSafePost IOException:%s", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				desc = "检查更新异常";
				logger.e("doSDKSafePost Exception:%s", e.getMessage());
			}
		}
		// build response
		response.setResult(result);
		response.setDesc(desc);
		logger.i("<<< checkUpdate X:result:%d, Response:%s", result,
				response.toString());
		return response.toString();

	}

	/**
	 * 登录接口
	 * 
	 * @return an JSON:String for login result object
	 */
	public String login(String usename,String pwd) {
		// Posts the username and password as plain JSON. Success gives result 0 with an empty desc
		// and no payload; a server error gives 16 with "code:errmsg".
		logger.i(">>> login E:%s", usename);
		int result = -1;
		String desc = "";
		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		urlBuffer.append("vcsoft/vcuserlogin");
		String req_url = urlBuffer.toString();

		String dec_resp = "";
		Response response = new Response();
		String devKey="";
		if (CardSDK.instance().getServerUrl().equals("")) {
			desc = "服务器地址为空";

		} else {
			JSONObject reqObj = new JSONObject();
			try {
				reqObj.put("username", usename);
				reqObj.put("password", pwd);

			} catch (JSONException e) {
				e.printStackTrace();
				desc = "build req json obj exception";
				logger.e("build req json obj exception:%s", e.getMessage());
				// build error response
				response.setResult(result);
				response.setDesc(desc);
				logger.i("<<< login X:result:%d, Response:%s", result,
						response.toString());
				return response.toString();
			}

			try {
				dec_resp = MyHttpClient.instance().doSDKSafePost(req_url,
						reqObj.toString());
				// Logs the full raw reply before it is parsed.
				logger.i("dev key resp:%s", dec_resp);
				JSONObject mainObj = new JSONObject(dec_resp);
				String code = mainObj.optString("code", "err999");
				String errmsg = mainObj.optString("errmsg", "deault");
				if (code.equals("000000")) {
					result = 0;
				} else {
					result = 16;
					desc = code + ":" + errmsg;
				}
			} catch (IOException e) {
				e.printStackTrace();
				desc = "登录网络异常";
				logger.e("doSDKSafePost IOException:%s", e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				desc = "登录结果异常";
				logger.e("doSDKSafePost IOException:%s", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				desc = "登录异常";
				logger.e("doSDKSafePost Exception:%s", e.getMessage());
			}
		}
		// build response
		response.setResult(result);
		response.setDesc(desc);
		logger.i("<<< login X:result:%d, Response:%s", result,
				response.toString());
		return response.toString();

	}

	/**
	 * 获取设备密钥
	 * @param devId 设备号
	 * @return 结果的JSON字符串，成功时desc为设备密钥
	 */
	public String getDeviceKey(String devId) {
		// On success the device key is returned in desc rather than in the JSON payload.
		logger.i(">>> getDeviceKey E:%s", devId);
		int result = -1;
		String desc = "";
		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		urlBuffer.append("ltkuser/getdevkey");
		String req_url = urlBuffer.toString();

		String dec_resp = "";
		Response response = new Response();
		String devKey="";
		if (CardSDK.instance().getServerUrl().equals("")) {
			desc = "服务器地址为空";

		} else {
			JSONObject reqObj = new JSONObject();
			try {
				reqObj.put("devid", devId);

			} catch (JSONException e) {
				e.printStackTrace();
				desc = "build req json obj exception";
				logger.e("build req json obj exception:%s", e.getMessage());
				// build error response
				response.setResult(result);
				response.setDesc(desc);
				logger.i("<<< getDeviceKey X:result:%d, Response:%s", result,
						response.toString());
				return response.toString();
			}

			try {
				dec_resp = MyHttpClient.instance().doSDKSafePost(req_url,
						reqObj.toString());
				JSONObject mainObj = new JSONObject(dec_resp);
				String code = mainObj.optString("code", "err999");
				String errmsg = mainObj.optString("errmsg", "deault");
				if (code.equals("000000")) {
					result = 0;
					// A missing "data" object gives -5. If "data" is present but has no "devkey",
					// the result is still 0 and desc is "".
					JSONObject dataObj = mainObj.optJSONObject("data");
					if (dataObj != null) {
						devKey = dataObj.optString("devkey");
						desc = devKey;
					} else {
						result = -5;
						desc = "校验设备失败1";
					}
				} else {
					result = 16;
					desc = code + ":" + errmsg;
				}
			} catch (IOException e) {
				e.printStackTrace();
				desc = "验证设备网络异常";
				logger.e("doSDKSafePost IOException:%s", e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				desc = "验证设备解析结果异常";
				logger.e("doSDKSafePost IOException:%s", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				desc = "验证设备异常";
				logger.e("doSDKSafePost Exception:%s", e.getMessage());
			}
		}
		// build response
		response.setResult(result);
		response.setDesc(desc);
		logger.i("<<< getDeviceKey X:result:%d, Response:%s", result,
				response.toString());
		return response.toString();

	}

	/**
	 * 联机查询
	 * 
	 * @param cardNo
	 * @return the server query result json object
	 */
	public String onLineQuery(String cardNo) {
		// Result starts at 0 with "OK DEFAULT". Preconditions are checked in order: pub_key, then
		// terminal id, then username, so with two of them missing only the first is reported.
		logger.i(">>> onLineQuery E:%s", cardNo);
		int result = 0;
		String desc = "OK DEFAULT";
		JSONObject mainObj = null;
		JSONObject dataObj = new JSONObject();
		if(pub_key==null||pub_key.equals("")){
			desc = "服务器公钥为空，无法联机查询，请先获取服务器公钥";
			result = ERR_PUBKEY_NULL;
		}else if(TextUtils.isEmpty(CardSDK.instance().getTermID())){
			desc = "请设置客户端终端号";
			result = ERR_READERNO_NULL;
		}else if(TextUtils.isEmpty(CardSDK.instance().getUserName3rd())){
			desc = "请设置客户端用户名";
			result = ERR_USERNAME_NULL;
		}else {
			// Each failing step breaks out of this labelled block to the shared response building
			// at the end, keeping the result and desc of that step.
			query: {
				StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
				urlBuffer.append("ltkbusiness/cardmessage");
				String req_url = urlBuffer.toString();
				// encode data to json object
				JSONObject reqObj = baseReqJsonObjBuilder(BIZ_SUBMIT_ORDER);
				try {
					reqObj.put("cardno", cardNo);
					reqObj.put("balance", Util.parseStr(String.valueOf(0), 10, "0", true, true));
					reqObj.put("cardtype", "01");
				} catch (JSONException e) {
					e.printStackTrace();
					result = ERR_JSON_EXCEPTION;
					desc = "查询参数异常";
					break query;
				}

				String msg ;
				try {
					// BIZ_ONLINE_QUERY selects the native default certificate.
					msg = buildMsgWithCertEncrypt(BIZ_ONLINE_QUERY, reqObj.toString());
				} catch (MyException e) {
					e.printStackTrace();
					result = ERR_ENCRYPT_REQ_PARAMS;
					desc = "加密查询参数异常:"+e.getMessage();
					break query;
				} catch (Exception e) {
					e.printStackTrace();
					result = ERR_ENCRYPT_REQ_PARAMS;
					desc = "加密查询参数异常";
					break query;
				}

				//http发送并接收应答
				String dec_resp = "";
				try {
					dec_resp = MyHttpClient.instance().doSDKSafePost(req_url, msg);
				} catch (IOException e) {
					e.printStackTrace();
					result = ERR_COMN_NET_EXP;
					desc = "联机查询网络异常";
					break query;
				} catch (Exception e) {
					e.printStackTrace();
					result = ERR_ONLINE_QUERY_EXP;
					desc = "联机查询接口异常";
					break query;
				}

				//解析解密返回包
				String clearRespJson = "";
				try {
					// Returns a JSON object with code, errmsg and plaindata. Server error codes
					// and parse failures come back here as codes and are handled by the check
					// below.
					clearRespJson = parseDecryptRespMsg(BIZ_ONLINE_QUERY, dec_resp);
				}catch (MyException e) {
					e.printStackTrace();
					result = ERR_ONLINE_QUERY_EXP;
					desc = e.getMessage();
					break query;
				}catch (Exception e) {
					e.printStackTrace();
					result = ERR_ONLINE_QUERY_EXP;
					desc = "解析返回数据失败";
					break query;
				}

				logger.i("onLineQuery clearRespJson:%s",clearRespJson);
				//解析JSON结构数据
				try {
					mainObj = new JSONObject(clearRespJson);
					String code = mainObj.optString("code", "err999");
					// code and errmsg are copied into the payload before success is known, so a
					// failed query still reports the server's code.
					dataObj.put("code",code);
					String errmsg = mainObj.optString("errmsg", "deault");
					dataObj.put("errmsg",errmsg);
					if (code.equals("000000")) {
						// When plaindata is null, JSONObject.put removes the key inside
						// parseDecryptRespMsg. getJSONObject then throws, and the query ends with
						// ERR_JSON_EXCEPTION.
						JSONObject clearDataObj = mainObj.getJSONObject("plaindata");
						dataObj.put("storemoney",clearDataObj.optString("storemoney"));
						dataObj.put("adjustmoney",clearDataObj.optString("adjustmoney"));
						String olVlp = clearDataObj.optString("vlp").trim();
						try {
							// The plate field is URL-decoded as GBK and the username as UTF-8. An
							// unsupported charset skips both fields while the result still becomes
							// 0.
							dataObj.put("vlp", URLDecoder.decode(olVlp, "GBK").trim());
							String tmpUserName = clearDataObj.optString("username").trim();
							dataObj.put("username", URLDecoder.decode(tmpUserName, "UTF-8").trim());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						result = 0;
						desc = "OK";
					} else {
						result = ERR_ONLINE_QUERY;
						desc = code + ":" + errmsg;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					result = ERR_JSON_EXCEPTION;
					desc = "解析查询结果异常";
				}
			}
		}
		// Built on every path, so dataObj is returned even when it is still empty after an early
		// precondition failure.
		Response response = new Response();
		response.setResult(result);
		response.setDesc(desc);
		response.setJsonData(dataObj);
		logger.i("<<< onLineQuery X:%s", response.toString());
		return response.toString();
	}

	/**
	 * 卡片圈存申请
	 * 
	 * @param cardBean
	 *            卡片属性
	 * @return 解密后的后台返回JSON
	 */
	public String cardLoadApply(CardBean cardBean) throws MyException {
		// Reports failures by throwing MyException rather than with result codes. cardBean must be
		// non-null, because it is printed before any check.
		logger.i(">>> cardLoadApply E:%s", cardBean.toPrintString());
		if(pub_key==null||pub_key.equals("")){
			throw new MyException("服务器公钥为空，无法 发起圈存，请先获取服务器公钥");
		}
		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		urlBuffer.append("ltkbusiness/cardstoreapply");
		String req_url = urlBuffer.toString();
		// encode data to json object
		JSONObject reqObj = baseReqJsonObjBuilder(BIZ_SUBMIT_ORDER);
		try {
			reqObj.put("wastesn", cardBean.getAppWasteSN());
			reqObj.put("cardno", cardBean.getCardNo());
			reqObj.put("storemoney", cardBean.getLoadAmount());
			reqObj.put("balance", cardBean.getCardBalance());
			reqObj.put("random", cardBean.getCardRandom());
			reqObj.put("onlinesn", cardBean.getonlineSN());
			reqObj.put("mac1", cardBean.getMAC1());
			reqObj.put("cardtype", cardBean.getCardType());
		} catch (JSONException e) {
			throw new MyException("圈存申请参数异常:"+e.getMessage());
		}
		String msg ;
		try {
			// The card-load id makes buildMsgWithCertEncrypt fetch the device Tag and store it in
			// mTechTag; the decryption below depends on that stored Tag.
			msg = buildMsgWithCertEncrypt(BIZ_CARD_LOAD, reqObj.toString());
		} catch (MyException e) {
			e.printStackTrace();
			throw new MyException("加密圈存申请参数异常:"+e.getMessage());
		} catch (Exception e) {
			throw new MyException("加密圈存申请参数异常");
		}
		String dec_resp ;
		try {
			dec_resp = MyHttpClient.instance().doSDKSafePost(req_url, msg);
		} catch (IOException e) {
			e.printStackTrace();
			throw new MyException("圈存请求网络异常");
		} catch (Exception e) {
			e.printStackTrace();
			throw new MyException("圈存请求异常,"+e.getMessage());
		}
		String plainRespJson =null;
		try {
			plainRespJson = parseDecryptRespMsg(BIZ_CARD_LOAD,dec_resp);
		} catch (MyException e1) {
			e1.printStackTrace();
			// MyException from decryption, such as a decrypt failure, is rethrown with its own
			// message unchanged.
			throw e1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MyException("获取圈存请求结果异常,"+e.getMessage());
		}
		logger.i("<<< cardLoadApply X:%s",plainRespJson);
		// A server error code is not turned into an exception here: the caller must read "code" in
		// the returned JSON, and on success "plaindata" as well.
		return plainRespJson;
	}

	/**
	 * 卡片圈存确认
	 * 
	 * @param  loadRet 0:成功，其他失败
	 * @return 后台返回内容
	 */
	public String cardLoadValidation(int loadRet,CardBean cardBean) throws MyException {
		// The default load result returns "" without contacting the server.
		if(loadRet == LuTongKa.LOAD_RESULT_DEFAULT){
			return "";
		}
		// Collapses every other non-zero outcome to 1, so the request flag is only 0 or 1. For
		// example, a load result of 5 that is not the default value is sent as 1.
		if(loadRet!=0){
			loadRet=1;
		}
		logger.i(">>> cardLoadValidation E:%s", cardBean.toPrintString());
		if(pub_key==null||pub_key.equals("")){
			throw new MyException("服务器公钥为空，无法 发起圈存，请先获取服务器公钥");
		}
		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		urlBuffer.append("ltkbusiness/cardstorevalidation");
		String req_url = urlBuffer.toString();
		// encode data to json object
		JSONObject reqObj = baseReqJsonObjBuilder(BIZ_SUBMIT_ORDER);
		try {
			reqObj.put("wastesn", cardBean.getAppWasteSN());
			reqObj.put("syswastesn", cardBean.getSysWasteSN());
			reqObj.put("flag", loadRet);
			reqObj.put("cardno", cardBean.getCardNo());
			reqObj.put("storemoney",cardBean.getLoadAmount());
			String loadedBalance = cardBean.getCardBalance();
			// The balance is sent only when the bean holds a non-empty value; otherwise the key is
			// left out.
			if(!TextUtils.isEmpty(loadedBalance)) {
				reqObj.put("balance", loadedBalance);
			}
			reqObj.put("replenishtime", cardBean.getLoadTime());
			reqObj.put("tac", cardBean.getTAC());
			reqObj.put("onlinesn",cardBean.getonlineSN());
			reqObj.put("cardtype", cardBean.getCardType());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new MyException("圈存确认参数格式异常");
		}
		String msg ;
		try {
			// Uses the Tag certificate, which also refreshes mTechTag from CardManager.
			msg = buildMsgWithCertEncrypt(BIZ_CARD_LOAD, reqObj.toString());
		} catch (MyException e) {
			e.printStackTrace();
			throw new MyException("加密圈存确认参数异常:"+e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new MyException("加密圈存确认参数异常");
		}
		String plainRespJson =null;
		try {
			// The reply is returned exactly as received, with no decryption and no code check.
			plainRespJson = MyHttpClient.instance().doSDKSafePost(req_url, msg);
		} catch (IOException e) {
			e.printStackTrace();
			throw new MyException("圈存确认网络异常");
		} catch (Exception e) {
			e.printStackTrace();
			throw new MyException("圈存确认异常1");
		}
		logger.i("<<< cardLoadValidation X:%s",plainRespJson);
		return plainRespJson;
	}

	/**
	 * 线下支付提交订单
	 *
	 * @return 包含结果、商户信息和订单号的Map
	 */
	public Map<String, Object> submitOrder(String orderJsonParams) throws MyException {
		// Only a missing pub_key or an encryption failure throws, after setting the CardSDK errno.
		// Every other failure is reported through the map's result and desc.
		logger.setTagName("ORDER");
		logger.i(">>> submitOrder E:%s", orderJsonParams);
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		// build bussiness url
		urlBuffer.append("upmporder/getnumber");

		String req_url = urlBuffer.toString();

		String plainRespJson =null;
		int result = 0;
		String desc = "OK DEFAULT";
		JSONObject reqParamObj = null;
		String notify_url = "";
		String order_id = "";
		String orderPayMoney = "";
		if(pub_key==null||pub_key.equals("")){
			MyException me = new MyException("服务器公钥为空，请先获取服务器公钥");
			CardSDK.instance().setErrno(ERR_PUBKEY_NULL);
			throw me;
		}else{
			order: {
				try {
					reqParamObj = new JSONObject(orderJsonParams);
					String termID = CardSDK.instance().getTermID();
					String userName3rd = CardSDK.instance().getUserName3rd();
					if(termID==null||termID.equals("")){
						result= ERR_READERNO_NULL;
						desc = "提交订单终端号为空";
						break order;
					}else if (userName3rd==null||userName3rd.equals("")){
						result= ERR_USERNAME_NULL;
						desc = "提交订单用户名为空";
						break order;
					}else {
						// The terminal id goes through Util.parseStr before being sent, unlike
						// baseReqJsonObjBuilder, which sends it unchanged.
						reqParamObj.put("cardreaderno", Util.parseStr(termID,12,"0",true,true));
						reqParamObj.put("username", userName3rd);
						reqParamObj.put("posid", CardSDK.instance().getEtcPosId());
						// PayMoney must parse as an int of at least 10000. A missing field ("") or
						// "abc" throws NumberFormatException, and "9999" is rejected by the check
						// below; all three give ERR_RECHARGE_AMOUNT, while "10000" passes.
						orderPayMoney = reqParamObj.optString("PayMoney");
						try {
							int orderTotalAmount = Integer.valueOf(orderPayMoney);
							if(orderTotalAmount < 10000){
								throw new NumberFormatException("预充值金额不合法");
							}
						}catch (NumberFormatException e){
							result= ERR_RECHARGE_AMOUNT;
							desc = "预充值金额不合法";
							break order;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = ERR_JSON_EXCEPTION;
					desc = "提交订单参数异常";
					break order;
				}
				String msg ;
				try {
					// BIZ_SUBMIT_ORDER selects the native default certificate.
					msg = buildMsgWithCertEncrypt(BIZ_SUBMIT_ORDER, reqParamObj.toString());
				} catch (MyException e) {
					e.printStackTrace();
					MyException me = new MyException("加密支付参数异常:"+e.getMessage());
					CardSDK.instance().setErrno(ERR_ENCRYPT_REQ_PARAMS);
					throw me;
				} catch (Exception e) {
					e.printStackTrace();
					MyException me = new MyException("加密支付参数异常");
					CardSDK.instance().setErrno(ERR_ENCRYPT_REQ_PARAMS);
					throw me;
				}
				String dec_resp ;
				try {
					dec_resp = MyHttpClient.instance().doSDKSafePost(req_url, msg);
					plainRespJson = parseDecryptRespMsg(BIZ_SUBMIT_ORDER, dec_resp);
					logger.i("orderPay res:%s", plainRespJson);
					JSONObject mainObj = new JSONObject(plainRespJson);
					String code = mainObj.optString("code", "err999");
					String errmsg = mainObj.optString("errmsg", "deault");
					if (code.equals("000000")) {
						result = 0;
						desc = "OK";
						// The payment URL and the order number come from the decrypted plaindata
						// object.
						notify_url = mainObj.optJSONObject("plaindata").optString("urlonlypay");
						order_id = mainObj.optJSONObject("plaindata").optString("orderno");
					} else {
						result = 16;
						desc = code + ":" + errmsg;
					}

				} catch (MyException me) {
					me.printStackTrace();
					result = ERR_SUBMIT_ORDER_EXP;
					desc = me.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					result = ERR_COMN_NET_EXP;
					desc = "提交订单网络异常";
				} catch (Exception e) {
					e.printStackTrace();
					result = ERR_SUBMIT_ORDER_EXP;
					desc = "提交订单异常";
				}
			}
		}
		// The map always carries the merchant number and sign key from checkUpdate, even on
		// failure. The notify URL and order id stay "" unless the call succeeded.
		map.put("result", result);
		map.put("desc", desc);
		map.put("log_partner_id", "");
		map.put("partner_id", mMerchantNo);
		map.put("partner_name", "");
		map.put("signKey", mSignKey);
		map.put("offline_notify_url", notify_url);
		map.put("order_id", order_id);
		logger.i("<<< orderPay X:result:%d, Response:%s", result,
				map.toString());
		return map;
	}

	/**
	 * 支付成功通知服务器充值至 卡中心
	 *
	 * @return 包含结果的Map
	 */
	public Map<String, Object> notifyPayToRecharge(String orderJsonParams) throws MyException {
		// Same flow and error handling as submitOrder, but with no amount check and the
		// BIZ_PRECHARGE default certificate. The returned map holds only result and desc.
		logger.setTagName("ORDER_RECHARGE");
		logger.i(">>> notifyPayToRecharge E:%s", orderJsonParams);
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		// build bussiness url
		urlBuffer.append("selfpos/selposordersub");

		String req_url = urlBuffer.toString();
		logger.i("recharge url:%s", req_url);

		String plainRespJson =null;
		String etcCardNo =null;
		String reloadamt =null;
		String cardbal =null;
		int result = 0;
		String desc = "OK DEFAULT";
		JSONObject reqParamObj = null;
		String order_id = "";
		if(pub_key==null||pub_key.equals("")){
			MyException me = new MyException("服务器公钥为空，请先获取服务器公钥");
			CardSDK.instance().setErrno(ERR_PUBKEY_NULL);
			throw me;
		}else{
			recharge: {
				try {
					reqParamObj = new JSONObject(orderJsonParams);
					String termID = CardSDK.instance().getTermID();
					String userName3rd = CardSDK.instance().getUserName3rd();
					if(termID==null||termID.equals("")){
						result= ERR_READERNO_NULL;
						desc = "预充值终端号为空";
						break recharge;
					}else if (userName3rd==null||userName3rd.equals("")){
						result= ERR_USERNAME_NULL;
						desc = "预充值用户名为空";
						break recharge;
					}else {
						reqParamObj.put("cardreaderno", Util.parseStr(termID,12,"0",true,true));
						reqParamObj.put("username", userName3rd);
						reqParamObj.put("posid", CardSDK.instance().getEtcPosId());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = ERR_JSON_EXCEPTION;
					desc = "预充值参数异常";
					break recharge;
				}
				String msg ;
				try {
					// Precharge shares the default certificate used by the online query.
					msg = buildMsgWithCertEncrypt(BIZ_PRECHARGE, reqParamObj.toString());
				} catch (MyException e) {
					e.printStackTrace();
					MyException me = new MyException("加密预充值参数异常:"+e.getMessage());
					CardSDK.instance().setErrno(ERR_ENCRYPT_REQ_PARAMS);
					throw me;
				} catch (Exception e) {
					e.printStackTrace();
					MyException me = new MyException("加密预充值参数异常");
					CardSDK.instance().setErrno(ERR_ENCRYPT_REQ_PARAMS);
					throw me;
				}
				String dec_resp ;
				try {
					dec_resp = MyHttpClient.instance().doSDKSafePost(req_url, msg);
					plainRespJson = parseDecryptRespMsg(BIZ_PRECHARGE, dec_resp);
					logger.i("submitOrderToRecharge res:%s", plainRespJson);
					JSONObject mainObj = new JSONObject(plainRespJson);
					String code = mainObj.optString("code", "err999");
					String errmsg = mainObj.optString("errmsg", "deault");
					if (code.equals("000000")) {
						result = 0;
						desc = "OK";
					} else {
						result = 16;
						desc = code + ":" + errmsg;
					}

				} catch (MyException me) {
					me.printStackTrace();
					result = ERR_SUBMIT_ORDER_EXP;
					desc = me.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					result = ERR_COMN_NET_EXP;
					desc = "预充值网络异常";
				} catch (Exception e) {
					e.printStackTrace();
					result = ERR_SUBMIT_ORDER_EXP;
					desc = "预充值异常";
				}
			}
		}
		map.put("result", result);
		map.put("desc", desc);
		logger.i("<<< notifyPayToRecharge X:result:%d, Response:%s", result,
				map.toString());

		return map;
	}

	/**
	 * 查询充值情况，充值后是否成功
	 *
	 * @return 包含结果、交易状态和卡信息的Map
	 */
	public Map<String, Object> checkRechargeOrder(String orderJsonParams) throws MyException {
		// pub_key is still required, but this request goes out as plain JSON with no encryption or
		// decryption.
		logger.setTagName("ORDER_CHECK");
		logger.i(">>> checkRechargeOrder E:%s", orderJsonParams);
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		// build bussiness url
		urlBuffer.append("selfpos/selposorderchk");

		String req_url = urlBuffer.toString();
		logger.i("check url:%s", req_url);

		String dec_resp ;
		String etcCardNo =null;
		String reloadamt =null;
		String cardbal =null;
		int result = 0;
		String desc = "OK DEFAULT";
		JSONObject reqParamObj = null;
		String order_id = "";
		String tradestate = "";
		if(pub_key==null||pub_key.equals("")){
			MyException me = new MyException("服务器公钥为空，请先获取服务器公钥");
			CardSDK.instance().setErrno(ERR_PUBKEY_NULL);
			throw me;
		}else{
			check: {
				try {
					reqParamObj = new JSONObject(orderJsonParams);
					String termID = CardSDK.instance().getTermID();
					String userName3rd = CardSDK.instance().getUserName3rd();

					if(termID==null||termID.equals("")){
						result= ERR_READERNO_NULL;
						desc = "核实订单终端号为空";
						break check;
					}else if (userName3rd==null||userName3rd.equals("")){
						result= ERR_USERNAME_NULL;
						desc = "核实订单用户名为空";
						break check;
					}else {
						reqParamObj.put("cardreaderno", Util.parseStr(termID,12,"0",true,true));
						reqParamObj.put("username", userName3rd);
						reqParamObj.put("posid", CardSDK.instance().getEtcPosId());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = ERR_JSON_EXCEPTION;
					desc = "核实预充值订单参数异常";
					break check;
				}
				try {

					// The reply is parsed directly, and its fields are read from the top level
					// rather than from a plaindata object.
					dec_resp = MyHttpClient.instance().doSDKSafePost(req_url, reqParamObj.toString());
					logger.i("CheckorderPay res:%s", dec_resp);
					JSONObject mainObj = new JSONObject(dec_resp);
					String code = mainObj.optString("code", "err999");
					String errmsg = mainObj.optString("errmsg", "deault");
					if (code.equals("000000")) {
						result = 0;
						desc = "OK";
						order_id = mainObj.optString("orderno");
						tradestate = mainObj.optString("tradestate");
						etcCardNo=mainObj.optString("cardnumber");
						reloadamt=mainObj.optString("reloadamt");
						cardbal=mainObj.optString("cardbal");
					} else {
						result = 16;
						desc = code + ":" + errmsg;
					}
				} catch (MyException me) {
					me.printStackTrace();
					result = ERR_SUBMIT_ORDER_EXP;
					desc = me.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					result = ERR_COMN_NET_EXP;
					desc = "核实订单网络异常";
				} catch (Exception e) {
					e.printStackTrace();
					result = ERR_SUBMIT_ORDER_EXP;
					desc = "核实订单未知异常";
				}
			}
		}
		map.put("result", result);
		map.put("desc", desc);
		map.put("tradestate", tradestate);
		// cardnumber, reloadamt and cardbal stay null in the map unless the server answered
		// "000000".
		map.put("cardnumber", etcCardNo);
		map.put("reloadamt",reloadamt);
		map.put("cardbal",cardbal);
		map.put("order_no", order_id);
		logger.i("<<< checkRechargeOrder X:result:%d, Response:%s", result,
				map.toString());
		return map;
	}

	/**
	 * 订单查询
	 */
	public String querySingleOrderSync(String wasteSn3rd) {
		// Needs a non-empty third-party serial (otherwise -5) and a username. The request is plain
		// JSON, and a generic exception leaves the result at -1.
		logger.i(">>> querySingleOrder E:%s", wasteSn3rd);
		int result = -1;
		String desc = "";
		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance()
				.getServerUrl());
		urlBuffer.append("ltkbusiness/PaySysQry");
		String req_url = urlBuffer.toString();

		String dec_resp = "";
		Response response = new Response();

		query: {
			if (wasteSn3rd!=null&&!wasteSn3rd.equals("")) {
				JSONObject reqObj = new JSONObject();
				try {
					String userName3rd = CardSDK.instance().getUserName3rd();
					if (userName3rd==null||userName3rd.equals("")){
						result= ERR_USERNAME_NULL;
						desc = "第三方用户名为空";
						break query;
					}
					reqObj.put("username", userName3rd);
					reqObj.put("posid", CardSDK.instance().getEtcPosId());
					reqObj.put("wastesn", wasteSn3rd);
				} catch (JSONException e) {
					e.printStackTrace();
					result = ERR_JSON_EXCEPTION;
					desc = "build req json obj exception";
					logger.e("build req json obj exception:%s", e.getMessage());
					break query;
				}
				try {
					logger.e("订单查询参数:%s", reqObj.toString());
					dec_resp = MyHttpClient.instance().doSDKSafePost(req_url,
							reqObj.toString());
					JSONObject mainObj = new JSONObject(dec_resp);
					String code = mainObj.optString("code", "err999");
					String errmsg = mainObj.optString("errmsg", "deault");
					if (code.equals("000000")) {
						result = 0;
						desc = "OK";

						// On success the merchant number and sign key are added to the server
						// reply before it becomes the payload.
						mainObj.put("partner_id", mMerchantNo);
						mainObj.put("signKey", mSignKey);
						// set response data
						response.setJsonData(mainObj);
						logger.i("querySingleOrder res:%s", dec_resp);
					} else {
						result = 16;
						desc = code + ":" + errmsg;
					}

				} catch (IOException e) {
					e.printStackTrace();
					result = ERR_COMN_NET_EXP;
					desc = "网络异常";
					logger.e("doSDKSafePost IOException:%s", e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					result = ERR_JSON_EXCEPTION;
					desc = "解析订单查询结果异常";
					logger.e("doSDKSafePost IOException:%s", e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					desc = "查询异常";
					logger.e("doSDKSafePost Exception:%s", e.getMessage());
				}
			} else {
				result = -5;
				desc = "第三方流水号不合法";
			}
		}
		// build response
		response.setResult(result);
		response.setDesc(desc);
		logger.i("<<< querySingleOrder X:result:%d, Response:%s", result,
				response.toString());
		return response.toString();
	}

	/**
	 * 圈存冲正请求
	 *
	 * @param fullCardNo 20位卡号
	 * @param fmtBalance 10位余额
	 * @param onlineSn 10位联机计数器
	 * @return 结果的JSON字符串，成功时desc为返回的密文
	 */
	public String LoadReverse(String fullCardNo, String fmtBalance,
			String onlineSn) {
		// Each argument must be non-empty with an exact length: card number 20, balance 10, online
		// counter 10. Failing these gives -5, -6 and -7 in that order; for example, a 19-character
		// card number gives -5.
		logger.i(">>> LoadReverse E:fullCardNo=%s, fmtBalance=%s, onlineSn=%s",
				fullCardNo, fmtBalance, onlineSn);
		int result = -1;
		String desc = "";
		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		urlBuffer.append("ltkbusiness/storeback");
		String req_url = urlBuffer.toString();
		String dec_resp = "";
		Response response = new Response();
		// check param
		reverse: {
			if (!TextUtils.isEmpty(fullCardNo) && fullCardNo.length() == 20) {
				if (!TextUtils.isEmpty(fmtBalance) && fmtBalance.length() == 10) {
					if (!TextUtils.isEmpty(onlineSn) && onlineSn.length() == 10) {
						JSONObject reqObj = new JSONObject();
						try {
							String userName3rd = CardSDK.instance().getUserName3rd();
							// The username is checked before the terminal id, so with both missing
							// ERR_USERNAME_NULL is reported.
							if (TextUtils.isEmpty(userName3rd)) {
								result = ERR_USERNAME_NULL;
								desc = "用户名为空";
								break reverse;
							}
							String termID = CardSDK.instance().getTermID();
							if(TextUtils.isEmpty(termID)){
								result = ERR_READERNO_NULL;
								desc = "终端号为空";
								break reverse;
							}
							reqObj.put("cardreaderno",termID);
							reqObj.put("username", userName3rd);
							reqObj.put("posid", CardSDK.instance().getEtcPosId());
							reqObj.put("balance", fmtBalance);
							reqObj.put("cardno", fullCardNo);
							reqObj.put("onlinesn", onlineSn);
						} catch (JSONException e) {
							e.printStackTrace();
							result = ERR_JSON_EXCEPTION;
							desc = "参数异常；";
							logger.e("build req json obj exception:%s",
									e.getMessage());
							break reverse;
						}
						try {
							logger.e("圈存冲正参数:%s", reqObj.toString());
							dec_resp = MyHttpClient.instance().doSDKSafePost(
									req_url, reqObj.toString());
							JSONObject mainObj = new JSONObject(dec_resp);
							String code = mainObj.optString("code", "err999");
							String errmsg = mainObj.optString("errmsg", "deault");
							if (code.equals("000000")) {
								result = 0;
								// On success desc carries the reply's "cipher" field as received;
								// it is not decrypted here.
								desc = mainObj.optString("cipher");
								logger.i("LoadReverse res:%s", desc);
							} else {
								result = 16;
								desc = code + ":" + errmsg;
							}
						} catch (IOException e) {
							e.printStackTrace();
							result = ERR_COMN_NET_EXP;
							desc = "网络异常";
							logger.e("doSDKSafePost IOException:%s", e.getMessage());
						} catch (JSONException e) {
							e.printStackTrace();
							result = ERR_JSON_EXCEPTION;
							desc = "解析冲正结果异常";
							logger.e("doSDKSafePost IOException:%s", e.getMessage());
						} catch (Exception e) {
							e.printStackTrace();
							desc = "冲正异常";
							logger.e("doSDKSafePost Exception:%s", e.getMessage());
						}

					} else {
						result = -7;
						desc = "计数器不正确";
					}
				} else {
					result = -6;
					desc = "余额不正确";
				}
			} else {
				result = -5;
				desc = "卡号不正确";
			}
		}
		// build response
		response.setResult(result);
		response.setDesc(desc);
		logger.i("<<< LoadReverse X:result:%d, Response:%s", result,
				response.toString());
		return response.toString();

	}

	/**
	 * 获取POS参数
	 * @return 结果的JSON字符串
	 */
	public String getPosParamSync(String selfPosNo) {
		// Sends the given device number as cardreaderno and a fixed username "000000", not the
		// configured terminal id and username.
		logger.i(">>> getPosParamSync E:%s", selfPosNo);
		int result = -1;
		String desc = "";
		StringBuffer urlBuffer = new StringBuffer(CardSDK.instance().getServerUrl());
		urlBuffer.append("selfpos/getparm");
		String req_url = urlBuffer.toString();

		String dec_resp = "";
		Response response = new Response();

		if (selfPosNo != null && !selfPosNo.equals("")) {
			JSONObject reqObj = new JSONObject();
			try {
				reqObj.put("cardreaderno",selfPosNo);
				reqObj.put("username", "000000");
				reqObj.put("posid", CardSDK.instance().getEtcPosId());
			} catch (JSONException e) {
				e.printStackTrace();
				result = ERR_JSON_EXCEPTION;
				desc = "build req json obj exception";
				logger.e("build req json obj exception:%s", e.getMessage());
				// build error response
				response.setResult(result);
				response.setDesc(desc);
				logger.i("<<< getPosParamSync X:result:%d, Response:%s",
						result, response.toString());
				return response.toString();
			}

			try {
				logger.e("获取POS参数:%s", reqObj.toString());
				dec_resp = MyHttpClient.instance().doSDKSafePost(req_url,
						reqObj.toString());
				JSONObject mainObj = new JSONObject(dec_resp);
				String code = mainObj.optString("code", "err999");
				String errmsg = mainObj.optString("errmsg", "deault");
				if (code.equals("000000")) {
					result = 0;
					desc = "OK";
					// set response data
					response.setJsonData(mainObj);
					logger.i("getPosParamSync res:%s", dec_resp);
				} else {
					result = 16;
					desc = code + ":" + errmsg;
				}

			} catch (IOException e) {
				e.printStackTrace();
				result = ERR_COMN_NET_EXP;
				desc = "网络异常";
				logger.e("doSDKSafePost IOException:%s", e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				result = ERR_JSON_EXCEPTION;
				desc = "解析POS参数结果异常";
				logger.e("doSDKSafePost IOException:%s", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				desc = "查询异常";
				logger.e("doSDKSafePost Exception:%s", e.getMessage());
			}
		} else {
			result = -5;
			desc = "设备编号不合法";
		}
		// build response
		response.setResult(result);
		response.setDesc(desc);
		logger.i("<<< getPosParamSync X:result:%d, Response:%s", result,
				response.toString());
		return response.toString();
	}

	/**
	 * 加密http msg
	 * @param bizId
	 * @param data
	 * @return 加密后的请求
	 */
	private String buildMsgWithCertEncrypt(int bizId, String data) throws MyException,Exception{
		// Returns the ciphertext as a String, or throws MyException if no Tag is available for a
		// card load or if the result is null or empty.
		logger.i(">>> http请求JSON:%s", data);
		logger.i(">>>加密tagid:%d, bizid:%d", CardManager.getTagID(),bizId);
		String encrypted = null;
		switch (bizId){
			case BIZ_ONLINE_QUERY:
			case BIZ_SUBMIT_ORDER:
			case BIZ_PRECHARGE: //预充值 使用和联机查询相同证书
				logger.i("use the default cert...");
				// The length passed to native code is data.length(), a count of Java chars.
				encrypted = Jni.EncryptNetReq(data, data.length());
				break;
			case BIZ_CARD_LOAD: // 圈存使用设备Tag证书
				logger.i("use the tech tag cert...");
				// Fetches the Tag again on every card-load call and keeps it for
				// parseDecryptRespMsg.
				mTechTag = CardManager.getTag();
				if(mTechTag==null){
					throw new MyException("加密未设置底层设备Tag");
				}else {
					encrypted = mTechTag.enCryptData((byte) 0, data);
				}
				break;
			// Unknown ids fall back to the native default certificate.
			default :
				logger.i("use the default cert(unknow)...");
				encrypted = Jni.EncryptNetReq(data, data.length());
				break;
		}
		if(encrypted==null||encrypted.equals("")){
			throw new MyException("加密请求参数失败");
		}
		return encrypted;
	}

	/**
	 * 解密http返回数据msg
	 * @param bizId
	 * @param respJson
	 * @return 含code、errmsg和plaindata的JSON
	 */
	private String parseDecryptRespMsg(int bizId,String respJson) throws MyException,Exception{
		// When it returns, the JSON always holds code and errmsg, and holds plaindata only when
		// decryption produced valid JSON. Unparseable reply JSON gives code "000903" and
		// undecryptable JSON text gives "000904". An empty decrypt result throws MyException, and
		// a missing Tag throws a plain Exception.
		JSONObject respObj = new JSONObject();
		JSONObject replyObj =null;
		JSONObject clearJsonObj = null;
		String code =null;
		String errmsg=null;
		String ciphertext=null;
		parse: {
			try {
				replyObj = new JSONObject(respJson);
			} catch (JSONException e) {
				e.printStackTrace();
				code = "000903";
				errmsg = "解析http返回值JSON异常";
				break parse;
			}
			logger.i("<<< http Resp");
			// optString yields "" for a missing code. "" fails the success test and is passed
			// through unchanged to the caller.
			code=replyObj.optString("code");
			errmsg=replyObj.optString("errmsg");
			if (code.equals("000000")){
				ciphertext = replyObj.optString("cipher");
				String jsonStr=null;
				// A success reply without a cipher skips decryption and returns code "000000" with
				// no plaindata.
				if (ciphertext!=null&&!ciphertext.equals("")) {
					//解密返回包
					switch (bizId){
						case BIZ_ONLINE_QUERY:
						case BIZ_SUBMIT_ORDER:
						case BIZ_PRECHARGE: //预充值使用默认证书，和联机查询一样
							logger.i("use the default cert...");
							jsonStr = Jni.DecryptNetResp(ciphertext, ciphertext.length());
							break;
						case BIZ_CARD_LOAD:
							logger.i("use the tech tag cert...");
							logger.i("<<<解密tagid:%d",CardManager.getTagID());
							// Depends on mTechTag having been set by a card-load encryption
							// earlier in the same flow.
							if(mTechTag==null){
								throw new Exception("解密未设置底层设备Tag");
							}else{
								jsonStr = mTechTag.deCryptData((byte) 0,ciphertext);
							}
							break;
						default :
							logger.i("use the default cert(unknown)...");
							jsonStr = Jni.DecryptNetResp(ciphertext, ciphertext.length());
							break;
					}
					if(jsonStr==null||jsonStr.equals("")){
						throw new MyException("解密数据失败"+bizId);
					}
					try {
						clearJsonObj = new JSONObject(jsonStr);
					} catch (JSONException e) {
						e.printStackTrace();
						code = "000904";
						errmsg = "解析JSON失败:"+jsonStr;
					}
				}
			}
		}
		try{
			respObj.put("code", code);
			respObj.put("errmsg", errmsg);
			// JSONObject.put with a null value removes the key, so plaindata is missing rather
			// than JSON null whenever nothing was decrypted.
			respObj.put("plaindata", clearJsonObj);
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
		return respObj.toString();
	}
}
