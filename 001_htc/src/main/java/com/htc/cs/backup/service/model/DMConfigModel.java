package com.htc.cs.backup.service.model;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the backup and restore settings as one shared object, filled with the defaults below.
 * Jackson drops JSON keys that match no property, so a config carrying extra keys still binds and
 * those keys are lost without notice.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DMConfigModel {
	private static final Logger LOGGER = LoggerFactory.getLogger(DMConfigModel.class);

	/**
	 * Package names are comma-separated with no spaces. getDefaultExcludedPackages always returns
	 * this constant, even after setExcludePackages has replaced the current list.
	 */
	private static final String DEFAULT_EXCLUDED_PACKAGES = "com.google.android.googlequicksearchbox,com.dropbox.android," +
			"com.htc.cloudstorage.dropbox,com.htc.dropbox.glrplugin," +
			"com.htc.backup,com.google.android.backup,com.android.backupconfirm," +
			"com.htc.cs,com.htc.android.oobeenabler," + 
			"com.htc.aurora,com.android.vending";

	private boolean apkBackupEnabled = true;
	private int apkRestoreNetworkRetries = 128;
	private boolean apkStateBackupEnabled = false;
	/**
	 * These products are computed in int and then widened to long. 24*60*60*1000 = 86,400,000 and
	 * 7*24*60*60*1000 = 604,800,000 both fit under Integer.MAX_VALUE (2,147,483,647). A four-week
	 * product, 2,419,200,000, would wrap to a negative value, so write any larger constant with an
	 * L suffix.
	 */
	private long backupInterval = 24 * 60 * 60 * 1000; // 24 hours
	private long backupRetryInterval = 6 * 60 * 60 * 1000; // 6 hours
	private long backupTimeout = 5 * 60 * 1000; // 5 minutes
	private long backupUnsuccessfulNotificationInterval = 7 * 24 * 60 * 60 * 1000; // 1 week
	private long backupPromotionNotificationInterval = 7 * 24 * 60 * 60 * 1000; // 1 week
	private String baseUri = "https://backup.example/";
	/**
	 * Stays null until setCloudStorageSolution assigns it, so callers of the getter must handle
	 * null.
	 */
	private String cloudStorageSolution = null;
	private String excludePackages = DEFAULT_EXCLUDED_PACKAGES;
	private boolean htcAccountRequired = true;
	/**
	 * Jackson reads this flag from the key "isBackupOverCellularNetworkEnabled", not from the
	 * field name. Changing the annotation value changes which JSON key sets it.
	 */
	@JsonProperty("isBackupOverCellularNetworkEnabled")
	private boolean BackupOverCellularNetworkEnabled = true;
	/**
	 * 52,500,000 bytes is about 50.07 MiB (52,500,000 / 1,048,576).
	 */
	private long maxApkByteSize = 52500000L;
	private int maxBackupRetries = 3;
	private int minBackupVersionCode = 0;
	private int minRestoreVersionCode = 0;
	private int networkAvailabilityRetries = 1;
	private long networkAvailabilityTimeout = 2 * 60 * 1000; // 2 minutes
	private boolean optInBackupDefault = false;
	private int pluggedMinPowerLevel = 0; // no minimal limit
	private long restoreStepTimeout = 5 * 60 * 1000; // 5 minutes
	private String skipAccountRestore = "com.google";
	/**
	 * Both power levels are battery percentages. While charging, the default 0 sets no floor. On
	 * battery, the default requires at least 20.
	 */
	private int unpluggedMinPowerLevel = 20; // 20 percent
	private boolean BILoggingEnabled = true;
	
	/**
	 * This value is never read from the JSON body. Jackson fills it from the injectable value
	 * registered under "configID", and setConfigID can replace it afterwards.
	 */
	@JacksonInject("configID") @JsonIgnore
	private String configID;
	
	// DM Metrics
	private long contextualIntervalWaiting = 24 * 60 * 60 * 1000; // 1 day
	private long contextualInterval = 7 * 24 * 60 * 60 * 1000; // 1 week
	private String stableHostAddress = "http://www.example";
	private int contextualNotificationMaxRetries = 3;
	
	private long restoreSmsContactsPerPkgTimeout = 3 * 60 * 1000; // 3 minutes
	
	// vdisk upload setting
	private boolean vdiskHttpsUpload = true;
	private boolean vdiskDebugMode = false;
	/**
	 * The two vdisk timeouts use different units. The socket timeout is in milliseconds (120,000)
	 * and the response timeout is in seconds (20). Check the suffix before overriding either one.
	 */
	private int	vdiskUploadSocketTimeoutMS = 2 * 60 * 1000; // 120s
	private int	vdiskUploadResponseTimeoutS = 20; // 20s
	
	/**
	 * This is 30,000 ms, held in an int unlike the long timeouts. The largest value it can hold is
	 * 2,147,483,647 ms, about 24.8 days.
	 */
	private int restoreProgressTimeout = 30 * 1000; // 30s
	
	// restore sms/contact timeout for pkg 
	private long maxRestoreSmsContactTimeout = 30 * 60 * 1000; // 30 minutes
	
	// Singleton instance
	private static DMConfigModel instance = null;
	static {
		// Runs once, during class initialization. It creates the only instance before any caller
		// can reach getInstance, and while instance is still null, so the constructor check
		// passes.
		instance = new DMConfigModel();
	}
	
	/**
	 * Get DM config model instance
	 * @return DM config model
	 */
	public static DMConfigModel getInstance() {
		if (null == instance) {
			throw new IllegalStateException("DMConfigModel instance is null");
		}
		return instance;
	}

	/**
	 * Constructor of DMConfigModel, accessible only for singleton pattern
	 */
	private DMConfigModel() {
		// The static initializer is the only caller that finds instance null. Any later
		// construction, including one made through reflection, throws here, so every getter and
		// setter works on the single shared object.
		if (null != instance) {
			throw new IllegalStateException("Only one DMConfigModel instance may be created");
		}
		LOGGER.debug("create new DMConfigModel");
	}

	/**
	 * Is apk backup enabled?
	 * @return if enabled
	 */
	public boolean isApkBackupEnabled() {
		return this.apkBackupEnabled;
	}

	/**
	 * Get apk-stage restore retry mechanism number of retries
	 * @return number of retries
	 */
	public int getApkRestoreNetworkRetries() {
		return this.apkRestoreNetworkRetries;
	}

	/**
	 * Is apk state backup enabled?
	 * @return if enabled
	 */
	public boolean isApkStateBackupEnabled() {
		return this.apkStateBackupEnabled;
	}

	/**
	 * Get backup interval, in ms
	 * @return backup interval
	 */
	public long getBackupInterval() {
		return this.backupInterval;
	}

	/**
	 * Get backup promotion notification interval, in ms
	 * @return backup promotion notification interval
	 */
	public long getBackupPromotionNotificationInterval() {
		return this.backupPromotionNotificationInterval;
	}

	/**
	 * Get backup unsuccessfully backed-up notification interval, in ms
	 * @return backup unsuccessfully backed-up notification interval
	 */
	public long getBackupUnsuccessfulNotificationInterval() {
		return backupUnsuccessfulNotificationInterval;
	}

	/**
	 * Get backup retry interval, in ms
	 * @return backup retry interval
	 */
	public long getBackupRetryInterval() {
		return this.backupRetryInterval;
	}

	/**
	 * Get backup timeout, in ms
	 * @return backup timeout
	 */
	public long getBackupTimeout() {
		return this.backupTimeout;
	}

	/**
	 * Get base uri of backup server
	 * @return base uri
	 */
	public String getBaseUri() {
		return this.baseUri;
	}

	/**
	 * Returns null unless setCloudStorageSolution has assigned a value.
	 */
	public String getCloudStorageSolution() {
		return this.cloudStorageSolution;
	}

	/**
	 * Get packages to be excluded from backup
	 * @return packages
	 */
	public String getExcludePackages() {
		return this.excludePackages;
	}
	
	/**
	 * Is htc account required when backup?
	 * @return if required
	 */
	public boolean isHtcAccountRequired() {
		return this.htcAccountRequired;
	}

	/**
	 * Get max apk size for backup, beyond which apk won't be backed up
	 * @return max apk size
	 */
	public long getMaxApkByteSize() {
		return this.maxApkByteSize;
	}

	/**
	 * Get max number of retries for a single backup session 
	 * @return max number of retries
	 */
	public int getMaxBackupRetries() {
		return this.maxBackupRetries;
	}

	/**
	 * Get minimum version code to be backed up 
	 * @return minimum version code
	 */
	public int getMinBackupVersionCode() {
		return this.minBackupVersionCode;
	}

	/**
	 * Get minimum version code to be restored 
	 * @return minimum version code
	 */
	public int getMinRestoreVersionCode() {
		return this.minRestoreVersionCode;
	}

	/**
	 * Get max number of network availability retries
	 * @return max number of retries
	 */
	public int getNetworkAvailabilityRetries() {
		return this.networkAvailabilityRetries;
	}

	/**
	 * Get network availability timeout in ms 
	 * @return network availability timeout
	 */
	public long getNetworkAvailabilityTimeout() {
		return this.networkAvailabilityTimeout;
	}

	/**
	 * Is optIn default set to true?
	 * @return if true
	 */
	public boolean isOptInBackupDefault() {
		return this.optInBackupDefault;
	}

	/**
	 * Get min power level to start a backup when the device is charging
	 * @return min power level
	 */
	public int getPluggedMinPowerLevel() {
		return this.pluggedMinPowerLevel;
	}

	/**
	 * Get restore step timeout
	 * @return restore step timeout
	 */
	public long getRestoreStepTimeout() {
		return this.restoreStepTimeout;
	}

	/**
	 * Get package from which account restore should be skipped
	 * @return skipped package
	 */
	public String getSkipAccountRestore() {
		return this.skipAccountRestore;
	}

	/**
	 * Get min power level to start a backup when the device is discharging 
	 * @return min power level
	 */
	public int getUnpluggedMinPowerLevel() {
		return this.unpluggedMinPowerLevel;
	}

	/**
	 * Set apk backup enabled?
	 * @param b boolean value of apkbackup enabled
	 */
	public void setApkBackupEnabled(final boolean b) {
		// The setters store values exactly as given. Zero, negative or out-of-range numbers are
		// not rejected here.
		this.apkBackupEnabled = b;
	}

	/**
	 * Set number of apk-stage restore network extra retries
	 * @param maxRetries max number of apk retries
	 */
	public void setApkRestoreNetworkRetries(final int maxRetries) {
		this.apkRestoreNetworkRetries = maxRetries;
	}

	/**
	 * Set apk state backup enabled?
	 * @param b boolean value of apk state backup enabled
	 */
	public void setApkStateBackupEnabled(final boolean b) {
		this.apkStateBackupEnabled = b;
	}

	/**
	 * Set backup interval
	 * @param ms backup interval, in ms
	 */
	public void setBackupInterval(final long ms) {
		this.backupInterval = ms;
	}

	/**
	 * Set backup promotion notification interval
	 * @param ms backup promotion notification interval, in ms
	 */
	public void setBackupPromotionNotificationInterval(final long ms) {
		this.backupPromotionNotificationInterval = ms;
	}

	/**
	 * Set unsuccessful backup notification interval
	 * @param ms unsuccessful backup notification interval, in ms 
	 */
	public void setBackupUnsuccessfulNotificationInterval(final long ms) {
		this.backupUnsuccessfulNotificationInterval = ms;
	}

	/**
	 * Set backup retry interval
	 * @param ms backup retry interval, in ms
	 */
	public void setBackupRetryInterval(final long ms) {
		this.backupRetryInterval = ms;
	}

	/**
	 * Set backup timeout
	 * @param ms backup timeout, in ms
	 */
	public void setBackupTimeout(final long ms) {
		this.backupTimeout = ms;
	}

	/**
	 * Set base uri of backup server
	 * @param url base uri of backup server
	 */
	public void setBaseUri(final String url) {
		this.baseUri = url;
	}

	/**
	 * Set cloud storage solution package
	 * @param cloudStroageSolution cloud storage solution package
	 */
	public void setCloudStorageSolution(final String cloudStroageSolution) {
		this.cloudStorageSolution = cloudStroageSolution;
	}

	/**
	 * Set exclude packages
	 * @param pkgs exclude package names
	 */
	public void setExcludePackages(final String pkgs) {
		this.excludePackages = pkgs;
	}
	
	/**
	 * Is htc account required when backup?
	 * @param b is htc account required
	 */
	public void setHtcAccountRequired(final boolean b) {
		this.htcAccountRequired = b;
	}

	/**
	 * Set maximum size of an APK file to be backed up
	 * @param b apk size limit
	 */
	public void setMaxApkByteSize(final long b) {
		this.maxApkByteSize = b;
	}
	
	/**
	 * Set max retries for single backup session
	 * @param r max number of backup retries
	 */
	public void setMaxBackupRetries(final int r) {
		this.maxBackupRetries = r;
	}

	/**
	 * Set minimum version code, filter out apk with lower version code
	 * @param v minimum version code
	 */
	public void setMinBackupVersionCode(final int v) {
		this.minBackupVersionCode = v;
	}

	/**
	 * Set minimum version code, filter out apk with lower version code
	 * @param v minimum version code
	 */
	public void setMinRestoreVersionCode(final int v) {
		this.minRestoreVersionCode = v;
	}

	/**
	 * Set max network availability retries
	 * @param r max retries
	 */
	public void setNetworkAvailabilityRetries(final int r) {
		this.networkAvailabilityRetries = r;
	}

	/**
	 * Set network availability timeout
	 * @param ms network availability timeout, in ms
	 */
	public void setNetworkAvailabilityTimeout(final long ms) {
		this.networkAvailabilityTimeout = ms;
	}

	/**
	 * Set optIn default
	 * @param b optIn default value
	 */
	public void setOptInBackupDefault(final boolean b) {
		this.optInBackupDefault = b;
	}

	/**
	 * Set min power level (percentage) to start a backup when device is charging
	 * @param level min power level to start contextual backup 
	 */
	public void setPluggedMinPowerLevel(final int level) {
		this.pluggedMinPowerLevel = level;
	}

	/**
	 * Set restore step timeout 
	 * @param ms restore step timeout, in ms
	 */
	public void setRestoreStepTimeout(final long ms) {
		this.restoreStepTimeout = ms;
	}

	/**
	 * Set skip account restore package name
	 * @param s skip account restore package name
	 */
	public void setSkipAccountRestore(final String s) {
		this.skipAccountRestore = s;
	}

	/**
	 * Set min power level (percentage) to start a backup when device is discharging
	 * @param level min power level to start contextual backup
	 */
	public void setUnpluggedMinPowerLevel(final int level) {
		this.unpluggedMinPowerLevel = level;
	}

	/**
	 * Is backup over cellular network enabled? 
	 * @return boolean	true if over cellular network should be enable backup, otherwise false
	 */
	public boolean isBackupOverCellularNetworkEnabled() {
		return this.BackupOverCellularNetworkEnabled;
	}

	/**
	 * Set cellular network can be used.
	 * @param flag if use cellular network, true if can be used, otherwise cannot be used.
	 */
	public void setBackupOverCellularNetworkEnabled(final boolean flag) {
		// An override key of "BackupOverCellularNetworkEnabled" reaches this setter through the
		// binding's name match. The key "isBackupOverCellularNetworkEnabled" does not.
		this.BackupOverCellularNetworkEnabled = flag;
	}

	/**
	 * Set BI log enabled or not
	 * @param flag if use BI logging, true if can be used, otherwise cannot be used.
	 */
	public void setBILoggingEnabled(final boolean flag){
		this.BILoggingEnabled = flag;
	}
	
	/**
	 * Is BI log enabled
	 * @return boolean	true if BI logging is enabled, otherwise false 
	 */
	public boolean isBILoggingEnabled(){
		return this.BILoggingEnabled;
	}

	public String getConfigID() {
		return configID;
	}

	/**
	 * An override key of "configID" also reaches this setter, replacing the injected value.
	 */
	public void setConfigID(final String configID) {
		this.configID = configID;
	}

	/**
	 * Retrieve contextual waiting interval in milliseconds
	 * @return the contextual waiting interval
	 */
	public long getContextualIntervalWaiting() {
		return contextualIntervalWaiting;
	}

	/**
	 * Set contextual waiting interval
	 * @param contextualIntervalWaiting the contextual waiting interval, in milliseconds
	 */
	public void setContextualIntervalWaiting(final long contextualIntervalWaiting) {
		this.contextualIntervalWaiting = contextualIntervalWaiting;
	}

	/**
	 * Retrieve contextual interval in milliseconds
	 * @return the contextual interval
	 */
	public long getContextualInterval() {
		return contextualInterval;
	}

	/**
	 * Set contextual interval
	 * @param contextualInterval the contextual interval, in milliseconds
	 */
	public void setContextualInterval(final long contextualInterval) {
		this.contextualInterval = contextualInterval;
	}

	/**
	 * Retrieve the stable host address
	 * @return the stable host address
	 */
	public String getStableHostAddress() {
		return stableHostAddress;
	}

	/**
	 * Set the stable host address
	 * @param stableHostAddress the stable host address
	 */
	public void setStableHostAddress(final String stableHostAddress) {
		this.stableHostAddress = stableHostAddress;
	}

	/**
	 * Retrieve the maximum retry number of contextual messages
	 * @return the maximum retry number of contextual messages
	 */
	public int getContextualNotificationMaxRetries() {
		return contextualNotificationMaxRetries;
	}

	/**
	 * Set the maximum retry number of contextual messages
	 * @param contextualNotificationMaxRetries the maximum retry number of contextual messages
	 */
	public void setContextualNotificationMaxRetries(final int contextualNotificationMaxRetries) {
		this.contextualNotificationMaxRetries = contextualNotificationMaxRetries;
	}

	/**
	 * @return the restoreSmsContactsPerPkgTimeout
	 */
	public long getRestoreSmsContactsPerPkgTimeout() {
		return restoreSmsContactsPerPkgTimeout;
	}

	/**
	 * @param restoreSmsContactsPerPkgTimeout the restoreSmsContactsPerPkgTimeout to set
	 */
	public void setRestoreSmsContactsPerPkgTimeout(long restoreSmsContactsPerPkgTimeout) {
		this.restoreSmsContactsPerPkgTimeout = restoreSmsContactsPerPkgTimeout;
	}
	
	/**
	 * Is vdisk https upload enabled
	 * @return true if vdisk https upload is enabled
	 */
	public boolean isVdiskHttpsUpload() {
		return this.vdiskHttpsUpload;
	}

	/**
	 * Set vdisk https upload
	 * @param enabled true if use vdisk https upload
	 */
	public void setVdiskHttpsUpload(boolean enabled) {
		this.vdiskHttpsUpload = enabled;
	}

	/**
	 * @return the vdiskDebugMode
	 */
	public boolean isVdiskDebugMode() {
		return vdiskDebugMode;
	}

	/**
	 * @param vdiskDebugMode the vdiskDebugMode to set
	 */
	public void setVdiskDebugMode(boolean vdiskDebugMode) {
		this.vdiskDebugMode = vdiskDebugMode;
	}

	/**
	 * @return the vdiskUploadSocketTimeoutMS
	 */
	public int getVdiskUploadSocketTimeoutMS() {
		return vdiskUploadSocketTimeoutMS;
	}

	/**
	 * @param vdiskUploadSocketTimeoutMS the vdiskUploadSocketTimeoutMS to set
	 */
	public void setVdiskUploadSocketTimeoutMS(int vdiskUploadSocketTimeoutMS) {
		this.vdiskUploadSocketTimeoutMS = vdiskUploadSocketTimeoutMS;
	}

	
	/**
	 * @return the vdiskUploadResponseTimeoutS
	 */
	public int getVdiskUploadResponseTimeoutS() {
		return vdiskUploadResponseTimeoutS;
	}

	/**
	 * 
	 * @param vdiskUploadResponseTimeoutS  the vdiskUploadResponseTimeoutS in second
	 */
	public void setVdiskUploadResponseTimeoutS(int vdiskUploadResponseTimeoutS) {
		this.vdiskUploadResponseTimeoutS = vdiskUploadResponseTimeoutS;
	}

	/**
	 * 
	 * @return the restoreProgressTimeout 
	 */
	public int getRestoreProgressTimeout() {
		return restoreProgressTimeout;
	}
	
	/**
	 * 
	 * @param restoreProgressTimeout the restoreProgressTimeout to set
	 */
	public void setRestoreProgressTimeout(int restoreProgressTimeout) {
		this.restoreProgressTimeout = restoreProgressTimeout;
	}
	
	/**
	 * @return the maximum timeout period of restore sms/contact per pkg
	 */
	public long getMaxRestoreSmsContactTimeout() {
		return maxRestoreSmsContactTimeout;
	}

	/**
	 * @param timeoutMS the maximum timeout period of restore sms/contact per pkg.
	 */
	public void setMaxRestoreSmsContactTimeout(long timeoutMS) {
		this.maxRestoreSmsContactTimeout = timeoutMS;
	}
	
	/**
	 * to return default excluded packages
	 * @return default excluded packages
	 */
	public static String getDefaultExcludedPackages() {
		// This is static and returns the constant, not the current excludePackages, so overrides
		// never change it.
		return DEFAULT_EXCLUDED_PACKAGES;
	}

	/**
	 * Lists every field, including baseUri and configID. The binding logs this string at info
	 * level both before and after applying overrides.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DMConfigModel [apkbackupEnabled=")
				.append(apkBackupEnabled).append(", apkRestoreNetworkRetries=")
				.append(apkRestoreNetworkRetries)
				.append(", apkStateBackupEnabled=")
				.append(apkStateBackupEnabled).append(", backupInterval=")
				.append(backupInterval).append(", backupRetryInterval=")
				.append(backupRetryInterval).append(", backupTimeout=")
				.append(backupTimeout)
				.append(", backupUnsuccessfulNotificationInterval=")
				.append(backupUnsuccessfulNotificationInterval)
				.append(", backupPromotionNotificationInterval=")
				.append(backupPromotionNotificationInterval).append(", baseUri=")
				.append(baseUri).append(", cloudStorageSolution=")
				.append(cloudStorageSolution).append(", excludePackages=")
				.append(excludePackages).append(", htcAccountRequired=")
				.append(htcAccountRequired)
				.append(", BackupOverCellularNetworkEnabled=")
				.append(BackupOverCellularNetworkEnabled)
				.append(", maxApkByteSize=").append(maxApkByteSize)
				.append(", maxBackupRetries=").append(maxBackupRetries)
				.append(", minBackupVersionCode=").append(minBackupVersionCode)
				.append(", minRestoreVersionCode=")
				.append(minRestoreVersionCode)
				.append(", networkAvailabilityRetries=")
				.append(networkAvailabilityRetries)
				.append(", networkAvailabilityTimeout=")
				.append(networkAvailabilityTimeout)
				.append(", optInBackupDefault=").append(optInBackupDefault)
				.append(", pluggedMinPowerLevel=").append(pluggedMinPowerLevel)
				.append(", restoreStepTimeout=").append(restoreStepTimeout)
				.append(", skipAccountRestore=").append(skipAccountRestore)
				.append(", unpluggedMinPowerLevel=")
				.append(unpluggedMinPowerLevel).append(", BILoggingEnabled=")
				.append(BILoggingEnabled).append(", configID=")
				.append(configID).append(", contextualIntervalWaiting=")
				.append(contextualIntervalWaiting)
				.append(", contextualInterval=").append(contextualInterval)
				.append(", stableHostAddress=").append(stableHostAddress)
				.append(", contextualNotificationMaxRetries=")
				.append(contextualNotificationMaxRetries)
				.append(", restoreSmsContactsPerPkgTimeout=")
				.append(restoreSmsContactsPerPkgTimeout)
				.append(", vdiskHttpsUpload=").append(vdiskHttpsUpload)
				.append(", vdiskDebugMode=").append(vdiskDebugMode)
				.append(", vdiskUploadSocketTimeoutMS=")
				.append(vdiskUploadSocketTimeoutMS)
				.append(", vdiskUploadResponseTimeoutS=")
				.append(vdiskUploadResponseTimeoutS)
				.append(", restoreProgressTimeout=")
				.append(restoreProgressTimeout)
				.append(", maxRestoreSmsContactTimeout=")
				.append(maxRestoreSmsContactTimeout).append("]");
		return builder.toString();
	}
}
