/*
 * Lists the cloud backups passed in the launching intent, lets the user pick one or skip, and
 * drives the checks needed before a restore starts. onCreate builds the list view and makes sure
 * DM config is available, either right away or through GetConfigTask calling back onDMSuccess or
 * onDMFailure. handleManifestList then turns the manifests into ordered RestoreItems, and
 * theNextStep adjusts the screen. doNext is re-entered after each dialog or child activity
 * returns, and it stops at the first unmet requirement. Once every check passes,
 * proceedWithRestore hands off to RestoreProgress. State shared across these calls is
 * selectedBackupItem, its checked state, retryByForceAuthCount and the static
 * manifestFetchTimeout.
 */
package com.htc.backup.oobe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.htc.backup.CommonUtil;
import com.htc.backup.oobe.util.OobeCommonUtil;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.provisioning.ProvisioningRestoreFlowActivity;
import com.htc.backup.provisioning.ProvisioningUtil;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.resource.ManifestMetaPayload;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.CSBIHelper;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.cs.backup.util.ManifestVersion;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.IDividerController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint( { "ResourceAsColor", "ResourceAsColor" })
public class RestoreList extends OobeBase implements DMConfigurable, DialogFragmentResponseCallback {
   // Package-visible so that BadNetworkDialog and ItemListener log under this class's name.
   static final Logger LOGGER = LoggerFactory.getLogger(RestoreList.class);
   private boolean seenOnce = false;
   // True when the list holds only the skip entry. It is set by handleManifestList and read by
   // theNextStep to hide the call to action and show the option to use another account.
   private boolean noBackups = false;
   private boolean backupExistsOtherDropbox = false;
   // Footer row of the list, kept hidden unless showDifferentDropboxOption puts the option there
   // in portrait.
   LinearLayout foot;
   HtcListView listView;
   private ArrayList<RestoreItem> itemArray;
   // The backup that Next acts on. It is set by handleManifestList, ItemListener and
   // onRestoreInstanceState, and doNext treats null the same as the skip entry.
   RestoreItem selectedBackupItem;
   RestoreItemAdapter restoreAdapter;
   private AdapterView.OnItemClickListener itemListener;
   // Ten percent headroom over the expected size in isEnoughSpace.
   private static final float BUFFER_PADDING = 1.1F;
   private static final String SAVED_SEEN_ONCE = "seen_once";
   private static final String SAVED_SELECTED_ITEM = "selected_item";
   // The asynchronous config fetch started in onCreate when no config is cached. It reports back
   // through onDMSuccess or onDMFailure.
   private GetConfigTask configTask = null;
   // Remembered so that theNextStep does not stack a second bad-network dialog over one that is
   // already visible.
   private DialogFragment badNetworkDialog;
   // Counts forced sign-in retries after an account mismatch. While it is above zero, doNext asks
   // the provisioning flow to force authentication, and onActivityResult allows only one such
   // retry.
   private int retryByForceAuthCount = 0;
   // The skip entry that handleManifestList always puts at index 0. Its hidden text is the marker
   // that doNext checks to end without restoring.
   private RestoreItem defaultNoRestore;
   // Public and static, so it outlives a single instance of the screen. doNext resets it at the
   // start of each attempt, and theNextStep reads it to decide whether to show the bad-network
   // dialog.
   public static boolean manifestFetchTimeout = false;

   // Leaves the screen with the back result code after logging a quit event, and drops any
   // temporary restore account first. The account sign-off callbacks also use this as their exit
   // path.
   public void doBack(View view) {
      setResult(OobeConstants.RESULT_BACK_KEY);
      BIHelper.logProgressEvent(this.getApplicationContext(), BIHelper.Event.restore, "quit", this.getEntry().name(), RestoreList.class.getName(), "back");
      if (ManifestManager.hasTemporaryAccountForRestore()) {
         ManifestManager.clearTemporaryAccountForRestore(this.getApplicationContext(), false, false);
      }
      this.finish();
   }

