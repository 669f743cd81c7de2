package com.evrerel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the four audio screens: it sets the screen's layout before the screen looks up its
 * views, shows the title and the Up button in the toolbar (the theme's action bar), and hands
 * the toolbar's colours to the screen once the screen has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether Up from a screen leads somewhere: to one of its parent screens
     * (getParentClassNamesArray) that this app has.
     */
    public static class ParentReachabilityChecker {
        /**
         * The style names the look of the navigation; this app has one ("material"), so it does
         * not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not a screen of this app: try the next name
                }
            }
            return null;
        }
    }

    /**
     * Sets the screen's layout; onCreate calls it before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * Whether Up leads to a parent screen.
     */
    protected abstract boolean isParentReachable();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Whether the screen shows the toolbar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the base colours the status bar from the theme.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A detail screen always offers Up.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the screens Up may lead to, the first this app has wins.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the screen's window is up (posted from onPostCreate), when ads may load
     * without slowing the screen's start.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the screen has built its views, with the toolbar's background colour and its
     * text colour (-1 when the theme names no toolbar_theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        int textColor = (toolbarTheme != 0
                ? ThemeUtils.getDarkerColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The base's part of building the options menu, called last by the screens: with tintIcons
     * the items' icons take the toolbar's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (tintIcons && toolbarTheme != 0) {
            int color = ThemeUtils.getDarkerColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentReachabilityChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
