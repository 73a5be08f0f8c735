/*
 * Installs APK files by calling PackageManager's installPackage method through reflection, after
 * an optional check that refuses to downgrade an installed package. installFromFilename reads the
 * archive's package name and version code and compares them with the installed package. It then
 * passes the file URI and an Observer to invokeInstall. The install result arrives later through
 * the Observer callback, and BlockingObserver lets a caller wait for it and read a success flag.
 * rc turns failure codes into short names for the debug logs.
 */
package com.htc.cs.backup.util;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The purpose of this class is to encapsulate the undocumented
 *  methods for installing a package.
 */
public class ApkInstaller {

static final Logger LOGGER = LoggerFactory.getLogger(ApkInstaller.class);

public ApkInstaller(Context context){

  this.context = context;
  packageManager = this.context.getPackageManager();
}

/**
 * Receives the install result from the package manager and only logs it, adding the package name
 * and reason when the debug flag is set.
 */
public static class Observer extends IPackageInstallObserver.Stub {

  @Override
  public void packageInstalled(String packageName, int returnCode) {
    if (returnCode != PackageManager.INSTALL_SUCCEEDED) {
        LOGGER.warn("Install failed");
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("Install failed:  {} {} ", packageName, rc(returnCode));
    } else {
        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)  LOGGER.debug("Install completed: {} ", packageName);
    }
  }
}

/**
 * Lets the calling thread block in waitForCompletion until packageInstalled runs on another
 * thread.
 */
public static class BlockingObserver extends Observer {

  @Override
  public void packageInstalled(String packageName, int returnCode) {
    super.packageInstalled(packageName, returnCode);
    if (returnCode == PackageManager.INSTALL_SUCCEEDED){
    success = true;
    }
    // Setting done and calling notify while holding the monitor makes sure a thread waiting in
    // waitForCompletion sees done as true when it wakes.
    synchronized(this){
      done = true;
      notify();
    }
  }

  public boolean waitForCompletion(){
    synchronized(this) {
    // The loop checks done again after each wakeup; an interrupt does not end the wait, because
    // the loop just goes back to waiting.
    while (!done){
        try {
      wait();
      } catch (InterruptedException e) {
      }
    }
    // Clearing done lets the same observer wait for a following install.
    done = false;
    return success;
    }
  }

  boolean done = false;
  boolean success = false;
}

/**
 * Maps an install return code to a name for logs; codes not listed give "rc: " plus the number, so
 * -9 gives "rc: -9".
 */
