/*
 * Runs a restore on the IntentService worker thread when it receives an intent with action
 * "restore"; a null intent or any other action is ignored. It builds a RestoreWorkflow from
 * StorageFactory storage, the manifest manager and a dispatcher runner, and reads the set name
 * from the RestoreSetName preference. It then starts either from the beginning or from the step
 * named in the starting_step extra.
 */
package com.htc.backup;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.htc.backup.task.restore.RestoreDispatcherRunner;
import com.htc.backup.task.restore.RestoreWorkflow;
import com.htc.backup.task.restore.RestoreWorkflow.RestoreStep;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.util.ManifestManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreWorkflowTrigger extends IntentService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RestoreWorkflowTrigger.class);

	public RestoreWorkflowTrigger() {
		super("RestoreWorkflowTrigger");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"restore".equals(intent.getAction())) {
			return;
		}
		
		RestoreDispatcherRunner runner = new RestoreDispatcherRunner(this, StorageFactory.getStorage(getApplicationContext(), true), ManifestManager.getManifestManager(this));
		// Null when no set name was saved; it is passed to the workflow unchanged.
		String restoreSetName = PreferenceManager.getDefaultSharedPreferences(this).getString("RestoreSetName", null);
		
		RestoreWorkflow workflow = new RestoreWorkflow(this, StorageFactory.getStorage(getApplicationContext(), true), AppModel.get(this), ManifestManager.getManifestManager(this), restoreSetName, runner);
		
		String startingStep = intent.getStringExtra("starting_step");
		RestoreStep startingStepEnum = null;
		if (startingStep != null) {
			try {
				// valueOf must match an enum constant name exactly; an unknown name is logged and
				// the restore starts from the beginning instead.
				startingStepEnum = RestoreStep.valueOf(startingStep);
			} catch (IllegalArgumentException e) {
				LOGGER.debug("Unable to decode requested starting step: {}", startingStep);
			}
		}
		LOGGER.debug("Invoking restore with starting step {}", startingStepEnum);
		if (startingStepEnum == null) {
			workflow.startRestore(restoreSetName);
		} else {
			workflow.startRestoreFromStep(restoreSetName, startingStepEnum);
		}
	}
}