   // Runs the checks before a restore in a fixed order and stops at the first one that needs the
   // user or another activity. The order is skip entry, network, provisioning, free space, cloud
   // account match, then the sanity-check state of the selected item. onActivityResult and the
   // dialog callbacks call this again so the checks resume from the start.
   public void doNext(View view) {
      manifestFetchTimeout = false;
      // If restore is no longer available, the screen closes without a result code being set here.
      if(!SettingsModel.restoreFeatureAvailable(this)){
         this.finish();
         return;
      }
      if (Utility.isAndroidM()) {
         //delete the cached backupManifest.json file
         File file = getFilesDir();

         // getFilesDir already ends in files, so the ../files hop lands in the same folder. delete
         // returns false when the file is absent, and that is only logged.
         File backup_manifest_file = new File(file,"/../files/backupManifest.json");

         boolean success = backup_manifest_file.delete();

         LOGGER.debug("delect backupManifest.json " + success);

      }

      // The skip entry carries the noSerialNumber marker. Choosing it, or having no selection,
      // ends with result 0 (RESULT_CANCELED) and drops the temporary restore account.
      if (selectedBackupItem == null || selectedBackupItem.getHiddenText().equals("noSerialNumber")) {
         LOGGER.debug("user skipped Restore");
         this.setResult(0);
         this.finish();
         ManifestManager.clearTemporaryAccountForRestore(this.getApplicationContext(), false, false);
      } else if (this.networkOk()) {
         // Records the storage type of the chosen backup before provisioning, so later storage
         // lookups use the matching solution.
         StorageFactory.setUserSelectedStorage(this, StorageFactory.StorageSolution.byName(selectedBackupItem.getSaType()));

         // Provisioning is not done yet, so the provisioning flow runs. A RESULT_OK coming back in
         // onActivityResult leads to another call to doNext.
         if (!ProvisioningUtil.isProvisioned(this)) {
            Intent intent = new Intent(this, ProvisioningRestoreFlowActivity.class);
            if (retryByForceAuthCount > 0 || (this.getIntent().hasExtra("LegacyRestore") && this.getIntent().getBooleanExtra("LegacyRestore", false))) {
               //force a new sign-in when retrying or for a legacy restore
               intent.putExtra("force_authentication", "do_force_authentication");
            }

            startActivityForResult(intent, OobeConstants.PROVISIONER_REQ);
            return;
         }

         // Free space is checked only once the device is provisioned. On failure, the dialog is
         // the whole response.
         if (!isEnoughSpace(selectedBackupItem.getBackupSize(), selectedBackupItem.getSaType())) {
            NotEnoughSpaceDialog notEnoughSpaceDialog = new NotEnoughSpaceDialog();
            notEnoughSpaceDialog.show(this.getFragmentManager(), getEntry().name());
            return;
         }

         // This is the hashed account of the storage now signed in, and it is compared with the
         // hashed account recorded in the backup.
         String currentLoggedCloudSA = StorageFactory.getStorage(this, true).getHashedAccount();

         // A mismatch matters only where isCloudSACheckNeeded says so. With vdisk the user is
         // asked to switch accounts; otherwise switchCloudSA drops the storage keys and starts the
         // checks again.
         if (!selectedBackupItem.getCloudSA().equals(currentLoggedCloudSA) && isCloudSACheckNeeded()) {
            if (StorageFactory.useVdisk(this.getApplicationContext())) {
               BIHelper.logProgressEvent(this.getApplicationContext(), BIHelper.Event.restore, "impede", this.getEntry().name(), RestoreList.class.getName(), "cloudSAMisMatch");
               IncorrectStorageAccountDialog incorrectStorageAccountDialog = new IncorrectStorageAccountDialog();
               incorrectStorageAccountDialog.show(this.getFragmentManager(), "switch_cloud_account");
            } else {
               switchCloudSA(null);
            }
         } else {
            LOGGER.debug("Heading through the switch statement {} ", selectedBackupItem.getChecked());
            // Checked state is 1 after a passed sanity check, and -1 or 0 after a failed one; 0 is
            // also the state of a backup not yet checked. States -1 and 0 rerun
            // SanityCheckActivity, and 1 goes on to the restore. Any other value does nothing.
            switch (selectedBackupItem.getChecked()) {
               case -1:
                  // Resetting -1 to 0 before rechecking means a backup that failed earlier is
                  // tested again rather than refused outright.
                  selectedBackupItem.setChecked(0);
                  Intent sanityCheckIntent = new Intent(this, SanityCheckActivity.class);
                  // The deviceSN extra is the backup's serial, which is the value kept as the
                  // item's hidden text.
                  sanityCheckIntent.putExtra("deviceSN", selectedBackupItem.getHiddenText());
                  startActivityForResult(sanityCheckIntent, OobeConstants.SANITYCHECK_REQ);
                  break;
               case 0:
                  Intent intent = new Intent(this, SanityCheckActivity.class);
                  intent.putExtra("deviceSN", selectedBackupItem.getHiddenText());
                  startActivityForResult(intent, OobeConstants.SANITYCHECK_REQ);
                  break;
               case 1:
                  // Resetting to 0 means a pass is used once; if the restore is attempted again,
                  // the sanity check runs again.
                  selectedBackupItem.setChecked(0);
                  this.proceedWithRestore();
            }
         }
      }
   }

   // Needs free space strictly greater than 1.1 times the expected size. The Dropbox app size is
   // added first when restoring from Dropbox without the app installed. For example, a
   // 500,000,000-byte backup needs more than 550,000,000 bytes free; with a 50,000,000-byte app to
   // install, it needs more than 605,000,000.
   private boolean isEnoughSpace(long expectedSize, String saType) {
      boolean haveSpace = false;
      if (saType.equals(StorageFactory.StorageSolution.DROPBOX.name) && !OobeUtilities.dropboxInstalled(this)) {
         //user will have to installed dropbox app when restore from dropbox
         //so the necessary space is not only backup size, but also the dropbox app size
         expectedSize += OobeUtilities.getDropboxSize(this);
      }
      // The cast truncates the float product toward zero, so a size of 1 needs just more than 1
      // byte free.
      long bufferedSizeNeeded = (long) (BUFFER_PADDING * expectedSize);
      long space = OobeUtilities.getAvailableSize();
      if (space > bufferedSizeNeeded) {
         LOGGER.debug("space is enough for settings restore {} < {}", new Object[] { bufferedSizeNeeded, space });
         haveSpace = true;
      } else {
         LOGGER.warn("not enough space left {} > {}", new Object[] { bufferedSizeNeeded, space });
         haveSpace = false;
         BIHelper.logProgressEvent(this.getApplicationContext(), BIHelper.Event.restore, "impede", this.getEntry().name(), RestoreList.class.getName(), "notEngoughSpace");
      }
      return haveSpace;
   }

