/*
 * Provides the shared logic for cloud backup storage back ends, and leaves the single upload
 * attempt (persistOnce) and the single stream download (the other retrieve overload) to
 * subclasses. Uploads go through persist and then persistInternal, which keys the file by name or
 * manifest GUID. A file is skipped when its SHA-256 matches the hash stored in the file_hashes
 * preferences and the remote copy still exists; otherwise it is encrypted and retried with growing
 * sleeps. Downloads go through retrieve, which uses a similar retry loop. Both paths share
 * failCount: each failed attempt raises it, and once it reaches FAIL_THRESHOLD further transfers
 * are refused until it is cleared.
 */
package com.htc.cs.backup.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.htc.backup.state.BackupStatus;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.util.CryptUtil;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.cs.backup.util.NetworkConnectivityChecker;
import com.htc.cs.backup.util.NetworkConnectivityChecker.NetworkStatus;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseStorage implements Storage {

	protected Context context;

	/**
	 * Remote folder prefix, which is the device id plus a slash. Within this class it is assigned
	 * only in persistInternal, after the cipher has been created.
	 */
	protected String deviceIdWithPathForWrites;

	/**
	 * Volatile so that isTransferInProgress sees the latest value when another thread reads it.
	 */
	protected volatile boolean transferActive = false;
	/**
	 * Start time in milliseconds of the file named by remoteFileName; 0 means no file is in
	 * progress.
	 */
	private long workingTime;
	private String remoteFileName;
	protected String appToken;
	protected String previousAppToken;
	/**
	 * Shared failure counter. persist and retrieve refuse to work once it reaches FAIL_THRESHOLD,
	 * and clearFailCount, clearNetworkStatus or deleteKeys reset it to 0.
	 */
	protected int failCount = 0;
	/**
	 * Source of the pass phrase and device id used by persistInternal; if it is null, cipher
	 * creation throws and the upload ends as FAIL_NO_RETRY.
	 */
	protected InitManager ppMngr;
	/**
	 * Lazily filled by getAppList and never refreshed after the first non-null result.
	 */
	protected Set<String> appList = null;

	protected StorageFactory.StorageSolution myStorage = null;

	/**
	 * Static, so the cloud account and its saved copy are shared by every storage instance in the
	 * process.
	 */
	protected static String account = null;
	protected static String previousAccount = null;

	/**
	 * The storage solution is kept so that getCloudStorageAccountType can report its name.
	 */
	BaseStorage(Context context, boolean override, StorageFactory.StorageSolution stor_sol) {
        this.context = context;
        this.myStorage = stor_sol;
	}

	/**
	 * failCount at which persist and retrieve stop; updateFailCount also checks the network once
	 * the count goes past it.
	 */
	protected static final int FAIL_THRESHOLD = 10;
	protected static final String WEIBO_NICKNAME = "nickName";
    protected static final String CLOUD_ACCOUNT = "cloudAccount";

	private static final String stars = "****";

	private static final Logger LOGGER = LoggerFactory.getLogger(BaseStorage.class);
    protected static final String preferences_name = "file_hashes";
    /**
     * With 8-second steps, the retry loops sleep 8, 16, 24 and 32 seconds, which is at most 80
     * seconds over five attempts.
     */
    protected static final int retryCount = 5;
    protected static final long retryTimeoutSeconds = 8;


	/**
	 * Simple method to take generated key and hide it from simple view. Not intended as primary security measure.
	 */
    protected static String assemble(byte[] arrayA, byte[] arrayB) {
        // Interleaves the arrays: byte i of arrayA plus one goes to index 2i and byte i of arrayB
        // minus one goes to index 2i+1. For example, {10,20} and {30,40} give {11,29,21,39}.
        byte[] finalKey = new byte[arrayA.length + arrayB.length];

        for (int i = 0; i < arrayA.length; i++) {
            finalKey[i * 2] = (byte) (arrayA[i] + 1);

            if (i < arrayB.length) {
                finalKey[i * 2 + 1] = (byte) (arrayB[i] - 1);
            }
        }

        try {
            // UTF-8 is always available on the Java platform, so the catch only satisfies the
            // checked exception.
            return new String(finalKey, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("No UTF8 encoding. Impossible.");
        }
    }

	/**
	 * Read app token and cloud account from application preference
	 */
	protected static String getKeys(Context context) {
		// Returns the decrypted token, or null when there is no context, no stored key or
		// decryption fails. As a side effect it reloads the static account.
		String retval = null;

		if (context != null) {
			final SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
			String appTokenEncrypted = prefs.getString("ACCESS_KEY", null);

			if (appTokenEncrypted != null) {
				try {
					// Uses the device serial as the key, matching the encryption in storeKeys.
					retval = CryptUtil.decrypt(appTokenEncrypted, Build.SERIAL);

				} catch (Exception e) {
					LOGGER.warn("Decryption of key failed.  {}", e.getLocalizedMessage());
				}

			} else {
				LOGGER.debug("No key exists in prefs.");
			}

			// The account is refreshed even when no token is stored or decryption failed.
			account = prefs.getString(CLOUD_ACCOUNT, null);
		}

		return retval;
	}


	private boolean isNetworkConnectionGoodToGo() {
        NetworkStatus status = NetworkConnectivityChecker.checkNetwork(context);
        LOGGER.info("Network status good to go {}", status);

        // Only these three statuses count as unusable; every other status, including partial ones,
        // lets the retry continue.
        if (status == NetworkStatus.NO_NETWORK || status == NetworkStatus.NO_ROUTE || status == NetworkStatus.NO_HOST) {
            return false;
        }

        return true;
    }

	@Override
	public void clearFailCount() {
		setFailCount(0);
	}

	@Override
	public void clearNetworkStatus() {
		// Same effect as clearFailCount; both simply zero the counter.
		failCount = 0;
    }

	@Override
    public void deleteBackupDirs(String localBackupFolderName) throws StorageException {
        // Ignores the folder name. Clearing every stored hash makes the next persist of each file
        // upload it again, because no old hash will match.
        SharedPreferences preferences = context.getSharedPreferences(preferences_name, 0);
        preferences.edit().clear().commit();
    }

	@Override
	public void deleteKeys() {
		final SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor spe = prefs.edit();
		// Removes the whole prefs file, so the encrypted token and the cloud account are both
		// lost.
		spe.clear();
		spe.commit();
		clearNetworkStatus();
		account = null;
	}

	@Override
	public Set<String> getAppList() {
        if (appList == null) {
            appList = ManifestManager.getManifestManager(context).returnPackageWithBakExtension();
        }
        return appList;
    }

	@Override
	public String getCloudAccount() {
        if (account == null) {
            // Only the side effect of refreshing the static account is wanted here; the returned
            // token is discarded, and the account can still be null afterwards.
            getKeys(context);
        }

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("current cloud account is {}", account);
        }

        return account;
    }

	@Override
	public String getCloudStorageAccountHint() {
        // This local variable shadows the static account field.
        String account = this.getCloudAccount();
		return makeAccountHint(account);
	}

    @Override
    public String getCloudStorageAccountType() {
        return myStorage.name;
    }

    @Override
    public String getDeviceIdWithPathForWrites() {
        return deviceIdWithPathForWrites;
    }

    /**
	 * @return the failCount
	 */
public int getFailCount() {
		return failCount;
	}

	@Override
	public String getHashedAccount() {
		String hashedAccount = null;

		MessageDigest md;

		try {
			// MD5 is used here only as a stable identifier for the account name.
			md = MessageDigest.getInstance("MD5");

		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("Can not load MD5");
			return hashedAccount;
		}

		String acct = getCloudAccount();

		if (acct != null) {
			// Lower-casing first makes accounts that differ only in case hash to the same value.
			acct = acct.toLowerCase();
			byte[] bytesOfMessage;

			try {
				bytesOfMessage = acct.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("UnsupportedEncodingException");
				return hashedAccount;
			}

			byte[] digest = md.digest(bytesOfMessage);

			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < digest.length; ++i) {
				// Adding 0x100 forces three hex digits and dropping the first leaves a zero-padded
				// pair. For example, byte 0x0A gives 266, then "10a", then "0a", so the result is
				// 32 characters long.
				sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
			}

			hashedAccount = sb.toString();
		}

		return hashedAccount;
	}

    @Override
    public List<String> getPackageEntities(String packageName) {
        return ManifestManager.getManifestManager(context).getPackageEntities(packageName);
    }

    /**
     * @return the remoteFileName
     */
    @Override
    public String getRemoteFileName() {
        return remoteFileName;
    }

    /**
     * @return milliseconds spent on the current file, or 0 if none
     */
    @Override
    public long getTimeSpentOnCurrentFile() {
        // If setFileNameTime ran at 1000 ms and the clock now reads 4500 ms, this returns 3500.
        return workingTime != 0L ? System.currentTimeMillis() - workingTime : 0L;
    }

    @Override
    public void htcAccountChange() {
    }

    @Override
    public boolean isTransferInProgress() {
        return transferActive;
    }

    protected void logStackTrace(Exception e) {
        // Walks the frames one by one only when both the device debug flag and debug logging are
        // on.
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag && LOGGER.isDebugEnabled()) {
            StackTraceElement trace[] = e.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                LOGGER.debug(trace[i].toString());
            }
        }
    }

    protected String makeAccountHint(String account) {
        String hint;
        try {
            String domain = "";
            // Splits at the first @ so that only the local part is masked and the domain is kept
            // whole.
            if (account.contains("@")) {
                int indx = account.indexOf("@");
                domain = account.substring(indx);
                account = account.substring(0, indx);
            }

            // For example, "abcdef@host" becomes "a****f@host", while "ab@host" is shown unchanged
            // because the local part is shorter than three characters.
            if (account.length() < 3) {
                hint = account + domain;
            } else {
                hint = account.charAt(0) + stars + account.charAt(account.length() - 1) + domain;
            }
        } catch (Exception e) {
            LOGGER.warn("not able to make a hint of account", e);
            // A null account throws on contains and ends up here, so the hint is just the mask.
            hint = stars;
        }
        return hint;
    }

    /**
	 * Opens the given file; returns null if it does not exist.
	 * @param archive
	 * @return inputStream
	 */
