package com.htc.cs.util.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A request sent to a service as a command Intent. {@link #invokeService(Intent)} adds a
 * {@link ResultReceiver} under {@link #REQUEST_EXTRA_KEY_RESPONSE} and starts the service; the
 * service answers by sending {@link #OPCODE_SUCCESS} with the result bundle, or an error opcode
 * (ERROR_OPCODE_*) with an error bundle, which completes this task.
 */
public abstract class CommandServiceTask extends ServiceTask {

	/** Intent extra holding the ResultReceiver the service answers through. */
	public static final String REQUEST_EXTRA_KEY_RESPONSE = "response";

	protected CommandServiceTask(Context context, ServiceCallback callback, Handler handler) {
		super(context, callback, handler);
	}

	/**
	 * Starts the service with the request intent. A failure to start completes the task with the
	 * error.
	 */
	protected void invokeService(Intent intent) {
		intent.putExtra(REQUEST_EXTRA_KEY_RESPONSE, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				LOGGER.debug("onReceiveResult: resultCode={} resultData={}", resultCode, resultData);
				if (resultCode == OPCODE_SUCCESS) {
					futureTask.resolveFuture(resultData);
				} else if (resultCode == ERROR_OPCODE_OPERATION_CANCELED) {
					// The service gave up on the request; the future reports it as cancelled.
					cancel(false);
				} else {
					futureTask.resolveFutureWithException(
							convertErrorToException(resultCode, resultData == null ? Bundle.EMPTY : resultData));
				}
			}
		});

		LOGGER.debug("invokeService: action={} package={}", intent.getAction(), intent.getPackage());
		ComponentName started;
		try {
			started = context.startService(intent);
		} catch (SecurityException e) {
			LOGGER.error("Not allowed to start the service", e);
			futureTask.resolveFutureWithException(e);
			return;
		} catch (IllegalStateException e) {
			LOGGER.error("Not allowed to start the service now", e);
			futureTask.resolveFutureWithException(e);
			return;
		}

		if (started == null) {
			Bundle errorData = new Bundle();
			errorData.putString(ERROR_BUNDLE_KEY_MESSAGE, "No service found: action=" + intent.getAction()
					+ " package=" + intent.getPackage());
			futureTask.resolveFutureWithException(convertErrorToException(ERROR_OPCODE_INTERNAL_ERROR, errorData));
		}
	}
}
