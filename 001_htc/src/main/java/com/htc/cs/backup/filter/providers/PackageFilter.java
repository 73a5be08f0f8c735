package com.htc.cs.backup.filter.providers;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageFilter implements Filter
{	
	/** Slf4j Logger */
	private final static Logger LOGGER = LoggerFactory.getLogger(PackageFilter.class);

	private String packageName;
	private String restoreTargetDir;
	private String itemName;

	public PackageFilter(String pkgName, String item, String restoreTgtDir)
	{
		itemName = item;
		restoreTargetDir = restoreTgtDir;
		packageName = pkgName;
	}

	@Override
	public String execute()
	{
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("Checking if {} matches {}", itemName, packageName);
		
		if (itemName == null)
		{
			return null;
		}
		
		// itemName is a regular expression that must match the whole package name. For example,
		// "com\\..*" matches "com.x", but "com" does not. Returns the target directory on a match,
		// otherwise null.
		return ((packageName.matches(itemName)) ? restoreTargetDir : null);
	}
}
