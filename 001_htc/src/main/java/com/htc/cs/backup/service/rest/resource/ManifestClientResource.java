/*
 * REST client for the "manifests" collection under the base URI. It lists every manifest,
 * downloads one into a file, uploads one from a file, and deletes one, each addressed by device
 * serial number. Each public method first sets state on this resource (network requirement, auth
 * mode, request URI) and then issues the HTTP call. That state must be set before the call in
 * every method, since it persists on the shared resource. Reads can authenticate with a temporary
 * key through overrideAuthHeaders instead of the default credentials.
 */
package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.NetworkTypeRequirement;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestClientResource extends BackupServiceClientResource {

    /**
     * The logger is created for BackupServiceClientResource, so these lines are logged under that
     * class name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupServiceClientResource.class);

    public ManifestClientResource(Context context, String baseUri) {
        super(context, baseUri);

        // Set buffering to avoid a direct write to the socket
        setEntityBuffering(true);
    }


    private void setRequestUri() {
        // A new Reference is built from baseRef, so baseRef itself is not extended across calls.
        Reference r = new Reference(baseRef);
        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("setRequestUri, baseRef={}",baseRef);
        }

        r.addSegment("manifests");
        getRequest().setResourceRef(r);
    }

    /**
     * Produces baseRef/manifests/{dsn}; the serial number is added as one path segment.
     */
    private void setRequestUri(String dsn) {
        Reference r = new Reference(baseRef);

        r.addSegment("manifests");
        r.addSegment(dsn);

        getRequest().setResourceRef(r);
    }

    public void deleteManifest(String deviceSerialNumber) {
        // Writes go through checkNetworkType, while reads accept any network type.
        checkNetworkType();
        setRequestUri(deviceSerialNumber);
        setAuthRequirement(AuthRequirement.REQUIRED);
        delete();
    }

    /**
     * Parses the body as a JSON array of manifest metadata. An empty array gives an empty list.
     * The whole result is null when the body is not a JSON array or cannot be read.
     */
    public List<ManifestMetaPayload> getAllManifests(String account, String temporaryKey)  {
        setNetworkTypeRequirement(NetworkTypeRequirement.ANY);
        if(temporaryKey == null)  {
            LOGGER.debug("Using default key");
            setAuthRequirement(AuthRequirement.REQUIRED);
        }
        else {
            LOGGER.debug("Using temporary key");
            overrideAuthHeaders(temporaryKey);
        }
        setRequestUri();
        Representation r = get();
        List<ManifestMetaPayload>  payload = null;

        // Jackson is used here only to read the raw body text, which org.json then parses.
        JacksonRepresentation<String> jr = new JacksonRepresentation<String>(r, String.class);

        try {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("getAllManifests, data={}", jr.getText());
            }
            JSONArray jsonArray = new JSONArray(jr.getText());
            payload = new ArrayList<ManifestMetaPayload>(jsonArray.length());

            for(int i=0; i < jsonArray.length(); i++) {
                // deviceSN, lastUpdateTime, deviceMN and cloudSA are required, and an entry
                // lacking one is skipped while the rest are kept. cloudSAHint and deviceName
                // default to "", and cloudSAType defaults to StorageSolution.UNKNOWN's name.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ManifestMetaPayload meta = new ManifestMetaPayload();
                    meta.setDeviceSN(jsonObject.getString("deviceSN"));
                    meta.setLastUpdateTime(jsonObject.getString("lastUpdateTime"));
                    meta.setDeviceMN(jsonObject.getString("deviceMN"));
                    meta.setCloudSAHint(jsonObject.optString("cloudSAHint", ""));
                    meta.setCloudSA(jsonObject.getString("cloudSA"));
                    meta.setDeviceName(jsonObject.optString("deviceName", ""));
                    meta.setCloudSAType(jsonObject.optString("cloudSAType", StorageSolution.UNKNOWN.name));
                    payload.add(meta);
                    LOGGER.debug("manifest meta {} ", meta);
                } catch (JSONException e) {
                    LOGGER.error("JSONException converting to JSON: {}", e);
                }
            }
        } catch (JSONException e) {
            LOGGER.error("JSONException converting to JSON: {}", e);
            payload = null;
        } catch (IOException e) {
            LOGGER.error("IOException converting to JSON: {}", e);
            payload = null;
        }

        return payload;
    }


    /**
     * Streams the manifest for one serial number into fileName. It makes up to three attempts, and
     * the first GET is issued before the loop. Returns true only when a full read to end of stream
     * completes.
     */
    public boolean getManifest(String fileName, String deviceSerialNumber, String temporaryKey) {
        LOGGER.debug("getManifest");

        setNetworkTypeRequirement(NetworkTypeRequirement.ANY);
        if (temporaryKey == null) {
            LOGGER.debug("Using default key");
            setAuthRequirement(AuthRequirement.REQUIRED);
        } else {
            LOGGER.debug("Using temporary key");
            overrideAuthHeaders(temporaryKey);
        }

        setRequestUri(deviceSerialNumber);

        Representation rep = get(MediaType.APPLICATION_JSON);

        FileOutputStream out = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        boolean downloaded = false;

        try {
            for(int retry = 0; retry < 3; retry++) {
                try {
                    if (retry > 0) {
                        // Retries issue a fresh GET, because the previous representation's stream
                        // has already been consumed.
                        rep = get(MediaType.APPLICATION_JSON);
                    }
                    is = rep.getStream();

                    bis = new BufferedInputStream(is);
                    // Each attempt reopens and truncates the file, so a partial earlier write is
                    // overwritten.
                    out = new FileOutputStream(new File(fileName));
                    int s = 1024;
                    byte[] buf = new byte[s];
                    int bytesRead = 0;

                    while ((bytesRead = bis.read(buf, 0, s)) != -1) {
                        out.write(buf, 0, bytesRead);
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                            LOGGER.debug(new String(buf, 0, bytesRead));
                        }
                    }
                    out.flush();
                    downloaded = true;
                    break;
                } catch (IOException e) {
                    LOGGER.error("IOException downloading manifest", e);
                    // Closes the failed attempt's streams and nulls them, so the finally block
                    // does not close them again.
                    Utility.closeQuietly(out);
                    Utility.closeQuietly(bis);
                    Utility.closeQuietly(is);
                    out = null;
                    bis = null;
                    is = null;
                }
            }
        } finally {
            // Closes the streams left open after a successful attempt.
            try {
                if (out != null) out.close();
                if (bis != null) bis.close();
                if (is != null) is.close();
            } catch (IOException e) {
                LOGGER.error("IOException closing streams", e);
            }
        }


        LOGGER.debug("getManifest finished");

        return downloaded;
    }


    /**
     * The file is read only when the request body is written during put, in 1024-byte chunks.
     * Returns true unconditionally once put returns.
     */
    public boolean putManifest(final String fileName, String deviceSerialNumber) {
        checkNetworkType();
        setAuthRequirement(AuthRequirement.REQUIRED);
        setRequestUri(deviceSerialNumber);

        OutputRepresentation rep = new OutputRepresentation(MediaType.APPLICATION_JSON) {
            @Override
            public void write(OutputStream os) throws IOException {
                FileInputStream in = null;

                try {
                    in = new FileInputStream(new File(fileName));

                    int s = 1024;
                    byte[] buf = new byte[s];
                    int bytesRead = 0;

                    while ((bytesRead = in.read(buf)) != -1) {
                        os.write(buf, 0, bytesRead);
                    }

                    os.flush();
                } finally {
                    // Closes the request stream as well as the file once the copy ends.
                    os.close();
                    if (in != null) in.close();
                }
            }
        };

        put(rep);

        return true;
    }

}
