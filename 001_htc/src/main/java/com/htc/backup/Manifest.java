/*
 * Holds the app permission name "com.htc.backup" as a constant.
 */
package com.htc.backup;

public final class Manifest {
  public static final class permission {
    public static final String backup = "com.htc.backup";
  }
}
