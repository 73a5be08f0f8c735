package com.htc.cs.dm.config;

import android.os.Bundle;

import com.htc.cs.util.service.ServiceFuture;

import java.util.concurrent.TimeUnit;

/**
 * The pending result of a ConfigManager request. getResult waits for the result bundle and reports
 * failures as {@link DMException}s (or unchecked exceptions), then cancels the request.
 */
public interface ConfigManagerFuture extends ServiceFuture
{
	/**
	 * Waits without limit for the result.
	 */
	public Bundle getResult() throws DMException;

	/**
	 * Waits for the result; a null timeout waits without limit.
	 */
	public Bundle getResult(Long timeout, TimeUnit unit) throws DMException;
}
