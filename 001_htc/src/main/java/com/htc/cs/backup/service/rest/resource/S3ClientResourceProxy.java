package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.backup.service.model.ApkNotOnDeviceException;

import java.io.File;

/**
 * Proxy around an S3ClientResource.
 */
public class S3ClientResourceProxy extends BackupDeviceClientResourceProxy<S3ClientResource> {

	
	/**
	 * Constructor accepting an S3ClientResource
	 * 
	 * @param context Context
	 * @param clientResource S3ClientResource
	 */
	protected S3ClientResourceProxy(Context context, S3ClientResource clientResource) {
		super(context, clientResource);
	}
	
	/**
	 * Create an S3 client resource proxy with the given uri.
	 * 
	 * @param context Context
	 * @param uri String
	 * @return S3ClientResourceProxy
	 */
	public static S3ClientResourceProxy create(Context context, String uri) {
		// Keeps only the application context, so the resource and proxy never hold a shorter-lived
		// one.
		context = context.getApplicationContext();
		S3ClientResource endpoint = new S3ClientResource(context, uri);
		return new S3ClientResourceProxy(context, endpoint);
	}
	
	public Boolean getApk(final File to) {
		return callResource(new Callable<Boolean>() {
			public Boolean call() {
				return clientResource.getApk(to);	
			}
		});		
	}
	
	/**
	 * @see S3ClientResource#putApk(BSPackageInfo, File)
	 */
	public String putApk(final BSPackageInfo pkg) throws ApkNotOnDeviceException {
		final File file = new File(pkg.getFilename());
		// A missing file is reported as ApkNotOnDeviceException before any network call is made.
		if (!file.exists()) {
			throw new ApkNotOnDeviceException("APK not found: " + file);
		}
		return callResource(new Callable<String>() {
			public String call() {
				return clientResource.putApk(pkg, file);
			}
		});
	}
	
}
