/*
 * Runs a Workflow on an executor, single-threaded by default, so the submissions of one
 * WorkflowTask run one after another in submission order. Each run is wrapped in a callable that
 * logs and times it. A null result becomes WorkflowResult.EMPTY, and any Throwable becomes a FAIL
 * result, so an error inside the workflow reaches the caller as a result rather than as an
 * ExecutionException. When the future completes, the optional callback is posted to the given
 * handler or to the main looper.
 */
package com.htc.cs.util.workflow;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowTask {
	static final Logger LOGGER = LoggerFactory.getLogger(WorkflowTask.class);

	Context appContext;

	private Executor executor;

	public WorkflowTask(Context context) {
		this.appContext = context.getApplicationContext();
		// getExecutor is called from the constructor, so an override runs before any subclass
		// fields are set.
		this.executor = getExecutor();
	}

	public Future<WorkflowResult> execute(final Workflow workflow, final Bundle args) {
		return execute(workflow, args, null, null);
	}

	public Future<WorkflowResult> execute(final Workflow workflow, final Bundle args, final WorkflowCallback callback) {
		return execute(workflow, args, null, callback);
	}

	public Future<WorkflowResult> execute(final Workflow workflow, final Bundle args, final Handler handler,
			final WorkflowCallback callback) {
		// A null argument bundle becomes Bundle.EMPTY, so workflows never receive null.
		final Bundle _args = (args == null) ? Bundle.EMPTY : args;
		Callable<WorkflowResult> callable = new Callable<WorkflowResult>() {
			@Override
			public WorkflowResult call() {
				WorkflowResult result;

				long tStart = SystemClock.uptimeMillis();
				try {
					LOGGER.info("Executing workflow: workflow=[{}] args=[{}]", workflow, _args);
					// Workflows get the application context, not the context passed to the
					// constructor.
					result = workflow.call(appContext, _args);
					if (result == null) {
						result = WorkflowResult.EMPTY;
					}
					LOGGER.info("Workflow complete: workflow=[{}], code={}, data={}", workflow,
							result.getResultCode(), result.getResultData());
				} catch (Throwable t) {
					LOGGER.warn("Error executing workflow [{}]: {}", workflow, t);
					result = WorkflowResult.buildWorkflowResultFromThrowable(t);
				}

				// uptimeMillis is monotonic, so the elapsed time is not changed by wall-clock
				// adjustments.
				long tElapsed = SystemClock.uptimeMillis() - tStart;
				LOGGER.debug("Elapsed time for workflow [{}]: {} ms", workflow, tElapsed);
				return result;
			}
		};

		WorkflowFutureTask futureTask = new WorkflowFutureTask(appContext, callable, callback, handler);
		this.executor.execute(futureTask);
		return futureTask;
	}

	protected Executor getExecutor() {
		return Executors.newSingleThreadExecutor();
	}

	public interface WorkflowCallback {
		void run(Future<WorkflowResult> future);
	}

	static class WorkflowFutureTask extends FutureTask<WorkflowResult> {
		WorkflowCallback callback;

		private Handler handler;

		public WorkflowFutureTask(Context context, Callable<WorkflowResult> callable, WorkflowCallback callback,
				Handler handler) {
			super(callable);
			this.callback = callback;
			this.handler = (handler == null) ? new Handler(context.getMainLooper()) : handler;
		}

		@Override
		protected void done() {
			LOGGER.debug("The future has completed");
			if (this.callback != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						WorkflowFutureTask.this.callback.run(WorkflowFutureTask.this);
					}
				});
			}
		}
	}
}
