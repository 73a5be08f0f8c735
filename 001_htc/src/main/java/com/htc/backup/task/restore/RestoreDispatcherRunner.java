/*
 * Starts a RestoreDispatcher in one of two ways. runDispatcherAsynch builds one from the stored
 * context, storage and manifest manager plus the caller's set name, packages and status, then runs
 * it on a new thread. runDispatcherIntentService hands only the package list to
 * RestoreTaskService.
 */
package com.htc.backup.task.restore;

import android.content.Context;

import com.htc.backup.RestoreDispatcher;
import com.htc.backup.state.RestoreStatus;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.util.ManifestManager;

import java.util.List;

public class RestoreDispatcherRunner
{
	Context context;
	Storage storage;
	ManifestManager manifestManager;

	public RestoreDispatcherRunner( Context pContext, Storage pStorage, ManifestManager pManifestManager )
	{
		context = pContext;
		storage = pStorage;
		manifestManager = pManifestManager;
	}

	public void runDispatcherAsynch( String pSetName, List<String> pRestorePackages, RestoreStatus pRestoreStatus )
	{
		RestoreDispatcher dispatcher = new RestoreDispatcher( context, storage, pSetName, pRestorePackages, pRestoreStatus, manifestManager );
		// The thread is neither kept nor joined, so the caller returns at once while the restore
		// proceeds.
		Thread restoreDispatcherThread = new Thread( dispatcher  );
		restoreDispatcherThread.start();
	}

	public void runDispatcherIntentService( List<String> pPackages )
	{
		RestoreTaskService.sendRestoreIntent( context, pPackages );
	}
}