public static String rc(int returnCode){

  String reason;

    switch (returnCode) {
      case PackageManager.INSTALL_FAILED_ALREADY_EXISTS:
        //  F -1
        reason = "ALREADY_EXISTS";
        break;
      case PackageManager.INSTALL_FAILED_INVALID_APK:
        //  F -2
        reason = "INVALID_APK";
        break;
      case PackageManager.INSTALL_FAILED_INVALID_URI:
        //  F -3
        reason = "INVALID_URI";
        break;
      case PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE:
        //  F -4
        reason = "INSUFFICIENT_STORAGE";
        break;
      case PackageManager.INSTALL_FAILED_DUPLICATE_PACKAGE:
        //  F -5
        reason = "DUPLICATE_PACKAGE";
        break;
      case PackageManager.INSTALL_FAILED_NO_SHARED_USER:
        //  F -6
        reason = "NO_SHARED_USER";
        break;
      case PackageManager.INSTALL_FAILED_UPDATE_INCOMPATIBLE:
        //  F -7
        reason = "UPDATE_INCOMPATIBLE";
        break;
      case PackageManager.INSTALL_FAILED_SHARED_USER_INCOMPATIBLE:
        //  F -8
        reason = "SHARED_USER_INCOMPATIBLE";
        break;
      default:
        reason = "rc: " + returnCode;
        break;
    }

    return reason;
  }

  /**
   * Reads the package name from the APK file itself, not from installed packages, and returns an
   * empty string when the archive cannot be parsed.
   */
  public String getApkPackageName(String pathName) {
    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(pathName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
    String packageName ;

    if (packageInfo == null) {
      LOGGER.warn("No package info found for apk");
             if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("No package info found for apk {}", pathName);
           packageName = "";
    } else {
      packageName = packageInfo.packageName;
    }
    return packageName;
  }

  /**
   * Returns 0 when the archive cannot be parsed, which makes any installed version with a code
   * above 0 count as newer in installFromFilename.
   */
  public int getApkVersionCode(String pathName) {
    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(pathName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

    int versionCode;
      if (packageInfo == null) {
        LOGGER.warn("No package info found for apk");
              if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("No package info found for apk {} ", pathName);
        versionCode = 0;
      } else {
        versionCode = packageInfo.versionCode;
      }
    return versionCode;
  }

  /**
   * Gives the version code of the installed package, or 0 when it is not installed.
   */
  public int getPackageVersionCode(String packageName) {
      PackageInfo packageInfo = null;
      try {
        packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
      }
      catch (PackageManager.NameNotFoundException nnfe) {
        LOGGER.error("Unable to find info for package");
             if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("Unable to find info for package {}", packageName);
        }
      return packageInfo == null ? 0 : packageInfo.versionCode;
  }

  /**
   * With the default work directory the result is the app's files directory plus "/install".
   */
  public String getWorkDir(){
    return context.getFilesDir() + "/" + workDir;
  }

  public boolean installFromFilename(String pathName,
                                     Observer observer) {

    return installFromFilename(pathName, observer, false);
  }
  /**
   * Returns true when the install request was made without an exception, not when installation
   * finished; the outcome goes to the observer. Returns false when the file does not exist or the
   * downgrade check refuses it.
   */
  public boolean installFromFilename(String pathName,
                                     Observer observer,
                                     boolean force){
  boolean success = false;

     if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("Begin install:  {}", pathName);

    File file = new File(pathName);
  if (file.exists()) {
    String packageName = getApkPackageName(pathName);
      // With force false and the package already installed, an APK with a strictly lower version
      // code is refused: APK 5 against installed 7 returns false, while APK 7 against installed 7
      // goes on to reinstall.
      if (!force && isPackageInstalled(packageName)) {
        int apkVersion = getApkVersionCode(pathName);
        int packageVersion = getPackageVersionCode(packageName);
        if (apkVersion < packageVersion) {
          LOGGER.warn("Not installing package as installed version is newer");
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("Not installing package {} - installed version code is {}  and apk version code is {} ",
                               packageName, packageVersion, apkVersion);

                return false;
        }
      }
    try {
      // A null observer falls back to the shared DEFAULT_OBSERVER, which only logs.
      if (observer == null) {
        invokeInstall(file, DEFAULT_OBSERVER);
      } else {
        invokeInstall(file, observer);
      }
      success = true;
    } catch (Exception  e) {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.error("Failure requesting install of package {}", e);
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("Failure requesting install of {}", pathName);
    }
  }
  return success;
}

/**
 * getDeclaredMethod searches only the runtime class of the PackageManager, not its superclasses.
 * The call passes INSTALL_REPLACE_EXISTING so an existing package is replaced. Lookup and
 * invocation failures are thrown to the caller, which in installFromFilename leaves success false.
 */
protected void invokeInstall(File file, Observer observer)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {

        Method method = packageManager.getClass().getDeclaredMethod("installPackage", INSTALL_PARAMETER_TYPES);
        method.invoke(packageManager, Uri.fromFile(file), observer, PackageManager.INSTALL_REPLACE_EXISTING, "com.android.packageinstaller");
}


/**
 * A successful info lookup means the package is installed; flags 0 ask for no extra data.
 */
public boolean isPackageInstalled(String packageName) {
  try {
    packageManager.getPackageInfo(packageName, 0);
    return true;
  } catch (PackageManager.NameNotFoundException e) {
    return false;
  }
}

public void setWorkDir(String workDir) {
  this.workDir = workDir;
}

private Context context;

/**
 * Taken from the context once in the constructor and used by every lookup and install.
 */
PackageManager packageManager;

private String workDir = WORK_DIR;

private static final String WORK_DIR = "install";
public static final int INSTALL_SUCCEEDED= 1;

// Private and protected constants
private static Class<?>[] INSTALL_PARAMETER_TYPES =
        new Class<?>[] {
            Uri.class,
            IPackageInstallObserver.class,
            int.class,
            String.class
        };

/**
 * Shared by all installs that pass no observer.
 */
private static final Observer DEFAULT_OBSERVER = new Observer();

}
