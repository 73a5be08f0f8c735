package com.htc.cs.backup.filter.providers;

public class PackageFilterProvider implements FilterProvider
{	
	private String targetPackage;

	/**
	 * @param pkg Name of package to use for restore
	 */
	public PackageFilterProvider(String pkg)
	{
		targetPackage = pkg;
	}

	@Override
	public Filter getFilter(String itemName, String targetDir, boolean isBackupAgentKey) {
		// Without an isRestore argument, the filter is built as if for a restore.
		return getFilter(itemName, targetDir, isBackupAgentKey, true);
	}
	
	@Override
	public Filter getFilter(String itemName, String targetDir, boolean isBackupAgentKey, boolean isRestore) {
		// isBackupAgentKey and isRestore are ignored; every filter checks against the same target
		// package.
		return new PackageFilter(targetPackage, itemName, targetDir);
	}
}
