/*
 * Runs a restore on the IntentService worker thread. sendRestoreIntent packs the package list into
 * an explicit intent. onHandleIntent unpacks it, reads the restore set name from default
 * preferences, builds storage, a manifest manager and a status object, then runs a
 * RestoreDispatcher synchronously. The static isStarted flag is raised just before the dispatcher
 * runs and lowered in onDestroy.
 */
package com.htc.backup.task.restore;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.RestoreDispatcher;
import com.htc.backup.state.RestoreStatus;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.util.ManifestManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreTaskService extends IntentService
{
	/**
	 * True from just before a dispatch until onDestroy, which IntentService calls once all queued
	 * intents are handled.
	 */
	public static boolean isStarted = false;
	private static final Logger LOGGER = LoggerFactory.getLogger( RestoreTaskService.class );
	private static final String EXTRA_PACKAGES = "packages";

	public RestoreTaskService()
	{
		super( "RestoreTaskService" );
	}

	public static void sendRestoreIntent( Context pContext, List<String> pPackages )
	{
		Intent intent = new Intent();
		String[] stringArray = new String[0];
		// toArray with a zero-length array allocates a String[] of the list's size, because the
		// intent extra holds an array rather than a List.
		String[] arrayToPass = pPackages.toArray( stringArray );
		intent.putExtra( EXTRA_PACKAGES, arrayToPass );
		intent.setClass( pContext, RestoreTaskService.class );
		pContext.startService( intent );
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		LOGGER.debug( "Finished restore task" );
		isStarted = false;
		super.onDestroy();
	}

	@Override
	public void onHandleIntent( Intent parIntent )
	{
		List<String> restorePackages = new ArrayList<>();

		Intent intent = parIntent;
		// A missing extra leaves an empty package list rather than null.
		if( intent.getStringArrayExtra( EXTRA_PACKAGES ) != null )
			restorePackages = Arrays.asList( intent.getStringArrayExtra( EXTRA_PACKAGES ) );

		LOGGER.debug( "Got restore intent - restoring" );
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
		// Null when no set name has been stored; it is passed to the dispatcher as is.
		String restoreSetName = sharedPreferences.getString( "RestoreSetName", null );
		Storage staging = StorageFactory.getStorage( this, true );
		ManifestManager manifestManager = ManifestManager.getManifestManager( this );

		RestoreStatus status = new RestoreStatus( this, new Intent( "restoreStepTimeout" ).setClass( this, BackupRestoreManager.class ) );
		isStarted = true;
		RestoreDispatcher dispatcher = new RestoreDispatcher( this, staging, restoreSetName, restorePackages, status, manifestManager );
		dispatcher.run();
	}
}
