/*
 * Orders manifest format versions by ordinal and turns stored integers back into them, mapping
 * unknown, zero or negative values to INITIAL and treating the last constant as current.
 */
package com.htc.cs.backup.util;

public enum ManifestVersion {
    INITIAL,
    CHINA_UID,
    L,
    ;
    
    public static ManifestVersion convertFromOrdinal(int version) {
        if (version >= values().length || version <= 0)
            return INITIAL;

        return values()[version];
    }

    public static ManifestVersion getCurrentVersion() {
        return values()[values().length - 1];
    }
    
    /**
     * True for version 1 and above.
     */
    public static boolean hasChinaUIDChange(int v) {
        return v >= CHINA_UID.ordinal();
    }

    public int compareTo(int version) {
        if (ordinal() == version)
            return 0;

        if (ordinal() > version)
            return 1;

        return -1;
    }

}
