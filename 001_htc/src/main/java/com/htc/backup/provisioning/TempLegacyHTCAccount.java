/*
 * Holds the one-time account that TempTokenTask builds for legacy restore: the social account
 * name, subtype and temporary token read from the authenticator's result bundle. The name and
 * subtype are null when the bundle lacks them.
 */
package com.htc.backup.provisioning;

public class TempLegacyHTCAccount {

	final HTCAccountProvisioningPresenter presenter;

	private String accountName;
	private String accountSubType;
	private String accountTempToken;

	TempLegacyHTCAccount(HTCAccountProvisioningPresenter presenter, String accountName, String accountSubType, String accountTempToken) {
		this.presenter = presenter;
		this.accountName = accountName;
		this.accountSubType = accountSubType;
		this.accountTempToken = accountTempToken;
	}

	String getAccountName() {
		return accountName;
	}

	String getAccountSubType() {
		return accountSubType;
	}

	/**
	 * TempTokenTask records this value with ManifestManager as the temporary account for restore.
	 */
	String getAccountTempToken() {
		return accountTempToken;
	}

	void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	void setAccountSubType(String accountSubType) {
		this.accountSubType = accountSubType;
	}

	void setAccountTempToken(String accountTempToken) {
		this.accountTempToken = accountTempToken;
	}

}
