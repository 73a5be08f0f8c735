/*
 * Handles taps on rows of the restore list so that exactly one backup is selected. It clears every
 * item's selection flag and marks the tapped item, stores that item as the activity's selected
 * backup, then redraws the list and enables Next.
 */
package com.htc.backup.oobe;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class ItemListener implements AdapterView.OnItemClickListener {
   private ArrayList<RestoreItem> items;
   final RestoreList restoreList;

   public ItemListener(RestoreList restoreList, ArrayList items) {
      this.restoreList = restoreList;
      this.items = items;
   }

   public void onItemClick(AdapterView<?> list, View item, int position, long id) {
      RestoreList.LOGGER.debug("HtcListItem2LineText onClick");

      // Clearing every flag first keeps a single selection, even if an earlier tap or restored
      // state marked another item.
      for(int i = 0; i < this.items.size(); ++i) {
         this.items.get(i).setButtonSelected((byte)0);
      }

      this.restoreList.selectedBackupItem = this.items.get(position);
      this.restoreList.selectedBackupItem.setButtonSelected((byte)1);
      this.restoreList.restoreAdapter.notifyDataSetChanged();
      this.restoreList.setNextButton(true, 0);
   }
}
