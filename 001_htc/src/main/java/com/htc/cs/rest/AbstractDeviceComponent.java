package com.htc.cs.rest;

import android.content.Context;

import com.htc.cs.model.CommonModel;
import com.htc.cs.rest.internal.net.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import org.restlet.Application;
import org.restlet.Client;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.local.FileClientHelper;
import org.restlet.engine.local.RiapClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restlet component with one HTTP/HTTPS client connector whose timeouts come from CommonModel.
 * Because the constructor calls configure() and start(), subclass overrides of these methods run
 * before the subclass's own fields are initialised.
 */
public abstract class AbstractDeviceComponent extends Component {

    /**
     * Logging support.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractDeviceComponent.class);

    /**
     * Used in {@link #getClientConnectorSocketConnectTimeout()}.
     */
    private static final String CONNECTOR_SOCKET_CONNECT_TIMEOUT_PARAMETER = "socketConnectTimeoutMs";

    /**
     * Used in {@link #getClientConnectorSocketTimeout()}.
     */
    private static final String CONNECTOR_SOCKET_TIMEOUT_PARAMETER = "readTimeout";

    /**
     * The protocols (eg HTTP, HTTPS) supported by the internal client connector. These are supplied to the
     * {@link Client} constructor.
     */
    private static final List<Protocol> CONNECTOR_PROTOCOLS = new ArrayList<Protocol>();

    static {
        // This runs once, when the class loads, before any instance is built. Engine registration
        // is process-wide.
        initRestlet();
        AbstractDeviceComponent.CONNECTOR_PROTOCOLS.add(Protocol.HTTP);
        AbstractDeviceComponent.CONNECTOR_PROTOCOLS.add(Protocol.HTTPS);
    }

    /**
     * Constructor for subclasses; configures and starts the component.
     *
     * @param context
     *            The context to initiate this component with.
     */
    protected AbstractDeviceComponent(final Context context) {
        // Keeps the application context instead of the given one, so a short-lived Activity passed
        // in is not held for the component's lifetime.
        this.appContext = context.getApplicationContext();
        // This must be set before init(), because configure() reads the default timeouts from
        // commonModel.
        this.commonModel = CommonModel.get(context);
        init();
    }

    /**
     * static init the restlet lib.
     */
    protected static void initRestlet() {
        AbstractDeviceComponent.LOGGER.info("static initialization");
        try {
            // false skips classpath discovery of helpers; the client helpers are registered by
            // hand at the end of this method.
            Engine.register(false);

            if (Engine.getInstance() != null) {
                AbstractDeviceComponent.LOGGER.debug("got instance");
                if (Engine.getInstance().getRegisteredConverters() != null) {
                    AbstractDeviceComponent.LOGGER.debug("getRegisteredConverters");
                    // Registers Jackson so JSON representations can be converted to and from
                    // objects.
                    Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
                } else {
                    AbstractDeviceComponent.LOGGER.warn("can not get getRegisteredConverters");
                }
            } else {
                AbstractDeviceComponent.LOGGER.warn("can not get instance");
            }
        } catch (final NoClassDefFoundError nce) {
            // Errors are logged and not rethrown, so the class still loads. The catches go from
            // specific to general; Throwable must stay last.
            AbstractDeviceComponent.LOGGER.error("Got the NoClassDefFoundError  {} ", nce);
        } catch (final ExceptionInInitializerError e) {
            AbstractDeviceComponent.LOGGER.error("Got the ExceptionInInitializerError  {} ", e);
        } catch (final NullPointerException nce) {
            AbstractDeviceComponent.LOGGER.error("Got the NullPointerException  {} ", nce);
        } catch (final Throwable t) {
            AbstractDeviceComponent.LOGGER.error("Got the Error  {} ", t);
        }
        // Replace the registered client connectors with exactly the ones this component uses.
        Engine.getInstance().getRegisteredClients().clear();
        // After the clear() above, only these three client helpers are registered: HTTP/HTTPS,
        // RIAP and FILE. These cover the protocols added in configure().
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
        Engine.getInstance().getRegisteredClients().add(new RiapClientHelper(null));
        Engine.getInstance().getRegisteredClients().add(new FileClientHelper(null));
    }

