/*
 * Handles each received broadcast. It reads the default shared preferences and asks
 * RestoreDispatcher to resume the verifier only when a "verifier_suspended_for" value is stored;
 * any exception is swallowed, so the receiver simply returns.
 */
package com.htc.backup.task.restore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.backup.RestoreDispatcher;

public class BootCompleteReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context parContext, Intent parIntent )
	{
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parContext);
			if( preferences.getString( "verifier_suspended_for", null ) != null )
				RestoreDispatcher.resumeVerifier( parContext );
		} catch (Exception e) {}
	}
}
