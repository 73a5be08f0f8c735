package com.htc.cs.util.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.htc.cs.dm.config.DMException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic class for performing tasks on a Model asynchronously. This is
 * similar to AsyncTask, but with the following differences:
 * <ol>
 *   <li>Provides a Future<T> to retrieve the results from.</li>
 *   <li>You can use this class to perform synchronous operations as well as asynchronous.</li>
 *   <li>Implements a ModelHandlerTask</li>
 * </ol>
 *
 * The life cycle of an task instance looks like this:
 * <ol>
 * <li>Task is constructed.</li>
 * <li>{@link #execute()} calls the onBefore() callback and queues the task on its executor.</li>
 * <li>The {@link #doInBackground(Model, Bundle)} method is called on a thread other
 *     than the GUI thread.</li>
 * <li>After doInBackground() has finished, the onSuccess(), onCancelled() or onFail()
 *     callback is invoked on the GUI thread.</li>
 * </ol>
 * 
 * @param <T> the model type.
 */
public abstract class ModelAsyncTask<T extends Model> implements ModelHandlerTask, Future<T> {

    /**
     * The LOGGER.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(ModelAsyncTask.class);

    /** Internal atomic boolean that lets all the threads know we've been cancelled. */
    private AtomicBoolean isCancelled = new AtomicBoolean();

    /** The context we're operating in. */
    private Context context;

    /** Internal variable to hold the callbacks to use. */
    ModelCallbacks<T> callbacks;

    /** Internal variable to hold the thread handler used to post asynchronous results. */
    private Handler callbacksHandler;
    
    /** The executor to launch the future in. */
    private Executor executor;
    
    /** The bundle of options to pass in to perform the operation. */
    Bundle opOptions;

    /** The model that will be passed into the doInBackground() method. */
    T targetModel;

    /** The callable that wraps the background thread call. */
    private Callable<T> futureTaskCallable; 
    
    /** The future task (which is derived from FutureTask, which implement Future<T>. */
    private MyFutureTask<T> futureTask;

    /** Variable to remember that we actually ran the doBackground() method. */
    AtomicBoolean wasInvoked = new AtomicBoolean();

    /**
     * Public constructor for a simple collection action.
     * 
     * @param context the context we're operating in.
     * @param model the model to use in the collection operation
     * @param options the options to pass in.  May be null, in which case an empty Bundle is used.
     * @param callbacks the callbacks to notify on the main thread, or null.
     */
    public ModelAsyncTask(Context context, T model, Bundle options, ModelCallbacks<T> callbacks) {
        // Both arguments are checked before any field is set, so a failed construction creates no
        // handler, future or executor.
        if (context == null) {
            throw new IllegalArgumentException("No context specified");
        }

        if (model == null) {
            throw new IllegalArgumentException("No model specified");
        }

        // Stash reference variables
        this.context = context;
        this.targetModel = model;
        // A null options value becomes the shared empty Bundle, so callbacks and doInBackground()
        // never receive null options.
        this.opOptions = (options == null) ? Bundle.EMPTY : options;
        this.callbacks = callbacks;

        // Create a handler that we can use to post results on the main thread
        this.callbacksHandler = new Handler(context.getMainLooper());
        
        // We know the return value of the callable will always be the model in question
        // so we make that explicit.  The model is already a reference with the field targetModel
        
        futureTaskCallable = new Callable<T>() {
            @Override
            public T call() {
                try {
                	// Set before the work starts, so done() knows the callable itself will post
                	// the outcome and does not post a second completion.
                	wasInvoked.set(true);

                	doInBackground(targetModel, opOptions);

                	// Reached only when doInBackground() returns normally; any exception skips it
                	// and goes to postFailure().
                	postCompletion();
                } catch (Exception e) {
                	LOGGER.info("Caught exception running async model handler: {}", e.toString());
            		// postFailure() sets the exception on the future first. The result returned
            		// below is then discarded, so get() throws ExecutionException wrapping e.
            		postFailure(e);
				} catch (Throwable e) {
					LOGGER.error("Uncaught throwable running async model handler", e);
					// Wrap the throwable and post the error
					Exception ex = new Exception("Uncaught throwable: " + e.getMessage(), e);
					// Errors are wrapped so onFail() and the future always receive an Exception,
					// with the original as its cause.
					postFailure(ex);
				}
                // On success this becomes the value returned by get().
                return targetModel;
            }
        };

        futureTask = new MyFutureTask<T>(futureTaskCallable);

        // Each task gets its own executor, so tasks never wait on each other's queue. Its idle
        // worker thread ends by itself once the task has finished.
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Actually does the work of invoking the onSuccess() method on the GUI thread.
     */
    final void postCompletion() {
        if (callbacks != null) {
        	LOGGER.debug("Posting completion: model={}, options={}", targetModel, opOptions);
            callbacksHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked when the runnable runs on the main thread, not when it is posted, so
					// a cancel() in between turns onSuccess into onCancelled.
					if (isCancelled()) {
						LOGGER.debug("Calling onCancelled: model={}, options={}", targetModel, opOptions);
			            callbacks.onCancelled(targetModel, opOptions);
					} else {
						LOGGER.debug("Calling onSuccess: model={}, options={}", targetModel, opOptions);
						callbacks.onSuccess(targetModel, opOptions);
					}
				}
			});
        }
    }

    /**
     * Posts the results of a failure to the callback 
     */
    final void postFailure(final Exception e) {
        // Tell our future it's time to be done and pass along what went wrong
        futureTask.setHandlerException(e);

        if (callbacks != null) {
        	LOGGER.debug("Posting failure: model={}, options={}, ex={}", targetModel, opOptions, e);
            callbacksHandler.post(new Runnable() {
				@Override
				public void run() {
					LOGGER.debug("Calling onFail: model={}, options={}, ex={}", targetModel, opOptions, e);
		            callbacks.onFail(targetModel, opOptions, e);
				}
			});
        }
    }

    /**
     * Actually does the work of invoking the onProgressUpdate() method on the GUI thread.
     * @param args the data to pass to the callbacks for further processing.
     */
    private void postProgress(final Object... args) {
        // Progress posted before cancel() can still be delivered after it, because this check
        // happens only at post time.
        if (!isCancelled() && callbacks != null) {
        	LOGGER.debug("Posting progress: model={}, args={}", targetModel, args);
            callbacksHandler.post(new Runnable() {
				@Override
				public void run() {
		        	LOGGER.debug("Calling onProgress: model={}, args={}", targetModel, args);
		            callbacks.onProgressUpdate(targetModel, opOptions, args);
				}
			});
        }
    }

    /**
     * Posts the completion callbacks if the future finished without
     * doInBackground() ever having been invoked, e.g. when it was cancelled
     * before it ran.
     */
    final void postResultIfNotInvoked() {
        // Only when the future finished without the callable running, i.e. it was cancelled first.
        // postCompletion() then sees the cancel flag and calls onCancelled.
        if (!wasInvoked.get()) {
            postCompletion();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before cancelling the future, so the done() triggered by cancel already
        // sees isCancelled() as true. It is set even when the future has already completed and
        // cancel returns false.
        isCancelled.set(true);
		return futureTask.cancel(mayInterruptIfRunning);
    }
    
    public abstract void doInBackground(T model, Bundle options) throws DMException, InterruptedException;
    
    /**
     * Helper method to make sure it's safe to perform blocking calls on the
     * current thread or throw an exception if we are running on the main thread.
     */
    protected void ensureNotOnMainThread() {
        Looper looper = Looper.myLooper();
        // Threads without a Looper have a null looper and always pass.
        if (looper != null && looper == context.getMainLooper()) {
            IllegalStateException te = new IllegalStateException("calling this from your main thread can lead to deadlock");
            LOGGER.error("calling this from your main thread can lead to deadlock and/or ANRs", te);
            throw te;
        }
    }

    /**
     * Launches the task on the thread executor that was created in the constructor.
     */
    public void execute() {
        if (callbacks != null) {
            // onBefore runs synchronously on the calling thread before the task is queued. A
            // second execute() calls it again, but FutureTask runs its body at most once.
            callbacks.onBefore(targetModel, opOptions);
        }
        executor.execute(futureTask);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        ensureNotOnMainThread();
        // Blocks until done. Throws ExecutionException when the work failed and
        // CancellationException when cancelled.
        return futureTask.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        ensureNotOnMainThread();
        return futureTask.get(timeout, unit);
    }
    
    @Override
    public boolean isCancelled() {
        // Reports this task's own flag, which may be true even when the future completed normally.
        return isCancelled.get();
    }

    @Override
    public boolean isDone() {
        return futureTask.isDone();
    }

    /**
     * This allows the model to tell ModelCallbacks about progress being made on
     * a background task.
     *
     * @param params the progress data to pass to the callbacks.
     */
    @Override
    public void reportProgress(Object... params) {
        postProgress(params);
    }

    /**
     * Specialized future task that lets us hook into the post-execute stage
     * and add calls to our super-specific success/failure callback routines.
     *
     * @param <U> the model type.
     */
    class MyFutureTask<U extends Model> extends FutureTask<U> {

        public MyFutureTask(Callable callable) {
            super(callable);
        }

        @Override
        protected void done() {
            LOGGER.debug("The future has completed");
            
            // FutureTask calls done() once, on success, on exception or on cancellation.
            postResultIfNotInvoked();
        }

        /**
         * Called through to internal future to tell it of some sort of 
         * unresolvable error.
         * 
         * @param th throwable that caused the errors.
         */
        public void setHandlerException(Throwable th) {
            // Exposes the protected setException(). It has no effect once the future has already
            // completed or been cancelled.
            super.setException(th);
        }
    }
}
