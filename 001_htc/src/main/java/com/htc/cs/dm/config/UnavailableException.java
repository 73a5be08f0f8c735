package com.htc.cs.dm.config;

import android.annotation.SuppressLint;

/**
 * Thrown when the configuration is unavailable.
 */
public class UnavailableException extends DMException
{
	/**
	 * @see Serializable
	 */
	private static final long	serialVersionUID	= 1;
	
	/**
	 * The unavailable reason code
	 */
	private int		reasonCode;
	
	/**
	 * The unavailable reasons
	 */
	private String	reasonJson;
	
	/** See {@link DMException#DMException(int, String)} */
	public UnavailableException(int reasonCode, String reasonJson, String message)
	{
		// Op code 201 marks an unavailable configuration and keeps it apart from
		// UnauthorizedException's 202.
		super(201, message);
		this.reasonCode = reasonCode;
		this.reasonJson = reasonJson;
	}
	
	/**
	 * Get the reason code.
	 * 
	 * @see #getReasonJson()
	 * 
	 * @return the unavailable reason code
	 */
	public int getReasonCode()
	{
		return reasonCode;
	}
	
	/**
	 * Get the unavailable reasons as JSON.
	 * 
	 * @see #getReasonCode()
	 * 
	 * @return the unavailable reasons JSON object representation
	 */
	public String getReasonJson()
	{
		return reasonJson;
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public String toString()
	{
		// The reason JSON stays out of the string; read it through getReasonJson() when the code
		// alone is not enough.
		return String.format("<%s: reasonCode=%d, message=[%s]>", getClass().getName(),
				reasonCode, getMessage());
	}
}
