/*
 * Keeps a map from settings file name to size and stores it in settingsSize.json in the owner's
 * files directory. The constructor loads the map, or starts empty on a read or parse error. The
 * owner adds entries, sums them for the manifest's settingsSize and writes them back as
 * {"settings":[{"setting":name,"size":n}]}. It also looks up the message agent's size through the
 * owner's file-name-to-GUID map.
 */
package com.htc.cs.backup.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of the sizes of the settings files.
 */
class ManifestManager$SettingsSizeManager {

    /**
     * Keys are file names, or GUIDs as getMessagePackageSize allows; never null after the
     * constructor returns.
     */
    HashMap<String, Long> sizes;
    private static final String SIZE_FILE = "settingsSize.json";
    private static final String SETTINGS = "settings";
    private static final String SIZE = "size";
    private static final String SETTING = "setting";

    /**
     * Supplies context and filesHashMap, so owner.context must be set before this object is built.
     */
    final ManifestManager owner;

    ManifestManager$SettingsSizeManager(ManifestManager owner) {
        this.owner = owner;

        boolean success = false;

        try {

            JSONObject manifest = new JSONObject(ManifestManager.fileToString(new File(
                    owner.context.getFilesDir(), SIZE_FILE)));
            JSONArray settings = manifest.optJSONArray(SETTINGS);
            sizes = new HashMap<String, Long>(settings.length());
            JSONObject setting;
            for (int i = 0; i < settings.length(); i++) {
                setting = settings.optJSONObject(i);
                // A later entry with the same setting name replaces an earlier one.
                sizes.put(setting.getString(SETTING), setting.getLong(SIZE));
                ManifestManager.LOGGER.debug("Retrieved: {} : {}", setting.getString(SETTING),
                        sizes.get(setting.getString(SETTING)));
            }
            success = true;

        } catch (JSONException e) {
            ManifestManager.LOGGER.error("Parse exception reading file : {}", e);
        } catch (IOException e) {
            ManifestManager.LOGGER.debug("Exception reading file.");
        }

        // success is set only after the whole loop, so a parse error midway drops any entries
        // already read and leaves an empty map.
        if (!success)
            sizes = new HashMap<String, Long>();
    }

    /**
     * Add a new setting info entry.
     * 
     * @param filename
     * @param size
     */
    final void addSettingsInfo(String filename, Long size) {
        sizes.put(filename, size);
    }

    /**
     * Adds every stored size into an int; an empty map gives 0.
     */
    final int computeTotalSize() {
        int totalSize = 0;
        for (Long size : sizes.values())
            totalSize = (int) (totalSize + size);

        return totalSize;
    }

    final boolean writeOutSizes() {
        // With nothing recorded it reports success without writing, so an existing
        // settingsSize.json keeps its previous contents.
        if (sizes == null || sizes.isEmpty()) {
            ManifestManager.LOGGER.warn("writeOutSizes - nothing in settings size");
            return true;
        }

        JSONObject topJsonObject = new JSONObject();
        JSONArray settingsArray = new JSONArray();
        for (String key : sizes.keySet()) {
            JSONObject setting = new JSONObject();
            try {
                setting.put(SETTING, key);
                setting.put(SIZE, sizes.get(key));
                settingsArray.put(setting);
            } catch (JSONException e) {
                ManifestManager.LOGGER.error("Could not convert sizes to JSON : {}", e);
                return false;
            }

        }

        PrintWriter printWriter = null;
        try {
            // Opening a PrintWriter on a File creates the file or truncates it.
            printWriter = new PrintWriter(new File(owner.context.getFilesDir(), SIZE_FILE));
            topJsonObject.put(SETTINGS, settingsArray);
        } catch (FileNotFoundException e) {
            ManifestManager.LOGGER.error("Could not write file : {}", e);
            return false;
        } catch (JSONException e) {
            ManifestManager.LOGGER.error("Could not convert sizes to JSON : {}", e);
            return false;
        }

        printWriter.println(topJsonObject);
        printWriter.close();
        return true;
    }

    /**
     * Determine the size of the message agent: the size of the first message
     * agent file with a known size, or 0.
     * 
     * @return
     */
    public long getMessagePackageSize() {
        // Iterates the owner's file names; HashMap order is unspecified, so when several names
        // match, which size comes back is not fixed.
        Set<String> set = owner.filesHashMap.keySet();
        for (String filename : set)
            if (filename.contains("com.htc.mms.backupagent.bak")) {
                try {
                    // Looks the size up first under the file name, then under the GUID the owner
                    // maps that name to; with no match anywhere the method returns 0.
                    if (sizes.containsKey(filename))
                        return sizes.get(filename);
                    else if (sizes.containsKey(owner.filesHashMap.get(filename)))
                        return sizes.get(owner.filesHashMap.get(filename));

                } catch (Exception e) {
                    ManifestManager.LOGGER.error(
                            "unexpected exception when retrieving size of message agent", e);
                }
            }
        return 0;

    }
}
