/*
 * Callback given to AccountUtil.registerBroadcastReceiver; it receives an action name.
 */
package com.htc.cn.authenticator;

public interface IAccountBroadcastListener {
	public abstract void onAccountAction(String action);
}
