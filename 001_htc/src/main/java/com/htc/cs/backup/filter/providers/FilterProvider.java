package com.htc.cs.backup.filter.providers;

/**
 * Supplies a Filter for one backup item. The three-argument form leaves the isRestore value to the
 * implementation; PackageFilterProvider passes true.
 */
public interface FilterProvider 
{
	/**
	 * Interface definition used to return a Filter.
	 * @param itemName the name of the item
	 * @param targetDir the target directory
	 * @param isBackupAgentKey whether or not the itemName is a backup agent key
	 * @return a Filter instance.
	 */
	public Filter getFilter(String itemName, String targetDir, boolean isBackupAgentKey);
	
	/**
	 * Interface definition used to return a Filter.
	 * @param itemName the name of the item
	 * @param targetDir the target directory
	 * @param isBackupAgentKey whether or not the itemName is a backup agent key
	 * @param isRestore whether the filter is getting used in a restore operation.
	 * @return a Filter instance.
	 */
	public Filter getFilter(String itemName, String targetDir, boolean isBackupAgentKey, boolean isRestore);
}
