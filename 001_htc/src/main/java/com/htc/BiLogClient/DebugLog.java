/*
 * Filters Android logcat output for the BI client: debug and error messages, with or without an
 * exception, are written only when HtcWrapHtcDebugFlag.Htc_DEBUG_flag is set or the shared
 * CSBICLIENT tag is loggable at that level.
 */
package com.htc.BiLogClient;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

class DebugLog {

	static void d(String tag, String string) {

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag
				|| Log.isLoggable(BiLogger.DEBUG_TAG, Log.DEBUG)) {
			Log.d(tag, string);
		}
	}

	static void e(String tag, String string) {

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag
				|| Log.isLoggable(BiLogger.DEBUG_TAG, Log.ERROR)) {
			Log.e(tag, string);
		}
	}

	static void e(String tag, String string, Exception ex) {

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag
				|| Log.isLoggable(BiLogger.DEBUG_TAG, Log.ERROR)) {
			Log.e(tag, string, ex);
		}
	}
}
