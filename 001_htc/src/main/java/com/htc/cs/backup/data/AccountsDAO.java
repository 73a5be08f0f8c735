package com.htc.cs.backup.data;

import android.content.SyncAdapterType;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class allows access to the accounts database.  The constructor takes the
 * path to the database as an argument.
 */
public class AccountsDAO {

	/** Slf4j Logger */
	private final static Logger LOGGER = LoggerFactory.getLogger(AccountsDAO.class);

	private final static String ACCOUNTS_TABLE = "Accounts";
	private final static String NAME_COLUMN = "name";
	private final static String TYPE_COLUMN = "type";
	private final static String PASSWORD_COLUMN = "password";
	private final static String ID_COLUMN = "_id";
	private String dbPath;

	/**
	 * Parsed once in the constructor; every getSyncAdapters call scans this same tree, so later
	 * changes to the XML file are not seen.
	 */
	private Document document;

	/**
	 * Store the database path and parse the sync authorities XML file
	 * @param path Path to the accounts database
	 * @param xml Path to the XML file holding the sync authorities
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public AccountsDAO(String path, String xml) throws IOException, ParserConfigurationException, SAXException {
		dbPath = path;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		document = db.parse(new File(xml));
	}

	/**
	 * Throws IllegalArgumentException on a null cursor. For each row it also runs getExtras and
	 * getAuthTokens, each of which opens its own read-only connection to the same database.
	 */
	private List<Account> fromCursor(Cursor c)
	{
		if (c == null)
		{
			throw new IllegalArgumentException("Missing cursor argument");
		}

		List<Account> accounts = new ArrayList<Account>(1);

		while (c.moveToNext())
		{
			String name = c.getString(c.getColumnIndex(NAME_COLUMN));
			String type = c.getString(c.getColumnIndex(TYPE_COLUMN));
			String password = c.getString(c.getColumnIndex(PASSWORD_COLUMN));
			// Read as a string because getExtras binds it as a query argument.
			String accountId = c.getString(c.getColumnIndex(ID_COLUMN));

			Account acnt = new Account(name, type, password);
			accounts.add(acnt);

			// Sync adapters and auth tokens are looked up by name alone, so two accounts that
			// share a name but differ in type get the same lists. Extras use the row id instead.
			acnt.setSyncAdapters(getSyncAdapters(acnt.name));
			acnt.setUserData(getExtras(accountId));
			acnt.setAuthTokens(getAuthTokens(acnt.name));
		}

		return accounts;
	}

	/**
	 * Get the list of accounts
	 * @return List of accounts from the DB
	 */
	public List<Account> getAccounts()
	{
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.query(ACCOUNTS_TABLE, null, null, null, null, null, null);

			// Any failure here reaches the caller as an exception. The typed overload returns null
			// instead. fromCursor reads every row before the finally block closes the cursor.
			return fromCursor(cursor);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}

			if (db != null)
			{
				db.close();
			}
		}
	}

	/**
	 * Get the list of accounts by their type
	 * @param type Type of accounts to retrieve
	 * @return List of accounts with the given type, or null on error
	 */
	public List<Account> getAccounts(String type)
	{
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
		{
			LOGGER.debug("Retrieving accounts for {}", type);
			LOGGER.debug("Reading from database at {} ", dbPath);
		}

		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.query(ACCOUNTS_TABLE, null, "type=?", new String[] { type }, null, null, null);

			return fromCursor(cursor);
		}	
		catch(Exception eee)
		{
			// Every failure, including a null cursor, ends here, so callers must handle null as
			// well as an empty list.
			LOGGER.error("Got exception: {} ", eee.getMessage());
			return null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}

			if (db != null)
			{
				db.close();
			}
		}
	}

	/**
	 * Get the information about sync adapters for this account and parse from XML
	 * @param accountName Name of account to get adapters for
	 * @return List of SyncAdapters
	 */
	public List<SyncAdapterType> getSyncAdapters(String accountName)
	{
		boolean syncable, enabled;
		String accnt, authority, packageName;
		List<SyncAdapterType> adapters = new ArrayList<SyncAdapterType>();
		// Every authority element must have "account" and "syncable" attributes, or getNamedItem
		// returns null and this throws NullPointerException. The "enabled", "authority" and "type"
		// attributes are read only for matching entries. parseBoolean gives false for anything
		// except "true" in any letter case.
		NodeList authorityList = document.getElementsByTagName("authority");

		for(int i = 0; i < authorityList.getLength(); i++)
		{
			Node curAuthority = authorityList.item(i);
			NamedNodeMap attrs = curAuthority.getAttributes();
			accnt = attrs.getNamedItem("account").getNodeValue();

			syncable = Boolean.parseBoolean(attrs.getNamedItem("syncable").getNodeValue());

			if (syncable && accountName.equals(accnt))
			{
				enabled = Boolean.parseBoolean(attrs.getNamedItem("enabled").getNodeValue());
				authority = attrs.getNamedItem("authority").getNodeValue();
				packageName = attrs.getNamedItem("type").getNodeValue();
				// The enabled value becomes the adapter's user-visible flag, and uploading is
				// always reported as unsupported.
				SyncAdapterType sat = new SyncAdapterType(authority, packageName, enabled, false);
				LOGGER.debug("SyncAdapters {}", sat.toString());
				adapters.add(sat);
			}
		}

		return adapters;
	}

	/**
	 * Get the Auth tokens associated with the given account name
	 * @param name Account name
	 * @return List of auth tokens for the account
	 */
	public List<AuthToken> getAuthTokens(String name)
	{
		Cursor cursor = null;

		List<AuthToken> tokenList = new ArrayList<AuthToken>();
		String sql = "SELECT t.type, t.authtoken FROM accounts a, authtokens t WHERE a._id=t.accounts_id AND a.name=?";

		SQLiteDatabase db = null;
		try
		{
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);

			cursor = db.rawQuery(sql, new String[] { name });
			while (cursor != null && cursor.moveToNext())
			{
				AuthToken auth = new AuthToken();
				auth.setType(cursor.getString(0));
				auth.setToken(cursor.getString(1));
				tokenList.add(auth);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}

			if (db != null)
			{
				db.releaseReference();
				db.close();
			}
		}

		return tokenList;
	}

	/**
	 * Get the key value pairs associated with the extras data for the account
	 * @param id Account ID
	 * @return Bundle of the key value pairs from the database
	 */
	public Bundle getExtras(String id)
	{
		Cursor cursor = null;
		Bundle extras = new Bundle();
		// Rows are matched by account id. If several rows share a key, putString keeps the last
		// one read.
		String sql = "SELECT e.key, e.value FROM accounts a, extras e WHERE a._id=e.accounts_id AND a._id=?";
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("Getting extra data for account id  {}", id);

		SQLiteDatabase db = null;
		try
		{
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.rawQuery(sql, new String[] { id });
			while (cursor != null && cursor.moveToNext())
			{
				extras.putString(cursor.getString(0), cursor.getString(1));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}

			if (db != null)
			{
				db.close();
			}
		}

		return extras;
	}
}
