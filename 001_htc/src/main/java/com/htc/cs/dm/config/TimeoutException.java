package com.htc.cs.dm.config;

/**
 * Thrown when a DM request or a wait for DM availability does not finish in time. Unchecked, so
 * waits that declare only InterruptedException can throw it.
 */
public class TimeoutException extends RuntimeException
{
	private static final long serialVersionUID = 1;

	public TimeoutException()
	{
		super();
	}

	public TimeoutException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
