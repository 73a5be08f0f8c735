/*
 * Holds shared string keys for account types, auth token types, broadcast action names and bundle
 * option names. AccountUtil in this package reads several of them when it builds requests and
 * parses auth token results.
 */
package com.htc.cn.authenticator;

public class AccountConstants
{
	// Account types
	public static final String CN_HTC_CLOUD_ACCOUNT_TYPE = "com.htc.cn.cloud";
    public static final String CN_VIRTUAL_AUTHTOKEN_TYPE = "com.htc.cn.virtual";
    public static final String CN_SOCIAL_AUTHTOKEN_TYPE = "com.htc.cn.social";
	public static final String HTC_ACCOUNT_TYPE = "com.htc.cs";    
    public static final String HTC_DEFAULT_AUTHTOKEN_TYPE = "default";

    //Social Account authTokenType
    public static final String CN_SYSTEM_QQ_AUTHTOKEN_TYPE = CN_SOCIAL_AUTHTOKEN_TYPE + ".qq";
	/**
	 * Built from the social prefix, so this evaluates to "com.htc.cn.social.weibo", just as the QQ
	 * type above evaluates to "com.htc.cn.social.qq".
	 */
	public static final String CN_SYSTEM_WEIBO_AUTHTOKEN_TYPE = CN_SOCIAL_AUTHTOKEN_TYPE + ".weibo";
    
	// Cloud authTokenType
	public static final String CN_HTC_CLOUD_BAIDU_AUTHTOKEN_TYPE = CN_HTC_CLOUD_ACCOUNT_TYPE + ".baidu";
	
	// Account changed action
	public static final String VIRTUAL_ACCOUNT_ADDED = "com.htc.cn.virtual.ACCOUNT_ADDED";
	/**
	 * Each virtual action name is the virtual token type "com.htc.cn.virtual" followed by an event
	 * suffix. The social actions below follow the same pattern with their social token types, for
	 * example "com.htc.cn.social.qq" plus ".ACCOUNT_ADDED".
	 */
	public static final String VIRTUAL_ACCOUNT_REMOVED = "com.htc.cn.virtual.ACCOUNT_REMOVED";
	public static final String VIRTUAL_ACCOUNT_CHANGED = "com.htc.cn.virtual.ACCOUNT_CHANGED";
	public static final String VIRTUAL_TOKEN_RENEWED = "com.htc.cn.virtual.TOKEN_RENEWED";
	//Social Accounts
	public static final String SYSTEM_QQ_ACCOUNT_ADDED = "com.htc.cn.social.qq.ACCOUNT_ADDED";
	public static final String SYSTEM_QQ_ACCOUNT_REMOVED = "com.htc.cn.social.qq.ACCOUNT_REMOVED";
	public static final String SYSTEM_QQ_ACCOUNT_CHANGED = "com.htc.cn.social.qq.ACCOUNT_CHANGED";
	public static final String SYSTEM_QQ_TOKEN_RENEWED = "com.htc.cn.social.qq.TOKEN_RENEWED";
	
	public static final String SYSTEM_WEIBO_ACCOUNT_ADDED = "com.htc.cn.social.weibo.ACCOUNT_ADDED";
	public static final String SYSTEM_WEIBO_ACCOUNT_REMOVED = "com.htc.cn.social.weibo.ACCOUNT_REMOVED";
	public static final String SYSTEM_WEIBO_ACCOUNT_CHANGED = "com.htc.cn.social.weibo.ACCOUNT_CHANGED";
	public static final String SYSTEM_WEIBO_TOKEN_RENEWED = "com.htc.cn.social.weibo.TOKEN_RENEWED";
	
	// Additional information for auth token request
	public static final String USER_EMAIL = "user_email";
	/**
	 * USER_EMAIL, IS_PRIMARY, UID_CHANGED and TOKEN_EXPIRES name the extras that
	 * AccountUtil.getAuthToken copies from the authenticator's result bundle into an AuthToken.
	 */
	public static final String IS_PRIMARY = "is_primary";
	public static final String UID_CHANGED = "uid_changed";
	public static final String TOKEN_RENEWED = "token_renewed";
	public static final String TOKEN_EXPIRES = "token_expires";

	public static final String CALLER_VERIFY_SERVICE = "com.htc.cn.virtual.callerverify.service";
	
	// in/output parameter 
	public static final String OPTION_INVALIDATE_TOKEN = "invalidateToken";
	public static final String OPTION_QUERY_ONLY = "queryOnly";
	/**
	 * AccountUtil's session-aware getAuthToken stores its session id under this key, creating the
	 * options bundle when none was given.
	 */
	public static final String OPTION_SESSION_ID = "session_id";
	
	public static final String OPTION_APP = "app";
	
	//account request type
	public static final String REQUEST_TYPE_QQ ="signInQQ";
	public static final String REQUEST_TYPE_WEIBO ="signInSina";
}
