/*
 * Pairs an integer result code, OK or FAIL, with a data Bundle and can travel through a Parcel.
 * writeToParcel writes the int first and then the bundle, and the Parcel constructor reads them
 * back in that same order through CREATOR. A failure built from a throwable stores the throwable's
 * class name and a formatted message under the two key constants.
 */
package com.htc.cs.util.workflow;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class WorkflowResult implements Parcelable {
	public static final String DATA_BUNDLE_KEY_ERROR_MESSAGE = "errorMessage";

	public static final String DATA_BUNDLE_KEY_ERROR_THROWABLE_CLASS_NAME = "errorThrowableClassName";

	public static final int FAIL = -1;

	public static final int OK = 0;

	public static final Parcelable.Creator<WorkflowResult> CREATOR = new Parcelable.Creator<WorkflowResult>() {
		@Override
		public WorkflowResult createFromParcel(Parcel in) {
			return new WorkflowResult(in);
		}

		@Override
		public WorkflowResult[] newArray(int size) {
			return new WorkflowResult[size];
		}
	};

	public static final WorkflowResult EMPTY = new WorkflowResult(WorkflowResult.OK, null);

	private int resultCode;

	private Bundle resultData;

	public WorkflowResult(int resultCode, Bundle data) {
		this.resultCode = resultCode;
		// A null bundle becomes Bundle.EMPTY, so results built here never hand back null data.
		this.resultData = (data == null) ? Bundle.EMPTY : data;
	}

	WorkflowResult(Parcel in) {
		this.resultCode = in.readInt();
		this.resultData = in.readBundle();
	}

	/**
	 * The message falls back to toString when getMessage is null. For example, an IOException with
	 * message "disk" and no cause gives "java.io.IOException: message=[disk]". With a cause, the
	 * cause's message or toString is appended as " cause=[...]".
	 */
	private static String buildErrorMessage(Throwable t) {
		String result = null;
		Throwable cause = t.getCause();

		if (cause != null) {
			String message = t.getMessage();
			if (message == null) {
				message = t.toString();
			}

			String causeMessage = cause.getMessage();
			if (causeMessage == null) {
				causeMessage = cause.toString();
			}

			result = String.format("%s: message=[%s] cause=[%s]", t.getClass().getName(), message, causeMessage);
		} else {
			String message = t.getMessage();
			if (message == null) {
				message = t.toString();
			}
			result = String.format("%s: message=[%s]", t.getClass().getName(), message);
		}

		return result;
	}

	/**
	 * The result code is always FAIL. Only the direct cause is described, not deeper ones.
	 */
	public static WorkflowResult buildWorkflowResultFromThrowable(Throwable t) {
		Bundle data = new Bundle();
		data.putString(DATA_BUNDLE_KEY_ERROR_THROWABLE_CLASS_NAME, t.getClass().getName());
		data.putString(DATA_BUNDLE_KEY_ERROR_MESSAGE, buildErrorMessage(t));
		return new WorkflowResult(WorkflowResult.FAIL, data);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Bundle getResultData() {
		return resultData;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(resultCode);
		dest.writeBundle(resultData);
	}
}
