package com.htc.cs.dm.config;

import com.htc.cs.util.service.ServiceTask;

/**
 * Thrown by ConfigManagerFuture.getResult when the request was cancelled or the waiting thread was
 * interrupted; the cause tells the two apart.
 */
public class OperationCanceledException extends DMException
{
	private static final long serialVersionUID = 1;

	public OperationCanceledException(String message, Throwable cause)
	{
		// Same op code the service tasks use for a cancelled operation.
		super(ServiceTask.ERROR_OPCODE_OPERATION_CANCELED, message);
		initCause(cause);
	}
}
