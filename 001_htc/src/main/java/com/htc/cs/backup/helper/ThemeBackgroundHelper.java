/*
 * Builds a three-layer window background from common theme colors and textures, and swaps its top
 * two layers when the orientation changes. The constructor fetches six drawables once from the
 * context, and every later call reuses them. initWindowBackground must run before
 * switchWindowBackground, which does nothing while no layered background exists. For each bar,
 * portrait uses the theme texture when one was found; any other orientation, or a missing texture,
 * uses the matching solid color.
 */
package com.htc.cs.backup.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.Window;

import com.htc.lib1.cc.util.HtcCommonUtil;

public class ThemeBackgroundHelper {

    private static final int LAYER_ID_STATUS_BAR = 0;
    private static final int LAYER_ID_ACTION_BAR = 1;
    /**
     * Only one attribute is requested, so getActionBarHeight reads it from index 0 of the returned
     * TypedArray.
     */
    private static final int[] attrs = new int[] {
        android.R.attr.actionBarSize
    };



    private Context mContext = null;

    private Drawable mStatusBarThemeColor4WindowBackground;
    private Drawable mActionBarThemeColor4WindowBackground;
    private Drawable mStatusBarThemeTexture4WindowBackground;
    private Drawable mActionBarThemeTexture4WindowBackground;
    private Drawable mThemeColor4ActionBarBackground;
    private Drawable mThemeTexture4ActionBarBackground;

    private LayerDrawable mWindowBackground;

    /**
     * A null context is rejected up front because every theme lookup below, and later resource
     * access, goes through it.
     */
    public ThemeBackgroundHelper(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("'context' is null");
        }
        mContext = context;

        mStatusBarThemeColor4WindowBackground = getNewColorDrawable(8);
        mActionBarThemeColor4WindowBackground = getNewColorDrawable(8);
        mStatusBarThemeTexture4WindowBackground = getNewTextureDrawable(0);
        mActionBarThemeTexture4WindowBackground = getNewTextureDrawable(2);
        mThemeColor4ActionBarBackground = getNewColorDrawable(8);
        mThemeTexture4ActionBarBackground = getNewTextureDrawable(2);

    }

    /**
     * The theme's action bar size in pixels, or 0 when the theme does not define it; the
     * TypedArray is recycled before returning.
     */
    private int getActionBarHeight(){
        TypedArray sa = mContext.obtainStyledAttributes(attrs);
        int size = sa.getDimensionPixelSize(0, 0);
        sa.recycle();

        return size;
    }

    private Drawable getActionBarThemeBackground4Window(int orientation) {
        return selectDrawableByOrientation(orientation, mActionBarThemeTexture4WindowBackground, mActionBarThemeColor4WindowBackground);
    }

    private Drawable getNewColorDrawable(int colorType) {
        int color =  HtcCommonUtil.getCommonThemeColor(mContext, colorType);

        return new ColorDrawable(color);
    }

    /**
     * May return null when the theme has no such texture, and selectDrawableByOrientation then
     * falls back to the color. A texture without constant state is returned as fetched, with no
     * new instance and no gravity change.
     */
    private Drawable getNewTextureDrawable(int textureType) {

        Drawable drawable = HtcCommonUtil.getCommonThemeTexture(mContext, textureType);
        if (drawable != null && drawable.getConstantState() != null) {
            drawable = drawable.getConstantState().newDrawable();
            if (drawable instanceof BitmapDrawable) {
                ((BitmapDrawable) drawable).setGravity(Gravity.TOP);
            }
        }

        return drawable;
    }

    private Drawable getStatusBarThemeBackground4Window(int orientation) {
        return selectDrawableByOrientation(orientation, mStatusBarThemeTexture4WindowBackground, mStatusBarThemeColor4WindowBackground);
    }

    /**
     * Only a non-null texture in portrait wins. For example, a landscape orientation, or a null
     * texture in portrait, both return the color drawable.
     */
    private Drawable selectDrawableByOrientation(int orientation, Drawable textureDrawable, Drawable colorDrawable) {
        if(textureDrawable != null && orientation == Configuration.ORIENTATION_PORTRAIT) {
            return textureDrawable;
        } else {
            return colorDrawable;
        }
    }

    /**
     * Chooses from the action bar drawables kept apart from the window layers, so callers can put
     * it on an action bar without touching the window background.
     */
    public Drawable getActionBarThemeBackground(int orientation) {
        return selectDrawableByOrientation(orientation, mThemeTexture4ActionBarBackground, mThemeColor4ActionBarBackground);
    }

    /**
     * Layer 0 is the status bar background, layer 1 the action bar background, and layer 2 a fixed
     * drawable from resources; layer 2 is inset from the top by statusBarHeight. The layers always
     * start in their portrait form.
     */
    public void initWindowBackground(Window topWindow, int statusBarHeight) {
        mWindowBackground = new LayerDrawable(new Drawable[] {
            getStatusBarThemeBackground4Window(Configuration.ORIENTATION_PORTRAIT),
            getActionBarThemeBackground4Window(Configuration.ORIENTATION_PORTRAIT),
            mContext.getResources().getDrawable(2130837703) });
        // Ids equal to the layer indices let switchWindowBackground find layers 0 and 1 through
        // setDrawableByLayerId.
        mWindowBackground.setId(LAYER_ID_STATUS_BAR, LAYER_ID_STATUS_BAR);
        mWindowBackground.setId(LAYER_ID_ACTION_BAR, LAYER_ID_ACTION_BAR);
        mWindowBackground.setLayerInset(LAYER_ID_ACTION_BAR, 0, statusBarHeight - getActionBarHeight(), 0, statusBarHeight);
        mWindowBackground.setLayerInset(LAYER_ID_ACTION_BAR + 1, 0, statusBarHeight, 0, 0);

        // With a null window the layered drawable is still built and kept, so later orientation
        // switches still update it.
        if (topWindow != null) {
            topWindow.setBackgroundDrawable(mWindowBackground);
        }
    }

    /**
     * Replaces the drawables inside the existing layered drawable, so a window that already uses
     * it keeps the same object and only the content changes.
     */
    public void switchWindowBackground(int orientation) {
        if (mWindowBackground != null) {
            mWindowBackground.setDrawableByLayerId(LAYER_ID_STATUS_BAR, getStatusBarThemeBackground4Window(orientation));
            mWindowBackground.setDrawableByLayerId(LAYER_ID_ACTION_BAR, getActionBarThemeBackground4Window(orientation));
        }
    }
}
