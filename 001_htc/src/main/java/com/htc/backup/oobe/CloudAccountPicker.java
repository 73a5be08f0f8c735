/*
 * Shows the setup screen where the user picks a cloud storage account for backup. onCreate
 * restores the saved row index, disables Next and builds the list, then fills it. When the current
 * storage is VDiskStorage it runs WeiboTokenTask behind a progress dialog; otherwise it runs
 * AccountTask. A row click keeps exactly one item marked and enables Next. doNext compares the
 * choice with the current storage through HasStorageChangedDecider and either continues directly
 * or first shows SwitchCloudAccountDialog, whose dismissal leads to continueNextOperation. That
 * method records the selection in StorageFactory and finishes with RESULT_OK; Back finishes with
 * RESULT_BACK_KEY.
 */
package com.htc.backup.oobe;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.htc.backup.provisioning.SwitchCloudAccountDialog;
import com.htc.backup.state.BackupStatus;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.backup.connect.VDiskStorage;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterTextButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudAccountPicker extends OobeBase implements DialogFragmentResponseCallback {
	
	static final Logger LOGGER = LoggerFactory.getLogger(CloudAccountPicker.class);

	public static final String CURRENT_STORAGE_SELECTION = "current_storage_selection";
	public static final String ENTRY_POINT_SETTING = "SetupUI";
    
	private AdapterView.OnItemClickListener itemListener;
	private ListView listView;
	/**
	 * Non-null only when the activity was recreated; AccountTask uses it to choose between
	 * restoring currentStorageSelection and picking a default.
	 */
	Bundle savedBundleState;
	/**
	 * Adapter position of the marked row, or -1 for none. It is saved in onSaveInstanceState and
	 * read back in onCreate.
	 */
	int currentStorageSelection = -1;
	CloudListItemAdapter cloudAdapter;
	CloudListItem selectedCloudItem;
	/**
	 * Account name of the last chosen row; AccountTask also fills it from the stored Drive
	 * account.
	 */
	String latestSelectedCloudAccount;

    
    Dialog waitDialog;

    /**
     * Called when WeiboTokenTask ends. It closes the wait dialog and always finishes the screen: a
     * null token means the task stopped early and gives RESULT_BACK_KEY, otherwise the result is
     * RESULT_OK.
     */
    private ReattachableAsyncTask.Callback<Object> weiboTaskCallback = new ReattachableAsyncTask.Callback<Object>(){

        @Override
        public void handleTaskResult(Object callbackToken) {
            LOGGER.debug("hey, thanks for the callback.");
            if(waitDialog!=null){
                waitDialog.dismiss();
                waitDialog = null;
            }
            if(callbackToken==null){
                LOGGER.warn("Token was null, meaning the task terminated prematurely. ");
                setResult(OobeConstants.RESULT_BACK_KEY);
                finish();
            }else{
                setResult(RESULT_OK);
                finish();
            }
        }   
    };
 
		

    
	/**
	 * Scans rows in order for the first one whose flag is 1 and, as a side effect, stores it in
	 * selectedCloudItem. When no row is marked, the field is left unchanged and the method returns
	 * false. doNext relies on this to pick up rows marked by AccountTask, which sets flags without
	 * setting selectedCloudItem.
	 */
	final boolean oneItemSelectedBefore() {
		for(int i=0;i<cloudAdapter.getCount();i++){
			if(cloudAdapter.getItem(i).isButtonSelected()==1){
				selectedCloudItem=cloudAdapter.getItem(i);
				return true;
			}
		}
		return false;
	}

    private void setContent() {
        setSubContentView(2130968621);

        // The layout and text view ids passed here are the same ones getView inflates and looks
        // up.
        cloudAdapter = new CloudListItemAdapter(this, R.layout.lib_listitem_2linetext_radio_app_it, R.id.list_item);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(cloudAdapter);
        
        itemListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
            	LOGGER.debug("HtcListItem2LineText onClick  {}",position);
            	
            	// Clears every flag first, so exactly one row stays marked; the list is
            	// single-choice through the items' own flags.
            	for(int i=0;i<cloudAdapter.getCount();i++){
            		cloudAdapter.getItem(i).setButtonSelected((byte) 0);
            	}
            	
            	currentStorageSelection = position;
            	selectedCloudItem = cloudAdapter.getItem(position);
            	// This is null for a placeholder row, and the localized adding-new-account text
            	// for the extra Drive row.
            	latestSelectedCloudAccount = selectedCloudItem.getAccountName();
            	
            	selectedCloudItem.setButtonSelected((byte) 1);
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                	LOGGER.debug("Currently chosen one {} ", selectedCloudItem);
                }
            	cloudAdapter.notifyDataSetChanged();
            	setNextButton(true, 0);
            }
        };
        listView.setOnItemClickListener(itemListener);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    
    /**
     * Runs both when the storage is unchanged and after SwitchCloudAccountDialog is dismissed. It
     * needs selectedCloudItem to be set, which doNext ensures before either path.
     */
    public void continueNextOperation() {
    	
    	StorageFactory.getStorage(getApplicationContext(), true).switchAccount(true);
        StorageFactory.clearPreviousStorageSolution();
    	StorageFactory.setUserSelectedStorage(this, selectedCloudItem.getStorage());
    	
        if(StorageFactory.useGDrive(this)){
        	String selectedCloudAccount = selectedCloudItem.getAccountName();
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            	LOGGER.debug("Save {} {}",StorageSolution.GDRIVE.name(),selectedCloudAccount);
            }
            // The adding-new-account row is stored as a null account, so no existing Drive account
            // is bound; picking that row stores the pair {null, null}.
            if(getString(R.string.adding_new_account).equals(selectedCloudAccount)){
            	selectedCloudAccount = null;
        	}
            StorageFactory.getStorage(this, true).storeKeys(new String [] {null, selectedCloudAccount});
        }
        setResult(RESULT_OK);
        finish();
    }
    
    @Override
    public void doBack(View view) {
        setResult(OobeConstants.RESULT_BACK_KEY);
        finish();
    }

    @Override
    public void doNext(View view) {    	
    	// If nothing was chosen by a click or by AccountTask, Next is disabled again and the
    	// screen stays.
    	if(selectedCloudItem == null && ! oneItemSelectedBefore()){
    		setNextButton(false, 0);
    	}else{
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            	LOGGER.debug("The chosen one {}", selectedCloudItem);
            }
            
            Storage storage = StorageFactory.getStorage(getApplicationContext(), true);
            HasStorageChangedDecider hsc = new HasStorageChangedDecider(getApplicationContext(), selectedCloudItem, storage);
            // Backup status is cleared before the dialog appears, so it is reset even if the user
            // then cancels.
            if(hsc.hasStorageChanged()){
            	
                BackupStatus status = BackupStatus.getInstance(getApplicationContext());
                status.clearBackupStatus();
            	
            	LOGGER.debug("User attempted to switch from previously associated cloud account");
                SwitchCloudAccountDialog dialog = new SwitchCloudAccountDialog();
                dialog.show(getFragmentManager(), "SWITCH_CLOUD_ACCOUNT");
            }else{
            	continueNextOperation();
            }
    	}
    }

	@Override
	public String returnCallingActivityIntension() {
		return null;
	}

	@Override
	public void onDialogDismiss(String tag) {
		// Dismissal is taken as agreement to switch. onDialogCancel does nothing, which leaves the
		// user on this screen to choose again.
		continueNextOperation();
	}
	
	@Override
	public void onDialogCancel(String tag) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		 LOGGER.debug("onSaveInstanceState - saving user's storage selection state");
		// Only the index is saved. After recreation AccountTask rebuilds the items and applies the
		// index to the new list.
		outState.putInt(CURRENT_STORAGE_SELECTION, currentStorageSelection);
	}
	

    @Override
    protected void setupFooter() {
        footer = (HtcFooter) findViewById(R.id.footer);
        btnNext = (HtcFooterTextButton) footer.findViewById(R.id.footer_text_button_next);
        btnBack = (HtcFooterTextButton) footer.findViewById(R.id.footer_text_button_back);
        setFooterButton(btnNext,  R.string.onebutton_next);
        setFooterButton(btnBack,  R.string.onebutton_back);
    }
	
	protected void initActionBar() 
	{		
		ActionBarExt actionbarExt = new ActionBarExt(this, getActionBar());
		ActionBarContainer customViewContainer = actionbarExt.getCustomContainer();
		mActionBarText = new ActionBarText(this);
		customViewContainer.addLeftView(mActionBarText);
		customViewContainer.setPadding(27, 0, 0, 0);

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, 4, 6);
        if(savedInstanceState != null){
            savedBundleState=savedInstanceState;        
            currentStorageSelection = savedInstanceState.getInt(CURRENT_STORAGE_SELECTION, -1);
        }
        
        setTitleText(R.string.Choose_a_cloud_storage_account);
        setCallToAction(R.string.Text_Choose_a_cloud_storage_account);
        setNextButton(false, 0);
        setContent();
        

        Storage storage = StorageFactory.getStorage(getApplicationContext(), true);
        // This is an exact class check, so only VDiskStorage itself takes the Weibo path. That
        // path never runs AccountTask, and the callback finishes the screen instead.
        if(storage.getClass().equals(VDiskStorage.class)){
        	waitDialog = HtcProgressDialog.show(this, null, getString(R.string.oobe_waiting_for_weibo_creds));
            WeiboTokenTask task = new WeiboTokenTask(this, weiboTaskCallback);
            task.execute();
        }else{
            new AccountTask(this).execute();
        }

        
    }

    /**
     * Decides whether the chosen row differs from the storage the app is currently bound to.
     */
    public static class HasStorageChangedDecider {

        private Storage storage;
        private CloudListItem selectedItem;
        private Context context;
        
        
        public HasStorageChangedDecider(Context context, CloudListItem selected, Storage storage) {
            this.context = context;
            this.selectedItem = selected;
            this.storage = storage;        
        }
      
        
        boolean hasAccountName(CloudListItem item) {
    		return (item.getAccountName() != null);
    	}
        
        public boolean hasStorageChanged() {
            // Reports no change only when both the storage type and the account match. Any
            // mismatch, including a row with a null account name, counts as a change. Example: a
            // selected Drive row "a@x" against a storage of that type with account "A@X" is
            // unchanged, so doNext continues without the dialog.
            return !(isSelectedItemNameEqualToCloudStorageAccountType(selectedItem, storage) && isAccountNameEqualToCloudAccount(selectedItem, storage));
        }


    	boolean isAccountNameEqualToCloudAccount(CloudListItem selectedItem,
    			Storage storage) {
    		// Compares case-insensitively, unlike the exact match AccountTask uses when
    		// preselecting.
    		return hasAccountName(selectedItem) && selectedItem.getAccountName().equalsIgnoreCase(storage.getCloudAccount());
    	}


    	boolean isSelectedItemNameEqualToCloudStorageAccountType(
    			CloudListItem selectedItem, Storage storage) {
    		// Compares the solution's name field with the account type the storage reports, by
    		// exact string equality.
    		return selectedItem.getStorage().name
                    .equals(storage.getCloudStorageAccountType());
    	}
    }
     
}
