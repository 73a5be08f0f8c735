/*
 * Talks to the config manager over a bound AIDL service. It binds to the package and action given
 * by the client session current at construction. Error opcodes reported by the service become
 * typed exceptions, and the base class's future is exposed as a ConfigManagerFuture. Subclasses
 * supply the actual service call. getResult blocks on that future, maps concurrency failures to DM
 * exceptions and cancels the task once it returns.
 */
package com.htc.cs.dm.config.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.htc.cs.dm.config.ConfigManagerCallback;
import com.htc.cs.dm.config.ConfigManagerFuture;
import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.OperationCanceledException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.dm.session.ClientSessionController;
import com.htc.cs.util.service.BoundServiceTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigManagerBoundServiceTask extends BoundServiceTask<IConfigManager>
        implements ConfigManagerFuture {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ConfigManagerBoundServiceTask.class);

    /**
     * Captured once in the constructor, so a later session switch does not change which service
     * this task binds to.
     */
    private String bindServicePackage = null;

    private String bindServiceAction = null;

    public ConfigManagerBoundServiceTask(final Context context) {
        this(context, null, null);
    }

    public ConfigManagerBoundServiceTask(final Context context,
            final ConfigManagerCallback callback) {
        this(context, callback, null);
    }

    /**
     * Both bind targets are read here from ClientSessionController, whose current session is
     * dereferenced directly and so must exist when the task is built.
     */
    public ConfigManagerBoundServiceTask(final Context context,
            final ConfigManagerCallback callback, final Handler workerHandler) {
        super(context, callback, workerHandler);

        bindServicePackage =
                ClientSessionController.get(context).getCurrent().getTargetPackageName();
        bindServiceAction =
                ClientSessionController.get(context).getCurrent().getBindConfigServiceAction();
    }

    @Override
    protected IConfigManager asInterface(IBinder service) {
        // Wraps the raw binder in the AIDL proxy that subclasses call through.
        return IConfigManager.Stub.asInterface(service);
    }

    @Override
    protected String bindServiceAction() {
        return bindServiceAction;
    }

    @Override
    protected String bindServicePackage() {
        return bindServicePackage;
    }

    /**
     * Opcodes 201 and 202 become UnavailableException and UnauthorizedException, built from the
     * bundle's message, reason code and reason JSON, and every other opcode goes to the base
     * class. For example, opCode 202 with reasonCode 5 yields UnauthorizedException(5, reasonJson,
     * errorMessage).
     */
    @Override
    protected Exception convertErrorToException(int opCode, Bundle errorData) {
        LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode, errorData);
        Exception exception = null;

        switch (opCode) {
        case ConfigManagerTaskDefs.ERROR_OPCODE_UNAVAILABLE:
        case ConfigManagerTaskDefs.ERROR_OPCODE_UNAUTHORIZED:
            // errorData is used without a null check for these opcodes, so the service must send a
            // bundle. A missing reasonCode reads as 0 and missing strings read as null.
            String errorMessage =
                    errorData.getString("errorMessage");
            int reasonCode =
                    errorData.getInt(ConfigManagerTaskDefs.ERROR_BUNDLE_KEY_REASON_CODE);
            String reasonJson =
                    errorData.getString(ConfigManagerTaskDefs.ERROR_BUNDLE_KEY_REASON_JSON);

            switch (opCode) {
            case ConfigManagerTaskDefs.ERROR_OPCODE_UNAVAILABLE:
                exception = new UnavailableException(reasonCode, reasonJson, errorMessage);
                break;
            case ConfigManagerTaskDefs.ERROR_OPCODE_UNAUTHORIZED:
                exception = new UnauthorizedException(reasonCode, reasonJson, errorMessage);
                break;
            default:
                exception = new IllegalStateException(
                        "Unknown core service error opCode: " + opCode);
                break;
            }
            break;

        default:
            exception = super.convertErrorToException(opCode, errorData);
            break;
        }

        return exception;
    }

    @Override
    public Bundle getResult() throws DMException {
        return getResult(null, null);
    }

    @Override
    public Bundle getResult(final Long timeout, final TimeUnit unit) throws DMException {
        LOGGER.debug("getResult: timeout={} unit={}", timeout, unit);

        try {
            if (timeout == null) {
                return get();
            } else {
                return get(timeout, unit);
            }
        } catch (CancellationException e) {
            // Both cancellation and interruption surface to callers as OperationCanceledException,
            // so callers cannot tell them apart except by the message.
            throw new OperationCanceledException("Operation canceled", e);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new com.htc.cs.dm.config.TimeoutException("Operation timeout", e);
        } catch (InterruptedException e) {
            throw new OperationCanceledException("Operation interrupted", e);
        } catch (ExecutionException e) {
            // Unwrap the cause of the ExecutionException and re-throw it here.
            final Throwable cause = e.getCause();

            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else if (cause instanceof DMException) {
                throw (DMException) cause;
            } else {
                throw new IllegalStateException(
                        "Unknown exception type thrown when getting result", e);
            }
        } finally {
            // We always cancel the request if the caller calls getResult(), since
            // the result is not needed anymore.
            cancel(true);
        }
    }
}
