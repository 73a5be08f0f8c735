package com.htc.backup;

/**
 * These are raw resource ids. Resources.openRawResource opens each one as an unparsed byte stream.
 */
public final class R$raw {
	public static final int fallbackring_htc = 0x7f080000;
	public static final int pulldown = 0x7f080001;
	public static final int updating = 0x7f080002;
}
