/*
 * Lets the user sign in to or create a Dropbox account by starting the Dropbox app's own login or
 * sign-up screens. onCreate shows the new-account button only when the dropbox_signup extra is
 * set. The button handlers hand off to ExternalActivityHelper, which starts the screen on the main
 * thread with retries; for an existing account it first removes the current Dropbox account.
 * onActivityResult turns the outcome into this page's result, and onResume leaves the page if
 * Dropbox is chosen but not installed, or if an account exists and no switch was requested.
 */
package com.htc.backup.oobe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.htc.cs.backup.connect.StorageFactory;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcRimButton;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dropbox login-register screen
 *
 */
public class OobeDropboxLogin extends OobeBase {
	final static Logger LOGGER = LoggerFactory.getLogger(OobeDropboxLogin.class);

	/**
	 * Set in onCreate from the dropbox_signup extra; onActivityResult reads it to decide whether a
	 * failed login closes the page.
	 */
	private boolean signupEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		int pageNumber = intent.getIntExtra("CurrentPage", 3);
		int totalPages = intent.getIntExtra("TotalPages", 6);

		super.onCreate(savedInstanceState, pageNumber, totalPages);

		setSubContentView(R.layout.oobe_dropbox_login);

		setTitleText(R.string.oobe_dropbox_login_title);

		LOGGER.debug("onCreate, this={}", this);

		HtcRimButton existingButton = (HtcRimButton) findViewById(R.id.existing_account);
		
		boolean doSignup = intent.getBooleanExtra("dropbox_signup", false);
		
