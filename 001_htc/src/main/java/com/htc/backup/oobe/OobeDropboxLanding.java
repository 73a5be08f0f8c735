/*
 * Shows a setup page that offers the Dropbox app for install. onCreate takes its page position
 * from the launching intent. The install button opens the market listing, enables
 * DropboxInstallReceiver and finishes with RESULT_OK. Back, or a device with no market app,
 * finishes with RESULT_BACK_KEY.
 */
package com.htc.backup.oobe;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class OobeDropboxLanding extends OobeBase {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		// This is the page position shown by the base class; without the extras the page counts as
		// page 2 of 6.
		int pageNumber = intent.getIntExtra("CurrentPage", 2);
		int totalPages = intent.getIntExtra("TotalPages", 6);

		super.onCreate(savedInstanceState, pageNumber, totalPages);

		setSubContentView(R.layout.oobe_dropbox_landing);

		setTitleText(R.string.oobe_dropbox_landing_title);

		setCallToAction(R.string.oobe_dropbox_advertize);
		
		// The page is left only through the install button or back, so next stays hidden.
		this.setNextButton(false,View.GONE);
		this.setBackButton(true,View.VISIBLE);
		
		
	}
	
	
	public void doBack(View v) {
		setResult(OobeConstants.RESULT_BACK_KEY);
		finish();
	}

	public void doNext(View v) {
	}

	public void doInstallDropbox(View v) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + OobeUtilities.PACKAGE_DROPBOX));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
			ComponentName compName = new ComponentName(this, DropboxInstallReceiver.class);
			// The receiver is enabled only after the market page has actually started, and
			// DONT_KILL_APP keeps this process running through the change.
			getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			setResult(RESULT_OK);
			finish();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.oobe_no_market, Toast.LENGTH_LONG).show();
			// no market app to open the download page, go back
			doBack(null);
		}
		
		
	}

}
