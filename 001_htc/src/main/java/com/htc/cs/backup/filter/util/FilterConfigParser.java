package com.htc.cs.backup.filter.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterConfigParser {

	/** Slf4j Logger */
	private final static Logger LOGGER = LoggerFactory.getLogger(FilterConfigParser.class);

	private static final String ITEM_NAME = "name";
	private static final String ACCEPT_FILE = "accept_files";
	private static final String ACCEPT_DIRECTORY = "accept_directory";
	private static final String EXCLUDE_FILE = "exclude_files";
	private static final String EXCLUDE_DIRECTORY = "exclude_directory";
	
	/**
	 * Every element must be a string, or the cast throws ClassCastException. Each entry is trimmed
	 * before it is stored.
	 */
	private static List<String> getFileList(JSONArray filesList)
	{
		List<String> fileList = new ArrayList<String>();
		for(Object jsonObj: filesList)
		{
			System.out.println((String)jsonObj);
			fileList.add(((String)jsonObj).trim());
		}
		return fileList;
	}
	
	/**
	 * Appends to the caller's lists and never clears them. If "general_cases" is missing, cfg is
	 * null and containsKey throws NullPointerException. A missing list key leaves its list
	 * unchanged.
	 */
	public static void initGeneralCases(Context context, String configFile, 
			List<String> acceptFileList, List<String> excludeFileList, List<String> acceptDirList, List<String> excludeDirList) throws Exception
	{
		FilterConfigParser parser = new FilterConfigParser();
		JSONObject o = parser.readConfig(context, configFile);
		JSONObject cfg = (JSONObject)o.get("general_cases");

		if(cfg.containsKey(ACCEPT_FILE))
		{
			acceptFileList.addAll(getFileList((JSONArray)cfg.get(ACCEPT_FILE)));
		}
		if(cfg.containsKey(ACCEPT_DIRECTORY))
		{
			acceptDirList.addAll(getFileList((JSONArray)cfg.get(ACCEPT_DIRECTORY)));
		}
		if(cfg.containsKey(EXCLUDE_FILE))
		{
			excludeFileList.addAll(getFileList((JSONArray)cfg.get(EXCLUDE_FILE)));
		}
		if(cfg.containsKey(EXCLUDE_DIRECTORY))
		{
			excludeDirList.addAll(getFileList((JSONArray)cfg.get(EXCLUDE_DIRECTORY)));
		}
	}
	
	/**
	 * Each map is keyed by the item's "name". A later item with the same name replaces the earlier
	 * entry, and only the lists that item declares are replaced. An "items" key that is absent or
	 * not an array makes this throw.
	 */
	public static void loadConfig(Context context, String configFile, 
			Map<String, List<String>> acceptFileList, Map<String, List<String>> excludeFileList, Map<String, List<String>> acceptDirList, Map<String, List<String>> excludeDirList) throws Exception
	{
		FilterConfigParser parser = new FilterConfigParser();

		JSONObject o = parser.readConfig(context, configFile);

		JSONArray items = (JSONArray)o.get("items");

		for (int i = 0; i < items.size(); i++)
		{
			JSONObject cfg = (JSONObject)items.get(i);
			
			if(cfg.containsKey(ACCEPT_FILE))
			{
				acceptFileList.put((String)cfg.get(ITEM_NAME), getFileList((JSONArray)cfg.get(ACCEPT_FILE)));
			}
			if(cfg.containsKey(ACCEPT_DIRECTORY))
			{
				acceptDirList.put((String)cfg.get(ITEM_NAME), getFileList((JSONArray)cfg.get(ACCEPT_DIRECTORY)));
			}
			if(cfg.containsKey(EXCLUDE_FILE))
			{
				excludeFileList.put((String)cfg.get(ITEM_NAME), getFileList((JSONArray)cfg.get(EXCLUDE_FILE)));
			}
			if(cfg.containsKey(EXCLUDE_DIRECTORY))
			{
				excludeDirList.put((String)cfg.get(ITEM_NAME), getFileList((JSONArray)cfg.get(EXCLUDE_DIRECTORY)));
			}
		}
	}
	
	/**
	 * Reads the named file from the app's assets in one read sized by available(). An empty file
	 * and a JSON parse failure both end in "no config found for filter", because the parse error
	 * is only logged. I/O failures are rethrown as a plain Exception.
	 */
	private JSONObject readConfig(Context context, String configFile) throws Exception 
	{
		InputStream inputStream = null;

		try 
		{
			//Get the text file
			inputStream = context.getAssets().open(configFile);
			
			//Read the text file as a string
			if(inputStream.available() > 0)
			{
				byte[] bytes = new byte[inputStream.available()];
				inputStream.read(bytes);

				System.out.println(new String(bytes));
				
				try 
				{
					JSONParser p = new JSONParser();
					JSONObject o = (JSONObject)p.parse(new String(bytes));
					
					return o;
				}
				catch (Exception pe)
				{
					LOGGER.error(pe.getMessage());
				}
			}
			
			throw new Exception("no config found for filter");
		} 
		catch (IOException ie) 
		{
			throw new Exception("Reading backup config failed: " + ie);
		} 
		catch (ClassCastException ce)
		{
			throw new Exception("Unexpected configuration");
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
	}
}
