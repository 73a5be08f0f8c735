/*
 * Lists the package names that take part in backup. Each installed package that allows backup and
 * names a backup agent is included. Any extra names in its manifest metadata are added too:
 * "merged_1" to "merged_N", where N is the integer under "merged", and the string under "renamed".
 * The context given to the constructor supplies the package manager for both lookups.
 */
package com.htc.cs.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageUtility {
	private Context context;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PackageUtility.class);
	
	public PackageUtility(Context c) {
		context = c;
	}
	
	public List<String> allAgentPackages() {
        // GET_SIGNATURES is requested here, but the loop below only reads each entry's
        // applicationInfo and packageName.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);

        List<String> packageNames = new ArrayList<String>();
        
        for(ListIterator<PackageInfo> itr = packages.listIterator(); itr.hasNext(); ) {
        	PackageInfo info = itr.next();   
        	ApplicationInfo ai = info.applicationInfo;
            if ((ai.flags&ApplicationInfo.FLAG_ALLOW_BACKUP) != 0 
                    && ai.backupAgentName != null) {
            	
            	 PackageInfo pInfo;
                        
     			try {
     				// The package is fetched again with GET_META_DATA, since the first list was
     				// not asked for metadata and metaData would otherwise be empty.
     				pInfo = context.getPackageManager().getPackageInfo(ai.packageName, PackageManager.GET_META_DATA);
     				Bundle metadata;
     				if(pInfo != null) {
     					metadata =  pInfo.applicationInfo.metaData;
     					if(metadata != null) {
         					// getInt gives 0 when "merged" is absent, which skips the loop;
         					// merged=2 adds the strings under merged_1 and merged_2.
         					int merged_packages = metadata.getInt("merged");
         					if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
     						LOGGER.debug(ai.packageName + " has merged_pkgs: {}" , merged_packages);
         					}
         					if (merged_packages > 0)
         					{
         						for(int i=1; i<=merged_packages; i++) {           
        							// A missing merged_i key adds null to the list.
        							packageNames.add(metadata.getString("merged_"+i));
        							if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
               							LOGGER.debug(ai.packageName + " has child {}", metadata.getString("merged_"+i));
        							}
        						} 
         					}
         					
         					if(metadata.getString("renamed") != null && metadata.getString("renamed").length() > 0) {
         						if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
       							LOGGER.debug(ai.packageName + " has renamed_packages: {}", metadata.getString("renamed"));
         						}
         						packageNames.add(metadata.getString("renamed"));
         					}
     					}
     				}
     			} catch (PackageManager.NameNotFoundException e) {
     				// Only the metadata names are skipped on failure; the package's own name is
     				// still added below.
     				LOGGER.warn("cannot find data,");
     			}
                // The package's own name is added after its merged and renamed names.
                packageNames.add(new String(info.packageName));
            }
        }
        
        return packageNames;
    }
}
