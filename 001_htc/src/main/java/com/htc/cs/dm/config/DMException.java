package com.htc.cs.dm.config;

/**
 * Base exception for DM operations, carrying the code of the failed operation.
 */
public abstract class DMException extends Exception
{
	/**
	 * @see Serializable
	 */
	private static final long serialVersionUID = 1;
	
	/** The op code */
	private int			opCode;
	
	/**
	 * @param opCode
	 *            - the op code
	 * @param message
	 *            - the detail message
	 */
	public DMException(int opCode, String message)
	{
		super(message);
		// Subclasses fix this code (201 unavailable, 202 unauthorized), so callers can branch on
		// getOpCode() without checking the exception type.
		this.opCode = opCode;
	}
	
	/**
	 * Get the op code
	 * 
	 * @return the op code
	 */
	public int getOpCode()
	{
		return opCode;
	}
}
