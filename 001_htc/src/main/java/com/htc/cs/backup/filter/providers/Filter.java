package com.htc.cs.backup.filter.providers;

/**
 * Interface definition used by FilterProviders.
 */
public interface Filter 
{
	/**
	 * @return depends on the FilterProvider in question.
	 */
	public String execute();
}
