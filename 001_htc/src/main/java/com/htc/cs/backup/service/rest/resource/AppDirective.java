/*
 * Defines directive strings for a banned version and for a version needing an update, with
 * prebuilt Directive constants for both.
 */
package com.htc.cs.backup.service.rest.resource;

import com.htc.cs.rest.Directive;

public class AppDirective extends Directive {

    public final static String VERSION_BANNED_VALUE = "version-banned";

    public final static String VERSION_NEEDS_UPDATE_VALUE = "version-needs-update";

    /**
     * These constants are plain Directive objects, not AppDirective instances.
     */
    public static final Directive VERSION_BANNED = new Directive(VERSION_BANNED_VALUE);

    public static final Directive VERVERSION_NEEDS_UPDATE = new Directive(VERSION_NEEDS_UPDATE_VALUE);

    /**
     * Constructor.
     * 
     * @param value
     */
    public AppDirective(String value) {
        super(value);
    }
}
