package com.htc.cs.os;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An extension of {@link AsyncTask} that aborts its execution after a specified timeout.
 * 
 * @param <Parameters> See {@code AsyncTask}
 * @param <Progress> See {@code AsyncTask}
 * @param <Result> See {@code AsyncTask} */
public abstract class AsyncTaskWithTimeout<Parameters, Progress, Result> extends AsyncTask<Parameters, Progress,
    Result> {
    /** The default amount of time in milliseconds that the task has to finish execution before it is cancelled. */
    private final static long DEFAULT_TIMEOUT_MS = 20_000;
    
    
    /** Logging support. */
    static final Logger LOGGER = LoggerFactory.getLogger(AsyncTaskWithTimeout.class);
    
    /** The message handler used to trigger the timeout.  Non-null once the asynchronous task has started. */
    private MessageHandler msgHandler;
    
    /** Reference to the thread that hosts the message handler for the timeout. */
    private HandlerThread handlerThread;
    
    /** The amount of time in milliseconds that the task has to finish its execution before it is cancelled. */
    long timeoutMs;
    
    
    /** Constructs an {@link AsyncTaskWithTimeout} with the default timeout. */
    public AsyncTaskWithTimeout() {
        // The default budget is 20_000 ms, i.e. 20 s before the task is cancelled.
        this(DEFAULT_TIMEOUT_MS);
    }
    
    /** Constructs an {@link AsyncTaskWithTimeout}.
     * @param timeoutMs The amount of time in milliseconds that the task has to finish execution before it is
     *        cancelled. */
    public AsyncTaskWithTimeout(long timeoutMs) {
        // The value is not checked here; the handler passes it to get() as given.
        this.timeoutMs = timeoutMs;
    }


    /** {@inheritDoc} */
    @Override
    protected void onPreExecute() {
        // Start the timeout timer.  This has to be done here rather than in the constructor because AsyncTasks can
        // be stashed at the time of construction and executed later.
        handlerThread = new HandlerThread("AsyncTaskWithTimeout.MessageHandler");
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not alive.
        handlerThread.start();
        msgHandler = new MessageHandler(handlerThread.getLooper());
        // The message content is unused. Posting it moves the blocking wait onto the handler
        // thread, so the thread that ran onPreExecute is never blocked by get().
        msgHandler.sendEmptyMessage(0);
    }


    /** {@link Handler} used to cancel an {@link AsyncTaskWithTimeout} that takes too long. */
    class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }


        /** Executes the message handler.  Waits for the task to finish, cancelling it if it doesn't finish soon
         * enough.
         * {@inheritDoc} */
        @Override
        public void handleMessage(Message msg) {
            // This runs once per execution and blocks the handler thread for up to timeoutMs.
            LOGGER.trace("MessageHandler.handleMessage: message={}", msg);
            try {
                get(timeoutMs, TimeUnit.MILLISECONDS);
                LOGGER.debug("Task finished normally");
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted", e);
            } catch (ExecutionException e) {
                // doInBackground threw, so the task has already ended and there is nothing to
                // cancel.
                LOGGER.error("Execution exception", e);
            } catch (TimeoutException e) {
                LOGGER.error("Task timeout", e);
                // cancel(true) interrupts the background thread; work that ignores interruption
                // keeps running, but onCancelled is called instead of onPostExecute.
                cancel(true);
            } catch (CancellationException e) {
                LOGGER.debug("Task cancelled", e);
            } finally {
                getLooper().quit();
            }
        }
    }
}
