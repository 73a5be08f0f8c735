/*
 * Base class for Restlet client resources on the device; it hooks into both the outbound and the
 * inbound path. Before a request leaves, handleOutbound logs the active network and refuses to
 * send when no network, or not the required network type, is active. It then picks or clears a
 * tracer ID, stamps standard device headers, and in debug mode logs the request and records the
 * send time. handleInbound computes the round trip from that send time, logs the response in debug
 * mode, and notifies registered listeners before Restlet carries on. The timing fields and the
 * tracer ID are per-instance state, so they describe only the most recent request.
 */
package com.htc.cs.rest.resource;

import android.content.Context;
import android.text.TextUtils;
import android.util.StringBuilderPrinter;

import com.htc.cs.env.AppEnv;
import com.htc.cs.env.DeviceEnv;
import com.htc.cs.env.HtcWrapper;
import com.htc.cs.env.NetworkEnv;
import com.htc.cs.env.Version;
import com.htc.cs.model.CommonModel;
import com.htc.cs.rest.AbstractDeviceComponent;
import com.htc.cs.rest.DeviceComponent;
import com.htc.cs.rest.NetworkTypeRequirement;
import com.htc.cs.rest.exception.ClientCommunicationStatus;
import com.htc.cs.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Reference;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side resource representation.
 */
public abstract class DeviceClientResource extends ClientResource {

