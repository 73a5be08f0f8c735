package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.rest.NetworkTypeRequirement;
import com.htc.cs.rest.resource.ClientResourceUtils;
import com.htc.cs.rest.resource.DeviceClientResource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ClientResource extends DeviceClientResource {

	/** The slf4j logger instance */
	private static final Logger LOGGER = LoggerFactory.getLogger(S3ClientResource.class);
	private static int maxRetry = 3;
	private static int retryInterval = 1*1000;//1 second

	/**
	 * Constructor for transferring APKs to and from S3. Entity buffering is
	 * explicitly turned off.
	 */
	public S3ClientResource(Context context, String uri) {
		super(context, uri);
		// Off so entities stream through rather than being held whole in memory.
		this.setEntityBuffering(false);
	}
	
	/**
	 * This method sets the desired NetworkTypeRequirement (policy) on
	 * the ClientResource
	 */
	private void checkNetworkType() {
		// Downloads and uploads default to Wi-Fi only. ANY is used only when AppModel allows
		// mobile networks.
		NetworkTypeRequirement nr = NetworkTypeRequirement.WIFI;
		// if mobile networks are allowed then set to ANY
		if (AppModel.get(context).isMobileNetworkAllowed()) {
			nr = NetworkTypeRequirement.ANY;
		}

		LOGGER.debug("Policy is now {}", nr.name());
		setNetworkTypeRequirement(nr);
	}
	
	public Boolean getApk(File to) {
		checkNetworkType();
		ClientResourceUtils.addRequestHeader(getRequest(), "Content-Type", MediaType.APPLICATION_OCTET_STREAM.toString());
		boolean downLoaded = false;
		BufferedInputStream is = null;
		InputStream entityStream = null;
		FileOutputStream fos = null;
		try {
			// Makes at most maxRetry (3) attempts. Only an IOException causes a retry; other
			// exceptions leave through the finally. Returns false once all attempts fail.
			for (int i = 0; i < maxRetry; i++)
			{
				try {
					LOGGER.debug("try to download APK at " + i);
					Representation rep = get(MediaType.APPLICATION_OCTET_STREAM);
					entityStream = rep.getStream();
					is = new BufferedInputStream(entityStream);
					// Opened fresh on each attempt, truncating any partial file from an earlier
					// try.
					fos = new FileOutputStream(to);
					byte[] buf = new byte[1024];

					int n;
					while ((n = is.read(buf, 0, buf.length)) != -1) {
						fos.write(buf, 0, n);
					}
					fos.flush();
					// Set only after the whole body is copied and flushed.
					downLoaded = true;
					break;

				} catch (IOException e) {
					LOGGER.error("IOException downloading APK at " + i, e);
					Utility.closeQuietly(fos);
					Utility.closeQuietly(is);
					Utility.closeQuietly(entityStream);
					fos = null;
					is = null;
					entityStream = null;
					// Backoff grows linearly: 1000 ms after the first failure, 2000 ms after the
					// second. There is no wait after the last attempt.
					if (i < maxRetry -1 ) {
						LOGGER.debug("going to sleep" + (i + 1) * retryInterval + " ms");
						try {
							//wait for (i + 1) * retryInterval ms
							Thread.sleep((i + 1) * retryInterval);
							LOGGER.debug("woke up, going to retry");
						} catch (InterruptedException w) {
							// The interrupt flag is restored and no further attempts are made.
							LOGGER.debug("interrupted, giving up");
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null) {
					is.close();
				}
				if (entityStream != null) {
					entityStream.close();
				}
			} catch (IOException ex) {
				LOGGER.error("IOException closing streams", ex);
			}
		}
		return downLoaded;
	}
	

	/**
	 * Uploads the given file with the given package info, this method is
	 * primarily concerned with streaming the file contents
	 * 
	 * @param pkg
	 *            BSPackageInfo - contains metadata about the file such as
	 *            its checksum and size
	 * @param file
	 *            File
	 * @return the base reference of this resource as a string
	 */
	public String putApk(BSPackageInfo pkg, final File file) {
		checkNetworkType();
		LOGGER.debug("here is what we know: {}", pkg.toString());
		LOGGER.info(" calling amazon now: URI={}", getReference());
		// The server can check the body against this Base64 checksum, so pkg must describe the
		// exact file sent.
		ClientResourceUtils.addRequestHeader(getRequest(), "Content-MD5", pkg.getChecksumB64());
		LOGGER.debug("the length: {}", pkg.getSize());

		OutputRepresentation rep = new OutputRepresentation(MediaType.APPLICATION_OCTET_STREAM) {
			@Override
			public void write(OutputStream os) throws IOException {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					byte[] buf = new byte[1024];
					int n;
					while ((n = fis.read(buf)) != -1) {
						os.write(buf, 0, n);
					}
					os.flush();
				} finally {
					// Closes the output stream it was given once the copy ends.
					os.close();
					if (fis != null)
						fis.close();
				}

			}
		};

		// Both the header and the representation size come from pkg.getSize(). That value must
		// equal the file's byte count.
		ClientResourceUtils.addRequestHeader(getRequest(), "Content-Length", Long.toString(pkg.getSize()));
		rep.setSize(pkg.getSize());
		put(rep);
		// Returns the resource's base reference, not anything from the response.
		return baseRef.toString();
	}

	
}
