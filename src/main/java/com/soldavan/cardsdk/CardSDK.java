/*
 * Singleton front end that drives card reads and loads through CardManager and sends server
 * requests through native Jni calls and SDKBussinessApi. Callers set it up with initContext and
 * setServerUrl, which fills the host, port and base path that every native request uses, then
 * XLCheckCertSync, which stores the terminal id and user name. For NFC, onNFCInit and
 * enableDispatch route tag intents back into onNewIntent, which can start a DoActionTask on a
 * background thread. The task hands its JSON result to a per-call response handler if one was
 * given, otherwise to the registered IActionCallback. Bluetooth, USB and POS readers are attached
 * through the init and set methods, and a device key is cached per device id in SharedPrefUtil.
 */
package com.soldavan.cardsdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.utils.SharedPrefUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardSDK implements SysConstant, SysTestParams, SDKResultCode {
	/**
	 * Sole instance, created lazily by instance(); every caller shares its server settings, NFC
	 * state and callback.
	 */
	private static CardSDK mXLPaySDK = null;
	private int mRDMode = 0;
	private NfcAdapter mNFCAdapter;
	private PendingIntent mPendingIntent;
	private Intent mNewIntent;
	private IActionCallback mActionCB = null;
	private DoActionTask mActionTask = null;
	private Logger logger = Logger.getLogger(CardSDK.class);
	private Parcelable mParcel;

	public static final int NFC_ACTION_CARD_READ = 1001;
	public static final int NFC_ACTION_CARD_LOAD = 1002;
	private static final int NFC_ACTION_PRECHARGE = 1003;
	public static final int NFC_ACTION_CARD_DONOTHING = 1009;
	public static final String ACTION_ID_KEY = "ACTION_ID";
	public static final String ACTION_PARAMS_KEY = "ACTION_PARAMS";
	/**
	 * Static guard shared by all DoActionTask runs. It is set once doInBackground starts and
	 * cleared in onPostExecute or onCancelled; onNewIntent checks it to skip a new read while one
	 * is in progress.
	 */
	private static boolean action_is_running = false;
	/**
	 * Error number reported as the result field by the synchronous order methods when the business
	 * layer throws.
	 */
	private int errno_ = 0;
	
	/**
	 * Set only by XLCheckCertSync; getTermID falls back to a fixed id while this is still empty.
	 */
	private volatile String termID = "";
	private volatile String userName3rd = "";
	private String serverUrl = "http://203.0.113.31:8080/workspace/";
	/**
	 * host, port and baseWorkspace stay unset until setServerUrl parses a URL, so it must run
	 * before XLCheckCertSync or XLNetRequestEx.
	 */
	private String host;
	private int port;
	private String baseWorkspace;
	private Context appContext = null;
	private String etcPosId = "95174000";
	
	static {
        // Loads the native library behind Jni when the class loads; if the library is missing,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("cardsdk");
        Log.e("JNI_SDK", "loadLibrary cardsdk over");
    }

	public static final CardSDK instance() {
		if (mXLPaySDK == null) {
		    mXLPaySDK = new CardSDK();
		}
		return mXLPaySDK;
	}

	private CardSDK() {
	}
	
	public final void initContext(Context context) {
		this.appContext = context.getApplicationContext();
		SharedPrefUtil.init(this.appContext);
	}
	
	public final String getEtcPosId() {
		return this.etcPosId;
	}
	
	public final Context getAppContext() {
		return this.appContext;
	}

	private final int setReaderMode(int rdMode) {
		mRDMode = rdMode;
		mRDMode = 0;
		return 0;
	}

	public final void logEnable(boolean enabled) {
		Jni.logEnable((enabled ? 1 : 0));
	}

	public final int setServerUrl(String server_url) {
		int ret = 0;
		serverUrl = server_url;
		// The trailing slash lets later code append sub-paths such as ltkuser/boxverify straight
		// onto baseWorkspace.
		if (!serverUrl.endsWith("/")) {
			serverUrl = new StringBuilder(serverUrl).append("/").toString();
		}
		String host_total = "";
		String mainUrl = serverUrl;
		if (serverUrl.startsWith("http://")) {
			String[] temp1 = serverUrl.split("http://", 2);
			mainUrl = temp1[1];
			Log.i("URL", new StringBuilder("temp1 len:").append(temp1.length).append(", tmp0:").append(temp1[0]).append(", tmp[1]:").append(temp1[1]).toString());
		}
		String[] temp2 = mainUrl.split("/", 2);
		if (temp2.length == 2) {
			host_total = temp2[0];
			baseWorkspace = temp2[1];
		} else {
			host_total = temp2[0];
			baseWorkspace = "";
		}

		String[] host_port = host_total.split(":", 2);
		switch (host_port.length) {
		case 1:
			host = host_port[0];
			port = 80;
			break;
		case 2:
			host = host_port[0];
			try {
				port = Integer.valueOf(host_port[1]);
			} catch (NumberFormatException e) {
				ret = -1;
				logger.e("setServerUrl error, the url %s is invaild", serverUrl);
			}
			break;
		default:
			ret = -1;
			logger.e("setServerUrl error, the url %s is invaild", serverUrl);
			break;
		}
		
		Log.i("URL", new StringBuilder("mainUrl:").append(mainUrl).append("\nhost:")
				.append(host_total).append("\nworkSpace:").append(baseWorkspace).toString());
		Log.i("HOST", new StringBuilder("HOST:").append(host).toString());
		Log.i("HOST", new StringBuilder("PORT:").append(port).toString());
		return ret;
	}

	public final String getServerUrl() {
		return this.serverUrl;
	}

	public final String getSDKVersion() {
		// The version is a fixed prefix followed by the native library's own version string.
		return new StringBuilder("V2.7.2.").append(Jni.getVersion()).toString();
	}

	public final void setLocalUri(String local_uri) {
		Jni.setLocalUri(local_uri);
	}

	public final String getPackageName() {
		if (appContext == null) {
			return "";
		}
		return appContext.getPackageName();
	}
	
	@Deprecated
	public final int updateCert() {
		return 0;
	}

	public final String getTermID() {
		if (TextUtils.isEmpty(this.termID)) {
			return "B99999999999";
		}
		return this.termID;
	}

	public final String getUserName3rd() {
		return this.userName3rd;
	}

	/**
	 * Must run before enableDispatch, because it sets the adapter and pending intent used there.
	 * The PendingIntent targets the caller's own activity class with SINGLE_TOP, so a tag found
	 * during foreground dispatch comes back through onNewIntent. The launching intent is also
	 * processed, in case it already carries a tag.
	 */
	public final void onNFCInit(Context context, Intent intent) {
		mNFCAdapter = NfcAdapter.getDefaultAdapter(context);
		mPendingIntent = PendingIntent.getActivity(context, 0, new Intent(
				context, context.getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		this.onNewIntent(intent);
	}

	/**
	 * Returns -1 when the device has no NFC adapter, 1 when NFC is on and 0 when it is off.
	 */
	public final int getNFCStatus(Context ctx) {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(ctx);
		if (nfcAdapter == null) {
			return -1;
		}
		if (nfcAdapter.isEnabled()) {
			return 1;
		}
		return 0;
	}

	/**
	 * Intents without an NFC tag are ignored. A tag is always handed to CardManager first. Only a
	 * card-read action id then starts a background task, and the action id defaults to 0, which
	 * matches no case. The load action does nothing here, because loads go through cardLoad.
	 */
	public final void onNewIntent(Intent intent) {
		mNewIntent = intent;
		final Parcelable p = mNewIntent
				.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (p != null) {
			mParcel = p;
			CardManager.setNFCTagOnNewIntent(mParcel);
		} else {
			return;
		}
		int action_id = mNewIntent.getIntExtra(ACTION_ID_KEY, 0);
		final String action_params = mNewIntent
				.getStringExtra(ACTION_PARAMS_KEY);

		switch (action_id) {
		case NFC_ACTION_CARD_READ:
			if (action_is_running) {
				logger.i("The DoActionTask is running, please wait");
				return;
			} else {
				logger.i("There is no DoActionTask is running, just do it now!");
				mActionTask = new DoActionTask();
			}
			logger.i("the ActonTask begin...");
			// A missing params extra is replaced by an empty string, because doInBackground reads
			// params as strings.
			String[] params = new String[] { String.valueOf(action_id),
					(action_params != null) ? action_params : "" };
			logger.i("DoActionTask params:%s,%s", params[0], params[1]);
			mActionTask.execute(params);
			break;
		case NFC_ACTION_CARD_LOAD:
			break;
		default:
			logger.e("NFC do nothing...");
			break;
		}
	}

	public final void registerActionCallBack(IActionCallback actioncb) {
		mActionCB = actioncb;
	}

	public final void unrgisterActionCallBack() {
		mActionCB = null;
	}

	public final void enableDispatch(Activity activity) {
		if (mNFCAdapter != null) {
			mNFCAdapter.enableForegroundDispatch(activity, mPendingIntent,
					CardManager.FILTERS, CardManager.TECHLISTS);
		}
	}

	public final void disableDispatch(Activity activity) {
		if (mNFCAdapter != null) {
			mNFCAdapter.disableForegroundDispatch(activity);
		}
	}

	public boolean isConnected() {
		return CardManager.isConnected();
	}

	/**
	 * Runs one card action off the UI thread. Without a response handler, results go to mActionCB.
	 * With one, results go only to that handler, as in the newer cardLoad overload.
	 */
	protected class DoActionTask extends AsyncTask<String, Integer, String> {
		private int action_id = 0;
		private String action_params = "";
		private XLResponseHandlerInterface mRespHandler = null;

		public DoActionTask() {
			this.mRespHandler = null;
		}

		public DoActionTask(XLResponseHandlerInterface respHandler) {
			this.mRespHandler = respHandler;
		}

		@Override
		protected void onPreExecute() {
			if (this.mRespHandler != null) {
				mRespHandler.sendStartMessage();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			action_is_running = true;
			String strResp = "";
			this.action_id = Integer.parseInt(params[0]);

			switch (this.action_id) {
			case NFC_ACTION_CARD_READ:
				try {
					strResp = CardManager.offLineRead();
				} catch (MyException e) {
					e.printStackTrace();
					Response resp = new Response();
					resp.setResult(-2);
					resp.setDesc(e.getMessage());
					strResp = resp.toString();
				}
				break;
			case NFC_ACTION_CARD_LOAD:
				try {
					// The load needs a response handler, so the older cardLoad path always ends
					// here in the exception and reports result -3.
					if (this.mRespHandler != null) {
						strResp = CardManager.load(params[1], this.mRespHandler);
					} else {
						throw new MyException("请使用新的圈存接口进行圈存");
					}
				} catch (MyException e) {
					e.printStackTrace();
					Response resp = new Response();
					resp.setResult(-3);
					resp.setDesc(e.getMessage());
					strResp = resp.toString();
				}
				break;
			case NFC_ACTION_PRECHARGE:
				logger.e("this func is deprecated");
				break;
			default:
				break;
			}
			return strResp;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			CardSDK.action_is_running = false;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!this.isCancelled()) {
				logger.e("Task execute res:%s", result);
				this.parseResult(result);
				CardSDK.action_is_running = false;
				logger.i("the ActonTask execute end...");
			} else {
				if (this.mRespHandler != null) {
					logger.i("\u8C03\u7528\u65B0\u7684\u56DE\u8C03\u51FD\u6570\u5904\u7406...");
					mRespHandler.sendFailureMessage("{\"result\":-1,\"desc\":'Task is Canceled',\"data\":''}");
				} else if (mActionCB != null) {
					mActionCB.onFailed(this.action_id, "{\"result\":-1,\"desc\":'Task is Canceled',\"data\":''}");
				}
			}
		}

		/**
		 * Chooses failure or success from the result field: 0 is success and anything else is a
		 * failure, with the raw JSON passed along. Unparsable JSON sends a fixed failure JSON to
		 * the handler but an empty string to the callback. A null or empty result is always
		 * reported as a failure.
		 */
		private void parseResult(String result) {
			if (result != null && !result.equals("")) {
				try {
					JSONObject resObj = new JSONObject(result);
					int ret = resObj.optInt("result");
					if (ret != 0) {
						if (this.mRespHandler != null) {
							logger.i("\u8c03\u7528\u65b0\u7684\u56de\u8c03\u51fd\u6570\u5904\u7406...");
							mRespHandler.sendFailureMessage(result);
						} else if (mActionCB != null) {
							mActionCB.onFailed(this.action_id, result);
						} else {
							logger.e("mActionCB is null");
						}
					} else {
						if (this.mRespHandler != null) {
							logger.i("\u8c03\u7528\u65b0\u7684\u56de\u8c03\u51fd\u6570\u5904\u7406...");
							mRespHandler.sendSuccessMessage(result);
						} else if (mActionCB != null) {
							mActionCB.onSuccess(this.action_id, result);
						} else {
							logger.e("onSuccess mActionCB is null");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					logger.e("\u89e3\u6790\u8fd4\u56de\u7ed3\u679cJSON\u5f02\u5e38:%s", result);
					if (this.mRespHandler != null) {
						logger.i("\u8c03\u7528\u65b0\u7684\u56de\u8c03\u51fd\u6570\u5904\u7406...");
						mRespHandler.sendFailureMessage("{\"result\":-1,\"desc\":'\u89e3\u6790\u7ed3\u679c\u5f02\u5e38',\"data\":''}");
					} else if (mActionCB != null) {
						mActionCB.onFailed(this.action_id, "");
					}
				}
			} else {
				if (this.mRespHandler != null) {
					logger.i("\u8c03\u7528\u65b0\u7684\u56de\u8c03\u51fd\u6570\u5904\u7406...");
					mRespHandler.sendFailureMessage(result);
				} else if (mActionCB != null) {
					mActionCB.onFailed(this.action_id, result);
				}
			}
		}
	}
	
	public String checkUpdate(final int localVersionCode, final int osType) {
		return SDKBussinessApi.instance().checkUpdate(localVersionCode, osType);
	}

	/**
	 * Registers this terminal and user with the server and returns a Response JSON string. Empty
	 * inputs fail early with ERR_SDK_IN_PARAMS. Breaking out of the certCheck block skips straight
	 * to building the response, so result and desc carry whichever error was set last.
	 */
	public final String XLCheckCertSync(String inTermID, final String inUserAccount, String local_uri) {
		int result = -1;
		String desc = "";
		Response response = null;

		certCheck: {
			try {
				response = new Response();
				logger.i(">>> XLCheckCertSync E:inTermID:%s, inUserName3rd:%s, local_uri:%s", inTermID, inUserAccount, local_uri);
				if (TextUtils.isEmpty(inTermID)) {
					result = ERR_SDK_IN_PARAMS;
					desc = "终端号为空";
				} else if (TextUtils.isEmpty(inUserAccount)) {
					result = ERR_SDK_IN_PARAMS;
					desc = "用户名为空";
				} else {
					// Colons are removed so an id such as AA:BB:CC:DD:EE:FF becomes the
					// 12-character AABBCCDDEEFF. Longer ids are then cut to their first 12
					// characters.
					if (inTermID.contains(":")) {
						inTermID = inTermID.replace(":", "");
					}
					// terminal ids are 12 characters long
					if (inTermID.length() > 12) {
						inTermID = inTermID.substring(0, 12);
					}
					// Util.parseStr is called with length 12 and fill character "0"; if it yields
					// an empty value, a fixed default id is stored instead.
					termID = Util.parseStr(inTermID, 12, "0", true, true);
					if (TextUtils.isEmpty(termID)) {
						termID = "A99999999999";
					}
					userName3rd = inUserAccount;

					StringBuffer biz_workspace = new StringBuffer(baseWorkspace);
					biz_workspace.append("ltkuser/boxverify");
					JSONObject reqObj = new JSONObject();
					try {
						reqObj.put("cardreaderno", termID);
						reqObj.put("username", userName3rd);
						reqObj.put("posid", etcPosId);
					} catch (JSONException e) {
						e.printStackTrace();
						desc = "请求数据异常";
						result = ERR_JSON_EXCEPTION;
						break certCheck;
					}
					// Public key setup in the business layer comes before the native certificate
					// request.
					SDKBussinessApi.instance().initPubKey();
					String reqData = reqObj.toString();
					String respData = Jni.XLGetOnLineCert(host, port, biz_workspace.toString(), reqData, reqData.length());
					JSONObject respObj = null;
					int cert_res = -1;
					try {
						respObj = new JSONObject(respData);
						// A reply without a result field counts as -9, and the server's result
						// becomes this method's result.
						cert_res = respObj.optInt("result", -9);
						desc = respObj.optString("desc", "defult");
					} catch (JSONException e) {
						e.printStackTrace();
						result = ERR_JSON_EXCEPTION;
						desc = "解析响应数据异常";
						break certCheck;
					}
					result = cert_res;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = ERR_GET_CERT;
				desc = e.getMessage();
			}
		}
		
		response.setResult(result);
		response.setDesc(desc);
		logger.i("<<< XLCheckCertSync X:result:%d, Response:%s", result, response.toString());
		return response.toString();
	}
	
	/**
	 * Sends reqData to baseWorkspace plus the given sub-path on the host and port parsed by
	 * setServerUrl, and returns the native layer's reply as is.
	 */
	public final String XLNetRequestEx(int bizFlag, String bizSubWorkspace, final String reqData) {
		StringBuffer biz_workspace = new StringBuffer(baseWorkspace);
		biz_workspace.append(bizSubWorkspace);
		return Jni.XLNetRequestEx(bizFlag, host, port, biz_workspace.toString(), reqData, reqData.length());
	}

	public String onLineQuery(String cardNo) {
		return SDKBussinessApi.instance().onLineQuery(cardNo);
	}

	@Deprecated
	public int cardLoad(String jsonParams) {
		mActionTask = new DoActionTask();
		logger.i("the cardLoad ActonTask begin...");
		String[] params = new String[2];
		params[0] = String.valueOf(NFC_ACTION_CARD_LOAD);
		try {
			new JSONObject(jsonParams);
		} catch (JSONException e) {
			e.printStackTrace();
			return -3;
		}
		params[1] = jsonParams;
		logger.i("DoActionTask cardLoad params:%s,%s", params[0], params[1]);
		mActionTask.execute(params);
		return 0;
	}
	
	/**
	 * The timeout is handed to CardManager as the card seek time before the task starts. Returns
	 * -3 for invalid JSON, and 0 once the task has been started; the load result then arrives
	 * through responseHandler.
	 */
	public int cardLoad(String jsonParams, int timeout, CardSDKAsyncResponseHandler responseHandler) {
		mActionTask = new DoActionTask(responseHandler);
		CardManager.setSeekCardTime(timeout);
		logger.i("the cardLoad ActonTask begin...");
		String[] params = new String[2];
		params[0] = String.valueOf(NFC_ACTION_CARD_LOAD);
		try {
			new JSONObject(jsonParams);
		} catch (JSONException e) {
			e.printStackTrace();
			return -3;
		}
		params[1] = jsonParams;
		logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
		mActionTask.execute(params);
		return 0;
	}
	
	/**
	 * Starts a task with the precharge id, which only logs and returns an empty result, so
	 * mActionCB receives a failure. Returns -3 for invalid JSON.
	 */
	public int submitOrderAsync(String jsonOrderParams) {
		mActionTask = new DoActionTask();
		logger.i("the orderPay ActonTask begin...");
		String[] params = new String[2];
		params[0] = String.valueOf(NFC_ACTION_PRECHARGE);
		try {
			new JSONObject(jsonOrderParams);
		} catch (JSONException e) {
			e.printStackTrace();
			return -3;
		}
		params[1] = jsonOrderParams;
		logger.i("DoActionTask orderPay params:%s,%s", params[0], params[1]);
		mActionTask.execute(params);
		return 0;
	}
	
	/**
	 * If the business call throws, the map stays the empty one made here and gets the current
	 * errno_ and the exception message.
	 */
	public Map<String, Object> submitOrderSync(String jsonOrderParams) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		try {
			map = SDKBussinessApi.instance().submitOrder(jsonOrderParams);
		} catch (MyException e) {
			e.printStackTrace();
			map.put("result", this.errno_);
			map.put("desc", e.getMessage());
		}
		return map;
	}
	
	/**
	 * On failure the map also carries an empty order_no, so callers always find that key.
	 */
	public Map<String, Object> toRechargeSync(String jsonOrderParams) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		try {
			map = SDKBussinessApi.instance().notifyPayToRecharge(jsonOrderParams);
		} catch (MyException e) {
			e.printStackTrace();
			map.put("result", this.errno_);
			map.put("order_no", "");
			map.put("desc", e.getMessage());
		}
		return map;
	}
	
	public Map<String, Object> CheckRechargeStatusSync(String jsonOrderParams) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		try {
			map = SDKBussinessApi.instance().checkRechargeOrder(jsonOrderParams);
		} catch (MyException e) {
			e.printStackTrace();
			map.put("result", this.errno_);
			map.put("desc", e.getMessage());
		}
		return map;
	}
	
	public String querySingleOrderSync(String appWasteNo) {
		return SDKBussinessApi.instance().querySingleOrderSync(appWasteNo);
	}

	public int getErrno() {
		return (errno_);
	}

	public void setErrno(int in_errno) {
		synchronized (this) {
			errno_ = in_errno;
		}
	}
	
	public String getPosParams(String selfPosNo) {
		return SDKBussinessApi.instance().getPosParamSync(selfPosNo);
	}

	public String loadReverse(String fullCardNo, String fmtBalance, String onlineSn) {
		return SDKBussinessApi.instance().LoadReverse(fullCardNo, fmtBalance, onlineSn);
	}
	
	public void setCentermRFCardDev(AidlRFCard aidlRFCardDev) {
		CardManager.setCentermRFCardDev(aidlRFCardDev);
	}
	
	/**
	 * Synchronous read on the calling thread. It needs a connected reader, and failures come back
	 * as JSON with ERR_READ_CARD_EXCEPTION.
	 */
	public String offlineReadCard() {
		try {
			return (CardManager.offLineRead());
		} catch (MyException e) {
			e.printStackTrace();
			Response resp = new Response();
			resp.setResult(ERR_READ_CARD_EXCEPTION);
			resp.setDesc(e.getMessage());
			return (resp.toString());
		}
	}
	
	private IRoyalNewApi mEtcNewApi;
	public void setNewEtcApi(IRoyalNewApi newApi) {
		this.mEtcNewApi = newApi;
	}
	public IRoyalNewApi getNewEtcApi() {
		return this.mEtcNewApi;
	}
	
	/**
	 * Returns the device id of the current CardManager tag and throws NullPointerException if no
	 * device is connected.
	 */
	public final String getBlDeviceId() {
		Iso7816.Tag tag = CardManager.getTag();
		if (tag != null) {
			return tag.getDevId();
		} else {
			throw new NullPointerException("请先连接设备");
		}
	}

	/**
	 * Asks the server for the device key and returns 0 once it is stored. The key is cached under
	 * devId in SharedPrefUtil and set on the current tag, so later initBluetoothDev calls can skip
	 * this step. Other returns: -9 for an empty devId, -2 for an unparsable reply, -6 for an empty
	 * key, -3 when no tag is connected (the key is still cached) and the server's own code on
	 * rejection.
	 */
	public final int verifyDevOnline(String devId) {
		int ret = -1;
		if (!TextUtils.isEmpty(devId)) {
			String respString = SDKBussinessApi.instance().getDeviceKey(devId);
			try {
				JSONObject respObj = new JSONObject(respString);
				ret = respObj.optInt("result");
				String desc = respObj.optString("desc");
				if (ret == 0) {
					String devKey = desc;
					if (TextUtils.isEmpty(devKey)) {
						return (-6);
					} else {
						SharedPrefUtil.putString(devId, devKey);
						Iso7816.Tag tag = CardManager.getTag();
						if (tag != null && !TextUtils.isEmpty(devKey)) {
							tag.setDevVerKey(devKey);
							return (ret);
						}
						return (-3);
					}
				} else {
					logger.e("在线验证设备失败:%s", desc);
					return ret;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return (-2);
			}
		}

		return (-9);
	}
	
	/**
	 * Attaches the Bluetooth reader through CardManager. If the device needs verification and a
	 * cached key exists for its id, the key is set on the tag and isNeedVerify cleared. Otherwise
	 * isNeedVerify stays true, and the caller must run verifyDevOnline.
	 */
	public final DeviceEtc initBluetoothDev(BluetoothDevice device) {
		DeviceEtc dev = CardManager.setBluetoothDev(device);
		if (dev != null) {
			if (dev.isNeedVerify && !TextUtils.isEmpty(dev.mDevId)) {
				String strKey = SharedPrefUtil.getString(dev.mDevId);
				if (TextUtils.isEmpty(strKey)) {
					dev.isNeedVerify = true;
				} else {
					Log.i("TEST", new StringBuilder("使用缓存key").append(",dev:").append(dev.mDevId).toString());
					Iso7816.Tag tag = CardManager.getTag();
					if (tag != null) {
						tag.setDevVerKey(strKey);
					}
					dev.isNeedVerify = false;
				}
			} else {
				dev.isNeedVerify = false;
			}
		}
		
		return dev;
	}
	
	/**
	 * Same key lookup as the BluetoothDevice overload, for an ObuInterface device; returns null
	 * when the device is null.
	 */
	public final DeviceEtc initBluetoothDev(ObuInterface gvObu) {
		if (gvObu == null) {
			Log.e("CardSDK", "请先初始化设备");
			return null;
		}
		DeviceEtc dev = CardManager.setBluetoothDev(gvObu);
		if (dev != null) {
			if (dev.isNeedVerify && !TextUtils.isEmpty(dev.mDevId)) {
				String strKey = SharedPrefUtil.getString(dev.mDevId);
				if (TextUtils.isEmpty(strKey)) {
					dev.isNeedVerify = true;
				} else {
					Log.i("TEST", new StringBuilder("使用缓存key").append(",dev:").append(dev.mDevId).toString());
					Iso7816.Tag tag = CardManager.getTag();
					if (tag != null) {
						tag.setDevVerKey(strKey);
					}
					dev.isNeedVerify = false;
				}
			} else {
				dev.isNeedVerify = false;
			}
		}
		
		return dev;
	}

	/**
	 * Returns -1 if either argument is null, -2 if the reader does not support the USB device, and
	 * 0 once CardManager holds both.
	 */
	public final int initUsbDev(UsbDevice usbDevice, Reader reader) {
		if (reader != null && usbDevice != null) {
			// Check if reader is supported.
			boolean isSupported = reader.isSupported(usbDevice);
			if (isSupported) {
				CardManager.initUsbDev(usbDevice, reader);
			} else {
				Log.e("CardSDK", "该USB设备不支持");
				return -2;
			}
		} else {
			Log.e("CardSDK", "请先初始化设备");
			return -1;
		}
		return 0;
	}

	/**
	 * Delegates to CardManager.seekCard with the timeout and handler and returns its result;
	 * stopICReadTask ends the seek.
	 */
	public final int startICReadTask(int mode, int timeOutSeconds, CardSDKAsyncResponseHandler responseHandler) {
		return CardManager.seekCard(timeOutSeconds, responseHandler);
	}

	public final int stopICReadTask() {
		return CardManager.stopSeekCard();
	}
}
