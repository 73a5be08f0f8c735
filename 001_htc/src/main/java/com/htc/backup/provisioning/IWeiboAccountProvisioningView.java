/*
 * Callbacks that report whether adding the Weibo account for backup storage failed or succeeded.
 */
package com.htc.backup.provisioning;

public interface IWeiboAccountProvisioningView {
    
    /**
     * provisioning failed
     */
    void onAddWeiboAccountFailure();
    
    /**
     * provisioning succeeded
     */
    void onAddWeiboAccountSuccess();
}
