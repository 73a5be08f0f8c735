package com.htc.cs.rest;

/**
 * A named instruction from the server, sent in the X-HTC-Directive response header. Names compare
 * ignoring case.
 */
public class Directive  {

    /**
     * @see Directive#ENABLE_TRACER
     */
    public static final String ENABLE_TRACER_VALUE = "enable-tracer";
    /**
     * @see Directive#DISABLE_TRACER
     */
    public static final String DISABLE_TRACER_VALUE = "disable-tracer";

    /**
     * Directive to renew the AuthKey
     */
    public static final String RENEW_AUTHKEY_VALUE = "renew-authkey";

    /**
     * Directive to refresh configuration
     */
    public static final String REFRESH_CONFIGURATION_VALUE = "refresh-config";

    /**
     * Directive to trigger a self update
     */
    public static final String TRIGGER_SELF_UPDATE_VALUE = "trigger-self-update";

    /**
     * Directive to trigger App update
     */
    public static final String TRIGGER_APP_SELF_UPDATE_VALUE = "trigger-app-self-update";

    /**
     * Directive to trigger Google update
     */
    public static final String TRIGGER_GOOGLE_SELF_UPDATE_VALUE = "trigger-google-self-update";

    /**
     * Directive to trigger a self-update check.
     */
    public static final Directive TRIGGER_SELF_UPDATE = new Directive(TRIGGER_SELF_UPDATE_VALUE);
    /**
     * App and Google self-update directives, parallel to TRIGGER_SELF_UPDATE.
     */
    public static final Directive TRIGGER_APP_SELF_UPDATE = new Directive(TRIGGER_APP_SELF_UPDATE_VALUE);
    public static final Directive TRIGGER_GOOGLE_SELF_UPDATE = new Directive(TRIGGER_GOOGLE_SELF_UPDATE_VALUE);

    /**
     * Directive to trigger an auth key renewal.
     */
    public static final Directive RENEW_AUTHKEY = new Directive(RENEW_AUTHKEY_VALUE);

    /**
     * Directive to trigger a configuration refresh.
     */
    public static final Directive REFRESH_CONFIGURATION = new Directive(REFRESH_CONFIGURATION_VALUE);

    /**
     * Directive to enable the tracer.
     */
    public static final Directive ENABLE_TRACER = new Directive(ENABLE_TRACER_VALUE);

    /**
     * Directive to disable the tracer.
     */
    public static final Directive DISABLE_TRACER = new Directive(DISABLE_TRACER_VALUE);

    /**
     * The name identifying the Directive.
     */
    private String directiveName;

    /**
     * Construct a Directive with the give name
     *
     * @param directiveName
     *            the name of the directive
     */
    public Directive(final String directiveName) {
        // The name must not be null: equals() dereferences it.
        this.directiveName = directiveName;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {
        // Case is ignored, so new Directive("Renew-AuthKey") equals RENEW_AUTHKEY.
        return (o instanceof Directive && this.directiveName.equalsIgnoreCase(((Directive) o).getValue()));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Folds case the same way equals() does, so equal directives hash alike.
        int hash = 0;
        for (int i = 0; i < this.directiveName.length();) {
            final int cp = this.directiveName.codePointAt(i);
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return hash;
    }

    /**
     * Get the value of the Directive
     *
     * @return the value of the Directive
     */
    public String getValue() {
        return this.directiveName;
    }

    /**
     * checks whether the name matches this directive name, ignoring case
     *
     * @param name input name
     * @return matching result
     */
    public boolean matches(final String name) {
        // A null name gives false instead of throwing; "REFRESH-CONFIG" matches
        // REFRESH_CONFIGURATION.
        return name != null && name.equalsIgnoreCase(this.directiveName);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // For example, "Directive: refresh-config".
        return "Directive: " + this.directiveName;
    }
}
