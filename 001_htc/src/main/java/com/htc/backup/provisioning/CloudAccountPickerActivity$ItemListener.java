/*
 * Handles taps on the cloud account list. It clears the selected flag on every adapter item, marks
 * the tapped one, records its position and account name on the owning activity, redraws the list
 * and enables the Next button. It writes the activity's package-private fields directly rather
 * than going through methods.
 */
package com.htc.backup.provisioning;

import android.view.View;
import android.widget.AdapterView;

import com.htc.backup.oobe.CloudListItem;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

class CloudAccountPickerActivity$ItemListener implements android.widget.AdapterView.OnItemClickListener {

    CloudAccountPickerActivity$ItemListener(CloudAccountPickerActivity cloudaccountpickeractivity) {
        activity = cloudaccountpickeractivity;
    }
    public void onItemClick(AdapterView adapterview, View view, int i, long l) {
        CloudAccountPickerActivity.LOGGER.debug((new StringBuilder()).append("HtcListItem2LineText onClick  ").append(i).toString());
        for (int j = 0; j < activity.cloudAdapter.getCount(); j++)
            ((CloudListItem)activity.cloudAdapter.getItem(j)).setButtonSelected((byte)0);

        // The position is kept so onSaveInstanceState can store it and a recreated activity can
        // flag the same row again.
        activity.currentStorageSelection = i;
        activity.selectedCloudItem = (CloudListItem)activity.cloudAdapter.getItem(i);
        activity.latestSelectedCloudAccount = activity.selectedCloudItem.getAccountName();
        activity.selectedCloudItem.setButtonSelected((byte)1);
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            CloudAccountPickerActivity.LOGGER.debug((new StringBuilder()).append("Currently chosen one ").append(activity.selectedCloudItem).append(" ").toString());
        activity.cloudAdapter.notifyDataSetChanged();
        activity.setNextButton(true, 0);
    }

    final CloudAccountPickerActivity activity;
}
