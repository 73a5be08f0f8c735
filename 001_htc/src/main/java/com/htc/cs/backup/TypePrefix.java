/*
 * Builds and parses backup entry names made of a type prefix ("acc", "apk" or "ba"), the '$'
 * delimiter, a package name and an optional ".bak" suffix.
 */
package com.htc.cs.backup;

public class TypePrefix {
	public final static char delimiter = '$';
	public final static String account = "acc" + delimiter;
	public final static String apk = "apk" + delimiter;
	public final static String backupAgent = "ba" + delimiter;
	
	public final static String bakExtension = ".bak";
	
	/**
	 * Keeps the text after the first '$' and drops a trailing ".bak", so "ba$com.example.app.bak"
	 * gives "com.example.app"; without '$', indexOf returns -1 and the whole string is kept.
	 */
	public static String getPackageName(String toString) {
	    String name = toString.substring(toString.indexOf(delimiter)+1);
	    if(name.endsWith(bakExtension)) {
	        return name.substring(0, 
	                name.length()-bakExtension.length());
	    }
		return name;
	}
	
	public static boolean isAccount(String name) {
	    return name.startsWith(account);
	}
	
	public static boolean isApk(String name) {
	    return name.startsWith(apk);
	}
	
	public static boolean isBackupAgent(String name) {
	    return name.startsWith(backupAgent);
	}
}
