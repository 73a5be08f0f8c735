/*
 * Formats an Intent or a connectivity-change broadcast as readable lines for logging. Each
 * PrintWriter overload wraps its writer in a PrintWriterPrinter and delegates to the Printer
 * version, and the single-argument form collects that output in memory and returns it as a string.
 * describeNetworkChange prints a timestamp and availability, optionally the full intent, and then
 * hands off to NetworkUtils for the active network.
 */
package com.htc.cs.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.PrintWriterPrinter;
import android.util.Printer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class IntentUtils
{
	private IntentUtils()
	{
	}

	/**
	 * Returns the whole description as one string, with a line separator after each printed line.
	 */
	public static String describeIntent(Intent intent)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		try
		{
			describeIntent(intent, pw);
		}
		finally
		{
			// Closing flushes any buffered output into sw before toString reads it.
			pw.close();
		}

		return sw.toString();
	}

	public static void describeIntent(Intent intent, Printer p)
	{
		p.println("Intent: " + intent);

		String packageName = intent.getPackage();
		String action = intent.getAction();
		Set<String> categories = intent.getCategories();
		String uri = intent.getDataString();

		// Absent fields print "(none specified)" rather than the word null.
		p.println("  Package: " + (packageName == null ? "(none specified)" : packageName));
		p.println("  Action: " + (action == null ? "(none specified)" : action));
		p.println("  Categories: " + (categories == null ? "(none specified)" : categories));
		p.println("  URI: " + (uri == null ? "(none specified)" : uri));

		p.println("  Extras...");
		Bundle extras = intent.getExtras();
		if (extras == null)
		{
			p.println("    (no extras)");
		}
		else
		{
			for (String key: extras.keySet())
			{
				Object extra = extras.get(key);
				// Extras with null values print "<null>"; others show their runtime class's simple
				// name, for example "count: (Integer): 3".
				if (extra == null)
				{
					p.println("    " + key + ": <null>");
				}
				else
				{
					p.println("    " + key + ": (" + extra.getClass().getSimpleName() + "): " + extra);
				}
			}
		}
	}

	public static void describeIntent(Intent intent, PrintWriter pw)
	{
		describeIntent(intent, new PrintWriterPrinter(pw));
	}

	/**
	 * Both overloads without a verbose flag default to verbose output.
	 */
	public static void describeNetworkChange(Context context, Intent intent, Printer p)
	{
		describeNetworkChange(context, intent, true, p);
	}

	public static void describeNetworkChange(Context context, Intent intent, PrintWriter pw)
	{
		describeNetworkChange(context, intent, true, pw);
	}

	/**
	 * Describes a network change: time, availability and the active network.
	 *
	 * @param context Context
	 * @param intent Intent with a network change
	 * @param verbose Whether or not to include optional details
	 * @param p Printer instance to use to describe the network change
	 */
	public static void describeNetworkChange(Context context, Intent intent, boolean verbose, Printer p)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");
		// The extra defaults to false, so an intent without EXTRA_NO_CONNECTIVITY reports the
		// network as available.
		boolean avilable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		p.println("Network change [" + format.format(new Date()) + "]");
		p.println("Network available: " + avilable);

		// verbose both adds the intent dump and is passed on as the detail flag for the active
		// network description.
		if (verbose)
		{
			describeIntent(intent, p);
		}

		NetworkUtils.describeActiveNetwork(context, verbose, p);
	}

	public static void describeNetworkChange(Context context, Intent intent, boolean verbose, PrintWriter pw)
	{
		describeNetworkChange(context, intent, verbose, new PrintWriterPrinter(pw));
	}
}
