/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.htc.cs.backup.util;

public class NewBIHelper {

}
