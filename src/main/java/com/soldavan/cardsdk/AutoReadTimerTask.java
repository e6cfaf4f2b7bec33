/*
 * A timer task that polls for a card on each run and reads it once per insertion, reporting the
 * outcome through the response handler. Its three flags carry state across runs: pause stops a
 * card that stays inserted from being read again, needTips makes the "seeking card" progress
 * message fire once per removal, and taskQuit ends polling after a seek error. Each run that gets
 * past the null-handler check ends with CardManager.disConnect() in the finally block.
 */
package com.soldavan.cardsdk;

import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时读卡
 *
 */
public final class AutoReadTimerTask extends TimerTask implements SDKResultCode {
	private Logger logger = Logger.getLogger(AutoReadTimerTask.class);
	private final XLResponseHandlerInterface mRespHandler;
	/**
	 * Last value returned by CardManager.seekCard(): 1 means a card is present, 0 means none, and
	 * anything else is handled as an error.
	 */
	private int cardStatus = -1;
	/**
	 * Set after a read attempt and cleared only when a run sees status 0. The volatile flags make
	 * writes visible to whichever timer thread runs next.
	 */
	private volatile boolean pause = false;
	private volatile boolean needTips = true;
	/**
	 * Once set, every later run returns at the first check. Nothing in this class clears it.
	 */
	private volatile boolean taskQuit = false;

	public AutoReadTimerTask(XLResponseHandlerInterface responseHandler){
		this.mRespHandler = responseHandler;
	}

	@Override
	public void run() {
		// This return comes before the try block, so disconnect is not called in this case.
		if( mRespHandler == null ) {
			logger.e("the CardSDKAsyncResponseHandler is null, please init first");
			return;
		}

		try {
			// This return is inside the try block, so the finally block still disconnects.
			if( taskQuit || CardManager.getTagID()==SysConstant.TECH_TAG_NFC ) {
				logger.e("定时任务终止或设备Tag不合法:%s", String.valueOf(CardManager.getTagID()) );
				return;
			}
			
			cardStatus = CardManager.seekCard();
			logger.i("CardManager.seekCard() ret:%s", String.valueOf(cardStatus));
			// 1: 有卡
			if( cardStatus == 1 ) {
				// Only the first run that finds the card does a read. pause is set whether the
				// read succeeds or fails, so a failed read is not retried until the card is
				// removed.
				if( !pause ) {
					mRespHandler.sendStartMessage();
					String str = CardSDK.instance().offlineReadCard();
					needTips = true;
					pause = true;
					
					// A null or empty read result is reported as a failure with result -1.
					if( str==null || str.equals("") ) {
						logger.i("调用新的回调函数处理...");
						mRespHandler.sendFailureMessage("{\"result\":-1,\"desc\":'返回数据为空',\"data\":''}");
						return;
					}
					
					try {
						JSONObject resObj = new JSONObject(str);
						// optInt gives 0 when the "result" key is missing, so such a response
						// counts as success.
						int ret = resObj.optInt("result");
						if( ret != 0 ) {
							logger.i("调用新的回调函数处理...");
							mRespHandler.sendFailureMessage(str);
						}
						else {
							logger.i("调用新的回调函数处理...");
							mRespHandler.sendSuccessMessage(str);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						logger.e("解析返回结果JSON异常:%s", str);
						mRespHandler.sendFailureMessage("{\"result\":-1,\"desc\":'解析结果异常',\"data\":''}");
						return;
					}
				}
			}
			// 0: 无卡
			else if( cardStatus == 0 ){
				// Trace of statuses 1,1,0,0,1: the first 1 reads and pauses, the second 1 is
				// skipped, the first 0 unpauses and sends the progress message, the second 0 does
				// nothing, and the last 1 reads again.
				if( pause ) {
					pause = false;
					if(needTips) {
						mRespHandler.sendPrgressMessage(PRG_SEEKING_CARD, "");
						needTips = false;
					}
				}
			}
			else {
				// These device-specific statuses return without setting taskQuit, so polling
				// continues.
				if( CardManager.getTagID()==SysConstant.TECH_TAG_ZF_BLT ) {
					if( cardStatus == 9 ) {
						mRespHandler.sendPrgressMessage(PRG_SEEKING_CARD, "请正确插入卡片");
						return;
					}
				}
				else if( CardManager.getTagID()==SysConstant.TECH_TAG_JL_BLT ) {
					if( cardStatus == -11 ) {
						Response resp = new Response();
						resp.setResult(cardStatus);
						resp.setDesc("设备认证失败");
						mRespHandler.sendFailureMessage(resp.toString());
						return;
					}
				}
				
				// Any other error status sends a generic failure and stops all later runs.
				Response resp = new Response();
				resp.setResult(cardStatus);
				resp.setDesc("寻卡异常");
				mRespHandler.sendFailureMessage(resp.toString());
				taskQuit = true;
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
			mRespHandler.sendFailureMessage("{\"result\":-1,\"desc\":'读卡异常，请稍后重试',\"data\":''}");
		}
		finally {
			CardManager.disConnect();
			logger.i("定时读卡结束，调用断开连接...");
		}
	}

}
