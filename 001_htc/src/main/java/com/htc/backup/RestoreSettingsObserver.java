/*
 * Lets a caller block until the system backup manager reports back through this binder callback.
 * restoreFinished or restoreSetsAvailable sets done under the object's monitor and wakes the
 * thread waiting in waitForCompletion. That thread then resets done so the same observer can be
 * waited on again. restoreSetsAvailable also keeps the returned sets in sets.
 */
package com.htc.backup;

import android.app.backup.IRestoreObserver;
import android.app.backup.RestoreSet;
import android.content.Context;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreSettingsObserver extends IRestoreObserver.Stub {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RestoreSettingsObserver.class);

    Context context;
    boolean done;
    RestoreSet[] sets = null;
    
    public static final String backupServicePackageName = "com.htc.backup";

    public RestoreSettingsObserver(Context context) {
        this.context = context;
    }

    public void waitForCompletion() {
        synchronized (this) {
            // Loops on done so that a wakeup before either callback does not end the wait; an
            // interrupt is swallowed and the wait goes on.
            while (done == false) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            done = false;
        }
    }
    
	@Override
	public void onUpdate(int nowBeingRestored, String currentPackage) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        	LOGGER.info("Start restoring package {}", currentPackage);
        }
	}

	@Override
	public void restoreFinished(int error) {

        synchronized (this) {
            done = true;
            notify();
        }
	}

	@Override
	public void restoreSetsAvailable(RestoreSet[] result) {
        synchronized (this) {
            sets = result;
            done = true;
            notify();
        }
	}

	@Override
	public void restoreStarting(int numPackages) {
		LOGGER.info("Total number of packages to be restored by transport {}", numPackages);
	}
}
