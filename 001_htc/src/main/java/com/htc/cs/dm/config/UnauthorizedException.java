package com.htc.cs.dm.config;

import android.annotation.SuppressLint;

/**
 * Thrown when the process is not authorized to access its configuration.
 */
public class UnauthorizedException extends DMException
{
	/**
	 * @see Serializable
	 */
	private static final long	serialVersionUID	= 1;
	
	/**
	 * The not authorized code
	 */
	private int		authCode;
	
	/**
	 * The not authorized reasons
	 */
	private String	authDataJson;
	
	/** See {@link DMException#DMException(int, String)} */
	public UnauthorizedException(int authCode, String authDataJson, String message)
	{
		// Op code 202 marks authorization failures and keeps them apart from
		// UnavailableException's 201.
		super(202, message);
		this.authCode = authCode;
		this.authDataJson = authDataJson;
	}
	
	/**
	 * Get the authorization code
	 * 
	 * @return the not authorized code
	 */
	public int getAuthorizationCode()
	{
		return authCode;
	}
	
	/**
	 * Get the not authorized reasons as JSON.
	 * 
	 * @return the not authorized reasons JSON object representation
	 */
	public String getAuthorizationDataJson()
	{
		return authDataJson;
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public String toString()
	{
		// Only the class name, code and message are printed. The authorization JSON stays out of
		// the string and is read through getAuthorizationDataJson().
		return String.format("<%s: authCode=%d, message=[%s]>", getClass().getName(),
				authCode, getMessage());
	}
}
