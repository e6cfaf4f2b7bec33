/*
 * Delivers an operation's start, progress, success, failure and finish events to the app's
 * overridable callbacks. Each send…Message wraps its callback in a Runnable and hands it to
 * dispatch, which either runs it at once or posts it to a Handler bound to the constructing
 * thread's looper. Whether a looper exists is fixed at construction, and without one the object
 * stays synchronous whatever setUseSynchronousMode is given. The tag is an opaque value kept for
 * the caller.
 */
package com.soldavan.cardsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * 应用的异步结果回调。send…Message 把结果交到创建本对象的线程的 Looper 上回调；
 * 同步模式下，或创建线程没有 Looper 时，在调用线程上立即回调。
 */
public abstract class CardSDKAsyncResponseHandler implements XLResponseHandlerInterface {
	private final Logger logger = Logger.getLogger(CardSDKAsyncResponseHandler.class);
	private final Handler handler;
	private boolean useSynchronousMode;
	private Object tag;

	public CardSDKAsyncResponseHandler() {
		Looper looper = Looper.myLooper();
		// handler is null exactly when the constructing thread has no looper, and that is why
		// synchronous mode starts as true then.
		handler = (looper == null) ? null : new Handler(looper);
		useSynchronousMode = (looper == null);
	}

	/** 开始；应用不覆盖时只记日志 */
	public void onStart() {
		logger.i("onStart");
	}

	/** 进度提示，如 160 提示文字、161 放卡超时、162 正在校验、176 请放卡；应用不覆盖时只记日志 */
	public void onProgress(int status, String desc) {
		logger.i("onProgress %d: %s", status, desc);
	}

	public abstract void onSuccess(String result);

	public abstract void onFailure(String result);

	/** 结束；应用不覆盖时只记日志 */
	public void onFinish() {
		logger.i("onFinish");
	}

	@Override
	public void setUseSynchronousMode(boolean sync) {
		// Forcing true when handler is null keeps dispatch from calling post on a null handler.
		useSynchronousMode = sync || handler == null;
	}

	@Override
	public boolean getUseSynchronousMode() {
		return useSynchronousMode;
	}

	@Override
	public void sendSuccessMessage(final Object responseBody) {
		dispatch(new Runnable() {
			@Override
			public void run() {
				// String.valueOf turns a null body into the text "null" rather than failing.
				onSuccess(String.valueOf(responseBody));
			}
		});
	}

	@Override
	public void sendFailureMessage(final Object responseBody) {
		dispatch(new Runnable() {
			@Override
			public void run() {
				onFailure(String.valueOf(responseBody));
			}
		});
	}

	@Override
	public void sendPrgressMessage(final int status, final String endpoint) {
		dispatch(new Runnable() {
			@Override
			public void run() {
				onProgress(status, endpoint);
			}
		});
	}

	@Override
	public void sendStartMessage() {
		dispatch(new Runnable() {
			@Override
			public void run() {
				onStart();
			}
		});
	}

	@Override
	public void sendFinishMessage() {
		dispatch(new Runnable() {
			@Override
			public void run() {
				onFinish();
			}
		});
	}

	@Override
	public Object getTag() {
		return tag;
	}

	@Override
	public void setTag(Object tag) {
		this.tag = tag;
	}

	private void dispatch(Runnable callback) {
		if (useSynchronousMode) {
			callback.run();
		} else {
			// Posted callbacks run later, in order, on the looper thread, so the sender returns
			// first; handlerAnswersOnItsLooperOrAtOnceWithoutOne sees a count of 0 right after
			// join.
			handler.post(callback);
		}
	}
}
