/*
 * Plain holder filled by AccountUtil.getAuthToken with either the token fields or, when user input
 * is needed, only intent.
 */
package com.htc.cn.authenticator;

import android.content.Intent;

public class AuthToken {
	public String email;
	public String uid;
	public boolean isPrimary;
	public boolean uidChanged;
	public String token;
	public Intent intent;
	public boolean tokenRenewed;
	public String expires;
}