protected InputStream openFile(File archive) {
// Returns null instead of throwing when the file is missing.
FileInputStream fin = null;
        try {
		fin = new FileInputStream(archive);
            LOGGER.debug("created stream from file");
		} catch (FileNotFoundException e) {
            LOGGER.error("File not found");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("File not found  {}", archive.getName());
            }
		}

		return fin;
	}

    @Override
    public boolean persist(String path, String fileName, boolean removeLocalBackupFile, boolean removeGuidsOnFail) throws StorageException {
        boolean success;

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("Persisting {}", fileName);
        }

        // Once the threshold is reached nothing is attempted and the result is false, even when
        // removeLocalBackupFile is set.
        if (failCount >= FAIL_THRESHOLD) {
            success = false;

        } else {
            // Resets the backup watchdog before a transfer that may take long.
            BackupStatus.getInstance(context).resetWatchdog();
            File file = new File(path);
            long fileSize = file.length();

            Storage.PersitFileStatus result = persistInternal(file, fileSize, fileName, removeGuidsOnFail);
            success = (result == Storage.PersitFileStatus.SUCCESS);

            if (removeLocalBackupFile) {
                // Deletes the local file whatever the result; this is skipped only if
                // persistInternal throws StorageException.
                file.delete();
            }

            if (success) {
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    LOGGER.debug("Result of {} is success.", fileName);
                }
            } else {
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    LOGGER.error("Result of {} is failure. ", fileName);
                }
            }
        }
        return success;
    }

    protected PersitFileStatus persistInternal(File file, long fileSizeInBytes, String relFileName, boolean removeGuidsOnFail) throws StorageException {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("start persist {} {} bytes", relFileName, file.length());
        }

        ManifestManager mngr = ManifestManager.getManifestManager(context);

        // Files are keyed by their relative name unless removeGuidsOnFail asks for a manifest
        // GUID. The same key is used for the hash preference and the remote name.
        String fileKey = relFileName;
        // whether the guid created here should be removed again on failure
        boolean createdGuid = false;

        if (removeGuidsOnFail) {
            fileKey = mngr.getOrCreateGUIDForFileName(relFileName);
            createdGuid = true;
        }

        // verify if file is already uploaded, SHA complete file to check for
        // changes

        String fileHash = null;
        PersitFileStatus retVal = PersitFileStatus.FAIL_NO_RETRY;
        FileInputStream fileIn = null;

        try {
            SharedPreferences preference = context.getSharedPreferences("file_hashes", 0);

            String oldHash = preference.getString(fileKey, null);

            // An existing hash means the GUID was not newly created, so failures below must not
            // remove its settings file.
            if (oldHash != null) {
                // It turns out that it is possible to get called here, and not
				// need to ask the manifest to create a guid
				// for the filename, since it uploads/persists files that were
				// downloaded.
                createdGuid = false;
            }

            fileIn = new FileInputStream(file);

            // Hashes the whole file with SHA-256 and Base64-encodes it; the result is compared
            // with, and later stored in, file_hashes.
            fileHash = Base64.encodeToString(DigestUtils.sha256(fileIn), Base64.DEFAULT);

            if (fileHash == null) {
                return PersitFileStatus.FAIL_NO_RETRY;

            } else {
                LOGGER.debug("checking hash");

                if (fileHash.equals(oldHash)) {
                    Storage temp = StorageFactory.getStorage(context, true);
                    // The remote path is built from the factory's storage instance, so its prefix
                    // is the one that instance last recorded.
                    String fotaPath = temp.getDeviceIdWithPathForWrites() + fileKey;

                    // Even when the hash is unchanged, a file missing remotely falls through to
                    // the upload below.
                    if (!verifyFile(fotaPath)) {
                        // unchanged locally but missing remotely, so upload it again
						LOGGER.debug("remote file missing {} unchanged, going to upload", relFileName);

                    } else {
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                            LOGGER.debug("File {} unchanged, not uploading", relFileName);
                        }

                        return PersitFileStatus.SUCCESS;
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("verification goes wrong", e);

            if (createdGuid) {
                mngr.removeSettingsFile(fileKey);
            }

        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (Exception e) {
                    LOGGER.error("hasing error", e);
                }
            }
        }

        // try to encrypt and save
        Cipher encryptor;

        try {
            // Uses the pass phrase from ppMngr, so a failure here ends the upload without any
            // retry.
            encryptor = CryptUtil.createCipherForEncrypt(ppMngr.getPassPhrase());
            deviceIdWithPathForWrites = ppMngr.getDeviceId() + "/";

        } catch (Exception e) {
            LOGGER.error("Couldn't create cipher", e);

            if (createdGuid) {
                mngr.removeSettingsFile(fileKey);
            }

            return PersitFileStatus.FAIL_NO_RETRY;
        }

        retVal = PersitFileStatus.FAIL_NO_RETRY;

        InputStream uploadInputStream = null;

        // Tries up to retryCount times. Only SUCCESS stops early; RETRY sleeps between attempts,
        // and any other status, or RETRY on the last attempt, counts as a final failure.
        for (int i = 1; i <= retryCount; ++i) {
            try {
                try {
                    // Each attempt opens a new stream, because the previous attempt consumed and
                    // closed its stream.
                    uploadInputStream = openFile(file);
                    retVal = persistOnce(uploadInputStream, fileSizeInBytes, fileKey, encryptor, removeGuidsOnFail);
                } finally {
                    if (uploadInputStream != null) {
                        uploadInputStream.close();
                    }
                }

            } catch (StorageException e) {
                LOGGER.error("throw StorageException");
                // A StorageException leaves the loop at once, so it is neither retried nor counted
                // by updateFailCount.
                throw e;

            } catch (IOException ex) {
                // failing to close the stream is ignored

            } catch (Exception ex) {
                LOGGER.error("unexpected error while saving file ", ex);
                // Unexpected errors count as transient and are retried.
                retVal = PersitFileStatus.RETRY;
            }

            if (retVal == PersitFileStatus.SUCCESS) {
                // The hash is stored only after a successful upload, so an unchanged file is
                // skipped on the next run.
                SharedPreferences preference = context.getSharedPreferences("file_hashes", 0);
                preference.edit().putString(fileKey, fileHash).commit();
                break;

            } else if (retVal == PersitFileStatus.RETRY && i < retryCount) {
                // Each failed attempt also raises the shared failCount.
                updateFailCount();
                // Sleep to give time for connection to come back
                LOGGER.info("could not connect, waiting {} seconds", Long.toString(retryTimeoutSeconds * i));
                // For i = 3 this sleeps 1000 * 8 * 3 = 24000 ms.
                long millis = 1000 * retryTimeoutSeconds * i;

                try {
                    Thread.sleep(millis);
                } catch (InterruptedException ie) {
                }

            } else {
                // Reached for FAIL_NO_RETRY, for RETRY on the fifth attempt, or for any other
                // status.
                updateFailCount();
                LOGGER.debug("Failure. Due to {}.", retVal.toString());

                if (createdGuid) {
                    mngr.removeSettingsFile(fileKey);
                }
                break;
            }
        }

        return retVal;
    }

    /**
     * persist the given stream, encrypted
     *
     * @return the persist status
     */
    protected abstract Storage.PersitFileStatus persistOnce(InputStream stream, long streamSize, String fileName, Cipher encryptor,
                                                            boolean removeGuidsOnFail) throws StorageException;

    @Override
    public boolean postInitialize() {
        // default do nothing
        return true;
    }

    /**
     * Remote file name will always be path + filename, but local file name could contain another path from context.getFilesDir( ) and a file name.
     */
    @Override
    public RetrieveFileStatus retrieve(String localFileName, String remoteFileName, File downloadLocation) {
        RetrieveFileStatus retVal = RetrieveFileStatus.Failed;

        // At or above the threshold, no download is tried and FailThresholdReached is returned.
        if (failCount < FAIL_THRESHOLD) {
            File localFile;

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("Retrieve begin, local file: {} remote file : {}  ", localFileName, remoteFileName);
            }

            // localFile is the download directory plus the file name
            if (downloadLocation == null) {
                // Without an explicit location the file is placed in the app's private files
                // directory.
                localFile = new File(context.getFilesDir(), localFileName);

            } else {
                localFile = new File(downloadLocation, localFileName);
            }

            boolean hasNetwork = false;

            // check up to 5 times whether network use is allowed
            for (int i = 5; i > 0; i--) {

                // Asks up to five times in a row with no pause between checks.
                if (Utility.isNetworkAllowed(context)) {
                    hasNetwork = true;
                    break;
                }

                LOGGER.debug("no network available, skipping");
            }

            retVal = Storage.RetrieveFileStatus.Failed;

            if (hasNetwork) {
                FileOutputStream fout = null;
                int i = 0;

                for (i = 1; i <= retryCount; i++) {

                    try {
                        // Opening the stream truncates any content the local file has from an
                        // earlier attempt.
                        fout = new FileOutputStream(localFile);
                        retVal = retrieve(fout, remoteFileName);
                    } catch (FileNotFoundException e) {
                        LOGGER.error(e.toString());
                    } catch (IOException e) {
                        LOGGER.error("Exception closing file: {} ", e);
                    } finally {
                        if (fout != null) {
                            try {
                                fout.close();
                            } catch (IOException e) {
                                LOGGER.error("Exception closing file: {} ", e);
                            }
                        }
                    }

                    if (retVal.equals(Storage.RetrieveFileStatus.RetryDownload)) {
                        updateFailCount();

                        // Connectivity is only rechecked when failCount is even, for example after
                        // the 2nd and 4th failures. If the network is down, the loop returns at
                        // once instead of sleeping.
                        if (failCount % 2 == 0) {
                            if (!isNetworkConnectionGoodToGo()) {
                                return Storage.RetrieveFileStatus.NoNetworkConnectivity;
                            }
                        }

                        // The same linear backoff as uploads: 8, 16, 24 and 32 seconds.
                        long millis = 1000 * retryTimeoutSeconds * i;
                        LOGGER.info("could not connect, waiting  seconds {}", Long.toString(retryTimeoutSeconds * i));

                        try {
                            Thread.sleep(millis);
                        } catch (InterruptedException ie) {
                        }

                    } else if (retVal.equals(Storage.RetrieveFileStatus.Success)) {
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                            LOGGER.debug("retrieve finished, file: {}, success : " + remoteFileName, retVal);
                        }

                        return retVal;

                    } else if (retVal.equals(Storage.RetrieveFileStatus.Failed)) {
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                            LOGGER.debug("retrieve finished, file: {}, FAILED : ", remoteFileName);
                        }

                        // A failed download removes the partial local file before returning.
                        localFile.delete();
                        return retVal;

                    } else if (retVal.equals(Storage.RetrieveFileStatus.NotInRemote) || retVal.equals(Storage.RetrieveFileStatus.NotInManifest)) {
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                            LOGGER.debug("retrieve finished, file: {}, File not found : ", remoteFileName);
                        }

                        localFile.delete();
                        return retVal;
                    }
                } // end retry loop
            } // end if
            // Reached when no network was allowed or all five attempts ended without a final
            // status.
            localFile.delete();
            return RetrieveFileStatus.Failed;
        } // end fail
        return RetrieveFileStatus.FailThresholdReached;
    }

	/**
	 * @param failCount
	 *            the failCount to set
	 */
	protected void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	@Override
	public void setFileNameTime(String filename) {
        this.remoteFileName = filename;

        if (filename != null) {
            // A null name clears the timer, so getTimeSpentOnCurrentFile returns 0.
            workingTime = System.currentTimeMillis();
        } else {
            workingTime = 0L;
        }
    }

	/**
	 * Store token with encryption in application preferences.
	 */
	@Override
	public void storeKeys(String[] appKeySecret) {

		LOGGER.debug("Store key");
		final SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
        // Index 0 holds the token and index 1 holds the account; both are set in memory even if
        // saving fails.
        appToken = appKeySecret[0];
        account = appKeySecret[1];
        // Save the access key for later
        SharedPreferences.Editor spe = prefs.edit();

        try {
            // Encrypted with the device serial, so getKeys can decrypt it only on the same device.
            spe.putString("ACCESS_KEY", CryptUtil.encrypt(appKeySecret[0], Build.SERIAL));
            spe.putString(CLOUD_ACCOUNT, account);
        } catch (Exception e) {
            LOGGER.error("Not saving key because encryption failed. {} ", e.getMessage());
            // Editor.clear is applied first on commit, so a failure here empties the whole prefs
            // file.
            spe.clear();
        } finally {
            spe.commit();
        }
    }

	@Override
	public void switchAccount(boolean hide) {
        if (hide) {
            // Hiding saves the current account and token so that a later call with false can
            // restore them.
            previousAccount = account;
            previousAppToken = appToken;
        } else {
            // Restores only if something was saved, then forgets the saved copy so a second
            // restore does nothing.
            if (previousAccount != null) {
                account = previousAccount;
                appToken = previousAppToken;
                previousAccount = null;
                previousAppToken = null;
            }
        }
    }

	/**
	 * This method will increment failCount.
	 */
	protected void updateFailCount() {
        // Logs the value before the increment.
        LOGGER.warn("Failcount:  {}", failCount);
        failCount++;

        // Past the threshold this only checks and logs the network state; the count keeps rising.
        if (failCount > FAIL_THRESHOLD) {
            NetworkStatus status = NetworkConnectivityChecker.checkNetwork(context);
            if (!status.equals(NetworkStatus.NETWORK_FINE)) {
                LOGGER.error("Giving up on the network. {} ", status.name());
            }
        }
    }


}
