/*
 * Keeps backup files in the Drive "appdata" area, encrypting uploads and decrypting downloads, and
 * caches folder titles against Drive ids. initialize gets an OAuth token and builds the Drive
 * client. persistInternal hashes a file, skips unchanged ones and retries persistOnce; persistOnce
 * finds or creates the device folder through getFolderIdOrMaybeCreate, then inserts or updates the
 * file depending on whether the manifest already holds its Drive id. retrieve, remove, verifyFile
 * and verifyFiles read those manifest ids back to download, delete or check files, while Drive
 * HTTP errors are mapped by status code to retry, not-found or auth outcomes, a 401 refreshing the
 * token. Shared state is the token, the folder-id cache (cleared around folder deletions and
 * client rebuilds) and the "file_hashes" preferences that decide whether a file is uploaded again.
 */
package com.htc.cs.backup.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.json.JsonHttpRequest;
import com.google.api.client.http.json.JsonHttpRequestInitializer;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.CryptUtil;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers need a successful initialize or initializeDriveService before the other methods, since
 * most of them use gdrive without checking it for null.
 */
public class GDriveStorage extends BaseStorage{
    /**
     * Stamped on every folder this class creates; getFolderIdOrMaybeCreate caches any listed
     * folder carrying it, which is how a null-path lookup gathers all backup folders for
     * deleteBackupDirs.
     */
    protected static final String HTC_BACKUP_DESCRIPTION = "HTCBackup";

    private static final Logger LOGGER = LoggerFactory.getLogger(GDriveStorage.class);

    // HashMap used to cache keys and id for google drive;
    protected HashMap<String, String> folderIDMap = new HashMap<String, String>();

    /** Drive service instance. */
    private Drive gdrive;

    /**
     * Initializes at once and ignores the result; on the main thread or without a token,
     * initialize returns false and the object has no Drive client until initialize or
     * initializeDriveService is called again.
     */
    public GDriveStorage(Context context, boolean isBackground, StorageFactory.StorageSolution type){
        super(context, isBackground, type);
        initialize(this.context, isBackground);
    }


    //Ignore errors.   Will end up removing this seconds later.
    private boolean deleteSomeChildrenThenDirectory(String devicedirKey) {
        // Runs after Drive answers 403 to a folder delete. It deletes the children returned by a
        // single children().list call, ignoring each child's failure, then deletes the folder
        // itself. It returns false if the listing fails or the folder delete gets another 403, and
        // true in every other case, including other delete errors.
        try {
            //Get the kids
            ChildList children = gdrive.children().list(devicedirKey).execute();
            // Create a new ArrayList.
            List<ChildReference> copychildren =
                    new ArrayList<ChildReference>(children.getItems().size());
            // Add the contents of `children` to `copychildren`.
            copychildren.addAll(children.getItems());

            for(ChildReference child : copychildren){
                try{
                    gdrive.files().delete(child.getId()).execute();
                } catch (IOException e){
                    if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                        LOGGER.error("remove  of  child {} failed.  ",child.getId());
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("An error occurred", e);
            return false;//last ditch
        }

        try{
            gdrive.files().delete(devicedirKey).execute();
            //Since we deleted, clear the map.
            folderIDMap.clear();
        }
        catch(GoogleJsonResponseException err){
            // Called for its side effect only: on a 401 it invalidates and re-requests the token
            // before the caller's next attempt, and the returned status is not used.
            parseGoogleException(err);

            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                LOGGER.warn("remove  of {} failed.   Due to  {}.  Delete more children."
                    ,devicedirKey, err.getStatusMessage());
            }

            // A 403 on the directory is left to the caller, which retries the delete.
            if(err.getStatusCode() == 403){
                //Last ditch
                return false;
            }
        }
        catch(IOException err){
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                LOGGER.error("remove  of parent still {} failed.   Due to  {} ",devicedirKey, err.toString());
            }
        }

        LOGGER.debug("Removed {} so go ahead and ignore any 403s",devicedirKey);

        return true;
    }

    /**
     * Reloads account from the "prefs" preferences on each call, overwriting the field, and asks
     * GoogleAuthUtil for a new token only when refreshToken is true; otherwise it returns the
     * cached appToken. A failed token request is logged and leaves appToken as it was. A null
     * context returns null and leaves both fields untouched.
     */
    private String getKeysFromGoogle(Context context, boolean refreshToken) {
        String token = null;
        // Get the token.
        if (context != null) {
            SharedPreferences storage = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            account = storage.getString("cloudAccount", null);

            // If we are online and need to refresh the token, try to get it.
            if (account != null && refreshToken) {
                try {
                    LOGGER.debug("Getting token");
                    // GoogleAuthUtil.getToken blocks on the network, which is why initialize
                    // refuses to run on the main thread.
                    appToken = GoogleAuthUtil.getToken(
                            this.context,
                            account,
                            "oauth2: https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/plus.stream.read https://www.googleapis.com/auth/plus.stream.write https://www.googleapis.com/auth/plus.circles.read https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/drive.appdata");
                } catch (Exception e) {
                    LOGGER.warn("Can't get the token, but we are probably in background.", e);
                }
            }
            token = appToken;
        }

        return token;
    }

