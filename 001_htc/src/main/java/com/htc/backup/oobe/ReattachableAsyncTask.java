package com.htc.backup.oobe;

import android.os.AsyncTask;

/**
 * A AsyncTask-based class that automatically suppresses call to its
 * callback if detached from the callback port.
 *
 * A detached task can get a new callback through the reattach() method.
 *
 */
public abstract class ReattachableAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private Callback<Result> callback;

	/**
	 * Kept so a callback attached after completion still receives the result.
	 */
	private Result result;
	private boolean finished;

	/**
	 * Callback interface
	 *
	 */
	public interface Callback<Result> {
		public void handleTaskResult(Result result);
	}

	/**
	 * Constructor.
	 */
	public ReattachableAsyncTask(Callback<Result> callback) {
		super();
		this.callback = callback;
	}

	/**
	 * Suppress callback calls upon task completion.
	 *
	 */
	public void detach() {
		callback = null;
	}

	@Override
	protected void onPostExecute(Result result) {
		this.result = result;
		// Set even while detached, so a later reattach delivers the stored result.
		finished = true;
		if (callback != null && !isCancelled() ) {
			callback.handleTaskResult(this.result);
		}
	}

	/**
	 * Reattach a new callback to the callback port.
	 * If the task has started and is finished, immediately hit the
	 * callback with a pre-loaded result value.
	 *
	 */
	public void reattach(Callback<Result> callback) {
		// After completion the callback is called at once and not stored, so each later reattach
		// delivers again. Before completion it replaces any earlier callback.
		if (finished) {
			callback.handleTaskResult(result);
		} else {
			this.callback = callback;
		}
	}
}