   // Decides whether the backup's cloud account must match the signed-in one. It reads
   // selectedBackupItem, so it must only be called once a selection exists.
   private boolean isCloudSACheckNeeded() {
      if (!StorageFactory.isChina(this.getApplicationContext())) {
         return true;
      } else {
         //on China ROM the check depends on the manifest version of the selected backup
         int saVersion = selectedBackupItem.getManifestVersion();
         return ManifestVersion.hasChinaUIDChange(saVersion);
      }
   }

   // Builds the list view, adapter, footer and click listener. It must run before
   // handleManifestList, which clears and fills the adapter and itemArray created here.
   private void setContent() {
      this.setSubContentView(2130968636);
      // One-shot listener that removes itself on the first focus change, once the layout exists.
      // It hides the scrollbar when the list is shorter than its container.
      this.getSubContentView().getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
         public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            RestoreList.this.getSubContentView().getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            if (RestoreList.this.listView.getHeight() < RestoreList.this.getSubContentView().getHeight()) {
               RestoreList.this.listView.setVerticalScrollBarEnabled(false);
            }

         }
      });
      this.restoreAdapter = new RestoreItemAdapter(this, 2130968643, 2131755239);
      this.listView = (HtcListView) this.findViewById(2131755195);
      this.foot = (LinearLayout) LayoutInflater.from(this).inflate(2130968635, (ViewGroup) null);
      this.listView.addFooterView(this.foot);
      // Visibility 8 is View.GONE, so the footer takes no space until showDifferentDropboxOption
      // reveals it.
      this.foot.setVisibility(8);
      this.listView.setAdapter(this.restoreAdapter);
      this.itemArray = new ArrayList();
      // The listener keeps this same list object, so the clearing and refilling in
      // handleManifestList keep tapped positions matched to items.
      this.itemListener = new ItemListener(this, itemArray);
      this.listView.setOnItemClickListener(this.itemListener);
   }

   // Never returns null. A missing intent or a missing manifests extra gives an empty list, which
   // handleManifestList turns into a list holding only the skip entry.
   private List<ManifestMetaPayload> getManifests(Intent intent) {
      if (intent == null) {
         return Collections.emptyList();
      }

      List<ManifestMetaPayload> manifests = intent.getParcelableArrayListExtra("manifests");
      if (null == manifests) {
         manifests = Collections.emptyList();
      }

      return manifests;
   }

   // Rebuilds the list from the manifests. It fills in unknown storage types, drops
   // region-restricted backups, keeps a single item for this phone and groups the rest by storage
   // type plus account. It then sorts each group and orders the groups, and prepends the skip
   // entry. Finally it preselects the first real backup, or the skip entry when there is none.
   private void handleManifestList(List<ManifestMetaPayload> manifests) {
      // Both the adapter and the shared list are cleared, so a repeat call does not duplicate
      // rows.
      restoreAdapter.clear();
      itemArray.clear();
      RestoreItem thisPhoneBackup = null;//make it empty in case there no backups - just to be sure
      LOGGER.info("restore list for current logged in account size "+manifests.size());
      if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
         for (ManifestMetaPayload manifest: manifests) {
            LOGGER.info(manifest.toString());
         }
      }

      //the idea is keeping all the backupItem for each saType in a map according to its saType
      //Then sorting backupItems for each saType
      //The list content will be formatted  to be thisphoneBackup is on top ,then cloud savetype
      //and when backups are with same saType, latest backups is put on top
      Map<String, List<RestoreItem>> itemGroups = new HashMap<>();

      for (ManifestMetaPayload manifest: manifests) {
         // A failure in one manifest, such as a non-numeric size or version, is logged, and only
         // that manifest is left out of the list.
         try {
            //unknown savetype: pick a default one according to the apk count in the manifest
            if (manifest.getCloudSAType().equals(StorageFactory.StorageSolution.UNKNOWN.name)) {
               int appSize = CommonUtil.getApkCountFromManifest(this.getApplicationContext(), manifest.getDeviceSN());
               manifest.setCloudSAType(StorageFactory.defaultCloudSAType(this.getApplicationContext(), appSize));
            }

            if (isRegionRestricted(manifest)) {
               continue;
            }

            long backupSize = 0;
            // The size comes from the manifest manager's entity for this serial. When it is
            // missing, size 1 keeps the item visible, and the space check then asks for almost
            // nothing.
            if (ManifestManager.getManifestManager(this).getEntityByName(manifest.getDeviceSN(), "settingsSize") != null) {
               backupSize = Long.parseLong(ManifestManager.getManifestManager(this).getEntityByName(manifest.getDeviceSN(), "settingsSize"));
            }
            else {
               if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                  LOGGER.warn("size of the backup {} appears to be null, assigning an arbirary value to make it shown up in restorelist", manifest.getDeviceSN());
               }
               backupSize = 1;
            }
            manifest.setBackupSize(backupSize);

            // The version stays 0 when the entity is missing; isCloudSACheckNeeded reads this
            // value on China builds.
            int manifestVersion = 0;
            if (ManifestManager.getManifestManager(this).getEntityByName(manifest.getDeviceSN(), "manifestVersion") != null) {
               manifestVersion = Integer.parseInt(ManifestManager.getManifestManager(this).getEntityByName(manifest.getDeviceSN(), "manifestVersion"));
            }

            Date backupDate;
            if (manifest.getLastUpdateTime() != null) {
               //last update time is given in seconds
               backupDate = new Date(Long.parseLong(manifest.getLastUpdateTime()) * 1000L);
            } else {
               backupDate = OobeConstants.ZERO_DATE;
            }

            // The label is the model alone when the device name is blank, and otherwise name, then
            // " - ", then model. For example, name "Phone" and model "M1" give "Phone - M1", while
            // a name of spaces gives "M1".
            RestoreItem current = new RestoreItem(manifest.getDeviceName().trim().isEmpty() ? manifest.getDeviceMN() : manifest.getDeviceName() + " - " + manifest.getDeviceMN(), backupDate,
                   manifest.getDeviceSN(), manifest.getCloudSAType(), manifest.getBackupSize(), manifest.getCloudSA(), manifestVersion, this, manifest.getDeviceMN());
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
               LOGGER.warn(current.toString());
            }
            current.setSAHint(manifest.getCloudSAHint());

            if (current.isFromThisPhone()) {
               //keep a single backup from this phone
               if (thisPhoneBackup != null) {
                  // Only a compareTo result greater than 1 keeps the earlier item; for any other
                  // result, the current manifest replaces it.
                  int result = thisPhoneBackup.compareTo(current);
                  if (result > 1) {
                     continue;
                  }
               }
               thisPhoneBackup = current;
            } else {
               //group the other backups by storage type and cloud account
               if (itemGroups.containsKey(manifest.getCloudSAType() + manifest.getCloudSA())) {
                  itemGroups.get(manifest.getCloudSAType() + manifest.getCloudSA()).add(current);
               }
               else {
                  List<RestoreItem> elements = new ArrayList<>();
                  elements.add(current);
                  itemGroups.put(manifest.getCloudSAType() + manifest.getCloudSA(), elements);
               }
            }
         }
         catch(Exception e) {
            LOGGER.error("handleManifestList had a problem with a manifest.  It will not appear in restore list.", e);
         }
      }

      List<String> cloudSAInOrder = new ArrayList<>();
      // HashMap iteration order is arbitrary, but the insertion below makes the final order depend
      // only on compareTo. Sorting each group with reverseOrder puts the item that compareTo ranks
      // highest at index 0, and that item represents the group.
      for (String key : itemGroups.keySet()) {
         //rank elements in each group
         Collections.sort(itemGroups.get(key), Collections.reverseOrder());

         //if it is the first element, just put in
         if (0 == cloudSAInOrder.size()) {
            cloudSAInOrder.add(key);
         } else {
            //otherwise insert before the first group whose top item ranks after this one
            int index = cloudSAInOrder.size();
            for (String rankedKey : cloudSAInOrder) {
               RestoreItem firstItem = itemGroups.get(key).get(0);
               RestoreItem rankedItem = itemGroups.get(rankedKey).get(0);
               // Each key goes before the first placed group whose top item it precedes, and is
               // appended if there is none. For example, with keys met in the order B, A, C and
               // top items ranked A<C<B, the lists go [B], then [A,B], then [A,C,B].
               if (firstItem.compareTo(rankedItem) < 0) {
                  index = cloudSAInOrder.indexOf(rankedKey);
                  break;
               }
            }
            cloudSAInOrder.add(index, key);
         }
      }

      //the list displays backup items on the order of : this phone first, cloudSA latest bakcup second
      if (thisPhoneBackup == null ) {
         for (String groupKey : cloudSAInOrder) {
            itemArray.addAll(itemGroups.get(groupKey));
         }
      } else {
         // This phone's item comes first, then the rest of its own storage group, then the other
         // groups in ranked order. The key is removed so that group is not added twice.
         itemArray.add(thisPhoneBackup);
         String thisPhoneKey = thisPhoneBackup.getSaType() + thisPhoneBackup.getCloudSA();
         if (cloudSAInOrder.contains(thisPhoneKey)) {
            itemArray.addAll(itemGroups.get(thisPhoneKey));
            cloudSAInOrder.remove(thisPhoneKey);
         }
         for (String groupKey : cloudSAInOrder) {
            itemArray.addAll(itemGroups.get(groupKey));
         }
      }

      // The skip entry has ZERO_DATE, size 0, no account, version 0 and the noSerialNumber marker.
      this.defaultNoRestore = new RestoreItem(getString(2131427493), OobeConstants.ZERO_DATE, "noSerialNumber", StorageFactory.StorageSolution.UNKNOWN.name, 0L, (String)null, 0, this, "");
      this.defaultNoRestore.setSaTypeUnknown();
      this.defaultNoRestore.setSecondaryText(getString(2131427492));
      this.itemArray.add(0, this.defaultNoRestore);
      // With at least one real backup, index 1 is preselected, and the divider controller returns
      // type 0 for row 0 and 1 for every other row. Otherwise the skip entry itself is selected.
      if (this.itemArray.size() > 1) {
         this.itemArray.get(1).setButtonSelected((byte)1);
         selectedBackupItem = this.itemArray.get(1);
         this.listView.setDividerController(new IDividerController() {
            public int getDividerType(int position) {
               return position == 0 ? 0 : 1;
            }
         });
      } else {
         this.itemArray.get(0).setButtonSelected((byte)1);
         selectedBackupItem = this.itemArray.get(0);
      }

      // A size of 1 or less means only the skip entry is present.
      this.noBackups = this.itemArray.size() <= 1;
      if (this.noBackups) {
         this.hideCallToAction();
         this.setTitleText(2131427476);
      }

      this.enableBack();
      this.enableNext();
      // Items reach the adapter only after the selection flags are set, so the first draw already
      // shows the preselected row.
      this.restoreAdapter.addAll(this.itemArray);
      this.restoreAdapter.notifyDataSetChanged();
   }

   // Returns true on any data connection when mobile data is allowed, and otherwise only on Wi-Fi.
   // When it returns false it shows either the no-network dialog or the connect-to-Wi-Fi dialog.
   private boolean networkOk() {
      boolean result = false;
      if (!OobeCommonUtil.isDataConnectionAvailable(this)) {
         NoNetworkDialog.getInstance(false, true).show(this.getFragmentManager(), "DIALOG_NO_NETWORK");
      } else if (AppModel.get(this.getApplicationContext()).isMobileNetworkAllowed()) {
         result = true;
      } else if (!OobeCommonUtil.isWifiNetwork(this)) {
         CheckForWifiDialog checkForWifiDialog = new CheckForWifiDialog();
         checkForWifiDialog.show(this.getFragmentManager(), "DIALOG_CONNECT_TO_WIFI");
      } else {
         result = true;
      }

      return result;
   }

   // Hands the selected serial to RestoreProgress under storage_restore_filename and closes this
   // screen. FLAG_ACTIVITY_FORWARD_RESULT passes this screen's caller on, so RestoreProgress's
   // result goes to whoever launched this list.
   private void proceedWithRestore() {
      String deviceSN = selectedBackupItem.getHiddenText();
      if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
         LOGGER.debug("user initiated restore with SN {}", deviceSN);
      }

      CSBIHelper.setRestoreDeviceMN(selectedBackupItem.getDeviceMN());

      Intent intent = new Intent(this.getApplicationContext(), RestoreProgress.class);
      this.attachProgressToIntent(intent);
      intent.putExtra("storage_restore_filename", deviceSN);
      intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      this.startActivity(intent);
      this.finish();
   }

   // Routes results from the Dropbox sign-in, provisioning and sanity-check activities. The
   // successful paths call doNext again so its checks continue.
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      LOGGER.info("request code {} result code {}", new Object[] { requestCode, resultCode });
      if (requestCode == OobeConstants.DROPBOX_SIGNIN_REQ) {
         LOGGER.debug("backup from dropbox");
         // Result 100 relaunches StartRestore with dropbox_init and this screen's parameters under
         // the same request code, so the loop repeats until another code returns. Every other code
         // quits with the back result.
         if (resultCode == 100) {
            Intent intent = new Intent(this.getApplicationContext(), StartRestore.class);
            this.attachProgressToIntent(intent);
            intent.putExtras(this.parameters);
            intent.putExtra("dropbox_init", true);
            this.startActivityForResult(intent, OobeConstants.DROPBOX_SIGNIN_REQ);
         } else if (resultCode == 2) {
            BIHelper.logProgressEvent(this.getApplicationContext(), BIHelper.Event.restore, "quit", this.getEntry().name(), RestoreList.class.getName(), OobeConstants.getConstantName(requestCode));
            this.setResult(OobeConstants.RESULT_BACK_KEY);
            this.finish();
         } else {
            BIHelper.logProgressEvent(this.getApplicationContext(), BIHelper.Event.restore, "quit", this.getEntry().name(), RestoreList.class.getName(), OobeConstants.getConstantName(requestCode));
            this.setResult(OobeConstants.RESULT_BACK_KEY);
            this.finish();
         }
      } else if (requestCode == OobeConstants.PROVISIONER_REQ && resultCode == -1) {
         // With provisioning done, this checks again that the signed-in cloud account is the one
         // that made the backup.
         String currentLoggedCloudSA = StorageFactory.getStorage(this.getApplicationContext(), true).getHashedAccount();
         if (!selectedBackupItem.getCloudSA().equals(currentLoggedCloudSA) && isCloudSACheckNeeded()) {
            // for google drive, retry once with forced authentication
            if (retryByForceAuthCount == 0 && selectedBackupItem.getSaType().equals("googledrive")) {
               // Incrementing first means a later pass through doNext's provisioning branch asks
               // for forced sign-in, and it stops a second retry here.
               retryByForceAuthCount++;
               this.doNext(null);
            } else {
               // For Dropbox, the mismatched account is signed off and its keys are deleted before
               // the user is told.
               if (selectedBackupItem.getSaType().equalsIgnoreCase("dropbox")) {
                  this.signOffDropBoxAccount();
                  StorageFactory.getStorage(this.getApplicationContext(), true).deleteKeys();
               }

               LOGGER.debug("retryByForceAuthCount = " + retryByForceAuthCount);
               BIHelper.logProgressEvent(this.getApplicationContext(), BIHelper.Event.restore, "impede", this.getEntry().name(), RestoreList.class.getName(), "cloudSAMisMatch");
               IncorrectStorageAccountDialog incorrectStorageAccountDialog = new IncorrectStorageAccountDialog();
               incorrectStorageAccountDialog.show(this.getFragmentManager(), "switch_cloud_account");
            }
         } else {
            this.doNext(null);
         }
      } else if (requestCode == OobeConstants.SANITYCHECK_REQ) {
         // Result 1 marks the backup as checked, so the switch in doNext goes on to the restore.
         // Results -1 and 0 record the failure and show a bad-backup dialog, each with its own
         // message. Other results change nothing.
         if (resultCode == 1) {
            selectedBackupItem.setChecked(1);
            this.doNext(null);
         } else if (resultCode == -1) {
            selectedBackupItem.setChecked(-1);
            BadBackupDialog badBackupDialog = BadBackupDialog.newInstance(2131427535);
            badBackupDialog.show(this.getFragmentManager(), "Bad_backup");
         } else if (resultCode == 0) {
            selectedBackupItem.setChecked(0);
            BadBackupDialog badBackupDialog = BadBackupDialog.newInstance(2131427418);
            badBackupDialog.show(this.getFragmentManager(), "Bad_backup");
         }
      }

   }

   // Sets the same result and logs the same quit event as doBack, but it leaves any temporary
   // restore account in place.
   public void onBackPressed() {
      this.setResult(OobeConstants.RESULT_BACK_KEY);
      BIHelper.logProgressEvent(this.getApplicationContext(), BIHelper.Event.restore, "quit", this.getEntry().name(), RestoreList.class.getName(), "back");
      super.onBackPressed();
   }

   // Checks the user and the backup service, then sets up titles and the list. It then either uses
   // the cached DM config right away or fetches it asynchronously, and in both cases the list is
   // filled in onDMSuccess.
   protected void onCreate(Bundle savedInstanceState) {
      LOGGER.debug("RestoreList onCreate()");
      if (!Utility.isOwner(this.getApplicationContext())) {
         LOGGER.debug("not in owner mode.");
         this.finish();
      }

      if (!Utility.isBackupServiceActive(getApplicationContext())) {
         LOGGER.debug("backup service is not active");
         this.finish();
      }

      AppModel.get(this);
      super.onCreate(savedInstanceState, 4, 6);
      this.setTitleText(2131427532);
      this.setCallToAction(2131427514);
      this.setContent();
      LOGGER.debug("Get config");
      try {
         // checkAvailable throws IllegalStateException when no config is present, which is what
         // selects the asynchronous path below.
         DMConfigModelDataBinding.getAppDMConfigModel(this.getApplicationContext()).checkAvailable();
         this.onDMSuccess();
      } catch (IllegalStateException e) {
         LOGGER.debug("Currently not DM configured,  trigger it. ");
         this.configTask = new GetConfigTask(this.getApplicationContext());
         this.configTask.execute(new DMConfigurable[] { this });
      }

      LOGGER.debug("done of RestoreList oncreate");
   }

   // On a config failure the list is never built, and the screen closes with RESULT_CANCEL.
   public void onDMFailure(String error) {
      LOGGER.error("DM failed {} ", error);
      this.setResult(OobeConstants.RESULT_CANCEL);
      this.finish();
   }

   // Builds the list from the launching intent's manifests, then lets theNextStep adjust the
   // screen. It needs the views made by setContent.
   public void onDMSuccess() {
      this.handleManifestList(this.getManifests(this.getIntent()));
      theNextStep();
   }

   // Only the badBackup tag has an effect: cancelling that dialog ends the flow with
   // RESULT_CANCEL.
   public void onDialogCancel(String Tag) {
      if (Tag.equals("badBackup")) {
         this.setResult(OobeConstants.RESULT_CANCEL);
         this.finish();
      } else if (!Tag.equals("storageLow") && Tag.equals("cancel")) {
         ;
      }

   }

   // Dispatches on the dialog tag. wifi opens the system Wi-Fi settings and mobile retries doNext.
   // badBackup resets the item to unchecked, so the next press reruns the sanity check.
   // incorrectCloudSA logs a quit and, with vdisk, removes the account to start over. Other tags
   // do nothing.
   public void onDialogDismiss(String tag) {
      if (tag.equals("wifi")) {
         startActivity(new Intent("android.settings.WIFI_SETTINGS"));
      } else if (tag.equals("mobile")) {
         RestoreList.this.doNext(null);
      } else if (tag.equals("cancel")) {
         ;
      } else if (tag.equals("badBackup")) {
         selectedBackupItem.setChecked(0);
      } else if (tag.equals("incorrectCloudSA")) {
         BIHelper.logProgressEvent(this, BIHelper.Event.restore, "quit", this.getEntry().name(), RestoreList.class.getName(), "cloudSAMismatch");
         if (StorageFactory.useVdisk(this.getApplicationContext())) {
            switchHtcAccount(null);
         }
      } else if (tag.equals("storageLow")) {
         ;
      }

   }

   protected void onPause() {
      super.onPause();
   }

   // This only takes effect when the list was already built during onCreate, that is, when config
   // was cached. Otherwise itemArray is still empty here, and the later preselection wins. If no
   // serial matches, every flag is cleared but selectedBackupItem keeps its earlier value.
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      this.seenOnce = savedInstanceState.getBoolean("seen_once");
      //select the item saved before the state was lost
      String previouslySelectedSN = savedInstanceState.getString("selected_item");
      if (previouslySelectedSN != null && !previouslySelectedSN.isEmpty()) {
         for (RestoreItem item : this.itemArray) {
            if (previouslySelectedSN.equals(item.getHiddenText())) {
               selectedBackupItem = item;
               item.setButtonSelected((byte)1);
            } else {
               item.setButtonSelected((byte)0);
            }
         }

         this.restoreAdapter.notifyDataSetChanged();
      }

   }

   // Only the serial of the selection is saved, because the list is rebuilt from the intent when
   // the screen is recreated.
   protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putBoolean("seen_once", this.seenOnce);
      if (selectedBackupItem != null) {
         savedInstanceState.putString("selected_item", selectedBackupItem.getHiddenText());
      }

   }

   public String returnCallingActivityIntension() {
      return "restore";
   }

   // Runs after the list is built. A manifest timeout shows the bad-network dialog unless one is
   // already visible, and an unavailable restore feature closes the screen with the back result.
   // Otherwise an empty list hides the call to action and one view, and shows an option to use
   // another account.
   protected void theNextStep() {
      LOGGER.debug("can do NextStep now");
      if( manifestFetchTimeout) {
         LOGGER.debug("manifest fetch failed because of network issues - just return from RestoreList Activity");
         if( badNetworkDialog == null || !badNetworkDialog.isVisible()){
            badNetworkDialog = new BadNetworkDialog(this);
            badNetworkDialog.show(this.getFragmentManager(), "bad_network_error");
         }
      } else if(!SettingsModel.restoreFeatureAvailable(this)){
         this.setResult(OobeConstants.RESULT_BACK_KEY);
         this.finish();
         LOGGER.debug("restoreFeatureAvailable is false : restored , not authorized or etc");
      } else {
         if (this.noBackups) {
            this.hideCallToAction();
            this.setTitleText(2131427476);
            View rl = this.findViewById(2131755194);
            rl.setVisibility(8);
         }
         // With no backups, the other-account option appears unless backupExistsOtherDropbox is
         // set; in that case showDifferentDropboxOption is used instead.
         if (noBackups && !backupExistsOtherDropbox) {
            showDiffHtcAccountOption(this.getResources().getConfiguration().orientation);
         }
         if (backupExistsOtherDropbox) {
            showDifferentDropboxOption(this.getResources().getConfiguration().orientation, noBackups);
         }
      }
   }

   // Drops the current storage sign-in and reruns doNext, so the checks start again without the
   // stored keys. Account removal is asynchronous, so doNext runs before dropboxSignOffCallback
   // reports.
   public void switchCloudSA(View v) {
      if (StorageFactory.useDropbox(this)) {
         signOffDropBoxAccount();
      }
      StorageFactory.getStorage(this.getApplicationContext(), true).deleteKeys();
      doNext(null);
      LOGGER.info("switch to something else");
   }

   // Removes only the first account of the Dropbox account type, and does nothing when there is
   // none. With a null handler, the result is delivered to dropboxSignOffCallback on the main
   // thread.
   public void signOffDropBoxAccount() {
      LOGGER.debug("signOffDropBoxAccount");
      AccountManager am = AccountManager.get(this.getApplicationContext());
      Account[] oldAccounts = am.getAccountsByType(StorageFactory.StorageSolution.DROPBOX.account);
      if (oldAccounts != null && oldAccounts.length > 0) {
         try {
            am.removeAccount(oldAccounts[0], this.dropboxSignOffCallback, (Handler)null);
            LOGGER.debug("remove account called");
         } catch (Exception e) {
            LOGGER.error("remove dropbox account failed", e);
         }

      }
   }

   // A successful removal leaves the flow as it is. A false result or any exception exits through
   // doBack.
   AccountManagerCallback<Boolean> dropboxSignOffCallback = new AccountManagerCallback<Boolean>() {
      public void run(AccountManagerFuture<Boolean> future) {
         LOGGER.debug("account deleted");

         try {
            boolean b = future.getResult().booleanValue();
            if (!b) {
               RestoreList.this.doBack((View)null);
            }
         } catch (OperationCanceledException e) {
            LOGGER.error("error occurs when deleting account OperationCanceledException", e);
            RestoreList.this.doBack((View)null);
         } catch (AuthenticatorException e) {
            LOGGER.error("error occurs when deleting account AuthenticatorException", e);
            RestoreList.this.doBack((View)null);
         } catch (IOException e) {
            LOGGER.error("error occurs when deleting account IOException", e);
            RestoreList.this.doBack((View)null);
         }

      }
   };

   // Every outcome, whether success, refusal or an exception, leaves the screen through doBack.
   AccountManagerCallback<Boolean> htcSignOffCallback = new AccountManagerCallback<Boolean>() {
      public void run(AccountManagerFuture<Boolean> future) {
         LOGGER.debug("account deleted");

         try {
            boolean b = future.getResult().booleanValue();
            if (b) {
               LOGGER.info("htc account signoff successfully");
               RestoreList.this.setResult(OobeConstants.RESULT_BACK_KEY);
               RestoreList.this.doBack((View)null);
            } else {
               RestoreList.this.setResult(OobeConstants.RESULT_CANCEL);
               RestoreList.this.doBack((View)null);
            }
         } catch (OperationCanceledException e) {
            LOGGER.error("error occurs when deleting account OperationCanceledException", e);
            RestoreList.this.doBack((View)null);
         } catch (AuthenticatorException e) {
            LOGGER.error("error occurs when deleting account AuthenticatorException", e);
            RestoreList.this.doBack((View)null);
         } catch (IOException e) {
            LOGGER.error("error occurs when deleting account IOException", e);
            RestoreList.this.doBack((View)null);
         }

      }
   };

   // Removes the first account of the given type and exits through htcSignOffCallback. When no
   // such account exists, it reruns doNext instead.
   public void switchHtcAccount(View v) {
      LOGGER.info("switch htc account");
      AccountManager am = AccountManager.get(this.getApplicationContext());
      Account[] oldAccounts = am.getAccountsByType("com.htc.cs");
      if (oldAccounts != null && oldAccounts.length > 0) {
         try {
            am.removeAccount(oldAccounts[0], this.htcSignOffCallback, (Handler)null);
            LOGGER.debug("remove account called");
         } catch (Exception e) {
            LOGGER.error("remove htc account failed", e);
         }

      } else {
         doNext(null);
      }

   }

   public RestoreItem getSelectedBackupItem() {
      return selectedBackupItem;
   }

   private void enableBack() {
      this.setBackButton(true, 0);
   }

   private void enableNext() {
      this.setNextButton(true, 0);
   }

   // Makes the no-restore panel, its line and its button visible, and enables the button.
   private void showDiffHtcAccountOption(int orientation) {
      View noRestoreView = this.findViewById(2131755196);
      View line1 = noRestoreView.findViewById(2131755199);
      View noRestorebutton = noRestoreView.findViewById(2131755200);
      noRestoreView.setVisibility(0);
      line1.setVisibility(0);
      noRestorebutton.setVisibility(0);
      noRestorebutton.setEnabled(true);
   }

   // In portrait (orientation 1) with backups listed, the option goes into the list footer with
   // padding from dimension resources, and the fixed panel is hidden. Otherwise, in landscape or
   // with an empty list, the footer is hidden and the fixed panel shows its own line and button.
   private void showDifferentDropboxOption(int orientation, boolean noBackupsFound) {
      View noRestoreView;
      View noRestorebutton;
      if (orientation == 1 && !noBackupsFound) {
         this.foot.setVisibility(0);
         noRestoreView = this.findViewById(2131755196);
         noRestoreView.setVisibility(View.GONE);
         this.foot.setBackgroundColor(this.getResources().getColor(2131689599));
         View line = this.foot.findViewById(2131755190);
         line.setVisibility(0);
         noRestorebutton = this.foot.findViewById(2131755191);
         noRestorebutton.setVisibility(0);
         noRestorebutton.setEnabled(true);
         Resources r = this.getResources();
         this.foot.setPadding((int) r.getDimension(2131296431),
                 (int)r.getDimension(2131296447), (int)r.getDimension(2131296431),
                 (int)r.getDimension(2131296438));

      } else {
         this.foot.setVisibility(8);
         noRestoreView = this.findViewById(2131755196);
         noRestoreView.setVisibility(0);
         View line1 = this.findViewById(2131755197);
         noRestorebutton = this.findViewById(2131755198);
         line1.setVisibility(0);
         noRestorebutton.setVisibility(0);
         noRestorebutton.setEnabled(true);
      }
   }

   // Where user storage selection is not allowed, Dropbox and Google Drive backups are hidden;
   // elsewhere, vdisk backups are hidden. A null storage type is never hidden here.
   private boolean isRegionRestricted(ManifestMetaPayload manifest) {
      if (null != manifest.getCloudSAType()) {
         if (!StorageFactory.userSelectionAllowed(this.getApplicationContext())) {
            if (manifest.getCloudSAType().equalsIgnoreCase(StorageFactory.StorageSolution.DROPBOX.name) ||
                    manifest.getCloudSAType().equalsIgnoreCase(StorageFactory.StorageSolution.GDRIVE.name)) {
               LOGGER.info("Hide {} for China ROM", manifest.getCloudSAType());
               return true;
            }
         } else if (manifest.getCloudSAType().equalsIgnoreCase(StorageFactory.StorageSolution.VDISK.name)) {
            LOGGER.info("Hide {} for generic ROM", manifest.getCloudSAType());
            return true;
         }
      }

      return false;
   }

}
