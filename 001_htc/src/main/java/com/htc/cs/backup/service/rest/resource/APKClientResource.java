/*
 * Issues the REST calls for one APK against the backup service. A HEAD checks for it, a GET
 * fetches its location, a PUT announces a new upload and asks where to store it, and a PUT
 * carrying a Location header reports the upload as finished. Each call first checks the network
 * type and builds the same assets/apks URI from the package's name, version and checksum. It then
 * logs the round trip time. Because redirects are not followed, the server's Location reply stays
 * on the response, and getApk and putApk turn it into an APKResult or return null.
 */
package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.resource.ClientResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.engine.header.Header;
import org.restlet.representation.OutputRepresentation;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APKClientResource extends BackupServiceClientResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(APKClientResource.class);

    /**
     * Header name that setRequestUri clears and notifyServerPutWasDone sets on the shared request.
     */
    static final String LOCATION_HEADER = "Location";

    public APKClientResource(Context context, String baseRef) {
        super(context, baseRef);
        this.setAuthRequirement(AuthRequirement.REQUIRED);
        // With redirects off, a redirect response's Location stays on the response for getApk and
        // putApk to read.
        this.setFollowingRedirects(false);
    }

    /**
     * The request object is reused across calls on this resource, so a Location header left by
     * notifyServerPutWasDone would otherwise go out with the next request.
     */
    static void removeLocationHeader(final Series<Header> requestHeaders) {
        requestHeaders.removeAll(LOCATION_HEADER);
    }

    private void setRequestUri(BSPackageInfo bsPackageInfo) {
        // For package a.b, version 12 and checksum abc this yields baseRef/assets/apks/a.b/12/abc.
        Reference reference = new Reference(baseRef);
        reference.addSegment("assets");
        reference.addSegment("apks");

        reference.addSegment(bsPackageInfo.getPackageName());
        reference.addSegment(Integer.toString(bsPackageInfo.getVersion()));
        reference.addSegment(bsPackageInfo.getChecksum());

        // Set the reference
        this.getRequest().setResourceRef(reference);

        // Finally, remove the location header
        removeLocationHeader(ClientResourceUtils.getRequestHeaders(this.getRequest()));
    }

    /**
     * Ask the backup service about an apk with a HEAD request.
     * @param bsPackageInfo
     * @param fileToStore
     */
    public void checkForApk(BSPackageInfo bsPackageInfo,
                            File fileToStore) {

        checkNetworkType();

        // You need authenticate to use the backup service
        this.setAuthRequirement(AuthRequirement.REQUIRED);

        // Build the request URI for this package
        this.setRequestUri(bsPackageInfo);

        LOGGER.debug("checkForApk - URI: {}",
                     getReference());

        this.head(MediaType.APPLICATION_OCTET_STREAM);

        LOGGER.info("Round trip time: {} ms",
                    this.getRoundTripTimeMs());

    }

    public APKResult getApk(BSPackageInfo bsPackageInfo, String overrideAuthKey) {
        checkNetworkType();

        // A null key uses the resource's normal required authentication; any other value replaces
        // the auth headers with that key.
        if (overrideAuthKey == null) {
            LOGGER.debug("Using default key");
            this.setAuthRequirement(AuthRequirement.REQUIRED);
        } else {
            LOGGER.debug("Using temporary key");
            this.overrideAuthHeaders(overrideAuthKey);
        }
        this.setRequestUri(bsPackageInfo);

        LOGGER.debug("getAPK: URI={}",
                     getReference());
        LOGGER.debug("the length {}",
                     bsPackageInfo.getSize());

        this.get();

        LOGGER.info("Round trip time: {} ms",
                    this.getRoundTripTimeMs());
        // A missing Location gives null rather than an exception, so callers must check the
        // result.
        if (getResponse().getLocationRef() != null) {
            String uri = getResponse().getLocationRef().toString();
            LOGGER.debug("Think we get it here: {}",
                         uri);

            APKResult result = new APKResult(uri);

            return result;
        }
        return null;

    }

    public Boolean notifyServerPutWasDone(String uri, BSPackageInfo bsPackageInfo) {
        checkNetworkType();

        // Build the request URI for this package
        setRequestUri(bsPackageInfo);

        this.setAuthRequirement(AuthRequirement.REQUIRED);

        LOGGER.debug("notify of Put APK - URI: {}",
                     getReference());
        LOGGER.debug("With location : {}",
                     uri);

        // have to set the Location header this way for restlet
        ClientResourceUtils.setRequestHeader(getRequest(),
                                             LOCATION_HEADER,
                                             uri);

        // The Location header set just above must come after setRequestUri, which strips it; the
        // PUT itself sends no body.
        this.put(null);

        LOGGER.info("Round trip time: {} ms",
                    this.getRoundTripTimeMs());

        // Returns true whenever put returns normally.
        return true;
    }

    /**
     * Send message to the backup service about a new apk to store in cloud.
     * @param bsPackageInfo
     * @return the location to store the apk, or null if none was sent
     */
    public APKResult putApk(BSPackageInfo bsPackageInfo) {
        checkNetworkType();

        // Build the request URI for this package
        this.setRequestUri(bsPackageInfo);

        this.setAuthRequirement(AuthRequirement.REQUIRED);

        LOGGER.debug("putApk: URI={}",
                     getReference());
        LOGGER.debug("the length {}",
                     bsPackageInfo.getSize());

        // create a placeholder OutputRepresentation which writes a single space
        OutputRepresentation rep = new BSOutputRepresentation(this,
                                                              MediaType.APPLICATION_OCTET_STREAM);
        // The size comes from BSPackageInfo and is 0 unless setSize was called on it.
        rep.setSize(bsPackageInfo.getSize());
        this.put(null);

        LOGGER.info("Round trip time: {} ms",
                    this.getRoundTripTimeMs());
        if (getResponse().getLocationRef() != null) {
            String uri = getResponse().getLocationRef().toString();

            LOGGER.debug("Think we should put it here: {}",
                         uri);
            APKResult result = new APKResult(uri);
            return result;
        }
        LOGGER.error("No location sent in header.");
        return null;
    }

    /**
     * Placeholder representation that writes a single space.
     */
    class BSOutputRepresentation extends OutputRepresentation {

        final APKClientResource resource;

        BSOutputRepresentation(APKClientResource resource, MediaType mediaType) {
            super(mediaType);
            this.resource = resource;
        }

        @Override
        public void write(OutputStream outputStream)
                                                    throws IOException {
            // Writes one space byte, whatever the declared size is.
            outputStream.write(" ".getBytes());
            outputStream.flush();
        }
    }
}
