/*
 * Static helpers for the backup app: file copying, reading, writing, deleting and chmod; MD5 hex
 * hashing; version, package and account lookups; and checks on network, text direction and which
 * Android user runs the process. Several checks call hidden framework methods by reflection and
 * fall back to a fixed answer when that fails. isBackupServiceActive queries the binder that
 * getBackupManager fetches. Nothing is shared between calls but the logger.
 */
package com.htc.cs.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.IBackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.format.DateFormat;

import com.htc.cs.backup.service.model.AppModel;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class Utility {

    /**
     * isAndroidM answers true for any SDK level of 23 or higher.
     */
    private static final int ANDROID_M = 23;
    private static final Logger LOGGER = LoggerFactory.getLogger(Utility.class);

    /**
     * Maps each constant to an account-type string; the cached constants add a _name suffix to the
     * same base strings. In this file only htc is read, by hasHtcAccount.
     */
    public enum AccountTypes {
        dropbox("com.dropbox.android.account"),
        htc("com.htc.cs"),
        weibo("com.htc.cn.weibo"),
        cachedDropbox("com.dropbox.android.account_name"),
        cachedWeibo("com.htc.cn.weibo_name"),
        cachedHtc("com.htc.cs_name");

        private final String accountType;

        private AccountTypes(String accountType) {
            this.accountType = accountType;
        }

        public String getAccountType() {
            return accountType;
        }
    }

    /**
     * True only when the class loads and has a public method, declared or inherited, with exactly
     * these parameter types. A missing class or method is logged and gives false, while other
     * loading errors reach the caller.
     */
    public static boolean checkMethodExisted(String className, String methodName, Class<?> ... parameterTypes) {
        boolean isExisted = false;

        try {
            Class<?> cs = Class.forName(className);
            Method method = cs.getMethod(methodName, parameterTypes);
            LOGGER.debug("{} {} existed", className, methodName);
            isExisted = true;
        } catch (NoSuchMethodException e) {
            LOGGER.error("Method Not Found", e);
        } catch (ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException", e);
        }

        return isExisted;
    }

    /**
     * Subtracts the default zone's raw offset, plus its DST saving when the current moment, not
     * the given epoch, is in daylight time. In a UTC+8 zone without DST, 28,800,000 ms becomes 0.
     * A null argument throws on unboxing.
     */
    public static Long convertLocalEpochToUTCEpoch(Long epoch) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        Long ret = epoch;

        ret = ret - defaultTimeZone.getRawOffset();
        if (defaultTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
            ret = ret - defaultTimeZone.getDSTSavings();
        }

        return ret;
    }

    /**
     * Copies a file to a new location.
     *
     * @param src
     *            an existing file to copy, must not be <code>null</code>
     * @param dst
     *            the new file, must not be <code>null</code>
     * @return the number of bytes copied
     *
     * @throws NullPointerException
     *             if source or destination is <code>null</code>
     * @throws IOException
     *             if source or destination is invalid
     * @throws IOException
     *             if an IO error occurs during copying
     */
    public static long copyFile(File src, File dst) throws IOException {
        // The input opens before the try, so a missing source throws before dst is touched; once
        // it is open, the finally below closes it.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        long copied = 0;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[2048];
            int len;
            // read returns -1 only at end of stream, and each pass writes exactly the len bytes
            // read, which may be fewer than the buffer holds.
            while ( - 1 != (len = in.read(buf))) {
                out.write(buf, 0, len);
                copied += len;
            }
        } finally {
            // Nested so the input is closed even when closing the output throws; if both closes
            // fail, the input's exception is the one that propagates.
            try {
                if (out != null) {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
        return copied;
    }

    /** Closes c if it is not null; a failure to close is only logged. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            LOGGER.warn("Could not close stream {}", e.toString());
        }
    }

    /**
     * Counts in a long, so totals past 2 GB do not overflow. Neither stream is flushed or closed
     * here; the caller owns both.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        // Transfer bytes from in to out
        byte[] buf = new byte[2048];
        int len;
        long copied = 0;
        while ( - 1 != (len = in.read(buf))) {
            out.write(buf, 0, len);
            copied += len;
        }
        return copied;
    }

    /**
     * Empties dir depth-first, emptying each child directory before deleting it because delete
     * fails on a non-empty one, and keeps dir itself. A null from listFiles, for a non-directory
     * or unreadable dir, means nothing happens, and failed deletes are ignored.
     */
    public static void deleteDirectoryContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteDirectoryContents(f);
            }
            f.delete();
        }
    }


    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // NO-OP -- this shouldn't happen
            LOGGER.debug("Unable to get app version code -- should not happen");
        }

        return versionCode;
    }

    /**
     * A null or empty versionName, or a failed lookup, gives the string ? instead, where
     * getAppVersionCode gives 0.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "?";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            if (versionName == null || versionName.isEmpty()) {
                versionName = "?";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // NO-OP -- this shouldn't happen
            LOGGER.debug("Unable to get app version name -- should not happen");
        }

        return versionName;
    }

    /**
     * Resolves BackupManager through the context, invokes its checkServiceBinder, then reads its
     * sService field and casts it to IBackupManager. The invoke comes first because the field is
     * read as it stands, with no lookup of its own.
     */
    public static IBackupManager getBackupManager(Context context) {
        Class<?> classBackupManager = Methods.classOf(context, "android.app.backup.BackupManager");
        Methods.invoke(classBackupManager, "checkServiceBinder");
        return (IBackupManager) Methods.read(classBackupManager, "sService");
    }

    /**
     * Copies the content at the URI string into dir/filename, truncating any existing file, and
     * returns that file. On failure the exception propagates after any opened streams are closed.
     */
    public static File getFile(Context context, String src, String filename, File dir) throws IOException {
        Uri uri = Uri.parse(src);
        InputStream in = null;
        OutputStream out = null;
        File dst;
        try {
            in = context.getContentResolver().openInputStream(uri);
            dst = new File(dir + File.separator + filename);
            out = new FileOutputStream(dst);
            Utility.copyStream(in, out);
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return dst;
    }


    /**
     * Returns 32 lowercase hex digits of the MD5 of raw's UTF-8 bytes, or null when raw is null or
     * a lookup fails.
     */
    public static String getHashValue(String raw) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            LOGGER.error("Can not load MD5");
            return null;
        }

        byte[] md5;
        if (raw == null) {
            return null;
        }

        try {
            md5 = md.digest(raw.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("UnsupportedEncodingException");
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < md5.length; i++) {
            // Masking gives 0 to 255, and adding 0x100 forces three hex digits, so dropping the
            // first keeps a leading zero: 0x0A gives 266, then 10a, then 0a; byte -1 gives 255,
            // then 511, then 1ff, then ff.
            sb.append(Integer.toString( (md5[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();

    }

    /**
     * Only the time of day is shown, in the context's locale and its 12- or 24-hour setting.
     */
    public static String getTimeFormated(Context context, long epochTime) {
        Date date = new Date(epochTime);
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * At least one account of the htc type gives true; any exception is logged and gives false.
     */
    public static boolean hasHtcAccount(Context context) {
        boolean isHtcAccount = false;
        try {
            Account[] existingAccounts;
            AccountManager am = AccountManager.get(context);
            existingAccounts = am.getAccountsByType(AccountTypes.htc.getAccountType());
            if (existingAccounts != null && existingAccounts.length != 0)
                isHtcAccount = true;

        } catch (Exception e) {
            LOGGER.error(e.toString());
        }

        return isHtcAccount;
    }

    public static boolean isAndroidM() {
        int buildVersion = Build.VERSION.SDK_INT;

        LOGGER.debug("BUILD VERSION SDK_INT = " + buildVersion);

        if (buildVersion >= ANDROID_M) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Gets the foreground user id by calling the hidden static ActivityManager.getCurrentUser
     * through reflection, then asks the backup service about that user. Every failure gives true
     * after logging. This covers NoSuchMethodError from a framework whose IBackupManager lacks the
     * call, a missing hidden method and a null binder.
     */
    public static boolean isBackupServiceActive(Context context) {
        boolean isActive;

        try {
            Method getCurrentUserMethod = ActivityManager.class.getDeclaredMethod("getCurrentUser");
            Integer myUserId = (Integer) getCurrentUserMethod.invoke(null);
            LOGGER.debug("current uid:: {}", myUserId);

            if (getBackupManager(context).isBackupServiceActive(myUserId)) {
                isActive = true;
            } else {
                isActive = false;
            }
        } catch (NoSuchMethodError e) {
            LOGGER.error("Framework api:: isBackupSerivceActive() is only in L51 or above, e:: {}", e.toString());
            isActive = true;
        } catch (Exception e) {
            LOGGER.error(e.toString());
            isActive = true;
        }

        LOGGER.debug("isBackupServiceActive:: {}", isActive);

        return isActive;
    }

    /**
     * Compares this process's user id, from the hidden UserHandle.getIdentifier, with the
     * foreground user id, both fetched by reflection. Unlike isBackupServiceActive, any failure
     * gives false, as does a null id.
     */
    public static boolean isCurrentUser() {
        boolean isCurrent = false;

        try {
            Method getIdentifierMethod = UserHandle.class.getDeclaredMethod("getIdentifier");
            Method getCurrentUserMethod = ActivityManager.class.getDeclaredMethod("getCurrentUser");

            Integer myUserId = (Integer) getIdentifierMethod.invoke(android.os.Process.myUserHandle());
            Integer currentUserId = (Integer) getCurrentUserMethod.invoke(null);

            if (myUserId != null && myUserId.equals(currentUserId)) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }
        } catch (Exception e) {
            LOGGER.error(e.toString());
            isCurrent = false;
        }

        LOGGER.debug("is current user:: " + isCurrent);
        return isCurrent;
    }

    /**
     * Connected Wi-Fi gives true, and connected mobile data defers to the AppModel setting. No
     * network, a network not yet connected, or any other type such as Ethernet gives false.
     */
    public static boolean isNetworkAllowed(final Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        if (activeInfo == null) {
            return false;
        } else if ((activeInfo.getType() == ConnectivityManager.TYPE_WIFI) && (activeInfo.isConnected())) {
            return true;
        } else if ((activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) && (activeInfo.isConnected())) {
            return AppModel.get(context).isMobileNetworkAllowed();
        } else {
            return false;
        }
    }

    /**
     * Serial number 0 for this process's user counts as owner; any other number, or no
     * UserManager, gives false.
     */
    public static boolean isOwner(Context context) {
        boolean isOwner;

        UserManager mUm = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (mUm != null) {
            final long serialNumber = mUm.getSerialNumberForUser(android.os.Process.myUserHandle());
            if (serialNumber == 0) {
                isOwner = true;
            } else {
                isOwner = false;
            }
        } else {
            isOwner = false;
        }

        LOGGER.debug("is owner:: " + isOwner);
        return isOwner;
    }

    public static boolean isPackagePresent(Context context, String targetPackage) {
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(targetPackage, 0);
            ret = true;
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    public static boolean isRTL() {
        return isRTL(Locale.getDefault());
    }

    /**
     * Reads the direction of the first character of getDisplayName(), which is written in the
     * default display language, not in locale's own. With an English default, Arabic yields the
     * name Arabic, starting with A, so false; the no-argument form with a Hebrew default yields a
     * Hebrew name, so true.
     */
    public static boolean isRTL(Locale locale) {
        boolean isRTL = false;
        int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
            isRTL = true;
        }

        LOGGER.debug("locale:: " + locale);
        LOGGER.debug("is RTL:: " + isRTL);

        return isRTL;
    }

    /**
     * Sizes one array from the length at open time, cast to int, so the file must fit in a single
     * array. readFully throws if the file ends early, and the file is closed either way.
     */
    public static byte[] readFile(File filepath) throws java.io.IOException {
        byte[] buffer = null;
        java.io.RandomAccessFile f = new java.io.RandomAccessFile(filepath, "r");

        try {
            long longlen = f.length();
            int len = (int) longlen;

            buffer = new byte[len];

            f.readFully(buffer);
        } finally {
            f.close();
        }

        return buffer;
    }

    public static byte[] readFile(String filepath) throws java.io.IOException {
        return readFile(new File(filepath));
    }

    /**
     * Sets mode 644 (owner read-write, others read) and waits for chmod to finish. Its exit status
     * is unchecked and errors are only printed, so a failure goes unnoticed.
     */
    public static void setReadable(String path) {
        // The path is passed as a single argument so it cannot add further arguments
        String[] command = {"/system/bin/chmod", "644", path};
        Process p;
        try {
            p = Runtime.getRuntime().exec(command);
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void showNotification(Context c, int notifyId, Intent intent, String title, String tickerText, String text, int smallIconId, boolean ongoing, boolean autoClean) {
        NotificationManager notification = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(c);
        // Changes the caller's intent in place. A per-id action together with the per-id request
        // code keeps pending intents for different ids apart. FLAG_UPDATE_CURRENT lets a repeat
        // for one id replace the extras, and reposting that id replaces the notification.
        intent.setAction("actionstring" + notifyId);
        PendingIntent intentPending = PendingIntent.getActivity(c, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(smallIconId).setOngoing(ongoing).setAutoCancel(autoClean).setContentTitle(title).setContentText(text).setContentIntent(intentPending);
        if (tickerText != null) {
            builder.setTicker(tickerText);
        }
        notification.notify(notifyId, builder.build());
    }

    public static void writeFile(File filepath, byte[] buffer) throws java.io.IOException {
        java.io.FileOutputStream f = null;
        try {
            f = new java.io.FileOutputStream(filepath);
            f.write(buffer);
        } finally {
            if (f != null) {
                f.close();
            }
        }
    }

}