    /**
     * Drops the cached token and fetches a replacement limited to the drive.appdata scope. Auth
     * errors become NEED_AUTH. On IOException, a non-null appToken pins the fail count at 5 and
     * throws NEED_AUTH; otherwise initializeDriveService is called, which with a null token only
     * logs and keeps the existing client.
     */
    private void invalidateToken() throws StorageException{

        LOGGER.debug("Invalidate token");

        try {
            GoogleAuthUtil.invalidateToken(this.context, appToken);
            // Nulling the field first means a failed getToken leaves no old token for the
            // IOException branch to see.
            appToken = null;
            appToken = GoogleAuthUtil.getToken(
                    this.context,
                    account, "oauth2:https://www.googleapis.com/auth/drive.appdata");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("This is the token {}", appToken != null ? "<set>" : null);
            }
        } catch (UserRecoverableAuthException e) {
            LOGGER.info("Recoverable error",e);
            throw new StorageException(StorageException.Reason.NEED_AUTH);
        } catch (GoogleAuthException e) {
            LOGGER.error("GoogleAuthException",e);
            throw new StorageException(StorageException.Reason.NEED_AUTH);
        } catch (IOException e) {//NOPMD
            LOGGER.error("IOException",e);
            if(appToken!=null){
                setFailCount(5);
                throw new StorageException(StorageException.Reason.NEED_AUTH);
            }
            // Assume we can't connect.
            initializeDriveService();
        }
    }

    /**
     * Non-throwing wrapper over parseGoogleExceptionRecover: if the token refresh on a 401 throws
     * StorageException, the outcome is Failed instead of an exception.
     */
    private RetrieveFileStatus parseGoogleException(GoogleJsonResponseException err){

        RetrieveFileStatus retrieveFileStatus;
        try{
            retrieveFileStatus = parseGoogleExceptionRecover(err);
        }
        catch(StorageException se){
            LOGGER.warn("Not trying to recover right now");
            retrieveFileStatus = RetrieveFileStatus.Failed;
        }

        return retrieveFileStatus;
    }

    /**
     * Maps a Drive status code to a retrieve outcome: 401 refreshes the token and returns
     * RetryDownload, 403 returns Failed, 404 returns NotInRemote, and any other code, such as 500,
     * returns RetryDownload. Only the 401 path can throw, through invalidateToken.
     */
    private RetrieveFileStatus parseGoogleExceptionRecover(GoogleJsonResponseException err) throws StorageException{
        RetrieveFileStatus retrieveFileStatus;

        LOGGER.warn(" message  {}  code  {} ",err.getMessage(),err.getStatusCode());

        if (err.getStatusCode() == 401) {
            invalidateToken();
            retrieveFileStatus = RetrieveFileStatus.RetryDownload;
        } else if(err.getStatusCode() == 403){
            //Try later.
            LOGGER.warn("Credentials are fine.   Permission denied.");
            retrieveFileStatus =  RetrieveFileStatus.Failed;
        } else if(err.getStatusCode() == 404){
            LOGGER.warn(err.getMessage());
            retrieveFileStatus = RetrieveFileStatus.NotInRemote;
        } else{

            retrieveFileStatus = RetrieveFileStatus.RetryDownload;
        }

        return retrieveFileStatus;
    }

    /**
     * A non-empty storagePath deletes that one folder; a null or empty one deletes the backup
     * folders found in appdata. The id cache is cleared before either path so lookups go to Drive,
     * and again after deletions so no cached id points at a removed folder. A StorageException
     * from the lookup is rethrown only in the single-folder case.
     */
    @Override
    public void deleteBackupDirs(String storagePath) throws StorageException {

        //Call the super function to delete the settings file.
        super.deleteBackupDirs(storagePath);

        folderIDMap.clear();

        if(storagePath!=null && !storagePath.isEmpty()){
            String device = null;

            LOGGER.debug("Deleting a specific directory {} ",storagePath);

            try{
                // create is false, so a missing folder yields null instead of being created only
                // to be deleted.
                device = getFolderIdOrMaybeCreate(storagePath, false);
            }catch(StorageException e){
                LOGGER.debug("Storage exception, dealing with later. Float it up.");
                throw e;
            }
            if(device != null){
                // Up to five delete attempts. A 403 makes deleteSomeChildrenThenDirectory empty
                // the folder so the next attempt can remove it; other errors simply try again.
                for(int i=0; i < 5; i++){
                    try{
                        gdrive.files().delete(device).execute();
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.debug("Removed {} succesfully ",storagePath);
                        }
                        folderIDMap.clear();
                        LOGGER.debug("Cleared cache");
                        break;
                    }
                    catch(GoogleJsonResponseException err){
                        // Refreshes the token on a 401 before the next attempt.
                        parseGoogleException(err);

                        if(err.getStatusCode() == 403){
                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                LOGGER.debug("remove  of folder {} failed.   Due to  {} "
                                    ,storagePath, err.getStatusMessage());
                            }

                            deleteSomeChildrenThenDirectory(device);
                        }
                        else{
                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                LOGGER.error("remove  of folder {} failed.   Due to  {} "
                                    ,storagePath, err);
                            }
                        }
                    }
                    catch(IOException err){
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.error("remove  of folder {} failed.   Due to  {} ",storagePath, err);
                        }
                    }
                }
            }
            else{
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                    LOGGER.warn("Couldn't find folder for null id");
                }
            }
        }
        else{

            LOGGER.debug("Deleting everything");

            folderIDMap.clear();

            try{
                //Build the map
                getFolderIdOrMaybeCreate(storagePath, false);
            }catch(StorageException e){
                LOGGER.warn("Storage exception, dealing with later.");
            }

            // Works on a copy so each folder can be removed from pending once deleted. Up to five
            // passes run over whatever remains, so a folder emptied after a 403 is retried on a
            // later pass. The keys are copied on each pass because removing from pending while
            // iterating its keySet would throw ConcurrentModificationException.
            HashMap<String, String> pending = new HashMap<String, String>(folderIDMap);
            for(int i=0; i < 5; i++){
                for(String folderName : new ArrayList<String>(pending.keySet())){
                    try{
                        gdrive.files().delete(pending.get(folderName)).execute();
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.debug("Removed {} succesfully.  Id {} ",folderName
                                ,pending.get(folderName));
                        }
                        //Done with this one, go on to the next.
                        pending.remove(folderName);
                    }
                    catch(GoogleJsonResponseException err){
                        parseGoogleException(err);

                        if(err.getStatusCode() == 403){
                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                LOGGER.debug("remove  of folder {} failed.   Due to  {} "
                                    ,storagePath, err.getStatusMessage());
                            }

                            deleteSomeChildrenThenDirectory(pending.get(folderName));
                        }
                        else{
                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                LOGGER.error("remove  of folder {} failed.   Due to  {} "
                                    ,storagePath, err);
                            }

                        }

                    }
                    catch(IOException err){
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.error("remove  of {} failed.   Due to  {} ",folderName, err);
                        }
                    }
                }
            }

            //make sure we don't have keys left behind.
            folderIDMap.clear();
       }
    }

    /**
     * Invalidates the current token with Google before the base class clears stored keys, then
     * drops the Drive client so isInitialized reports false until a client is built again.
     */
    @Override
    public void deleteKeys() {

        if(appToken != null){
            //We should do this when the connection is on, but whatever.
            //We have it locally.
            GoogleAuthUtil.invalidateToken(context, appToken);
        }

        super.deleteKeys();
        gdrive = null;

    }

    /**
     * Resolves a folder title to a Drive id: cache first, then a paged files().list query, then,
     * if create is true, a new folder under appdata. Slashes are stripped, so "dev42/" and "dev42"
     * share the key "dev42". A null path caches the tagged folders and returns null, because no
     * title equals null. The result is null when nothing matches and create is false or creation
     * fails; a StorageException from a token refresh propagates.
     */
    protected final String getFolderIdOrMaybeCreate(String path, boolean create) throws StorageException{

        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            LOGGER.debug("Looking for   {} ",path);
        }

        String actualPath = path;
        if(actualPath != null && actualPath.contains("/")){
            actualPath = actualPath.replaceAll("/","");
        }

        String ret = folderIDMap.get(actualPath);

        if(ret == null){
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                LOGGER.debug("File id for {} not found in cache",actualPath);
            }

            Drive.Files.List request = null;

            //Retry on getting list.  Just so we can preserve the storage exception if there is one.
            for(int i=0; i<5; i++){
                try{
                    //Create the list request with a query to get it!
                    request = gdrive.files().list();
                    if(actualPath != null){
                        // Quote the title so it can't break out of the query string
                        request.setQ("title=" +"'" + actualPath.replace("\\", "\\\\").replace("'", "\\'")+"'");
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.debug("Dir specific {} ",request.getQ());
                        }
                    }
                    else{//In the appdata folder
                        // Limits the listing to folders directly under appdata, which the loop
                        // then filters by description.
                        request.setQ("'appdata' in parents and mimeType='application/vnd.google-apps.folder'");
                        LOGGER.debug("Dir agnostic {} ",request.getQ());
                    }
                    break;

                }
                catch(IOException e){
                    LOGGER.error("Exception getting list on retry {} exception {} ",i,e );
                }
            }

            if(request != null){

                int failCounter = 0;
                boolean retryPage;

                //Do this do while if we have more data.
                do{
                    // Each pass clears the retry flag; an error sets it so the same page token is
                    // requested again, up to five failures in all.
                    retryPage = false;
                    try{
                        FileList files = request.execute();

                        // Create a new ArrayList.
                        List<File> gfiles =
                                new ArrayList<File>(files.size());

                        LOGGER.debug("Is this a lot?  {}  and {} ",files.size(),files.getItems().size());

                        // Add the contents of `files` to `gfiles`.
                        gfiles.addAll(files.getItems());

                        for(File file : gfiles){

                            // An exact title match sets the result, and the loop condition then
                            // stops paging even if more pages exist. Other folders tagged with the
                            // backup description are cached as well, so later lookups for them
                            // skip Drive.
                            if(file.getTitle().equals(actualPath)){

                                ret = file.getId();

                                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                    LOGGER.debug("Putting in the cache {}  key  {}",file.getTitle(),file.getId() );
                                }

                                //collect ids for the next time someone wants it.
                                folderIDMap.put(file.getTitle(), file.getId());

                            } else {

                                if(HTC_BACKUP_DESCRIPTION.equals(file.getDescription())) {
                                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                                        LOGGER.debug("Also putting in the cache {}  key  {}",file.getTitle(),file.getId());
                                    }

                                    //collect ids for the next time someone wants it.
                                    folderIDMap.put(file.getTitle(), file.getId());
                                }
                            }
                        }

                        //See if theres another page.
                        request.setPageToken(files.getNextPageToken());

                    } catch(GoogleJsonResponseException err){
                        // GoogleJsonResponseException extends IOException and must be caught
                        // first; on a 401 the token is refreshed before the retry, and a failed
                        // refresh leaves the method as StorageException.
                        failCounter++;
                        retryPage = true;
                        parseGoogleExceptionRecover(err);
                    } catch (IOException e) {
                        LOGGER.error("An error occurred", e);
                        failCounter++;
                        retryPage = true;
                        // A continue inside a do-while jumps to the loop condition, so this
                        // failure still counts against failCounter.
                        continue;
                    }
                }while((retryPage || (request.getPageToken() != null &&
                    request.getPageToken().length() > 0)) &&
                    ret == null &&
                    failCounter < 5);
            }

            // Creates a folder with the Drive folder mime type and the backup description under
            // appdata, so later null-path scans find it. Up to five insert attempts are made, and
            // the first non-null response is cached under the stripped title.
            if(ret == null && create){

                LOGGER.debug("Folder didn't exist, so we create one.");

                //Create the folder, it didn't exist and we need it.
                File body = new File();
                body.setTitle(actualPath);
                body.setDescription(HTC_BACKUP_DESCRIPTION);
                body.setMimeType("application/vnd.google-apps.folder");

                ParentReference parent = new ParentReference();
                parent.setId("appdata");

                body.setParents(Arrays.asList(parent));

                for(int i=0; i<5; i++){
                    try {
                        File childFile = gdrive.files().insert(body).execute();

                        if (childFile != null) {
                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                LOGGER.debug("Directory created:  {}  description {} "
                                    , childFile.getTitle(),childFile.getDescription());
                            }

                            //make sure we catch it next time
                            ret = childFile.getId();
                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                LOGGER.debug("Putting in the cache {}  value  {}",actualPath,ret);
                            }

                            folderIDMap.put(actualPath, ret);

                            break;
                        }
                    } catch(GoogleJsonResponseException err){
                        // A 401 refreshes the token before the next attempt; other codes just
                        // retry, and a failed refresh throws out of the method.
                        parseGoogleExceptionRecover(err);
                    }
                    catch (IOException e) {
                        LOGGER.error("An error occured on retry {}  {} ",i,e);
                    }

                }
            }
        }

        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            LOGGER.debug("Found parent {}", ret);
        }

        return ret;
    }


    /**
     * On the main thread this returns false and does nothing else. Otherwise it loads ppMngr and,
     * if no token is cached, calls getKeysFromGoogle with isBackground as the refresh flag, so
     * only a true isBackground requests a new token. With a token it builds the Drive client,
     * clears the folder cache and calls clearNetworkStatus.
     */
    @Override
    public boolean initialize(Context context, boolean isBackground) {

        boolean ret = true;

        LOGGER.debug("start gdrive initialize {}",isBackground);

        //Do not do this on the main thread.  Stalls and ANRs.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            LOGGER.debug("can't initialize Google Drive on main thread");

            ret = false;
        }
        else{

            ppMngr = InitManager.getInitManager(context);

            if(appToken == null){
                LOGGER.debug("Token is null");

                appToken = getKeysFromGoogle(context, isBackground);

                //Being idiots.  Nothing we can do.
                if(appToken == null){
                    LOGGER.warn("Not in a good state.");
                    ret = false;
                }
            }

            if(ret){
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                    LOGGER.debug("Token is set");
                }

                initializeDriveService();

                //make sure we are not pointing at old.  should be the same tho.
                folderIDMap.clear();

                clearNetworkStatus();
            }
        }

        return ret;
    }


    /**
     * Builds gdrive from an Android-compatible HTTP transport and a Jackson JSON factory; with no
     * token it only logs and keeps any existing client. The request initializer reads the appToken
     * field each time a request is initialized, so a token replaced by invalidateToken reaches
     * later requests without a rebuild.
     */
    protected final void initializeDriveService(){
        if(appToken == null){
            LOGGER.warn("No Token!!!!");
        }
        else{
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = new JacksonFactory();

            httpTransport.createRequestFactory(new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(appToken));

            Drive.Builder builder = new Drive.Builder(httpTransport, jsonFactory, null);

            builder.setJsonHttpRequestInitializer(new JsonHttpRequestInitializer() {
                @Override
                public void initialize(JsonHttpRequest request) {
                    // This is where you initialize all the REST requests
                    DriveRequest driveRequest = (DriveRequest) request;
                    driveRequest.setPrettyPrint(true);
                    driveRequest.setOauthToken(appToken);
                }
            });

            //Clear the folder id map, just to make sure we are not pointing at a stale account
            folderIDMap.clear();

            LOGGER.debug("Building the drive!");

            gdrive = builder.build();
        }
    }

    /**
     * True only if a Drive client exists and getKeysFromGoogle without refresh returns a token,
     * which is the cached appToken; that call also reloads account from preferences. A false
     * result also calls clearNetworkStatus.
     */
    @Override
    public boolean isInitialized() {

        boolean ret = true;
        if(gdrive == null || getKeysFromGoogle(context, false) == null){
            clearNetworkStatus();
            ret = false;
        }

        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            LOGGER.debug("isInitialized!  {} Token : {} ",ret, appToken != null ? "<set>" : null);
        }

        return ret;
    }


    /**
     * Throws IOException when Utility.isNetworkAllowed refuses, so callers handle it like a
     * network failure. Drive errors such as a 404 arrive as GoogleJsonResponseException, which
     * callers catch before IOException.
     */
    protected final File lookupFileMetaData(String objectID) throws IOException {

        File ret = null;
        if(!Utility.isNetworkAllowed(context)){
            LOGGER.debug("no network available, skipping");
            throw new IOException("no network available");
        }

        File metadata;

        metadata = gdrive.files().get(objectID).execute();
        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            if(metadata == null){
                LOGGER.debug("Metadata not found for {} ", objectID);
            }
            else{
                LOGGER.debug("Found metadata for {} ", objectID);
            }
        }

        ret = metadata;
        return ret;
    }

    /**
     * Skips the upload when the file's SHA-256, Base64-encoded and stored in "file_hashes" under
     * baseName, equals the hash from the last successful upload; any error while hashing returns
     * RETRY. It then builds the encrypt cipher, sets deviceIdWithPathForWrites and calls
     * persistOnce up to five times. The new hash is saved only after SUCCESS, so a failed upload
     * is tried again on the next backup.
     */
    @Override
    protected PersitFileStatus persistInternal(java.io.File srcFile, long sizeExpected, String baseName, boolean encrypt) throws StorageException {

        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            LOGGER.debug("start persist {} {} bytes",baseName, srcFile.length());
        }

        PersitFileStatus ret;

        ManifestManager.getManifestManager(context);

        //This lets us persist the hash.. if that's the bit thats different
        //If the hash hasn't changed, then don't upload.
        SharedPreferences prefs;
        String newfile;
        FileInputStream fIn = null;
        try {
            prefs = context.getSharedPreferences("file_hashes",Context.MODE_PRIVATE);
            String hashedValue = prefs.getString(baseName,null);

            fIn = new FileInputStream(srcFile);
            // DigestUtils.sha256 reads the stream to its end; the finally block closes it whether
            // or not the hash matches.
            newfile = Base64.encodeToString(DigestUtils.sha256(fIn), Base64.DEFAULT);

            if(newfile.equals(hashedValue)){

                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                    LOGGER.debug("File {} unchanged, not uploading", srcFile.getName());
                }
                return PersitFileStatus.SUCCESS;

            }
        } catch (Exception e) {
            return PersitFileStatus.RETRY;
        }finally{
            if(fIn!=null){
                try {
                    fIn.close();
                } catch (Exception e) {
                    //Doo nuttin
                }
            }
        }

        Cipher cipher = null;

        try {
            cipher = CryptUtil.createCipherForEncrypt(ppMngr.getPassPhrase());

            // getFolderIdOrMaybeCreate strips the trailing slash again, so the device folder's
            // title is the bare device id.
            deviceIdWithPathForWrites = ppMngr.getDeviceId() + "/";

        } catch (Exception e) {
            LOGGER.error("Couldn't create cipher", e);
            return PersitFileStatus.FAIL_NO_RETRY;
        }

        InputStream is = null;

        final int attempts = 5;

        // Starting at FAIL_NO_RETRY means an IOException from opening or closing the file on the
        // first attempt leaves that status, so the loop ends through the else branch with
        // updateFailCount.
        ret = PersitFileStatus.FAIL_NO_RETRY;
        // RETRY waits 8, 16, 24 and 32 seconds after attempts 1 to 4, 80 seconds in all; RETRY on
        // attempt 5, or any other failed status, calls updateFailCount and stops.
        for (int i = 1; i <= attempts; i++) {
            try {
                try {
                    is = openFile(srcFile);
                    ret = persistOnce(is, sizeExpected, baseName, cipher, encrypt);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (IOException e) {
                // Keep the last status and go on
            }

            if (ret == PersitFileStatus.SUCCESS) {
                // commit writes the hash synchronously, so a following persist of the same
                // unchanged file sees it.
                prefs.edit().putString(baseName, newfile).commit();
                break;
            } else if (ret == PersitFileStatus.RETRY && i < attempts) {
                LOGGER.info("could not connect, waiting {} seconds", Long.toString(i * 8));
                try {
                    Thread.sleep(i * 8000);
                } catch (InterruptedException e) {
                }
            } else {
                updateFailCount();
                break;
            }
        }
        if (ret != PersitFileStatus.SUCCESS) {
            LOGGER.debug("Failure. Due to {}.", ret.toString());
        }

        return ret;
    }


    /**
     * Makes one upload attempt. It rebuilds the client once before throwing NEED_AUTH if still
     * uninitialized, returns RETRY when the network is not allowed, then finds or creates the
     * device folder. The file is inserted when the manifest has no Drive id for baseName and
     * updated in place otherwise; on success the manifest records the size and the returned id for
     * retrieve, remove and verifyFiles.
     */
    @Override
    protected PersitFileStatus persistOnce(InputStream srcFileStream, long sizeExpected, String baseName, Cipher cipher, boolean encrypt)
            throws StorageException {

        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            LOGGER.debug("Have remote file {} ", baseName);
        }

        PersitFileStatus ret = PersitFileStatus.SUCCESS;

        //Make sure we are connected, and authorized.
        if(!isInitialized()){

            //try one more time to initialize.
            initializeDriveService();

            if(!isInitialized()){
                LOGGER.error("Can't initialize");
                failCount++;
                throw new StorageException(StorageException.Reason.NEED_AUTH);
            }
        }

        if(!Utility.isNetworkAllowed(context)){
            LOGGER.debug("no network available, skipping");

            //We'll try another time
            return PersitFileStatus.RETRY;
        }

        ManifestManager manifestManager =ManifestManager.getManifestManager(context);

        // transferActive stays true through the folder lookup and the upload, and the finally
        // block clears it.
        transferActive = true;

        //And that dir don't probably exist yet either.   No assuming nuffin.
        String deviceIdId = getFolderIdOrMaybeCreate(deviceIdWithPathForWrites, true);

        File updateMetadata = null;
        String gDriveId = manifestManager.getGUIDForFileName(baseName);
        try {
            transferActive = true;

            File uploadMetadata = new File();
            InputStreamContent mediaContent;

            ParentReference app = new ParentReference();
            app.setId("appdata");

            ParentReference dev = new ParentReference();
            dev.setId(deviceIdId);
            dev.setKind("drive#fileLink");

            // Each file gets two parents, the appdata root and the device folder, so verifyFiles
            // finds it when listing the device folder.
            ParentReference[] parentsList = new ParentReference[]{app,dev};

            // Set the content type
            if(encrypt) {
                // The declared length is the next multiple of 16 strictly above sizeExpected: 100
                // bytes gives (6 + 1) × 16 = 112, and 32 bytes gives 48, one extra full block.
                CipherInputStream encryptStream = new CipherInputStream(srcFileStream, cipher);
                // Length of the encrypted stream, rounded up to whole 16 byte blocks
                long streamSize = (sizeExpected/16 + 1)  * 16;

                mediaContent = new InputStreamContent("application/octet-stream", new BufferedInputStream(encryptStream));
                mediaContent.setLength(streamSize);

                uploadMetadata.setMimeType("application/octet-stream");

            } else {
                mediaContent =
                        new InputStreamContent("text/plain", new BufferedInputStream(srcFileStream));

                mediaContent.setLength(sizeExpected);

                uploadMetadata.setMimeType("text/plain");

                // Only plain uploads carry a title; encrypted files are found only through the
                // Drive id stored in the manifest.
                uploadMetadata.setTitle(baseName);
            }

            uploadMetadata.setParents(Arrays.asList(parentsList));

            if(gDriveId == null) {
                updateMetadata = gdrive.files().insert(uploadMetadata, mediaContent).execute();
            }
            else{
                updateMetadata = gdrive.files().update(gDriveId, uploadMetadata, mediaContent).execute();
            }

            // A response without an id is treated as RETRY and nothing is written to the manifest.
            if (updateMetadata.getId() != null) {
                manifestManager.addSettingsInfo(baseName, sizeExpected);
                manifestManager.setIDForFileName(baseName, updateMetadata.getId());

            } else {//not supposed to happen
                LOGGER.error("Thought we uploaded file fine, but we don't have an id!");
                ret = PersitFileStatus.RETRY;
            }

        } catch (GoogleJsonResponseException err) {
            // Refreshes the token on a 401 and ignores the mapped status; every Drive error
            // returns RETRY unless one of the throws below fires.
            parseGoogleException(err);

            //Just try, get the next one.
            ret = PersitFileStatus.RETRY;

            boolean errorHandled = false;
            // A 404 on update means the stored id is stale, and removing the manifest entry makes
            // the next attempt insert a new file. A 404 on insert whose message contains the
            // device folder id clears folderIDMap so the next attempt looks the folder up or
            // creates it again; any other 404 on insert counts a failure.
            if(err.getStatusCode() == 404){

                if(gDriveId != null) {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.debug("Got a 404 on updating {}  Going to retry with insert. ",baseName);
                    }

                    errorHandled = true;
                    manifestManager.removeSettingsFile(baseName);
                }
                else{
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.debug("Got a 404 on {}  Going to retry. ",baseName);
                    }

                    errorHandled = true;
                    if(err.getMessage()!=null && err.getMessage().contains(deviceIdId)){

                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                            LOGGER.debug("we have deleted this directory {}, but gdrive gave it back to us. ",deviceIdId);
                        }

                        //I know, but google gave it back to me.
                        //Welp, don't have another option here.
                        folderIDMap.clear();
                    }
                    else{
                        updateFailCount();
                    }
                }
            }

            // A 401 or 403 not handled above ends the persist loop with StorageException; other
            // codes are logged and stay RETRY.
            if(!errorHandled){

                if(err.getStatusCode() == 401){
                    throw new StorageException(StorageException.Reason.NEED_AUTH);
                }
                else if(err.getStatusCode() == 403){
                    throw new StorageException(StorageException.Reason.NO_AUTHORIZATION);
                }
                else {

                    LOGGER.warn("Exception. ", err);
                }
            }
        } catch (IOException e) {

            LOGGER.error("Exception during persist   {}",e.getMessage());
            boolean error = false;
            // Errors that are not Drive JSON errors count as auth failures only when the message
            // contains "401 Unauthorized"; those refresh the token and throw NEED_AUTH, while
            // anything else counts a failure and returns RETRY.
            if(e.getMessage() != null  && e.getMessage().contains("401 Unauthorized")){
                LOGGER.debug("Unauthorized.   Just stop. ");
                invalidateToken();
                error = true;
            }

            if(!error){
                LOGGER.debug(" Message  [{}]",e.getMessage());
                updateFailCount();
                ret = PersitFileStatus.RETRY;
            }
            else{
                throw new StorageException(StorageException.Reason.NEED_AUTH);
            }
        } catch (Exception e) {
            // Any other exception, including runtime errors from the streams or the cipher,
            // becomes RETRY.
            LOGGER.warn("Unknown exception. ", e);
            ret = PersitFileStatus.RETRY;
        }
        finally{
            transferActive = false;
        }

        return ret;
    }

    /**
     * Does nothing once failCount reaches 10. It deletes the Drive file whose id the manifest
     * holds for baseName, up to five tries with each failure raising failCount, and on success
     * drops both the manifest entry and the stored hash so a later persist uploads the file again.
     * It returns false when there is no id or every try fails.
     */
    @Override
    public boolean remove(String baseName) {

        boolean ret = false;

        if(failCount < 10){

            ManifestManager manifestManager =ManifestManager.getManifestManager(context);

            String value = manifestManager.getGUIDForFileName(baseName);

            if(value != null){

                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                    LOGGER.debug("Removing {}{}",deviceIdWithPathForWrites,value);
                }

                for(int i=0; i < 5; i++){
                    try {
                        gdrive.files().delete(value).execute();
                        //remove from settings cache.
                        manifestManager.removeSettingsFile(baseName);
                        context.getSharedPreferences("file_hashes",Context.MODE_PRIVATE).edit().remove(baseName).commit();
                        ret = true;
                        break;
                    } catch (IOException e) {
                        failCount++;
                        LOGGER.error("remove  of file failed.   Due to  {} ",e.toString());
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.debug("remove  of {} failed.   Due to  {} "
                                ,baseName, e.toString());
                        }
                    }
                }
            }
            else{
                LOGGER.error("No mapping for filename");
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                    LOGGER.debug("No mapping for :  {}",baseName);
                }
            }
        }

        return ret;
    }


    /**
     * Downloads the Drive file mapped to srcFileName and writes it, decrypted, to
     * fileOutputStream. It stops early with FailThresholdReached at FAIL_THRESHOLD failures,
     * NotInManifest without an id, and Failed if the decrypt cipher cannot be built. After the
     * metadata lookup, each outcome is reported through BIHelper.logProgressEvent by its name.
     */
    @Override
    public RetrieveFileStatus retrieve(OutputStream fileOutputStream,
                                       final String srcFileName) {

        String guid = null;

        RetrieveFileStatus ret = RetrieveFileStatus.Failed;

        //This should keep us from grinding if there is a problem.
        if (failCount >= FAIL_THRESHOLD) {
            ret = RetrieveFileStatus.FailThresholdReached;
        } else {
            ManifestManager manifestManager =ManifestManager.getManifestManager(context);

            // Step1 get mapping for GUID associated with this file
            guid = manifestManager.getGUIDForFileName(srcFileName);

            if (guid == null) {
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                    LOGGER.debug("No GUID for file : {}",srcFileName);
                }

                ret = RetrieveFileStatus.NotInManifest;
            } else {

                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                    LOGGER.debug("GDrive retrieve begin, file: {} dir {}  "
                        ,srcFileName
                        ,manifestManager.getDeviceIdWithPath());
                }

                // Get the decryption cipher
                Cipher cipher = null;
                try {
                    cipher = CryptUtil.createCipherForDecrypt(ppMngr.getPassPhrase());
                } catch (Exception e) {
                    LOGGER.error("Could not create cipher",e);
                    return RetrieveFileStatus.Failed;
                }

                ret = RetrieveFileStatus.Failed;
                RetrieveFileStatus retStatus = RetrieveFileStatus.Success;

                File metadata = null;

                try {
                    metadata = lookupFileMetaData(guid);
                } catch (GoogleJsonResponseException err) {

                    // A 404 becomes NotInRemote, and a 401 refreshes the token and asks for
                    // RetryDownload.
                    retStatus = parseGoogleException(err);

                } catch (IOException ioe) {
                    //Try again.
                    retStatus = RetrieveFileStatus.RetryDownload;
                }

                ret = retStatus;

                if (retStatus != RetrieveFileStatus.Success) {
                    if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                        LOGGER.error("can not find meta data for file {}.",srcFileName);
                    }

                    BIHelper.logProgressEvent(context, BIHelper.Event.restore, "retrieveFile"
                            , null, srcFileName, ret.name());
                } else {

                    InputStream is = null;
                    CipherOutputStream cif = null;
                    if (metadata.getDownloadUrl() != null && metadata.getDownloadUrl().length() > 0) {

                        LOGGER.debug("Downloadurl {}", metadata.getDownloadUrl());
                        LOGGER.debug(" Size from meta {} ",metadata.getFileSize());

                        // Download and decrypt file content
                        try {
                            transferActive = true;

                            HttpRequestFactory requestFactory = null;
                            HttpRequest request = null;
                            HttpResponse resp = null;

                            requestFactory = gdrive.getRequestFactory();

                            // The download URL goes through the client's request factory, and the
                            // bearer header is set from the current appToken, replacing the
                            // request's header object.
                            request = requestFactory.buildGetRequest(new GenericUrl(metadata.getDownloadUrl()));

                            HttpHeaders headers = new HttpHeaders();
                            headers.set("Authorization", "Bearer " + appToken);

                            request.setHeaders(headers);

                            resp = request.execute();

                            is = resp.getContent(); // stream to be decrypted
                            // Decryption happens as bytes are written: 1 KB chunks pass through
                            // CipherOutputStream, and closing it writes the final block and also
                            // closes fileOutputStream, so the caller's stream is closed on
                            // success.
                            cif = new CipherOutputStream(fileOutputStream, cipher);
                            int len;
                            byte[] b = new byte[1024];
                            while ((len = is.read(b)) > 0) {
                                cif.write(b, 0, len);
                            }
                            is.close();
                            cif.close();

                            ret = RetrieveFileStatus.Success;
                            transferActive = false;
                        } catch (GoogleJsonResponseException err) {
                            ret = parseGoogleException(err);
                        } catch(HttpResponseException e){
                            LOGGER.error("http response : {} ", e);
                            if (e.getStatusCode() == 404) {
                                ret = RetrieveFileStatus.NotInRemote;
                            } else {
                                ret = RetrieveFileStatus.RetryDownload;
                            }
                        } catch (IOException e) {
                            LOGGER.error(
                                    " IOException  on retry  {}. {}",
                                    0, e.getStackTrace());
                            ret = RetrieveFileStatus.RetryDownload;
                        }catch (RuntimeException e) {
                            LOGGER.warn("Runtime Exception: {}",e);
                            ret = RetrieveFileStatus.RetryDownload;
                        } finally {
                            // Streams are closed quietly only on failure, because the success path
                            // has already closed them.
                            if (ret != RetrieveFileStatus.Success) {
                                Utility.closeQuietly(is);
                                Utility.closeQuietly(cif);
                            }
                            transferActive = false;
                        }
                    } else {
                        LOGGER.error("I got nothing for you");
                        ret = RetrieveFileStatus.NotInRemote;
                    }

                    BIHelper.logProgressEvent(context, BIHelper.Event.restore, "retrieveFile"
                            , null, srcFileName, ret.name());
                }
            }
        }

        return ret;
    }

    /**
     * Expects keys[0] to be the token and keys[1] the account, so the array needs at least two
     * elements. Only the account is persisted, under "cloudAccount" where getKeysFromGoogle reads
     * it back, and a null account removes that entry; the token is kept in memory only.
     */
    @Override
    public void storeKeys(String[] keys) {
        //Storage is now per account. Hence use sharedPreference instead of slot storage
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // hack since we have an account in our kv pairs
        appToken = keys[0];
        account = keys[1];

        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            LOGGER.debug("Store key & account {}",account);
        }

        SharedPreferences.Editor editor = settings.edit();
        try {
            if (account != null) {
                editor.putString("cloudAccount", account);
            } else {
                editor.remove("cloudAccount");
            }
            editor.commit();
        } catch (Exception e) {
            LOGGER.error("Couldn't save account to shared prefs", e);
        }
    }

    /**
     * Makes one about().get() call; network or auth errors reach the caller as IOException, and
     * success returns nothing.
     */
    public void testConnection() throws IOException {
        {
            //Test if this is actually working.
            gdrive.about().get().execute();
        }
    }


    /**
     * Expects a prefix, a slash and a Drive id: "dev/abc123" fetches metadata for "abc123". It
     * returns true once that file reports a size above zero and false at once on a 404. Otherwise
     * it gives up after six tries (i from 0 to 5). A name without a slash is never checked and
     * returns false.
     */
    @Override
    public boolean verifyFile(String baseName){

        boolean ret = false;
        if(baseName != null && baseName.contains("/")){
            for(int i=0; i<=5; i++){
                try {
                    if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                        LOGGER.debug("Path {}",baseName);
                    }

                    //Get the second half.  Assuming all of this is well formed.  maybe bad assumption.
                    //Let's be paranoid
                    String fileID = baseName.substring(baseName.indexOf("/")+1);
                    File metadata = gdrive.files().get(fileID).execute();

                    if(metadata != null && metadata.getFileSize() > 0){
                        ret = true;
                        return ret;
                    }

                } catch(GoogleJsonResponseException err){
                    parseGoogleException(err);

                    if(err.getStatusCode() == 404){
                        //The file is not there
                        return ret;
                    }

                } catch (IOException e) {
                    LOGGER.error("An error occurred", e);
                }
            }//for
            LOGGER.debug("Files collected from gdrive");
        }

        return ret;
    }


    /**
     * Confirms that every name in verifySet still has a Drive file. It returns false without a
     * client, rethrows a token failure from the folder lookup and returns false when baseName has
     * no folder. It lists the folder's file ids page by page, then checks each name's manifest id
     * against them, falling back to a metadata lookup before treating a file as missing.
     */
    @Override
    public boolean verifyFiles(Long backupTime,String baseName, Set<String> verifySet) throws StorageException{
        boolean ret = false;

        LOGGER.debug("Verifying {} files. ",verifySet.size());

        //bail right away if we don't have a drive connected
        if(gdrive == null){
            LOGGER.debug("have to bail on verify files");
            return  ret;
        }

        String dirFileId = null;
        try{
            dirFileId = getFolderIdOrMaybeCreate(baseName, false);
        }catch(StorageException e){
            LOGGER.error("Can't validate files {}",e.getReason());
            throw e;
        }

        if(dirFileId != null){
            Drive.Files.List request = null;
            try{
                //Create the list request with a query to get it!
                request = gdrive.files().list();
                request.setQ("'appdata' in parents");

                request.setQ("'" + dirFileId + "' in parents");
                //The query builder is just keypairs.
            } catch (IOException e) {
                LOGGER.error("An error occurred", e);
                return ret;
            }

            // Create a new Set.
            Set<String> copychildren = new HashSet<String>(100);

            // Stored hashes are keyed by file name, so map the Drive ids back to names.
            HashMap<String, String> namesById = new HashMap<String, String>();
            ManifestManager idManifest = ManifestManager.getManifestManager(context);
            for(String name : verifySet){
                namesById.put(idManifest.getGUIDForFileName(name), name);
            }

            // A local counter, separate from the failCount field, that caps page failures at five.
            int failCount = 0;

            //Do this do while if we have more data.
            do{
                try{
                    FileList gDriveFiles = request.execute();

                    for(File file : gDriveFiles.getItems()){

                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.debug("File id {} ", file.getId());
                        }

                        // A file modified more than five minutes (300000 ms) after backupTime has
                        // changed since the backup, so its stored hash is dropped and the next
                        // persistInternal uploads it again. Example: with backupTime 1,000,000 and
                        // a modified time of 1,400,000, 1,100,000 > 1,000,000, so the hash is
                        // removed.
                        if(file.getModifiedDate().getValue()-300000L > backupTime ){
                            LOGGER.warn("Cloud storage file modified, filetime {}, backup time {}",file.getModifiedDate().getValue(), backupTime);
                            SharedPreferences prefs = context.getSharedPreferences("file_hashes",Context.MODE_PRIVATE);
                            //Remove the hash
                            String hashKey = namesById.get(file.getId());
                            if(hashKey != null){
                                prefs.edit().remove(hashKey).commit();
                            }
                        }

                        copychildren.add(file.getId());
                    }

                    // A failed page keeps the previous token, so the same page is requested again;
                    // a failure on the first page leaves the token null and ends the loop.
                    request.setPageToken(gDriveFiles.getNextPageToken());
                }catch(GoogleJsonResponseException err){
                    parseGoogleException(err);
                    failCount++;

                } catch (IOException e) {
                    LOGGER.error("An error occurred: {} ", e);
                    failCount++;
                }
                LOGGER.debug("Check conditions {}  {} ",request.getPageToken(),failCount);
            }while(request.getPageToken() != null &&
                    request.getPageToken().length() > 0 &&
                    failCount <5);

            //Go through all of the files.
            ManifestManager manifestMngr =ManifestManager.getManifestManager(context);

            LOGGER.debug("Have {} remote files. ",copychildren.size());

            // The first name missing from both the listing and a direct metadata lookup makes the
            // result false and ends the check, and its stored hash is dropped so the next persist
            // uploads it again. A name missing only from the listing, for example after page
            // errors ended it early, is settled by that metadata lookup.
            boolean found = true;
            for(String fileName : verifySet){
                String resourceID = manifestMngr.getGUIDForFileName(fileName);
                if(!copychildren.contains(resourceID)){

                    File retMd = null;
                    try{
                        retMd = lookupFileMetaData(resourceID);
                    }catch(GoogleJsonResponseException err){
                        //NOP
                    }catch (IOException ioe) {
                        //NOP
                    }

                    if(retMd != null){
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.debug("upon further and expensive review {} is there. {} "
                                    ,fileName, resourceID);
                        }
                    }
                    else{
                        found = false;
                        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                            LOGGER.warn("File {} really is missing from cloud storage, backup is not valid.  GUID {}", fileName, resourceID);
                        }
                        //We'll return failure here, but we'll also give a little help by cleaning the invalid value from prefs
                        SharedPreferences prefs = context.getSharedPreferences("file_hashes",Context.MODE_PRIVATE);
                        //Remove the hash
                        prefs.edit().remove(fileName).commit();

                        break;
                    }
                }
            }

            if(found){
                ret = true;
            }

            LOGGER.debug("Files collected from gdrive  {}",ret);
        }
        else{//This should never happen.
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                LOGGER.error("Could not find id for path {} ",baseName);
            }
        }

        return ret;
    }
}
