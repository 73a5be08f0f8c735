/*
 * Connects the backup service to Dropbox through the client2 SDK, storing and fetching backup
 * files under an app-folder session. initialize builds a session from any token pair saved in the
 * "prefs" preferences, unlinks it when it is not linked or the device's Dropbox account differs
 * from the saved name, and starts interactive login unless headless; postInitialize then completes
 * login and saves the new token pair for the next initialize. Uploads and downloads go through a
 * Cipher, remote names are GUIDs looked up in ManifestManager, and per-file hashes in the
 * "file_hashes" preferences are dropped whenever a remote copy is deleted, missing or changed.
 * transferActive is set for the length of each upload or download.
 */
package com.htc.cs.backup.connect;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxSSLException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.CryptUtil;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dropbox implementation of the storage interface.
 */
public class DropboxStorage extends BaseStorage {

	/**
	 * Paired with the secret from assemble() to form the AppKeyPair for every session this class
	 * creates.
	 */
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	
	/**
	 * Preference name under which the access secret is kept in "prefs", read by getKeySet and
	 * written by storeKeys.
	 */
	public static final String DROPBOX_SECRET = "ACCESS_SECRET";
	
	/**
	 * Created in initialize and used by every remote call; only postInitialize guards against it
	 * being null.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;
	/**
	 * Every session is created with app-folder access, so remote paths are relative to the app's
	 * own folder.
	 */
	private static final Session.AccessType DROPBOX_TYPE = Session.AccessType.APP_FOLDER;
	// Placeholder parts of the app secret, joined by assemble()
	private static final byte[] SECRET_PART_1 = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] SECRET_PART_2 = { 0, 0, 0, 0, 0, 0, 0 };
	private static final Logger LOGGER = LoggerFactory.getLogger(DropboxStorage.class);
	
	/**
	 * initialize runs after the base constructor, so the session exists before any other method is
	 * called.
	 */
	DropboxStorage(Context context, boolean headless, StorageFactory.StorageSolution solutionPreference) {
		super(context, headless, solutionPreference);
		initialize(context, headless);
	}
	
	/**
	 * True only when at least one account of the Dropbox type exists and the first one's name
	 * equals the saved account name; the preference defaults to "", so with no saved name there is
	 * a match only if the account name is itself empty.
	 */
	private boolean accountsMatch() {
		Account[] accounts = AccountManager.get(context)
				.getAccountsByType("com.dropbox.android.account");
		final String accountNamePref = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"com.dropbox.android.account_name", "");
		return (accounts != null && accounts.length > 0
				&& accountNamePref != null && accounts[0].name.equals(accountNamePref));
	}
	
	/**
	 * A saved token pair yields an already-linked session; without one the session is unlinked and
	 * initialize will start authentication.
	 */
	private AndroidAuthSession assembleKeysAndMakeSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY,
				assemble(SECRET_PART_1, SECRET_PART_2));
		AndroidAuthSession session;

		String[] stored = getKeySet(context);
		if (stored != null) {
			// We already have an access token
			LOGGER.debug("Got old keys.");
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, DROPBOX_TYPE, accessToken);
		} else {
			// No stored keys: we need to go back through login
			LOGGER.debug("No keys.");
			session = new AndroidAuthSession(appKeyPair, DROPBOX_TYPE);
		}
		return session;
	}
	
	/**
	 * Returns {key, secret} only when both values are present in "prefs"; a null context or either
	 * missing value gives null, which assembleKeysAndMakeSession treats as "must log in".
	 */
	protected static String[] getKeySet(Context context) {
		String[] ret = null;
		if (context == null) {
			//nothing to return
		} else {
			SharedPreferences prefs = context.getSharedPreferences(
					"prefs", 0);
			String key = prefs.getString("ACCESS_KEY", null);
			String secret = prefs.getString(DROPBOX_SECRET, null);
			if (key == null || secret == null) {
			} else {
				ret = new String[2];
				ret[0] = key;
				ret[1] = secret;
			}
		}
		return ret;
	}
	
	@Override
	public void deleteBackupDirs(String deviceId) throws StorageException {
		// The base cleanup runs first; the remote folder named by deviceId is then deleted only
		// while failCount is below 10, and a Dropbox failure is logged, not thrown.
		super.deleteBackupDirs(deviceId);

		if (failCount < 10) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				LOGGER.debug("Device backup folder name in storage: {}", deviceId);
			}
			try {
				mDBApi.delete(deviceId);
			} catch (DropboxException e) {
				LOGGER.warn("Exception deleting directory  :  {}", deviceId);
			}
		}
	}
	
	@Override
	public void deleteKeys() {
		super.deleteKeys();
		mDBApi.getSession().unlink();
	}


	@Override
	public String getCloudAccount() {
		AccountManager accountManager = AccountManager.get(context);
		String cloudAccType = StorageFactory.cloudAccount(context);
		String account = null;
		if (cloudAccType != null) {
			Account[] accountList = accountManager
					.getAccountsByType(cloudAccType);
			if (accountList == null || accountList.length == 0) {
				LOGGER.error("No dropbox account.   Not sure how we got here.  User must have deleted dropbox account halfway through backup/restore.");
			} else {
				account = accountList[0].name;
			}
		}
		
		return account;
	}
	
	@Override
	public boolean initialize(Context context, boolean headless) {
		LOGGER.debug("start dropbox initialize");
		clearNetworkStatus();
		this.context = context;
		AndroidAuthSession session = assembleKeysAndMakeSession();
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		ppMngr = InitManager.getInitManager(context);
		boolean succes = (mDBApi.getSession().isLinked() && accountsMatch());
		if (!succes) {
			deleteKeys();
		}
		// Each isInitialized call also resets appList and the network status as a side effect.
		if (isInitialized()) {
			//Dropbox is already authenticated, go home
		} else if (headless){
			// Starting authentication pops an activity, which a headless caller must not do.
			LOGGER.debug("We aren't initialized, but we appear to be headless.  " +
					"Not going to link for fear of popping a dialog.");
			return false;
		} else {
			LOGGER.debug("start dropbox Authentication");
			mDBApi.getSession().startAuthentication(context);
		}
		LOGGER.debug("finish dropbox initialize");
		return true;
	}
	
	@Override
	public boolean isInitialized() {
		appList = null;
		clearNetworkStatus();
		LOGGER.debug("Are we linked {}   are we authenticated {} ", (mDBApi
				.getSession().isLinked()), mDBApi.getSession()
				.authenticationSuccessful());
		return (mDBApi.getSession().isLinked());
	}
	
	@Override
	protected Storage.PersitFileStatus persistOnce(InputStream is, long fileSize, String remoteFile, Cipher cipher, boolean shouldEncrypt) throws StorageException {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			LOGGER.debug("uploading remote file {}", remoteFile);
		}
		if (!Utility.isNetworkAllowed(context)) {
			LOGGER.debug("no network available, skipping");
			return Storage.PersitFileStatus.RETRY;
		}

		Storage.PersitFileStatus returnValue = Storage.PersitFileStatus.SUCCESS;
		ManifestManager manifestManager = ManifestManager.getManifestManager(context);
		// Cleared in the finally block, so it is reset on success, on RETRY and when an exception
		// is thrown.
		transferActive = true;

		try {
			// Encrypted files are written under the device path for writes; unencrypted ones go
			// straight under the root.
			if (shouldEncrypt){
				
				CipherInputStream cis = new CipherInputStream(is, cipher);
				
				// Size of the encrypted data, padded up to the next 16 byte block.
				long fileLength = (fileSize/16+1) * 16;
				mDBApi.putFileOverwrite(this.deviceIdWithPathForWrites +  remoteFile, cis,
						(fileLength), null);
				manifestManager.addSettingsInfo(remoteFile, (fileLength));
			} else {
				LOGGER.debug("Not encrypting");
				mDBApi.putFileOverwrite("/"+remoteFile, is,
						fileSize, null);
				manifestManager.addSettingsInfo(remoteFile, fileSize);
				returnValue=Storage.PersitFileStatus.SUCCESS;
			}
		} catch (DropboxServerException e) {
			if (e.error == 507) {
				LOGGER.error("Dropbox storage is full, unable to back up.");
				throw new StorageException(StorageException.Reason.OUT_OF_SPACE);
			} else if ( e.error == 403){
				LOGGER.error("Forbidden Exception ( {} ) from server while saving {} ", e.error, e);
				throw new StorageException(StorageException.Reason.NO_AUTHORIZATION);
			} else if (e.error == 503) {
				LOGGER.error("Too many requests Exception ( {} ) from server while saving {} ", e.error, e);
				returnValue = Storage.PersitFileStatus.RETRY;
			} else {
				LOGGER.error("Exception ( {} ) from server while saving {} ", e.error, e);
				logStackTrace(e);
				returnValue = Storage.PersitFileStatus.RETRY;
			}
		} catch (DropboxUnlinkedException e){
			LOGGER.error("No longer authorized with dropbox {}",e);
			// The stale tokens are removed first, so a later initialize goes through login again.
			deleteKeys();
			throw new StorageException(StorageException.Reason.NEED_AUTH);
		} catch (DropboxSSLException e) {
			LOGGER.error("Dropped ssl connetion. ", e);
			return Storage.PersitFileStatus.RETRY;
		} catch (DropboxException e) {
			LOGGER.error("Something went wrong while saving", e);
			return Storage.PersitFileStatus.RETRY;
		} finally {
			transferActive = false;
		}

		return returnValue;
	}
	
	@Override
	public boolean postInitialize() {
		LOGGER.debug("start dropbox postInitialize");
		if (mDBApi==null){
			return false;
		}

		if (mDBApi.getSession().authenticationSuccessful()) {
			try {
				LOGGER.debug("doing dropbox postInitialize");
				// Mandatory call to complete the auth
				mDBApi.getSession().finishAuthentication();

				// Store it locally in our app for later use
				AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
				// Saved under the same preference names getKeySet reads, so the next session
				// starts already linked.
				storeKeys(new String[] { tokens.key, tokens.secret });
			} catch (IllegalStateException e) {
				return false;
			}
			LOGGER.debug("finish dropbox postInitialize");
			return true;
		} else {
			LOGGER.debug("Authentication not succesfull");
			return false;
		}
	}
	
	@Override
	public boolean remove(String fileName) {
		boolean returnValue = false;
		String guid;
		if (failCount < 10) {
			ManifestManager manifestManager = ManifestManager.getManifestManager(context);
			guid = manifestManager.getGUIDForFileName(fileName);
			if (guid == null) {
				LOGGER.error("No mapping for file");
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					LOGGER.debug("No mapping for :  {}", fileName);
				}
				return false;
			}
			try {
				mDBApi.delete(this.deviceIdWithPathForWrites +  guid.toString());
				SharedPreferences settings = context.getSharedPreferences(
						"file_hashes", 0);
				settings.edit().remove(guid.toString()).commit();
				returnValue = true;
			} catch (DropboxException dbe) {
				LOGGER.error("remove", dbe.toString());
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					LOGGER.debug("remove {} {} ", fileName, dbe.toString());
				}
			}
		}
		return returnValue;
	}
	
	@Override
	public Storage.RetrieveFileStatus retrieve(OutputStream os, String fileName) {
		String guid = null;
		Storage.RetrieveFileStatus status = Storage.RetrieveFileStatus.Failed;
		// Early returns for the threshold, a missing GUID and a cipher failure skip the progress
		// event logged at the end.
		if (failCount >= FAIL_THRESHOLD) {
			return Storage.RetrieveFileStatus.FailThresholdReached;
		}
		ManifestManager manifestManager = ManifestManager.getManifestManager(context);
		guid = manifestManager.getGUIDForFileName(fileName);
		if (guid == null) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
				LOGGER.error( "No GUID for file : {}", fileName);
			}
			return Storage.RetrieveFileStatus.NotInManifest;
		}
		Cipher cipher;
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
			LOGGER.debug("Dropbox retrieve begin, file: {} dir {}  ", fileName, manifestManager.getDeviceIdWithPath());
		}
		try {
			cipher=CryptUtil.createCipherForDecrypt(ppMngr.getPassPhrase());
		} catch (Exception e) {
			LOGGER.error("Could not create cipher",e);
			return Storage.RetrieveFileStatus.Failed;
		}
		status = Storage.RetrieveFileStatus.Failed;
		transferActive = true;
		DropboxAPI.DropboxInputStream inputStream = null;
		CipherOutputStream cout = null;
		try {
			inputStream = mDBApi.getFileStream(
					manifestManager.getDeviceIdWithPath()+guid, null);
			// The output stream decrypts as it writes, so os receives plain data while the remote
			// file stays encrypted.
			cout = new CipherOutputStream(os, cipher);
			BufferedInputStream bin = new BufferedInputStream(inputStream);

			byte[] buffer = new byte[1024];
			int byteCount;
			while ((byteCount = bin.read(buffer, 0, buffer.length)) != -1) {
				cout.write(buffer, 0, byteCount);
			}
			// Closing the cipher stream writes its last block, so it has to happen before the
			// status becomes Success.
			cout.close();
			bin.close();
			status = Storage.RetrieveFileStatus.Success;
		} catch (DropboxUnlinkedException e) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				LOGGER.warn("Can not find {} so we skip it.", guid);
			}
			status = Storage.RetrieveFileStatus.NotInRemote;
		} catch (DropboxException e) {
			LOGGER.error("DropboxException while downloading: " + guid + " "
					+ e.toString());
			logStackTrace(e);
			// The 404 is found by searching the exception text; a match marks the file as absent
			// remotely, and anything else asks for another download.
			if (e.toString() != null && e.toString().contains("404")) {
				LOGGER.debug("Got 404 for file {}. Will not retry. ", guid);
				status = Storage.RetrieveFileStatus.NotInRemote;
			} else {
				LOGGER.debug("Retry download for file {}.", guid);
				status = Storage.RetrieveFileStatus.RetryDownload;
			}
		} catch (FileNotFoundException e) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				LOGGER.error("FileNotFound {} {} ", guid, e);
			}
			status = Storage.RetrieveFileStatus.Failed;
		} catch (IOException e) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				LOGGER.error("IOException while downloading. {} {}",guid, e);
			}
			// On a padding failure the cached passphrase is cleared and fetched again so the next
			// attempt may use a fresh key, but this call still returns RetryDownload.
			if (e.getMessage()!=null && "pad block corrupted".equals(e.getMessage())){
				//Try to get the passPhrase again.
				try {
					ppMngr.clearCachedPassPhrase();
					ppMngr.getPassPhrase();
					CryptUtil.createCipherForDecrypt(ppMngr.getPassPhrase());
				} catch (Exception ex) {
					LOGGER.warn("Failure to get key for this account. {}", ex.getLocalizedMessage());
				}
			}
			status = Storage.RetrieveFileStatus.RetryDownload;
		}catch (RuntimeException e) {
			LOGGER.warn("Runtime Exception: {}", e);
			status = Storage.RetrieveFileStatus.RetryDownload;
		} finally {
			// The success path already closed both streams, so they are closed here only after a
			// failure.
			if (status != Storage.RetrieveFileStatus.Success) {
				Utility.closeQuietly(cout);
				Utility.closeQuietly(inputStream);
			}
			transferActive = false;
		}
		BIHelper.logProgressEvent(this.context, BIHelper.Event.restore, "retrieveFile", null, fileName, status.name());
		return status ;
	}
	
	@Override
	public void storeKeys(String[] keys) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("ACCESS_KEY", keys[0]);
		edit.putString(DROPBOX_SECRET, keys[1]);
		edit.commit();
	}
	
	@Override
	public boolean verifyFile(String fileName) {
		// The name is split at its first slash: "photos/a.dat" checks for "a.dat" inside
		// "/photos".
		if (fileName == null || !fileName.contains("/")) {
			return false;
		}

		final String fileToVerify = fileName.substring(fileName.indexOf('/') + 1);
		String parentDir = '/' + fileName.substring(0, fileName.indexOf('/'));

		// Up to five listings are tried; only Dropbox errors lead to another attempt, and a match
		// needs a case-insensitive name and a size above zero.
		int attempts = 5;
		try {
			while (attempts > 0) {
				try {
					DropboxAPI.Entry metadata = mDBApi.metadata(parentDir, 0, null, true, null);
					for (DropboxAPI.Entry entry : metadata.contents) {
						if (entry.fileName().equalsIgnoreCase(fileToVerify) && entry.bytes > 0) {
							return true;
						}
					}
				} catch (DropboxException e) {
					LOGGER.warn("Problem contacting dropbox", e);
				}

				--attempts;
			}
		} catch (Exception e) {
			LOGGER.error("verifyFiles had a problem", e);
		}
		
		LOGGER.error("verifyFiles failed");
		return false;
	}
	
	@Override
	public boolean verifyFiles(Long backupTime, String deviceId, Set<String> manifestList) {
		try {
			if (!deviceId.startsWith("/")) {
				deviceId = "/" + deviceId;
			}
			if (deviceId.endsWith("/")) {
				deviceId = deviceId.substring(0, deviceId.length() - 1);
			}
			
			int attempts = 5;
			while (attempts > 0) {
				try {
					ManifestManager manifestManager = ManifestManager.getManifestManager(context);				
					DropboxAPI.Entry metadata = mDBApi.metadata(deviceId, 0, null, true, null);
					Set<String> dropboxFileList = new HashSet<String> (metadata.contents.size());
					for (DropboxAPI.Entry entry : metadata.contents) {
						long fileTime = RESTUtility.parseDate(entry.modified).getTime();
						// Allow five minutes of clock difference before treating a file as modified
						if (fileTime - 300000L > backupTime) {
							LOGGER.warn("Cloud storage file modified, filetime {}, backup time {}",
									RESTUtility.parseDate(entry.modified).getTime(), backupTime);
							SharedPreferences settings = context.getSharedPreferences("file_hashes", 0);
							settings.edit().remove(entry.fileName()).commit();
						}
						dropboxFileList.add(entry.fileName());
					}
					
					// The first manifest file whose GUID is absent from the listing loses its hash
					// and makes the result false; files with no GUID are skipped.
					for (String fileName : manifestList) {
						String guidForFileName = manifestManager.getGUIDForFileName(fileName);
						if (guidForFileName != null && !dropboxFileList.contains(guidForFileName.toString())) {
							LOGGER.warn("File {} is missing from cloud storage, backup is not valid", fileName);
							SharedPreferences settings = context.getSharedPreferences("file_hashes", 0);
							settings.edit().remove(guidForFileName.toString()).commit();
							return false;
						}
					}

					return true;
				} catch (DropboxException e) {
					LOGGER.warn("Problem contacting dropbox", e);
				}

				--attempts;
			}
		} catch (Exception e) {
			LOGGER.error("verifyFiles had a problem", e);
		}
		
		LOGGER.error("verifyFiles failed");
		return false;
	}
	
}
