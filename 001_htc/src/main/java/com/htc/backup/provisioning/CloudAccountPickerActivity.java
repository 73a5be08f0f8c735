/*
 * Lets the user pick a cloud storage account during setup and provisions it as the backup store.
 * onCreate builds the list and asks CloudAccountPresenter for accounts, which arrive in
 * onCloudAccountsListAvailable and preselect a row. Next sets START and calls
 * doProvisioningAction, a state machine that re-enters itself and hands work to the Google or
 * Dropbox presenters. Their callbacks and onActivityResult set the next state and call it again.
 * currentProvisioningState is the shared state, and onResume reruns the current step. COMPLETE
 * ends with RESULT_OK; FAILED and BACK_KEY end with OobeConstants.RESULT_BACK_KEY.
 */
package com.htc.backup.provisioning;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.htc.backup.oobe.CloudListItem;
import com.htc.backup.oobe.CloudListItemAdapter;
import com.htc.backup.oobe.DialogFragmentResponseCallback;
import com.htc.backup.oobe.OobeBase;
import com.htc.backup.oobe.OobeConstants;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterTextButton;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudAccountPickerActivity extends OobeBase implements
		DialogFragmentResponseCallback, ICloudAccountPickerView,
		IDropboxAccountProvisioningView, IGoogleAccountProvisioningView {

	/**
	 * String for identify cloud account selected by user.
	 */
	public static final String CURRENT_STORAGE_SELECTION = "current_storage_selection";

	public static final String ENTRY_POINT_SETTING = "SetupUI";
	static final Logger LOGGER = LoggerFactory
			.getLogger(CloudAccountPickerActivity.class);
	private AdapterView.OnItemClickListener itemListener;
	public CloudListItem selectedCloudItem;
	private CloudAccountPresenter cloudAccountPresenter;
	/**
	 * Set only through setProvisioningState and read by doProvisioningAction to choose the step to
	 * run.
	 */
	private CloudAccountPickerActivity$ProvisioningState currentProvisioningState;
	/**
	 * Non-null only when the activity was recreated from a saved bundle.
	 */
	private Bundle savedBundleState;
	private Dialog waitDialog;
	private GoogleAccountProvisioningPresenter gapp;
	private DropboxAccountProvisioningPresenter dapp;
	CloudListItemAdapter cloudAdapter;
	/**
	 * Adapter position of the chosen row, or -1 when none is known. It is saved in
	 * onSaveInstanceState and read back in onCreate.
	 */
	int currentStorageSelection = -1;
	String latestSelectedCloudAccount;
	private ListView listView;
	
	private void clearItemSelection() {
		CloudListItem item;
		for (int i = 0; i < cloudAdapter.getCount(); i++) {
			if (cloudAdapter.getItem(i).isButtonSelected() == 1) {
				item = cloudAdapter.getItem(i);
				item.setButtonSelected((byte) 0);
			}
		}
	}
	
	/**
	 * Storage type and account captured at START, before the new pick is saved, so the back key
	 * can restore them.
	 */
	private String previousStorageType;
	private String previousStorageAcccountName;
	
	/**
	 * Clear ongoing provisioning process when back key is pressed.
	 * 
	 */
	private void clearProvisioningProcess(){
		// If the storage chosen so far never initialized, the user selection is dropped first; a
		// recorded previous type then restores it.
		if (!StorageFactory.getStorage(this, true).isInitialized()) {
			LOGGER.debug("clearProvisioningProcess setUserSelectedStorage null");
			StorageFactory.setUserSelectedStorage(this, null);
		}

		if (previousStorageType != null) {
			LOGGER.debug("clearProvisioningProcess, previousStorageType= {}",
					previousStorageType);
			// Types are matched ignoring case; a type matching none of the four leaves the
			// selection as it was set above.
			if (previousStorageType
					.equalsIgnoreCase("dropbox")) {
				StorageFactory.setUserSelectedStorage(this,
						StorageFactory.StorageSolution.DROPBOX);
			} else if (previousStorageType
					.equalsIgnoreCase("googledrive")) {
				StorageFactory.setUserSelectedStorage(this,
						StorageFactory.StorageSolution.GDRIVE);
				// For Google Drive the previous account is authorized again. The
				// INPROGRESS_PREVIOUS step only shows the wait dialog, and then the BACK_KEY
				// branch that called this method removes the dialog and finishes.
				setProvisioningState(CloudAccountPickerActivity$ProvisioningState.INPROGRESS_PREVIOUS);
				gapp.authorizeGoogleAccountForHTCBackupStorage(this,
						previousStorageAcccountName);

				doProvisioningAction();
			} else if (previousStorageType
					.equalsIgnoreCase("vdisk")) {
				StorageFactory.setUserSelectedStorage(this,
						StorageFactory.StorageSolution.VDISK);
			} else if (previousStorageType
					.equalsIgnoreCase("unknown")) {
				StorageFactory.setUserSelectedStorage(this,
						StorageFactory.StorageSolution.UNKNOWN);
			}
		}

	}

	private void onProvisionComplete() {
		// finish: pass back to caller with success code
		setResult(RESULT_OK);
		finish();
	}

	private void onProvisionNotComplete() {
		// finish: pass back to caller with failed code
		setResult(OobeConstants.RESULT_BACK_KEY);
		finish();
	}

	/**
	 * Finds the first flagged row and stores it in selectedCloudItem as a side effect. Returns
	 * false when no row is flagged, including when the list is empty.
	 */
	private boolean oneItemSelectedBefore() {
		for (int i = 0; i < cloudAdapter.getCount(); i++) {
			if (cloudAdapter.getItem(i).isButtonSelected() == 1) {
				selectedCloudItem = cloudAdapter.getItem(i);
				return true;
			}
		}
		return false;
	}
	/**
	 * Does nothing when no dialog is showing. Nulling the field lets showWaitDialog create a new
	 * dialog later.
	 */
	private void removeWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	/**
	 * Inflates the list and attaches an empty adapter, which onCloudAccountsListAvailable fills
	 * later, then wires the tap listener.
	 */
	private void setContent() {

		setSubContentView(R.layout.cloud_account_picker_screen_layout);

		cloudAdapter = new CloudListItemAdapter(this,
				R.layout.line_2_list_item, R.id.line_1_text);
		listView = (ListView) findViewById(R.id.list);

		listView.setAdapter(cloudAdapter);

		itemListener = new CloudAccountPickerActivity$ItemListener(this);

		listView.setOnItemClickListener(itemListener);

		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
	}

	/**
	 * Creates at most one dialog at a time, so repeated passes through doProvisioningAction do not
	 * stack dialogs.
	 */
	private void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = HtcProgressDialog.show(this, null,
					getString(R.string.loading));
		}
	}
	
	@Override
	public void doBack(View v) {
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.BACK_KEY);
		doProvisioningAction();
	}

	@Override
	public void doNext(View v) {

		// When no row was tapped, this falls back to a row flagged by preselection. If there is
		// none, Next is disabled and nothing else happens.
		if (selectedCloudItem == null) {
			if (!oneItemSelectedBefore()) {
				setNextButton(false, 0);
				return;
			}
		}
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			LOGGER.debug("The chosen one {}", selectedCloudItem);
		}
		if (null != selectedCloudItem) {
			// If the pick differs from the stored storage type or account, a confirmation dialog
			// is shown, and the backup status has already been cleared by the check. Dismissing
			// the dialog starts provisioning through onDialogDismiss; cancelling it goes back.
			if (cloudAccountPresenter
					.checkStorageChangedDecider(selectedCloudItem)) {
				LOGGER.debug("User attempted to switch from previously associated cloud account");
				SwitchCloudAccountDialog dialog = new SwitchCloudAccountDialog();
				dialog.show(getFragmentManager(), "SWITCH_CLOUD_ACCOUNT");
			} else {
				setProvisioningState(CloudAccountPickerActivity$ProvisioningState.START);
				doProvisioningAction();
			}
		}
	}
	
	/**
	 * Runs the step for currentProvisioningState. Some steps set a new state and call this method
	 * again; others wait for a callback or onResume to call it. INIT matches no branch, so the
	 * onResume that follows onCreate does nothing until Next is pressed.
	 */
	public void doProvisioningAction() {

		LOGGER.debug("Cloud Account Picker Provisioning State : " + currentProvisioningState);

		if (currentProvisioningState
				.equals(CloudAccountPickerActivity$ProvisioningState.START)) {
			// the starting point of provisioning process
			showWaitDialog();

			// get the previous storage type
			previousStorageType = StorageFactory
					.getStorage(this, false)
					.getCloudStorageAccountType();
			// Both values are read before saveSelectedCloudAccountStorage overwrites them, so
			// clearProvisioningProcess can restore them.
			previousStorageAcccountName = StorageFactory
					.getStorage(this,false).getCloudAccount();

			cloudAccountPresenter.saveSelectedCloudAccountStorage(selectedCloudItem);
			setProvisioningState(CloudAccountPickerActivity$ProvisioningState.INPROGRESS);
			
			doProvisioningAction();

		} else if (currentProvisioningState
				.equals(CloudAccountPickerActivity$ProvisioningState.INPROGRESS)) {
			// the provisioning process is in progress
			showWaitDialog();

			// Storage that is already initialized skips provisioning and completes at once.
			Storage s = StorageFactory.getStorage(this, true);
			if(s.isInitialized()){
				setProvisioningState(CloudAccountPickerActivity$ProvisioningState.COMPLETE);
				doProvisioningAction();
				return;
			}
			
			// For Google Drive rows, the add-account row starts adding a new account, and a name
			// containing the gmail suffix authorizes that account. A row with no name uses an
			// existing account, or adds one when the device has none.
			if (selectedCloudItem.getStorage().account
					.equalsIgnoreCase(StorageFactory.StorageSolution.GDRIVE.account)) {
				if (selectedCloudItem.getAccountName() != null
						&& selectedCloudItem.getAccountName().length() > 0) {
					if (selectedCloudItem.getAccountName().equalsIgnoreCase(
							getString(R.string.addAccount))) {
						// The state is set before adding the account, so the next call, such as
						// the one from onResume, runs the INPROGRESS_OTHER_GOOGLE step, which uses
						// the newest account.
						setProvisioningState(CloudAccountPickerActivity$ProvisioningState.INPROGRESS_OTHER_GOOGLE);
						gapp.addNewGoogleAccount(this);
					} else if (selectedCloudItem.getAccountName().contains(
							"@gmail.com")) {
						gapp.authorizeGoogleAccountForHTCBackupStorage(this,
								selectedCloudItem.getAccountName());
					}
				} else {
					if (GoogleAccountProvisioningPresenter
							.isGoogleAccountExists(this)) {
						gapp.useExistingGoogleAccountForHTCBackupStorage(this);
					} else {
						gapp.addNewGoogleAccount(this);
					}
				}
			} else if (selectedCloudItem.getStorage().account
					.equalsIgnoreCase(StorageFactory.StorageSolution.DROPBOX.account)) {
				// The Dropbox state makes any later call, such as the one from onResume, retry
				// provisionDropboxForHTCBackupStorage.
				setProvisioningState(CloudAccountPickerActivity$ProvisioningState.INPROGRESS_DROPBOX);
				dapp.provisionDropboxForHTCBackupStorage(this);
			}
		} else if (currentProvisioningState
				.equals(CloudAccountPickerActivity$ProvisioningState.INPROGRESS_OTHER_GOOGLE)) {
			showWaitDialog();
			gapp.useLastAddedGoogleAccountForHTCBackupStorage(this);
		} else if (currentProvisioningState
				.equals(CloudAccountPickerActivity$ProvisioningState.INPROGRESS_DROPBOX)) {
			showWaitDialog();
			dapp.provisionDropboxForHTCBackupStorage(this);
		} else if (currentProvisioningState
				.equals(CloudAccountPickerActivity$ProvisioningState.COMPLETE)) {
			// the provisioning process has completed.
			// transition to next step
			removeWaitDialog();
			onProvisionComplete();
		} else if (currentProvisioningState
				.equals(CloudAccountPickerActivity$ProvisioningState.FAILED)) {
			// the provisioning process has failed.
			removeWaitDialog();
			onProvisionNotComplete();
		} else if (currentProvisioningState
				.equals(CloudAccountPickerActivity$ProvisioningState.INPROGRESS_PREVIOUS)) {
			// Only shows the wait dialog; this step sets no further state.
			showWaitDialog();
		} else if (currentProvisioningState
				.equals(CloudAccountPickerActivity$ProvisioningState.BACK_KEY)) {
			clearProvisioningProcess();
			removeWaitDialog();
			onProvisionNotComplete();
		}
	}
	
	protected void initActionBar() {
		ActionBarExt actionBar = new ActionBarExt(this, getActionBar());
		ActionBarContainer abc = actionBar.getCustomContainer();
		mActionBarText = new ActionBarText(this);
		abc.addLeftView(mActionBarText);
		abc.setPadding(27, 0, 0, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LOGGER.debug("CloudAccountPickerActivity request code {} / result code {}", requestCode,
				resultCode);
		// Result 2 or a cancel from the launched screen is handled like the back key. 101 is
		// logged as a Dropbox authentication failure but still completes the picker. Any other
		// result leaves the state for onResume to rerun.
		if((resultCode == 2) || (resultCode == RESULT_CANCELED)){
			setProvisioningState(CloudAccountPickerActivity$ProvisioningState.BACK_KEY);
			doProvisioningAction();
		}else if (resultCode == 101) {
			LOGGER.debug("CloudAccountPickerActivity - Dropbox Authentication failed. But still completing cloud account picker as dropbox will try to authenticate again in Backup Flow activity");
			setProvisioningState(CloudAccountPickerActivity$ProvisioningState.COMPLETE);
			doProvisioningAction();
		}
		
	}
	
	@Override
	public void onAddDropboxAccountFailure() {
		LOGGER.error("onAddDropboxAccountFailure, go back");
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.FAILED);
		doProvisioningAction();
	}

	@Override
	public void onAddGoogleAccountFailure() {
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.FAILED);
		doProvisioningAction();
	}

	@Override
	public void onAddingDropboxAccountForHTCBackupStorage() {
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.COMPLETE);
		doProvisioningAction();
	}

	@Override
	public void onAddingGoogleAccountForHTCBackupStorage() {
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.COMPLETE);
		doProvisioningAction();
	}

	@Override
	public void onCloudAccountProvisionedSuccessfully() {
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.COMPLETE);
		doProvisioningAction();
	}

	@Override
	public void onCloudAccountsListAvailable(ArrayList<CloudListItem> allAccounts) {
		// The rows are appended to whatever the adapter already holds.
		cloudAdapter.addAll(allAccounts);
		
		// Preselection runs on a fresh start, when a row is already flagged, or when no position
		// was saved. Otherwise the saved position is flagged again.
		if (savedBundleState == null || oneItemSelectedBefore()
				|| currentStorageSelection < 0) {
			String defaultGDriveName = getString(R.string.addAccount);
			StorageFactory.StorageSolution presentSolution = StorageFactory
					.activeStorage(this.getApplicationContext());

			CloudListItem currentitem;

			for (int i = 0; i < cloudAdapter.getCount(); i++) {
				currentitem = cloudAdapter.getItem(i);
				// With no active storage, the first Google Drive row is flagged, and
				// currentStorageSelection keeps its value.
				if (presentSolution == StorageFactory.StorageSolution.UNKNOWN) {
					if (currentitem.getStorage() == StorageFactory.StorageSolution.GDRIVE) {
						LOGGER.debug("Making default selection as Google Drive");
						currentitem.setButtonSelected((byte) 1);
						setNextButton(true, 0);
						break;
					}
				} else if (presentSolution == currentitem.getStorage()) {
					// For any other active type, the first row of that type is picked.
					if (currentitem.getStorage() != StorageFactory.StorageSolution.GDRIVE) {
						currentitem.setButtonSelected((byte) 1);
						currentStorageSelection = i;
						setNextButton(true, 0);
						break;
					} else {
						// For active Google Drive, the row is matched by account name. For
						// example, with no stored account the add-account row is chosen; with a
						// stored account, the row carrying exactly that name is chosen.
						latestSelectedCloudAccount = StorageFactory.getStorage(
								this.getApplicationContext(), true)
								.getCloudAccount();
						if ((latestSelectedCloudAccount == null && defaultGDriveName
								.equals(currentitem.getAccountName()))
								|| (latestSelectedCloudAccount != null && latestSelectedCloudAccount
										.equals(currentitem.getAccountName()))) {
							currentitem.setButtonSelected((byte) 1);
							currentStorageSelection = i;
							setNextButton(true, 0);
							break;
						}
					}
				}
			}

			cloudAdapter.notifyDataSetChanged();
			
		
		} else {
			LOGGER.debug("restoring user's storage selection state from saved bundle");
			// The saved position must still index a row of the reloaded list.
			cloudAdapter.getItem(currentStorageSelection) .setButtonSelected((byte) 1);
			cloudAdapter.notifyDataSetChanged();
			setNextButton(true, 0);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 0x04, 0x06);

		// The bundle is kept so onCloudAccountsListAvailable can tell a restore from a fresh
		// start.
		if (savedInstanceState!=null) {
			savedBundleState = savedInstanceState;
			currentStorageSelection = savedInstanceState.getInt(
					CURRENT_STORAGE_SELECTION, -1);
		}
		
		setTitleText(R.string.oobe_title);
		setCallToAction(R.string.call_to_action);
		setNextButton(false, 0);
		setContent();
		cloudAccountPresenter = new CloudAccountPresenter(this, this);
		gapp = new GoogleAccountProvisioningPresenter(CloudAccountPickerActivity.this,this);
		dapp = new DropboxAccountProvisioningPresenter(CloudAccountPickerActivity.this, this);
		// Accounts load in the background; the rows arrive in onCloudAccountsListAvailable on the
		// main thread.
		cloudAccountPresenter.getCloudAccountsList();
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.INIT);
	}
	
	
	@Override
	public void onDialogCancel(String tag) {
		// Cancelling the switch-account dialog behaves like the system back key.
		onBackPressed();
	}
	
	@Override
	public void onDialogDismiss(String tag) {
		// Dismissing the dialog confirms the switch and starts provisioning from START.
		showWaitDialog();
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.START);
		doProvisioningAction();
	}
	
	@Override
	protected void onPause() {
		// The dialog is removed while paused; onResume reruns the current step, which shows it
		// again if provisioning is still in progress.
		removeWaitDialog();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		LOGGER.error("onResume");
		super.onResume();
		doProvisioningAction();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LOGGER.debug(
				"onSaveInstanceState - saving user's storage selection state, currentStorageSelection={}",
				currentStorageSelection);
		outState.putInt(CURRENT_STORAGE_SELECTION, currentStorageSelection);
	}
	
	@Override
	public void onSelectedGoogleAccountNotInDevice() {
		setProvisioningState(CloudAccountPickerActivity$ProvisioningState.FAILED);
		doProvisioningAction();
	}
	
	@Override
	public String returnCallingActivityIntension() {
		return null;
	}
	public void setProvisioningState(final CloudAccountPickerActivity$ProvisioningState state) {
		LOGGER.info("setProvisioningState, state={}", state);
		currentProvisioningState = state;
	}

	@Override
	protected void setupFooter() {
		footer = (HtcFooter) findViewById(R.id.footer);
		btnNext = (HtcFooterTextButton) footer.findViewById(R.id.footer_right);
		btnBack = (HtcFooterTextButton) footer.findViewById(R.id.footer_left);

		setFooterButton(btnNext, R.string.next);
		setFooterButton(btnBack, R.string.back);
	}
}