    /**
     * Permanent application {@link Context}. See SDK lifecycle documentation at
     * {@link "https://developer.android.com/reference/android/app/Application.html"}
     */
    protected Context appContext;

    /**
     * Application container.
     */
    protected org.restlet.Application application;

    /**
     * Internal Restlet client connector used for sending requests.
     * <p>
     * Instances are of class {@link Client} whose {@link Client#getContext() context} contains
     * <ul>
     * <li>{@code parameters.socketConnectTimeoutMs=<timeout (ms)>}. It determines the amount of time the client has to
     * wait for a connection to be made to the server before giving up.</li>
     * <li>{@code parameters.readTimeout=<timeout (ms)>}. It determines the amount of time the client has to wait for
     * data after a connection has been established with the server before giving up.</li>
     * <li>{@code followRedirects}. Whether HTTP 3xx (Redirect) responses are automatically followed.</li>
     * <li>{@code tracing}. Whether request and response tracing is enabled.</li>
     * </ul>
     * </p>
     */
    protected Client clientConnector;

    /**
     * Embedded common model configuration object.
     */
    protected CommonModel commonModel;

    /**
     * Adds the private {@link #clientConnector} to the {@link Component#getClients() clients} and the RIAP protocol
     * to the {@link Component#getServers() servers}.
     * <p>
     * Initializes {@link #clientConnector}:
     * <ul>
     * <li>{@linkplain #setClientConnectorSocketConnectTimeout(long) socketConnectTimeoutMs}</li>
     * <li>{@linkplain #setClientConnectorSocketTimeout(long) readTimeout}</li>
     * </ul>
     * </p>
     */
    protected void configure() {

        // Called from the constructor through init(), before start().
        AbstractDeviceComponent.LOGGER.debug("Configuring device component");

        // Initialize basic descriptions.
        this.setName("Device client component");
        this.setDescription("Component encapsulating Restlet connectors and services.");
        this.setOwner("com.htc");

        // Initialize the internal applications.
        this.application = new DeviceApplication(getContext().createChildContext());

        // Initialize the client connectors.
        this.getClients().add(Protocol.FILE);

        // The client gets its own child context; the timeout, redirect, tracing and verifier
        // setters all write to this context.
        this.clientConnector = new Client(getContext().createChildContext(),
            AbstractDeviceComponent.CONNECTOR_PROTOCOLS);
        // This must follow the creation of clientConnector, which the setters dereference. The
        // Long defaults are unboxed here, so a null default throws NullPointerException.
        setClientConnectorSocketConnectTimeout(getClientConnectorDefaultSocketConnectTimeout());
        setClientConnectorSocketTimeout(getClientConnectorDefaultSocketTimeout());

        // Add the clients and servers to the component.
        this.getClients().add(this.clientConnector);
        // The RIAP server lets applications inside this component call each other in-process.
        this.getServers().add(Protocol.RIAP);
    }

    /** {@inheritDoc} */
    @Override
    public Application getApplication() {
        // This is null until configure() has run.
        return this.application;
    }

    /**
     * @return The value for {@link #getClientConnectorSocketConnectTimeout()} that should be used if none is provided
     *         for the device component. This value is provided in the configuration parameter
     *         {@link CommonModel#getDefaultSocketConnectTimeoutMs()}.
     *
     * @throws NullPointerException
     *             if the {@link #commonModel} is {@code null}.
     */
    protected Long getClientConnectorDefaultSocketConnectTimeout() {
        // Overridable. The result is unboxed in configure(), so an override must not return null.
        final Long timeoutMs = this.commonModel.getDefaultSocketConnectTimeoutMs();
        return timeoutMs;
    }

    /**
     * @return The value for {@link #getClientConnectorSocketTimeout()} that should be used if none is provided
     *         for the device component. This value is provided in the configuration parameter
     *         {@link CommonModel#getDefaultSocketTimeoutMs()}.
     *
     * @throws NullPointerException
     *             if the {@link #commonModel} is {@code null}.
     */
    protected Long getClientConnectorDefaultSocketTimeout() {
        final Long timeoutMs = this.commonModel.getDefaultSocketTimeoutMs();
        return timeoutMs;
    }