		if (doSignup) {
			existingButton.setText(R.string.oobe_existing_account_button);
			findViewById(R.id.new_account).setVisibility(View.VISIBLE);

			setCallToAction(R.string.oobe_dropbox_sign);
			signupEnabled = true;
		} else {
			existingButton.setText(R.string.oobe_dropbox_login_title);
			setCallToAction(R.string.oobe_dropbox_login_settitle);
			signupEnabled = false;
		}
		
		
		this.setNextButton(false,View.GONE);
		this.setBackButton(true,View.VISIBLE);


	}

	public void doBack(View v) {
		setResult(OobeConstants.RESULT_BACK_KEY);
		finish();
	}

	public void doNext(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOGGER.debug("request {} and result {}", requestCode, resultCode);
		if (requestCode == ExternalActivityHelper.REQUEST_DROPBOX_COMPLETION) {
			// Successful setup
			if (resultCode == RESULT_OK) {
				setResult(OobeConstants.DROPBOX_SIGNEDIN_RESULT);
				finish();
			} else {
				// When sign-up is offered, the page stays open so the user can try the other
				// button; on a login-only page, a failed or cancelled login goes back.
				if (!signupEnabled) {
					setResult(OobeConstants.RESULT_BACK_KEY);
					finish();
				}
			}
		} else {
			// Any other request code is treated as a completed sign-in.
			setResult(OobeConstants.DROPBOX_SIGNEDIN_RESULT);
			finish();
		}
	}

	@SuppressWarnings("unused")
	public void doExistingAccount(View v) {
		ExternalActivityHelper helper = new ExternalActivityHelper(this);
		helper.launchExistingAccount();
	}

	@SuppressWarnings("unused")
	public void doNewAccount(View v) {
		ExternalActivityHelper helper = new ExternalActivityHelper(this);
		helper.launchNewAccount();
	}

	/**
	 * True when at least one activity matches with the default category; startScreen checks this
	 * before launching, so it can wait for the Dropbox app instead of throwing.
	 */
	static boolean isCallable(Context ctx, Intent intent){
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size()>0;
	}

	public static class ExternalActivityHelper implements AccountManagerCallback<Boolean>{
		public static final int REQUEST_DROPBOX_COMPLETION = 99;

		private final static int MAX_RETRY_COUNT = 5;
		/**
		 * Counts failed resolution attempts for the current launch; each launch method resets it
		 * to zero before calling startScreen.
		 */
		int retryCount;

		/**
		 * Created at most once at a time; showWaitDialog reuses it across retries, and
		 * removeWaitDialog clears it so a later launch can show a new one.
		 */
		private Dialog waitDialog = null;
		Handler handler;
		Activity activity;

		public ExternalActivityHelper(Activity activity){
			// Bound to the main looper so that dialogs and activity starts run on the UI thread,
			// whichever thread builds the helper.
			handler = new Handler(Looper.getMainLooper());
			LOGGER.debug("ExternalActivityHelper, activity={}, thread id={}", activity, Thread.currentThread().getId());
			this.activity = activity;
		}

		final void removeWaitDialog() {
			LOGGER.debug("removeWaitDialog, waitDialog={}", waitDialog);
			if (waitDialog != null) {
				waitDialog.dismiss();
				waitDialog = null;
			}
		}

		final void showWaitDialog() {
			LOGGER.debug("showWaitDialog, waitDialog={}", waitDialog);
			if (waitDialog == null) {
				waitDialog = HtcProgressDialog.show(activity, null, activity.getString(R.string.oobe_dropbox_waiting_message_dialog));
			}
		}

		final void startScreen(final String action) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					LOGGER.warn("startScreen start");
					// A finished or destroyed activity can no longer show dialogs or receive
					// results, so the attempt is dropped.
					if (!activity.isFinishing() && !activity.isDestroyed()) {
						showWaitDialog();
						Intent intent = new Intent(action);
						intent.putExtra("FULL_SCREEN", true);
						// While nothing resolves the action, the wait dialog stays up and the
						// check repeats a second later. With MAX_RETRY_COUNT 5 the checks run at
						// retryCount 0 through 5, six in all over about five seconds. After that
						// the dialog is removed and nothing starts.
						if(!isCallable(activity, intent)){
							if(retryCount<MAX_RETRY_COUNT){
								LOGGER.warn("cannot callable, delay startScreen, retryCount={}", retryCount);
								handler.postDelayed(new Runnable(){
									@Override
									public void run() {
										retryCount++;
										startScreen(action);
									}
								}, 1000L); //retry after 1 s
								return;
							}
							else{
								LOGGER.error("ActivityNotFoundException, retry failed");
								removeWaitDialog();
								return;
							}
						}

						LOGGER.info("can start intent={}", intent);
						try {
							activity.startActivityForResult(intent, REQUEST_DROPBOX_COMPLETION);
						}
						catch (ActivityNotFoundException e) {
							LOGGER.error("ActivityNotFoundException, intent={}", intent);
						}

						LOGGER.debug("before removeWaitDialog");
						removeWaitDialog();
					}
					else{
						LOGGER.error("no activity={}", activity);
					}
				}
			});

		}

		@SuppressWarnings("unused")
		public void launchExistingAccount() {
			LOGGER.debug("launchExistingAccount");
			// An existing Dropbox account is removed first; the removal callback, run, calls this
			// method again, which starts the login screen once no account is left.
			if(OobeUtilities.hasAccount(activity, StorageFactory.StorageSolution.DROPBOX.account)){
				signOff(StorageFactory.StorageSolution.DROPBOX.account);
			}
			else {
				retryCount = 0;
				startScreen("com.dropbox.intent.action.LOGIN");
			}
		}

		@SuppressWarnings("unused")
		public void launchNewAccount() {
			retryCount = 0;
			startScreen("com.dropbox.intent.action.SIGN_UP");

		}

		@Override
		public void run(AccountManagerFuture<Boolean> future) {
			Boolean result;
			try {
				LOGGER.info("old dropbox account deleted");
				result = future.getResult();
				if(result){
					launchExistingAccount();
				}
				else{
					activity.setResult(OobeConstants.RESULT_CANCEL);
					activity.finish();
				}
			} catch (Exception e) {
				LOGGER.error("error occured removing old dropbox account", e);
				activity.setResult(OobeConstants.RESULT_CANCEL);
				activity.finish();
			}
		}

		public void signOff(String accountType) {
			AccountManager am = AccountManager.get(this.activity.getApplicationContext());
			// Only the first Dropbox account is removed, with this helper as the callback; if
			// there is no account, no callback comes.
			Account[] accounts = am.getAccountsByType(StorageFactory.StorageSolution.DROPBOX.account);
			if (accounts != null && accounts.length > 0) {
				am.removeAccount(accounts[0], this, null);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		LOGGER.debug("onresume thinks dropbox is {}", StorageFactory.useDropbox(this));

		// With Dropbox chosen as storage but its app missing, this page cannot work, so it goes
		// back.
		if (StorageFactory.useDropbox(this) && !OobeUtilities.dropboxInstalled(getApplicationContext())) {
			LOGGER.warn("should not enter here, go back");
			doBack(null);
		}

		boolean switchDropbox = getIntent().getBooleanExtra("switch_dropbox", false);
		// exit if a dropbox account already exists, unless switching dropbox was requested
		if (!switchDropbox && OobeUtilities.hasAccount(getApplicationContext(), StorageFactory.StorageSolution.DROPBOX.account)) {
			finish();
		}
	}

	final private class CancelOnClickListener implements DialogInterface.OnClickListener {
		final OobeDropboxLogin login;
		private CancelOnClickListener(OobeDropboxLogin login) {
			this.login = login;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			login.setResult(OobeConstants.RESULT_BACK_KEY);
			login.finish();

		}
	}

	final private class OkOnClickListener implements DialogInterface.OnClickListener {
		final OobeDropboxLogin login;
		private OkOnClickListener(OobeDropboxLogin login) {
			this.login = login;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			login.onResume();
		}
	}
}
