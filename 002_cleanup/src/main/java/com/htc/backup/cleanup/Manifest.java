package com.htc.backup.cleanup;

/**
 * The Class Manifest.
 */
public final class Manifest {
    
    /**
     * The Class permission.
     */
    public static final class permission {
        
        /** The Constant backup. */
        public static final String backup="com.htc.backup";
    }
}
