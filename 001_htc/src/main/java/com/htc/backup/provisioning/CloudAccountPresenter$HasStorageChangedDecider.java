/*
 * Decides whether a picked list row differs from the stored cloud storage. hasStorageChanged is
 * true when the row's storage name differs from the stored account type, or when the row's account
 * name differs from the stored account, compared ignoring case. A row without an account name
 * always counts as changed.
 */
package com.htc.backup.provisioning;

import com.htc.backup.oobe.CloudListItem;
import com.htc.cs.backup.connect.Storage;

public class CloudAccountPresenter$HasStorageChangedDecider {

		private final CloudListItem selectedItem;
		private final Storage storage;

		public CloudAccountPresenter$HasStorageChangedDecider(CloudListItem chosenStorage,
				Storage previousStorageListAdapter) {
			selectedItem = chosenStorage;
			storage = previousStorageListAdapter;
		}

		public boolean hasAccountName(CloudListItem item) {
			return item.getAccountName() != null;
		}

		public boolean hasStorageChanged() {
			boolean ret = !isSelectedItemNameEqualToCloudStorageAccountType(
					selectedItem, storage)
					|| !isAccountNameEqualToCloudAccount(selectedItem, storage);
			return ret;
		}

		public boolean isAccountNameEqualToCloudAccount(CloudListItem item,
				Storage storage) {
			return hasAccountName(item)
					&& item.getAccountName().equalsIgnoreCase(
							storage.getCloudAccount());

		}

		public boolean isSelectedItemNameEqualToCloudStorageAccountType(
				CloudListItem item, Storage storage) {
			return item.getStorage().name
					.equals(storage.getCloudStorageAccountType());

		}

	}
