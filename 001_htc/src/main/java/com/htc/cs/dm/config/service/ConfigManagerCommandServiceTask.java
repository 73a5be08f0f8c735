/*
 * Sends config-manager requests as explicit intents to the current session's target package,
 * passed to the base class's invokeService rather than through a binding. getAuthorization and
 * getConfig each build an intent holding an action, the app ID and an options bundle, then return
 * this task as the future. Service error opcodes map to typed exceptions the same way as in the
 * bound-service task. getResult blocks on the base future, translates concurrency failures into DM
 * exceptions and cancels the task afterwards.
 */
package com.htc.cs.dm.config.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.htc.cs.dm.config.ConfigManagerCallback;
import com.htc.cs.dm.config.ConfigManagerFuture;
import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.OperationCanceledException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.dm.session.ClientSessionController;
import com.htc.cs.util.service.CommandServiceTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManagerCommandServiceTask extends CommandServiceTask
        implements ConfigManagerFuture {
    /**
     * Package-private, so other classes in this package can use the same action strings.
     */
    static final String ACTION_GET_AUTHORIZATION =
            "com.htc.cs.dm.intent.action.config.GET_AUTHORIZATION";

    static final String ACTION_GET_CONFIG = "com.htc.cs.dm.intent.action.config.GET_CONFIG";

    /**
     * Extra keys under which the app ID and the options bundle are placed in each request intent.
     */
    static final String REQUEST_EXTRA_KEY_APP_ID = "appID";

    static final String REQUEST_EXTRA_KEY_OPTIONS = "options";

    private static final Logger LOGGER =
            LoggerFactory.getLogger(ConfigManagerCommandServiceTask.class);

    public ConfigManagerCommandServiceTask(final Context context) {
        this(context, null, null);
    }

    public ConfigManagerCommandServiceTask(final Context context,
            final ConfigManagerCallback callback) {
        this(context, callback, null);
    }

    /**
     * Unlike the bound task, no target is captured here. The package is looked up from the current
     * session each time a request is sent.
     */
    public ConfigManagerCommandServiceTask(final Context context,
            final ConfigManagerCallback callback, final Handler workerHandler) {
        super(context, callback, workerHandler);
    }

    /**
     * Returns this task itself, so getResult on the returned future waits on this same object.
     */
    private ConfigManagerFuture invokeService(final String action, final String appID,
            final Bundle options) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Setting the package makes the intent explicit, aimed at whichever target package the
        // session reports at send time.
        intent.setPackage(ClientSessionController.get(context).getCurrent().getTargetPackageName());
        intent.putExtra(REQUEST_EXTRA_KEY_APP_ID, appID);
        // options may be null and is put as is under the options key.
        intent.putExtra(REQUEST_EXTRA_KEY_OPTIONS, options);

        invokeService(intent);

        return this;
    }

    /**
     * Opcode 201 maps to UnavailableException and 202 to UnauthorizedException, and all others go
     * to the base class. For example, opCode 201 with reasonCode 3 yields UnavailableException(3,
     * reasonJson, errorMessage).
     */
    @Override
    protected Exception convertErrorToException(int opCode, Bundle errorData) {
        LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode, errorData);
        Exception exception = null;

        switch (opCode) {
        case ConfigManagerTaskDefs.ERROR_OPCODE_UNAVAILABLE:
        case ConfigManagerTaskDefs.ERROR_OPCODE_UNAUTHORIZED:
            // errorData is read without a null check for these opcodes. An absent reasonCode
            // becomes 0 and absent strings become null.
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
                        "Unknown config service error opCode: " + opCode);
                break;
            }
            break;

        default:
            exception = super.convertErrorToException(opCode, errorData);
            break;
        }

        return exception;
    }

    /**
     * Sends the GET_AUTHORIZATION action for appID and returns this task as the pending result.
     */
    public ConfigManagerFuture getAuthorization(final String appID, final Bundle options) {
        return invokeService(ACTION_GET_AUTHORIZATION, appID, options);
    }

    /**
     * Sends the GET_CONFIG action for appID and returns this task as the pending result.
     */
    public ConfigManagerFuture getConfig(final String appID, final Bundle options) {
        return invokeService(ACTION_GET_CONFIG, appID, options);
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