    /**
     * Gets the value of {@link #CONNECTOR_SOCKET_CONNECT_TIMEOUT_PARAMETER} in the private {@link #clientConnector}.
     * @return The amount of time in milliseconds that the client will wait for a connection to be made to the server
     *         before giving up. Can't be {@code null}.
     */
    public Long getClientConnectorSocketConnectTimeout() {
        // configure() always sets this parameter. If it were absent, getFirstValue would give null
        // and Long.valueOf would throw NumberFormatException.
        final String connectTimeout = this.clientConnector.getContext().getParameters()
            .getFirstValue(AbstractDeviceComponent.CONNECTOR_SOCKET_CONNECT_TIMEOUT_PARAMETER);
        final Long res = Long.valueOf(connectTimeout);
        return res;
    }

    /**
     * Gets the value of {@link #CONNECTOR_SOCKET_TIMEOUT_PARAMETER} in the private {@link #clientConnector}.
     * @return The amount of time in milliseconds that the client will wait for data after a connection has been
     *         established with the server before giving up. Can't be {@code null}.
     */
    public Long getClientConnectorSocketTimeout() {
        // The same rule applies to the readTimeout parameter.
        final String timeout = this.clientConnector.getContext().getParameters()
            .getFirstValue(AbstractDeviceComponent.CONNECTOR_SOCKET_TIMEOUT_PARAMETER);
        final Long res = Long.valueOf(timeout);
        return res;
    }

    /**
     * Configures and starts the component.
     */
    protected void init() {
        // Connectors and servers must be added before start(). A start failure is only logged, so
        // construction can finish with a component that is not started.
        configure();
        try {
            start();
        } catch (final Exception exc) {
            AbstractDeviceComponent.LOGGER.error("Couldn't start component", exc);
        }
    }

    /**
     * Sets the parameter {@code followRedirects} on the internal Restlet client connector {@link #clientConnector}.
     *
     * @param followRedirects Indicates whether the client should follow HTTP redirects.
     */
    public void setClientConnectorFollowRedirects(final boolean followRedirects) {
        // Context parameters hold strings, so the flag is stored as "true" or "false".
        this.clientConnector.getContext().getParameters().set("followRedirects", String.valueOf(followRedirects));
    }

    /**
     * Sets the {@code hostnameVerifier} context attribute on the internal Restlet client connector
     * {@link #clientConnector}.
     *
     * @param hostnameVerifier The hostname verifier to use.
     */
    public void setClientConnectorHostnameVerifier(final HostnameVerifier hostnameVerifier) {
        // Stored as an attribute rather than a parameter, because the verifier is an object, not a
        // string.
        this.clientConnector.getContext().getAttributes().put("hostnameVerifier", hostnameVerifier);
    }

    /**
     * Sets {@link #clientConnector socketConnectTimeoutMs}, which determines the amount of time the client will wait
     * for a connection to be made to the server before giving up.
     *
     * @param socketConnectTimeoutMs The amount of time the client will wait, in milliseconds.
     */
    public void setClientConnectorSocketConnectTimeout(final long socketConnectTimeoutMs) {
        // For example, 30000 is stored as the string "30000" and read back as 30000L by
        // getClientConnectorSocketConnectTimeout().
        this.clientConnector.getContext().getParameters()
            .set(AbstractDeviceComponent.CONNECTOR_SOCKET_CONNECT_TIMEOUT_PARAMETER,
                String.valueOf(socketConnectTimeoutMs));
    }

    /**
     * Sets {@link #clientConnector readTimeout}, which determines the amount of time the client will wait for data
     * after a connection has been established with the server before giving up.
     *
     * @param socketTimeoutMs The amount of time the client will wait, in milliseconds.
     */
    public void setClientConnectorSocketTimeout(final long socketTimeoutMs) {
        // Stored under the key "readTimeout", not "socketTimeout".
        this.clientConnector.getContext().getParameters()
            .set(AbstractDeviceComponent.CONNECTOR_SOCKET_TIMEOUT_PARAMETER, String.valueOf(socketTimeoutMs));
    }

    /**
     * Sets/adds the {@code tracing} parameter on the {@link #clientConnector}.
     */
    public void setClientConnectorTracing(final boolean tracingStatus) {
        this.clientConnector.getContext().getParameters().set("tracing", String.valueOf(tracingStatus));
    }
}
