/*
 * Provides a future whose Bundle result is never computed by the future itself: the inner task
 * wraps a callable that throws if run, so the result must be handed in through resolveFuture or
 * resolveFutureWithException. When the inner task completes, is cancelled or fails, the optional
 * callback is posted to the handler, which defaults to the context's main looper. The blocking get
 * calls throw if made on the main thread before the result exists. convertErrorToException turns
 * an error opcode plus its message bundle into a matching exception type.
 */
package com.htc.cs.util.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceTask implements ServiceFuture {
	public static final String ERROR_BUNDLE_KEY_MESSAGE = "errorMessage";

	public static final int ERROR_OPCODE_BAD_ARGUMENTS = 11;

	public static final int ERROR_OPCODE_INTERNAL_ERROR = 500;

	public static final int ERROR_OPCODE_OPERATION_CANCELED = 400;

	public static final int ERROR_OPCODE_REMOTE_EXCEPTION = 1;

	public static final int ERROR_OPCODE_UNSUPPORTED_OPERATION = 10;

	public static final int OPCODE_SUCCESS = 0;

	static final Logger LOGGER = LoggerFactory.getLogger(ServiceTask.class);

	/**
	 * Kept apart from the inner task's state and set before cancelling it, so isCancelled reports
	 * that cancel was asked even when the task had already finished and futureTask.cancel returned
	 * false.
	 */
	private AtomicBoolean isCancelled = new AtomicBoolean();

	protected Context context;

	protected MyFutureTask futureTask;

	protected ServiceCallback callback;

	protected Handler handler;

	protected ServiceTask(Context context, ServiceCallback callback,
			Handler handler) {
		this.context = context;
		this.futureTask = new MyFutureTask();
		this.callback = callback;
		this.handler = handler == null ? new Handler(context.getMainLooper())
				: handler;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		this.isCancelled.set(true);
		return futureTask.cancel(mayInterruptIfRunning);
	}

	/**
	 * For a known error opcode the message is read from the bundle. For example, opCode 11 with
	 * message "bad id" gives IllegalArgumentException("bad id"). For an unknown opCode such as 7,
	 * the bundle is ignored and the result is IllegalStateException("Unknown error opCode: 7").
	 */
	protected Exception convertErrorToException(int opCode, Bundle errorData) {
		LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode,
				errorData);

		Exception retVal;
		String message;

		switch (opCode) {
		case ERROR_OPCODE_REMOTE_EXCEPTION:
			message = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
			retVal = new RemoteException(message);
			break;
		case ERROR_OPCODE_BAD_ARGUMENTS:
			message = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
			retVal = new IllegalArgumentException(message);
			break;
		case ERROR_OPCODE_UNSUPPORTED_OPERATION:
			message = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
			retVal = new UnsupportedOperationException(message);
			break;
		case ERROR_OPCODE_INTERNAL_ERROR:
			message = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
			retVal = new IllegalStateException(message);
			break;
		default:
			retVal = new IllegalStateException("Unknown error opCode: "
					+ opCode);
		}

		return retVal;
	}

	protected void ensureNotOnMainThread() {
		final Looper myLooper = Looper.myLooper();
		// Threads with no looper get null from myLooper, so they pass this check.
		if ((myLooper != null) && (myLooper == context.getMainLooper())) {
			RuntimeException e = new IllegalStateException(
					"calling this from your main thread can lead to deadlock");
			LOGGER.error(
					"calling this from your main thread can lead to deadlock and/or ANRs",
					e);
			throw e;
		}
	}

	@Override
	public Bundle get() throws InterruptedException, ExecutionException {
		// A finished future returns at once, so the main-thread check only applies while get could
		// block.
		if (!this.isDone()) {
			ensureNotOnMainThread();
		}

		return futureTask.get();
	}

	@Override
	public Bundle get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		if (!this.isDone()) {
			ensureNotOnMainThread();
		}

		return futureTask.get(timeout, unit);
	}

	@Override
	public boolean isCancelled() {
		return isCancelled.get();
	}

	@Override
	public boolean isDone() {
		return futureTask.isDone();
	}

	public class MyFutureTask extends FutureTask<Bundle> {

		public MyFutureTask() {
			// The result is supplied through resolveFuture/resolveFutureWithException;
			// the callable itself is never executed.
			super(new Callable<Bundle>() {
				@Override
				public Bundle call() {
					throw new IllegalStateException("Should never be run!");
				}
			});
		}

		@Override
		protected void done() {
			LOGGER.debug("The future has completed");
			if (ServiceTask.this.callback != null) {
				ServiceTask.this.handler.post(new Runnable() {
					@Override
					public void run() {
						ServiceTask.this.callback.run(ServiceTask.this);
					}
				});
			}
		}

		/**
		 * FutureTask keeps only the first completion, so later resolve calls, or a resolve after
		 * cancel, have no effect.
		 */
		public void resolveFuture(Bundle result) {
			set(result);
		}

		public void resolveFutureWithException(Throwable error) {
			setException(error);
		}
	}
}