    /* ============================================================================================= *
     * Class members:
     * ============================================================================================= */

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceClientResource.class);

    /**
     * Header names whose values dumpRequest hides unless the build is a security debug build;
     * lookup matches exact case, since this is a plain HashSet.
     */
    protected final static Set<String> DEFAULT_SECURE_LOG_HEADERS = new HashSet<String>();
    static {
        DEFAULT_SECURE_LOG_HEADERS.add("X-HTC-AuthKey");
        DEFAULT_SECURE_LOG_HEADERS.add("AuthKey");
    }


    /* ============================================================================================= *
     * Instance members:
     * ============================================================================================= */

    protected NetworkTypeRequirement networkTypeRequirement = NetworkTypeRequirement.ANY;

    /** Android context. */
    protected Context context;

    /** Holds the parent component of the application. */
    protected AbstractDeviceComponent parentComponent;

    /**
     * Captured from the reference passed to the constructor, before any later change to this
     * resource's reference.
     */
    protected Reference baseRef;

    protected CommonModel commonModel;
    protected DeviceEnv deviceEnv;
    protected NetworkEnv networkEnv;
    protected AppEnv appEnv;

    /**
     * Set on every outbound request: a fresh device-SN:UUID value when tracing is on, null
     * otherwise. It feeds both the user agent and the tracer header.
     */
    protected String requestTracerId = null;

    /**
     * Times in milliseconds, written only when HTC debug is enabled; otherwise they keep their
     * previous values.
     */
    protected Long outBoundTimeMs = 0L;
    protected Long inBoundTimeMs = 0L;
    protected Long roundTripTimeMs = 0L;

    /**
     * Every access goes through synchronized blocks on this list, in add, remove and notify.
     */
    private final List<DeviceClientResource.InboundListener<DeviceClientResource>> inboundListeners = new ArrayList<DeviceClientResource.InboundListener<DeviceClientResource>>();


    /* ============================================================================================= *
     * Constructors:
     * ============================================================================================= */

    protected DeviceClientResource(Context context, String resourceBaseUri) {
        this(context, DeviceComponent.get(context), resourceBaseUri);
    }

    protected DeviceClientResource(Context context, AbstractDeviceComponent parentComponent, String resourceBaseUri) {
        // The super call must come first, so the child context is created before the empty-URI
        // check rejects the value.
        super(parentComponent.getContext().createChildContext(), resourceBaseUri);
        if (TextUtils.isEmpty(resourceBaseUri)) {
            throw new IllegalArgumentException("Empty resource base URI!");
        }
        this.context = context;
        this.parentComponent = parentComponent;
        this.baseRef = getReference();

        this.commonModel = CommonModel.get(this.context);
        this.deviceEnv = DeviceEnv.get(this.context);
        this.networkEnv = NetworkEnv.get(this.context);
        this.appEnv = AppEnv.get(this.context);

        this.setApplication(parentComponent.getApplication());
        // enable Restlet's internal buffering of the request entity.
        this.setEntityBuffering(true);
    }

    private String getTracerId() {
        UUID uuid = UUID.randomUUID();
        // Example shape: serial ABC123 gives ABC123: followed by a random UUID, so each traced
        // request gets a distinct ID.
        return String.format("%s:%s", deviceEnv.getDeviceSN(), uuid.toString());
    }

    /* ============================================================================================= *
     * Public methods:
     * ============================================================================================= */

    public void addInboundListener(DeviceClientResource.InboundListener<DeviceClientResource> inboundListener) {
        synchronized(inboundListeners) {
            inboundListeners.add(inboundListener);
        }
    }

    protected void describeActiveNetwork(Context context) {
        StringBuilder info = new StringBuilder();

        // The network is described twice: once with false, logged at info level, and once with
        // true, logged at debug level.
        NetworkUtils.describeActiveNetwork(context, false, new StringBuilderPrinter(info));
        LOGGER.info("{}", info);

        StringBuilder debugInfo = new StringBuilder();
        NetworkUtils.describeActiveNetwork(context, true, new StringBuilderPrinter(debugInfo));
        LOGGER.debug("{}", debugInfo);
    }

    /**
     * Subclasses can override this to hide more headers; dumpRequest consults it for every header
     * value.
     */
    protected Set<String> getSecureLogHeaders() {
        return DEFAULT_SECURE_LOG_HEADERS;
    }

    protected void dumpRequest(Request request) {
        LOGGER.info(">>> Out-bound request...");
        LOGGER.info(">>>  Method: {}", request.getMethod());
        LOGGER.info(">>>  URI: {}", getReference());
        LOGGER.debug(">>>  Socket connect timeout: {}", parentComponent.getClientConnectorSocketConnectTimeout() + " ms");
        LOGGER.debug(">>>  Socket timeout: {}", parentComponent.getClientConnectorSocketTimeout() + " ms");
        LOGGER.info(">>>  User agent: {}", request.getClientInfo().getAgent());
        LOGGER.info(">>>  Headers...");
        Series<Header> requestHeaders = ClientResourceUtils.getRequestHeaders(request);
        if (requestHeaders != null) {
            for (String headerName : requestHeaders.getNames()) {
                for (String headerValue : requestHeaders.getValuesArray(headerName)) {
                    // as a security measure, if header is in the list of potentially exposable headers,
                    // log only if in a secure log environment:
                    if (getSecureLogHeaders().contains(headerName)) {
                        // Values of matching headers are logged only in a security debug build;
                        // otherwise they are dropped entirely, not masked.
                        if (HtcWrapper.SECURITY_DEBUG_BUILD) {
                            LOGGER.info(">>>    {}={}", headerName, headerValue);
                        }
                    }
                    // otherwise, log regardless:
                    else {
                        LOGGER.info(">>>    {}={}", headerName, headerValue);
                    }
                }
            }
        }
    }

    protected void dumpResponse(Response response) {
        // Unlike dumpRequest, this gates the whole response dump, including all header values, on
        // the security debug flag.
        if (HtcWrapper.SECURITY_DEBUG_BUILD) {
            LOGGER.info("<<< In-bound response...");
            // Reads an inBoundTimeMs attribute from the originating request; the read-time line
            // appears only when that attribute is present.
            Long requestInBoundTimeMs = (Long) response.getRequest().getAttributes().get("inBoundTimeMs");
            if (requestInBoundTimeMs != null) {
                Long readElapsedMs = inBoundTimeMs - requestInBoundTimeMs;
                LOGGER.debug("<<< Perf: Time to read response entity and deliver to inbound: {} ms", readElapsedMs);
            }
            LOGGER.info("<<< Round trip elapsed time: {} ms", roundTripTimeMs);
            LOGGER.info("<<<  Status: {}", response.getStatus());
            LOGGER.info("<<<  Headers...");
            Series<Header> responseHeaders = ClientResourceUtils.getResponseHeaders(response);
            if (responseHeaders != null) {
                for (String headerName : responseHeaders.getNames()) {
                    for (String headerValue : responseHeaders.getValuesArray(headerName)) {
                        LOGGER.info("<<<    {}={}", headerName, headerValue);
                    }
                }
            }
        }
    }

    public long getInBoundTimeMs() {
        return this.inBoundTimeMs;
    }

    protected String getMyUserAgent() {
        // Example: with tracer ID ABC123:uuid, the agent becomes the version's user agent string
        // followed by ;ABC123:uuid.
        return (requestTracerId == null) ?
            Version.get(context).getUserAgentString() :
            (Version.get(context).getUserAgentString() + ";" + requestTracerId);
    }

    public long getOutBoundTimeMs() {
        return this.outBoundTimeMs;
    }

    public long getRoundTripTimeMs() {
        return this.roundTripTimeMs;
    }

    /**
     * Handle un-processed inbound responses.
     *
     * @param response
     *            The response to handle.
     */
    @Override
    public Representation handleInbound(Response response) {
        if (HtcWrapper.isHtcDebugEnabled()) {
            this.inBoundTimeMs = System.currentTimeMillis();
            // Example: a request sent at 1000 and received at 1250 gives a round trip of 250 ms.
            // outBoundTimeMs comes from handleOutbound on this same instance.
            this.roundTripTimeMs = this.inBoundTimeMs - this.outBoundTimeMs;
            dumpResponse(response);
        }

        // Listeners run before the superclass processes the response, on whichever thread calls
        // handleInbound.
        notifyInboundObservers(this, response);
        return super.handleInbound(response);
    }

    /**
     * Handle un-processed outbound requests.
     *
     * @param request
     *            The request to handle.
     */
    @Override
    public Response handleOutbound(Request request) {

        // describe the active network connection. this is for informational purposes only.
        describeActiveNetwork(context);

        // These checks run before anything is sent. The status is set on this resource's response,
        // and a ResourceException with the same status is thrown, so callers see code 1010, 1011
        // or 1012. The missing-connection check comes first, so when there is no network at all
        // the type-specific statuses never appear.
        if (!networkEnv.isNetworkConnected()) {
            getResponse().setStatus(ClientCommunicationStatus.NETWORK_UNAVAILABLE);
            throw new ResourceException(ClientCommunicationStatus.NETWORK_UNAVAILABLE);
        } else if ( (networkTypeRequirement == NetworkTypeRequirement.WIFI) && (!networkEnv.isWifiNetworkActive())) {
            getResponse().setStatus(ClientCommunicationStatus.NETWORK_UNAVAILABLE_WIFI);
            throw new ResourceException(ClientCommunicationStatus.NETWORK_UNAVAILABLE_WIFI);
        } else if ( (networkTypeRequirement == NetworkTypeRequirement.MOBILE) && (!networkEnv.isMobileNetworkActive())) {
            getResponse().setStatus(ClientCommunicationStatus.NETWORK_UNAVAILABLE_MOBILE);
            throw new ResourceException(ClientCommunicationStatus.NETWORK_UNAVAILABLE_MOBILE);
        }

        // if tracer enabled, generate a new tracer ID for this request:
        if (commonModel.isTracerEnabled()) {
            // The tracer ID must be decided before setStdRequestHeaders, which reads it for both
            // the user agent and the tracer header. Clearing it to null keeps the previous
            // request's ID from being sent again.
            requestTracerId = getTracerId();
        }
        // otherwise, refrain from using tracer ID:
        else {
            requestTracerId = null;
        }

        setStdRequestHeaders(request);

        if (HtcWrapper.isHtcDebugEnabled()) {
            dumpRequest(request);
            // The send time is taken after dumpRequest, so logging time is not counted in the
            // round trip. The inbound and round-trip values are reset so that a stale reply time
            // does not linger.
            this.outBoundTimeMs = System.currentTimeMillis();
            this.inBoundTimeMs = 0L;
            this.roundTripTimeMs = 0L;

            // Also stored on the request itself, so the send time travels with that request.
            request.getAttributes().put("outBoundTimeMs", this.outBoundTimeMs);
        }

        return super.handleOutbound(request);
    }

    protected void notifyInboundObservers(DeviceClientResource clientResource, Response response) {
        // The lock is held while listeners run. A listener on another thread that adds or removes
        // listeners therefore waits. One on the same thread would change the list during
        // iteration, which ArrayList's iterator reports with ConcurrentModificationException.
        synchronized(inboundListeners) {
            for (DeviceClientResource.InboundListener<DeviceClientResource> inboundListener : inboundListeners) {
                inboundListener.onInbound(clientResource, response);
            }
        }
    }

    public void removeInboundListener(DeviceClientResource.InboundListener<DeviceClientResource> inboundListener) {
        synchronized(inboundListeners) {
            inboundListeners.remove(inboundListener);
        }
    }

    public void setNetworkTypeRequirement(NetworkTypeRequirement networkTypeRequirement) {
        // Null falls back to ANY, which skips both type-specific checks in handleOutbound.
        this.networkTypeRequirement = (networkTypeRequirement == null) ?
            NetworkTypeRequirement.ANY :
            networkTypeRequirement;
    }

    protected void setStdRequestHeaders(Request request) {
        request.getClientInfo().setAgent(getMyUserAgent());
        // Uses set rather than add, so an existing header with the same name is replaced instead
        // of duplicated when the request passes through again.
        ClientResourceUtils.setRequestHeader(request, "X-HTC-Device-SN", deviceEnv.getDeviceSN());
        ClientResourceUtils.setRequestHeader(request, "X-HTC-APP-Version", appEnv.getAppVersion());
        if (requestTracerId != null) {
            ClientResourceUtils.setRequestHeader(request, "X-HTC-Tracer-ID", requestTracerId);
        }
        // The operator and network PLMN headers are sent only when non-empty; each getter is
        // called twice, once for the test and once for the value.
        if (!TextUtils.isEmpty(networkEnv.getOperatorPLMN())) {
            ClientResourceUtils.setRequestHeader(request, "X-HTC-Operator-PLMN", networkEnv.getOperatorPLMN());
        }
        if (!TextUtils.isEmpty(networkEnv.getNetworkPLMN())) {
            ClientResourceUtils.setRequestHeader(request, "X-HTC-Network-PLMN", networkEnv.getNetworkPLMN());
        }
        ClientResourceUtils.setRequestHeader(request, "X-HTC-Default-Locale", deviceEnv.getDefaultLocale());
    }

    /**
     * Registered with addInboundListener and called from handleInbound with this resource and the
     * raw response.
     */
    public interface InboundListener<T extends DeviceClientResource> {
        void onInbound(T clientResource, Response response);
    }

}
