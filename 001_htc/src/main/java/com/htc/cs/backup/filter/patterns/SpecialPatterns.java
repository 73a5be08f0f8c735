/*
 * Keeps regex lists keyed by item name for accepted and excluded files and directories, loaded
 * from one filter config by FilterConfigParser.loadConfig. A load failure is logged and leaves the
 * maps holding whatever had been added before it. A lookup returns null when the item has no entry
 * in that map. isSpecialItem tells callers whether to use these per-item lists instead of the
 * general ones.
 */
package com.htc.cs.backup.filter.patterns;

import android.content.Context;

import com.htc.cs.backup.filter.util.FilterConfigParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpecialPatterns {
    private final static Logger LOGGER = LoggerFactory.getLogger(SpecialPatterns.class);
    private Map<String, List<String>> acceptFileMap = new HashMap<String, List<String>>();
    private Map<String, List<String>> excludeFileMap = new HashMap<String, List<String>>();
    private Map<String, List<String>> acceptDirectoryMap = new HashMap<String, List<String>>();
    private Map<String, List<String>> excludeDirectoryMap = new HashMap<String, List<String>>();

    public static SpecialPatterns initFromFile(Context ctx, String file) {
        SpecialPatterns spat = new SpecialPatterns();
        spat.init(ctx, file);
        return spat;
    }

    private void init(Context ctx, String file) {
        try {
            FilterConfigParser.loadConfig(ctx, file, acceptFileMap, excludeFileMap, acceptDirectoryMap, excludeDirectoryMap);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    public List<String> getAcceptFiles(String item) {
        return acceptFileMap.get(item);
    }
    
    public List<String> getExcludeFiles(String item) {
        return excludeFileMap.get(item);
    }
    
    public List<String> getAcceptDirectories(String item) {
        return acceptDirectoryMap.get(item);
    }
    
    public List<String> getExcludeDirectories(String item) {
        return excludeDirectoryMap.get(item);
    }
    
    public boolean isSpecialItem(String item) {
        // An item is special even if only one of the four maps has an entry for it; its other
        // lookups then return null, and the special filters treat a null list as having no rule.
        if (acceptFileMap.containsKey(item) || excludeFileMap.containsKey(item) 
                || acceptDirectoryMap.containsKey(item) || excludeDirectoryMap.containsKey(item)) {
            return true;
        } else {
            return false;
        }
    }
}
