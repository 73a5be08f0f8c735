// Stand-in for Restlet (org.restlet.Application): an application living in a component, known by its context.
package org.restlet;

/**
 * An application; the calls its resources make leave through its context.
 */
public class Application {

    private final Context context;

    public Application(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
