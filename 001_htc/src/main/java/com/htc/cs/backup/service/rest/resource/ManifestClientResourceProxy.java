/*
 * Wraps ManifestClientResource so that each manifest operation runs as a Callable passed to
 * callResource of the base proxy. create builds the resource from the configured base URI and the
 * application context. It returns null when that URI is missing or when construction throws an
 * Error, so callers must check for null.
 */
package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestClientResourceProxy extends BackupServiceClientResourceProxy<ManifestClientResource> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManifestClientResourceProxy.class);


    protected ManifestClientResourceProxy(Context context, ManifestClientResource manifestClientResource) {
        super (context, manifestClientResource);
    }

    public static ManifestClientResourceProxy create(Context context) {
        ManifestClientResourceProxy result = null;

        // The base URI comes from the app's DM config model.
        String baseUri = DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig().getBaseUri();

        if (baseUri == null) {
            LOGGER.error("base uri is null.  This will cause problems. ");
        } else {
            // The application context, not the caller's context, is handed to both the resource
            // and the proxy.
            Context appContext = context.getApplicationContext();
            try {
                ManifestClientResource manifestResource = new ManifestClientResource(appContext, baseUri);
                result = new ManifestClientResourceProxy(appContext, manifestResource);
            } catch (Error e) {
                LOGGER.error("could not create proxy {} ", e);
                result = null;
            }

        }

        return result;
    }

    public void deleteManifest(final String deviceSerialNumber) {
        // Parameters are final so the anonymous Callable can capture them. The call runs on the
        // wrapped clientResource.
        callResource(new BackupServiceClientResourceProxy.Callable<Void>() {
            @Override
            public Void call() {
                clientResource.deleteManifest(deviceSerialNumber);
                return null;
            }
        });
    }

     /**
      * A null list means the response could not be parsed, as opposed to an empty list.
      */
     public List<ManifestMetaPayload> getAllManifests(final String cloudAccount, final String temporaryKey){
        return callResource(new BackupServiceClientResourceProxy.Callable<List<ManifestMetaPayload>>() {
            @Override
            public List<ManifestMetaPayload> call() {
                return (clientResource.getAllManifests(cloudAccount, temporaryKey));
            }
        });
    }

    public boolean getManifest(final String fileName, final String deviceSerialNumber, final String temporaryKey){
        return callResource(new BackupServiceClientResourceProxy.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The resource's boolean is boxed for callResource and unboxed again on return.
                return (clientResource.getManifest(fileName, deviceSerialNumber, temporaryKey));
            }
        });
    }


    public boolean putManifest( final String fileName, final String deviceSerialNumber) {
        return callResource(new BackupServiceClientResourceProxy.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (clientResource.putManifest(fileName, deviceSerialNumber));
            }
        });
    }

}
