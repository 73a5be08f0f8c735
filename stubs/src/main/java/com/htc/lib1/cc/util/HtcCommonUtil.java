// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): theme colours and textures, and theme change observers.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HtcCommonUtil {

    /** Told the type it was registered for when the theme changes. */
    public interface ThemeChangeObserver {
        void onThemeChange(int type);
    }

    private static final Map<Integer, Set<ThemeChangeObserver>> observers = new HashMap<>();
    private static Context themeContext;
    private static Integer nightMode;

    /** Makes the theme of themeContext the one the colour and texture getters read. */
    public static synchronized void initTheme(ContextThemeWrapper themeContext, int type) {
        HtcCommonUtil.themeContext = themeContext;
    }

    /**
     * With a colour resource id, that colour; otherwise the theme colour of the category: the primary
     * colour for category 8, the accent colour for the others.
     */
    public static int getCommonThemeColor(Context context, int category) {
        if ((category >>> 24) != 0) {
            return context.getColor(category);
        }
        return category == 8 ? themeColor(context, android.R.attr.colorPrimary, 0xFF1B5E20)
                : themeColor(context, android.R.attr.colorAccent, 0xFF2E7D32);
    }

    /** A fill of the theme's dark primary colour for type 0 (status bar), of its primary colour otherwise. */
    public static Drawable getCommonThemeTexture(Context context, int type) {
        return new ColorDrawable(type == 0 ? themeColor(context, android.R.attr.colorPrimaryDark, 0xFF0D3B10)
                : themeColor(context, android.R.attr.colorPrimary, 0xFF1B5E20));
    }

    private static int themeColor(Context context, int attr, int fallback) {
        Context source;
        synchronized (HtcCommonUtil.class) {
            source = themeContext != null ? themeContext : context;
        }
        TypedArray a = source.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }

    public static synchronized void registerThemeChangeObserver(Context context, int type, ThemeChangeObserver observer) {
        Set<ThemeChangeObserver> set = observers.get(type);
        if (set == null) {
            set = new LinkedHashSet<>();
            observers.put(type, set);
        }
        set.add(observer);
    }

    public static synchronized void unregisterThemeChangeObserver(int type, ThemeChangeObserver observer) {
        Set<ThemeChangeObserver> set = observers.get(type);
        if (set != null) {
            set.remove(observer);
        }
    }

    /** Takes in the context's configuration; a switch between day and night mode is a theme change that every observer is told. */
    public static void updateCommonResConfiguration(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        List<Map.Entry<Integer, ThemeChangeObserver>> toTell = new ArrayList<>();
        synchronized (HtcCommonUtil.class) {
            if (nightMode != null && nightMode != mode) {
                for (Map.Entry<Integer, Set<ThemeChangeObserver>> e : observers.entrySet()) {
                    for (ThemeChangeObserver o : e.getValue()) {
                        toTell.add(new java.util.AbstractMap.SimpleEntry<>(e.getKey(), o));
                    }
                }
            }
            nightMode = mode;
        }
        for (Map.Entry<Integer, ThemeChangeObserver> e : toTell) {
            e.getValue().onThemeChange(e.getKey());
        }
    }
}
