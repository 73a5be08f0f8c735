/*
 * Supplies the backup passphrase and device id, looking first in memory, then in a private
 * preferences file, then asking the init service. The passphrase is stored encrypted, with
 * Build.SERIAL as the key. Cached values are tied to the first account of type AccountTypes.htc on
 * the device: when that account changes, the cache and the preferences file are wiped and the
 * values are fetched again. One shared instance comes from getInitManager. getPassPhrase throws
 * NeedsInitializationException when no source yields a passphrase, while getDeviceId returns null
 * instead.
 */
package com.htc.cs.backup.service.rest.resource;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.htc.cs.backup.Utility.AccountTypes;
import com.htc.cs.backup.service.model.AppException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException.Action;
import com.htc.cs.backup.util.CryptUtil;
import com.htc.cs.backup.util.KeyRotationController;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(InitManager.class);
    /**
     * Created once, under the class lock, in getInitManager.
     */
    private static InitManager theInstance = null;
    private static final String ACCOUNT_ID = "accountId";
    private static final String DEVICE_ID = "deviceId";
    private static final String ENC_PASS_PHRASE = "encPP";
    /**
     * Static, but set in the constructor to the package name plus "_pp", so it is valid only after
     * the first getInitManager call.
     */
    private static String prefsFile;
    private final Context context;
    /**
     * Account name the cached values belong to; compared with the device's current account to
     * detect a switch.
     */
    private String account;
    private String deviceId = null;
    /**
     * Created lazily on the first server call and then reused.
     */
    private static InitClientResourceProxy initProxy = null;
    private String passPhrase = null;

    /**
     * The context given on the first getInitManager call is kept for the life of the singleton.
     */
    private InitManager(Context context) {
        this.context = context;
        prefsFile = context.getPackageName() + "_pp";
    }

    private String decryptPassPhrase(String encPassPhrase)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A null input stays null, so a missing stored value gives a null passphrase instead of an
        // error.
        return (encPassPhrase != null) ? CryptUtil.decrypt(encPassPhrase, Build.SERIAL) : null;
    }

    /**
     * Removes every key in the preferences file, including the account id. commit writes
     * synchronously.
     */
    private void deleteLocalPrefs() {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        Editor e = prefs.edit();
        e.clear();
        e.commit();
    }

    private String encryptPassPhrase(String passPhrase) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return (passPhrase != null) ? CryptUtil.encrypt(passPhrase, Build.SERIAL) : null;
    }

    /**
     * Returns the name of the first matching account, or null when there is none.
     */
    private String getAccount() {
        String accountId = null;
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(AccountTypes.htc.getAccountType());
        if (accounts != null && (accounts.length != 0)) {
            accountId = accounts[0].name;
        }
        return accountId;
    }

    /**
     * A null tempAccount calls init() for the device's own account; otherwise it calls
     * init(tempAccount). A null payload leaves all fields unchanged. An AppException is only
     * logged, so callers must check passPhrase afterwards. A NeedsInitializationException first
     * wipes local data through KeyRotationController and is then rethrown.
     */
    private void getAndSaveFromServer(String tempAccount) throws NeedsInitializationException {
        if (initProxy == null) {
            initProxy = InitClientResourceProxy.create(context);
        }
        try {
            InitRespPayload payload;
            if (tempAccount == null) {
                payload = initProxy.init();
            }
            else {
                payload = initProxy.init(tempAccount);
            }
            if (payload == null) {
                LOGGER.error("got null payload, return ");
            } else {
                // Dashes are stripped, so "ab-cd-ef" becomes "abcdef" before caching and
                // encryption.
                passPhrase = payload.getPasshprase().replace("-", "");
                deviceId = payload.getDeviceId();
                LOGGER.debug("deviceId " + deviceId);
                try {
                    // saveToPrefs also resets account to the device's current account, even when
                    // the passphrase was fetched for a temporary account.
                    saveToPrefs(encryptPassPhrase(passPhrase), deviceId);
                    if (tempAccount != null)  {
                        // With account null, the next getPassPhrase skips its account-switch
                        // check.
                        account = null;
                    }
                } catch (Exception e) {
                    LOGGER.error("Exeption encrypting passphrase: {} ", e);
                    // deviceId stays set even though the passphrase is dropped, so getDeviceId can
                    // still succeed after a failed encryption.
                    passPhrase = null;
                }
            }
            return;
        } catch (NeedsInitializationException e) {
            LOGGER.error("Need to reinit during renit : " + e.getAction());
            KeyRotationController kc = new KeyRotationController(context, null);
            kc.clearLocalData();
            throw e;
        } catch (AppException e) {
            LOGGER.error("Exception calling init : " + e);
        }
    }

    private void getFromPrefs() {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        // If no account id is stored, the in-memory account is used as the default.
        String storedAccount = prefs.getString(ACCOUNT_ID, account);
        // Stored values from a different account are not loaded. The cache and the file are
        // cleared, and passPhrase stays null so the caller falls through to the server.
        if (storedAccount != null && !storedAccount.equals(getAccount())) {
            LOGGER.warn("Reinit");
            clearCachedPassPhrase();
            return;
        }
        account = storedAccount;
        String encPass = prefs.getString(ENC_PASS_PHRASE, null);
        deviceId = prefs.getString(DEVICE_ID, null);
        try {
            passPhrase = decryptPassPhrase(encPass);
        } catch (Exception e) {
            LOGGER.error("Exeption decrypting passphrase: {}", e);
            passPhrase = null;
        }
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static InitManager getInitManager(Context context) {
        synchronized(InitManager.class) {
            if (theInstance == null) {
                theInstance = new InitManager(context);
            }
            return theInstance;
        }
    }

    private void saveToPrefs(String encPP, String deviceId) {
        LOGGER.debug("Time to save {}", account);
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        Editor e = prefs.edit();
        e.putString(ENC_PASS_PHRASE, encPP);
        e.putString(DEVICE_ID, deviceId);
        // The stored account id is read fresh from AccountManager, not taken from the caller.
        account = getAccount();
        e.putString(ACCOUNT_ID, account);
        e.commit();
    }


    /**
     * Rebinds the cache to the device's current account. The in-memory deviceId is not cleared.
     */
    public void clearCachedPassPhrase() {
        LOGGER.debug("clearCachedPassphrase");
        passPhrase = null;
        account = getAccount();
        deleteLocalPrefs();
    }

    /**
     * Tries memory, then preferences, then the server. A NeedsInitializationException is swallowed
     * here, so the result can be null.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            LOGGER.debug("No cached deviceId.  Going local.");
            getFromPrefs();
            if (deviceId == null) {
                LOGGER.debug("No stored deviceId.  Going remote.");

                try {
                    getAndSaveFromServer(null);
                } catch (NeedsInitializationException e1) {
                    LOGGER.error("Needs initialization; however, won't try and recover here.");
                }
            }
        }

        return deviceId;
    }

    public String getPassPhrase() throws NeedsInitializationException {
        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("HTCAccount :  {} {}", account, getAccount());
        }
        // Detects an account switch since the last load. A null account (never loaded, or reset by
        // a temporary-account fetch) skips this check.
        if (account != null && !account.equals(getAccount())) {
            LOGGER.warn("Reinit");
            clearCachedPassPhrase();
        }

        if (passPhrase == null) {
            LOGGER.debug("No cached passphrase.  Going local.");
            getFromPrefs();

            if (passPhrase == null) {
                LOGGER.debug("No stored passphrase.  Going remote.");
                // This can throw NeedsInitializationException, after local data has been cleared.
                getAndSaveFromServer(null);
            }

            // Still null?
            if (passPhrase == null) {
                LOGGER.error("unable to get passphrase from server.");
                throw (new NeedsInitializationException(Action.JUST_INIT));
            }
        }

        return passPhrase;
    }

    /**
     * Always calls the server and never reads the cache or preferences. The result overwrites the
     * stored passphrase and device id. A failed fetch returns whatever passPhrase already held,
     * possibly null, without throwing.
     */
    public String getPassPhraseForTemporaryAccount(String cloudAccount) throws NeedsInitializationException {
        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("HTCAccount :  {} {}", account, getAccount());
        }
        getAndSaveFromServer(cloudAccount);
        return passPhrase;
    }
}
