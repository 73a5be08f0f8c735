// Stand-in for the phone maker's framework (com.htc.lib0): reads device customisation values.
package com.htc.lib0.customization;

import com.htc.wrap.android.os.HtcWrapSystemProperties;

public class HtcWrapCustomizationManager {

    /** Reads the values of one catalog; a value is customised by the system property customization.CATALOG.NAME. */
    public static class HtcWrapCustomizationReader {
        private final String catalog;

        HtcWrapCustomizationReader(String catalog) {
            this.catalog = catalog;
        }

        /** The customised integer, or defaultValue when none is set or it is not a number. */
        public int readInteger(String name, int defaultValue) {
            String value = HtcWrapSystemProperties.get("customization." + catalog + "." + name).trim();
            try {
                return value.isEmpty() ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    /** The int and boolean arguments are taken as the callers pass them; every catalog is read the same way. */
    public HtcWrapCustomizationReader getCustomizationReader(String catalog, int type, boolean readOnly) {
        return new HtcWrapCustomizationReader(catalog);
    }
}
