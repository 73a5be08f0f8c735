/*
 * Base activity for the paged setup screens: each subclass page calls onCreate(Bundle, int, int)
 * with its page number and page count, which applies the theme, inflates the shared frame layout,
 * sets up the action bar, footer buttons and progress bar, and enters immersive mode. Progress
 * travels between pages as intent extras. attachProgressToIntent writes them, and the next page's
 * setupProgressBar reads them back and decides whether the flow counts as OOBE. Inset callbacks
 * from the overlap layout drive background and immersive-mode updates. Theme and font-scale
 * changes are recorded and turned into a recreate() on the next onResume.
 */
package com.htc.backup.oobe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.htc.cs.backup.Utility;
import com.htc.cs.backup.helper.ThemeBackgroundHelper;
import com.htc.cs.backup.util.CSBIHelper;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.util.HtcCommonUtil.ThemeChangeObserver;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib1.cc.widget.HtcOverlapLayout.OnGetSysWinInfoListener;
import com.htc.lib1.cc.widget.HtcProgressBar;
import com.htc.lib2.configuration.HtcWrapConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public abstract class OobeBase extends Activity implements View.OnSystemUiVisibilityChangeListener {

    public static final String SOURCE_BACKUP_MANAGER = "manager";
    public static final String SOURCE_ERROR_MESSAGE = "actionable_error";
    public static final String SOURCE_BACKUP_DELAYED = "backupDelayed";
    public static final String SOURCE_SETTINGS_PROVIDER = "settings";



    public static final String EXTRA_INTENT_SOURCE = "IntentSource";
    public static final String EXTRA_TOTAL_PAGES = "TotalPages";
    public static final String EXTRA_CURRENT_PAGE = "CurrentPage";
    
    /**
     * These two keys carry the chain-wide position, a step number and a step count, which each
     * page multiplies by its own page count to place its bar.
     */
    public static final String EXTRA_PROGRESS_BAR_NUMBER = "ProgressBarNumber";
    public static final String EXTRA_PROGRESS_BAR_MAX_NUMBER = "ProgressBarMaxNumber";

    // intent extra
    public static final String EXTRA_REPROVISION = "Reprovision";
    public static final String EXTRA_NON_OOBE = "NonOobe";
    public static final String EXTRA_INVOKE_CLASS = "entryClass";
    public static final String EXTRA_ENTRY = "entry";
    
    public static final String REPROVISION_CONNECTION = "connection";
    public static final String REPROVISION_STORAGE = "storage";
    
    public static final int BACKUP_SETTING_PAGE_COUNT = 4;
    public static final int RESTORE_PAGE_COUNT = 6;
    
    static final Logger LOGGER = LoggerFactory.getLogger(OobeBase.class);

    

    protected ActionBarText mActionBarText;
    protected HtcFooter footer;
    protected HtcFooterTextButton btnNext;
    protected HtcFooterTextButton btnBack;

    /**
     * findEntry stores name() in the intent and reads it back with valueOf, so renaming a constant
     * breaks intents that already carry the old name.
     */
    public static enum EntryUI {AppIcon,
        OOBE,
        SetupWizard,
        SetupUI,
        NA};
    /**
     * Static, so the value set by one page is seen by every later OobeBase instance in the process
     * until it is overwritten.
     */
    private static EntryUI entry;
    /**
     * Static scale captured in onCreate and compared in onResume to detect a font-size change made
     * while the activity was paused.
     */
    private static float fontScale = 0;
    private int totalPages;
    private int progressBarNumber;
    private int progressBarMaxNumber;
    /**
     * True when the screen runs outside the OOBE flow; it hides the progress bar, keeps the system
     * bars visible and is forwarded to the next page.
     */
    private boolean nonOobe = false;
    protected int pageNumber = 1;
    
    protected Bundle parameters = new Bundle();

    private void initActionBar() {
        ActionBarExt actionBarExt = new ActionBarExt(this, getActionBar());
        actionBarExt.setBackgroundDrawable(getDrawable(R.drawable.oobe_background_actionbar));
        ActionBarContainer customContainer = actionBarExt.getCustomContainer();
        
        mActionBarText = new ActionBarText(this);
        customContainer.addCenterView(mActionBarText);
    }

    @SuppressLint("InlinedApi")
    final void setupImmersiveMode() {
        mOverlayLayout.setOnSystemUiVisibilityChangeListener(this);
        if (Build.VERSION.SDK_INT >= 19 && !nonOobe) {
            LOGGER.debug("Enter immersive mode.");
            mOverlayLayout.setInsetBottomSystemWindow(false);
            getWindow()
            .getDecorView()
            .setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        }
    }

    /**
     * Example: totalPages 6, progressBarNumber 3, currentPage 2 saves 6*2+2 = 14 out of 6*4 = 24
     * when progressBarMaxNumber is 4; nothing is saved outside OOBE.
     */
    protected void attachProgressForHtcAccount(Bundle outState, int currentPage) {
        if (!nonOobe) {
            outState.putInt(EXTRA_PROGRESS_BAR_NUMBER, totalPages * (progressBarNumber-1) + currentPage);
            outState.putInt(EXTRA_PROGRESS_BAR_MAX_NUMBER, totalPages * progressBarMaxNumber);
        }
    }
    /**
     * The receiving page finds both progress extras in setupProgressBar and takes NonOobe from
     * here, so a non-OOBE flow stays non-OOBE down the chain.
     */
    protected void attachProgressToIntent(Intent intent) {
        intent.putExtra(EXTRA_PROGRESS_BAR_NUMBER, progressBarNumber);
        intent.putExtra(EXTRA_PROGRESS_BAR_MAX_NUMBER, progressBarMaxNumber);
        intent.putExtra(EXTRA_TOTAL_PAGES, totalPages);
        if (nonOobe) {
            intent.putExtra(EXTRA_NON_OOBE, true);
        }
    }
    protected void attachProgressToIntent(Intent intent, int currentPage) {
        attachProgressToIntent(intent);
        intent.putExtra(EXTRA_CURRENT_PAGE, currentPage);
    }

    /**
     * Reads the system setting; a missing value counts as 0, meaning setup has not run.
     */
    public boolean completedOobe() {
        return Settings.System.getInt(getContentResolver(), "setup_wizard_has_run", 0) != 0;
    }

    /**
     * Subclasses must call {@link #onCreate(Bundle, int, int)} instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("invoke super.onCreate with page parameters");
    }

    public abstract void doNext(View vw);

    public abstract void doBack(View vw);

    /**
     * False when the extra is absent.
     */
    protected boolean isRestart(Intent intent) {
        return intent.getBooleanExtra("restart_from_notification", false);
    }

    void setNonOobe(boolean b) {
        nonOobe  = b;
        
    }
    private void switchThemeBackground() {
        int orientation = getResources().getConfiguration().orientation;
        ActionBarExt actionBarExt = new ActionBarExt(this, getActionBar());
        actionBarExt.setBackgroundDrawable(mThemeHelper.getActionBarThemeBackground(orientation));
        mThemeHelper.switchWindowBackground(orientation);
    }

    Rect mInsets;
    /**
     * The window background is rebuilt only on the first call or when the top inset changes; a
     * change in the bottom inset alone just replaces the stored rect.
     */
    final void updateInsetsAndBackground(Rect newInsets) {
        if (mInsets == null || mInsets.top != newInsets.top) {
            mThemeHelper.initWindowBackground(getWindow(), newInsets.top);
            switchThemeBackground();
        }
        mInsets = newInsets;
        
    }
    /**
     * Must run after setContentView, since it looks up the progress bar view in the inflated
     * frame.
     */
    private void setupProgressBar(Intent intent, int currentPage, int numPages) {
        totalPages = numPages;
        pageNumber = currentPage;
        if (intent != null) {
            // This branch leaves the progress fields as onCreate read them and marks the same
            // intent with LegacyRestore, so later getIntent() readers see the flag.
            if (intent.getBooleanExtra("PackageReplaced", false)) {
                LOGGER.debug("package replaced allowing legacy flow.");
                nonOobe = false;
                intent.putExtra("LegacyRestore",true);
            } else if (intent.hasExtra(EXTRA_PROGRESS_BAR_NUMBER) 
                && intent.hasExtra(EXTRA_PROGRESS_BAR_MAX_NUMBER)) {
                progressBarNumber = intent.getIntExtra(EXTRA_PROGRESS_BAR_NUMBER, 0);
                progressBarMaxNumber = intent.getIntExtra(EXTRA_PROGRESS_BAR_MAX_NUMBER, 0);
                nonOobe = intent.getBooleanExtra(EXTRA_NON_OOBE, false);
            } else {
                // Without both progress extras there is no position to show, so the bar is hidden
                // by the check below.
                nonOobe = true; 
                // no progress extras: treat as launched outside OOBE
            }
            HtcProgressBar progressBar = (HtcProgressBar) findViewById(R.id.progressbar_restore_backup);
            if (progressBar != null) {
                // Example: progressBarNumber 2, progressBarMaxNumber 5, numPages 4, currentPage 3
                // gives progress (2-1)*4+3 = 7 of max 20.
                if (nonOobe || numPages < 1) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setMax(progressBarMaxNumber * numPages);
                    progressBar.setProgress((progressBarNumber - 1) * numPages + currentPage);
                }
            }
        }
    }
    private ThemeBackgroundHelper mThemeHelper;
    private ViewGroup mSubContentView;
    /**
     * Assumes the frame layout holds the footer with both buttons; a missing view fails with a
     * NullPointerException.
     */
    protected void setupFooter() {
        footer = (HtcFooter) findViewById(R.id.footer);
        btnNext = (HtcFooterTextButton) footer.findViewById(R.id.next);
        btnBack = (HtcFooterTextButton) footer.findViewById(R.id.back);
        setFooterButton(btnNext, R.string.oobe_panel_button_next);
        setFooterButton(btnBack, R.string.oobe_panel_button_back);
    }
    protected void setFooterButton(HtcFooterTextButton btn, int res) {
        final String str = getString(res);
        // In all-caps locales the label is upper-cased using the default locale.
        if (OobeUtilities.isInAllCapsLocale(this)) {
            btn.setText(str.toUpperCase());
        } else {
            btn.setText(str);
        }
    }
    protected void setTitleText(int res) {
        mActionBarText.setPrimaryText(res);
    }
    protected void setCallToAction(int res) {
        TextView actionText = (TextView) findViewById(R.id.actionbar_subtitle);
        if (actionText != null) {
            actionText.setText(getString(res));
        }
    }

    protected void hideCallToAction() {
        TextView actionText = (TextView) findViewById(R.id.actionbar_subtitle);
        if (actionText != null) {
            actionText.setVisibility(View.GONE);
        }
    }

    protected void setEntry(EntryUI newEntry) {
        entry = newEntry;
        CSBIHelper.setEntry(entry);
    }
    /**
     * Without an entry extra the choice is: OOBE while setup has not run, SetupWizard when it has
     * run and progress extras are present, otherwise SetupUI.
     */
    protected void findEntry(Intent intent) {
        String invokeEntry = intent.getStringExtra(EXTRA_ENTRY);
        if (invokeEntry == null) {
            if (!completedOobe()) {
                entry = EntryUI.OOBE;
            } else if (completedOobe() && intent.hasExtra(OobeBase.EXTRA_PROGRESS_BAR_NUMBER))  {
                entry = EntryUI.SetupWizard;
            } else {
                entry = EntryUI.SetupUI;
            }
            // Writing the choice back means a later call on the same intent takes the valueOf
            // branch and gets the same answer.
            intent.putExtra(EXTRA_ENTRY, entry.name());
        } else {
            // valueOf throws IllegalArgumentException for a string that names no constant.
            entry = EntryUI.valueOf(invokeEntry);
        }
        // SetupUI is kept locally but is not passed to CSBIHelper, which keeps whatever entry it
        // held before.
        if (entry != EntryUI.SetupUI) {
            CSBIHelper.setEntry(entry);
        }
        LOGGER.info("findEntry = {}", entry);
    }
    /**
     * Returns NA, and stores it, when neither findEntry nor setEntry has run yet.
     */
    protected EntryUI getEntry() {
        if (entry == null) {
            entry = EntryUI.NA;
        }
        return entry;
    }

    /**
     * The layout is inflated as added children of the content container, so calling twice stacks
     * both layouts; a 0 id or a missing container does nothing.
     */
    protected void setSubContentView(int idLayout) {
        if (mSubContentView != null && idLayout != 0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(idLayout, mSubContentView);
        }
    }


    protected ViewGroup getSubContentView() {
        return mSubContentView;
    }


    public void setNextButton(boolean enabled, int visibility) {
        btnNext.setEnabled(enabled);
        btnNext.setVisibility(visibility);
    }
    protected void setBackButton(boolean enabled, int visibility) {
        btnBack.setEnabled(enabled);
        btnBack.setVisibility(visibility);
    }
    
    protected boolean isNonOobe() {
        return nonOobe ;
    }


    public ThemeChangeObserver themeChangeObserver;
    boolean isThemeChanged = false;
    private HtcOverlapLayout mOverlayLayout;
    
    /**
     * Order matters: the window features must be requested before setContentView, and the view
     * lookups, progress bar and footer setup only work after the frame layout is set.
     */
    protected void onCreate(Bundle savedInstanceState, int currentPage, int numPages) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(R.style.Theme_Setup, true);
        HtcWrapConfiguration.applyHtcFontscale(getApplicationContext());
        // Read after applyHtcFontscale so the stored scale is the one onResume will compare
        // against.
        fontScale = getApplicationContext().getResources().getConfiguration().fontScale;
        // Registered for types 0 and 1; the callback only sets a flag that onResume turns into
        // recreate().
        themeChangeObserver = new ThemeChangeObserver() {
            @Override
            public void onThemeChange(int type) {
                isThemeChanged = true;
            }
        };
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(), 0, themeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(), 1, themeChangeObserver);
        HtcCommonUtil.initTheme(new ContextThemeWrapper(getApplicationContext(), R.style.Theme_Oobe_Common),
            0);
        
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        mIsRTL = Utility.isRTL();
        if (mIsRTL) {
            // Both frame layouts must define the same view ids used below.
            setContentView(R.layout.activity_oobe_frame_rtl);
        } else {
            setContentView(R.layout.activity_oobe_frame);
        }
        mSubContentView = (ViewGroup) findViewById(R.id.subContentView);

        // Defaults of 0 apply when the extras are missing; setupProgressBar may then overwrite
        // these fields from the same intent.
        progressBarNumber = getIntent().getIntExtra(EXTRA_PROGRESS_BAR_NUMBER, 0);
        progressBarMaxNumber = getIntent().getIntExtra(EXTRA_PROGRESS_BAR_MAX_NUMBER, 0);
        setupProgressBar(getIntent(), currentPage, numPages);
        initActionBar();
        setupFooter();

        // Created before the inset listener is installed, because the listener's posted runnable
        // calls updateInsetsAndBackground, which uses this helper.
        mThemeHelper = new ThemeBackgroundHelper(this);
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(0x04000000);
        }
        // The inset listener is only installed when the layout's root is an HtcOverlapLayout.
        View rootView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        if (rootView instanceof HtcOverlapLayout) {
            mOverlayLayout = (HtcOverlapLayout)rootView;
            mOverlayLayout.setInsetStatusBar(true);
            mOverlayLayout.setInsetActionbarTop(true);
            mOverlayLayout.setOnGetSysWinListener(new OnGetSysWinInfoListener() {
                @Override
                public void onGetSysWinInfo(final Rect insets) {
                    // Work is posted to the next animation frame rather than run inside the
                    // layout's callback.
                    getWindow().getDecorView().postOnAnimation(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.debug("Inset = " + insets.toString());
                            // A bottom inset smaller than the last one re-applies immersive mode
                            // before the stored insets are replaced.
                            if (mInsets != null && mInsets.bottom > insets.bottom) {
                                setupImmersiveMode();
                            }
                            updateInsetsAndBackground(insets);
                        }
                    });
                }
            });
        }
        setupImmersiveMode();
    }
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A visibility of 0 means the system bars are showing, so the content is inset above them;
        // any other value re-enters immersive mode.
        boolean inset = visibility == 0;
        LOGGER.debug("setInsetBottomSystemWindow = " + inset);
        mOverlayLayout.setInsetBottomSystemWindow(inset);
        if (!inset) {
            setupImmersiveMode();
            mOverlayLayout.setInsetStatusBar(true);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LOGGER.debug("window has focus = "+hasFocus);
        // Re-applied on focus gain because a dialog or other window can clear the immersive flags.
        if (hasFocus) {
            setupImmersiveMode();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match both registrations in onCreate so the observer no longer refers to this
        // destroyed activity.
        HtcCommonUtil.unregisterThemeChangeObserver(0, themeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, themeChangeObserver);
    }
    protected void onResume() {
        LOGGER.debug("onResume");
        super.onResume();
        // Recreating on a posted frame lets onResume finish first; a theme change below posts its
        // own recreate.
        if(HtcWrapConfiguration.checkHtcFontscaleChanged(getApplicationContext(), fontScale)){
            LOGGER.debug("font size changed");
            getWindow().getDecorView().postOnAnimation(new Runnable() {
                @Override
                public void run() {
                recreate();
                }
            });
        }
        
        if(isThemeChanged){
            getWindow().getDecorView().postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
            // Cleared so the next resume does not recreate again unless another theme change
            // arrives.
            isThemeChanged = false;            
        }
    }
    private boolean mIsRTL;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the scaled font and refreshes the common resources without recreating the
        // activity.
        HtcWrapConfiguration.applyHtcFontscale(OobeBase.this);
        HtcCommonUtil.updateCommonResConfiguration(getApplicationContext());
    }
}
