package com.htc.cs.util.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A request made over a binding to a service. {@link #bind()} binds the service named by
 * {@link #bindServiceAction()} in {@link #bindServicePackage()}; once connected,
 * {@link #withConnectedService} makes the call, handing the service an {@link IServiceResponse}
 * whose answer completes this task. The binding is released when the task completes or is
 * cancelled.
 * 
 * @param <T> the service's binder interface.
 */
public abstract class BoundServiceTask<T extends IInterface> extends ServiceTask {

	private final AtomicBoolean isBound = new AtomicBoolean();

	/**
	 * Completes the task with the service's answer.
	 */
	private final IServiceResponse.Stub response = new IServiceResponse.Stub() {
		@Override
		public void onResult(Bundle result) {
			LOGGER.debug("onResult: result={}", result);
			futureTask.resolveFuture(result);
			unbind();
		}

		@Override
		public void onError(int opCode, Bundle errorData) {
			LOGGER.debug("onError: opCode={} errorData={}", opCode, errorData);
			if (opCode == ERROR_OPCODE_OPERATION_CANCELED) {
				// The service gave up on the request; the future reports it as cancelled.
				cancel(false);
			} else {
				fail(convertErrorToException(opCode, errorData == null ? Bundle.EMPTY : errorData));
			}
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LOGGER.debug("onServiceConnected: name={}", name);
			// Cancelled (or otherwise completed) while the binding was being made.
			if (isDone()) {
				unbind();
				return;
			}
			try {
				withConnectedService(asInterface(binder), response);
			} catch (RemoteException e) {
				fail(convertErrorToException(ERROR_OPCODE_REMOTE_EXCEPTION, errorData(e.toString())));
			} catch (RuntimeException e) {
				fail(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LOGGER.debug("onServiceDisconnected: name={}", name);
			// The service went away before answering.
			if (!isDone()) {
				fail(convertErrorToException(ERROR_OPCODE_REMOTE_EXCEPTION,
						errorData("Service disconnected: " + name)));
			}
		}
	};

	protected BoundServiceTask(Context context, ServiceCallback callback, Handler handler) {
		super(context, callback, handler);
	}

	/**
	 * @return the service's interface for the binder it returned on binding.
	 */
	protected abstract T asInterface(IBinder service);

	/**
	 * @return the intent action the service is bound with.
	 */
	protected abstract String bindServiceAction();

	/**
	 * @return the package of the service to bind.
	 */
	protected abstract String bindServicePackage();

	/**
	 * Makes the request on the connected service. The service answers through the response.
	 */
	public abstract void withConnectedService(T service, IServiceResponse response) throws RemoteException;

	/**
	 * Binds the service and makes the request once it is connected.
	 * 
	 * @return this task, the future for the request's result.
	 */
	public ServiceFuture bind() {
		Intent intent = new Intent(bindServiceAction());
		intent.setPackage(bindServicePackage());
		LOGGER.debug("bind: action={} package={}", intent.getAction(), intent.getPackage());

		boolean bound;
		try {
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			LOGGER.error("Not allowed to bind to the service", e);
			fail(e);
			return this;
		}

		if (bound) {
			isBound.set(true);
			// Completed before the binding was recorded (e.g. cancelled): release it now.
			if (isDone()) {
				unbind();
			}
		} else {
			fail(convertErrorToException(ERROR_OPCODE_INTERNAL_ERROR, errorData("Unable to bind to service: action="
					+ intent.getAction() + " package=" + intent.getPackage())));
		}
		return this;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean result = super.cancel(mayInterruptIfRunning);
		unbind();
		return result;
	}

	private void fail(Throwable error) {
		futureTask.resolveFutureWithException(error);
		unbind();
	}

	private void unbind() {
		if (isBound.compareAndSet(true, false)) {
			LOGGER.debug("unbind");
			context.unbindService(connection);
		}
	}

	private static Bundle errorData(String message) {
		Bundle errorData = new Bundle();
		errorData.putString(ERROR_BUNDLE_KEY_MESSAGE, message);
		return errorData;
	}
}
