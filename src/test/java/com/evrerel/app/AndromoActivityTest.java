/*
 * Checks the shared screen base through a small subclass that uses the player's layout and records
 * each hook it receives. The tests cover the title, the toolbar colours, the delayed ad load and
 * the Up action. The subclass's static parent list is assigned before each build, so each test
 * chooses which parent class names the screen reports.
 */
package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The screens' base: layout before the screen's views, title, toolbar colours handed over once
 * the views exist, the delayed ad load, and Up only to a parent screen the app has.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        /**
         * Static because Robolectric builds the activity, not the test; each test assigns it
         * before building the screen.
         */
        static String[] parents = new String[0];
        static final AndromoActivity.ParentReachabilityChecker checker =
                new AndromoActivity.ParentReachabilityChecker();
        View controls;
        int swatchColor, swatchTextColor;
        /**
         * Stays false if the swatch arrives before onCreate has looked up the controls, since
         * controls is only assigned after super.onCreate returns.
         */
        boolean controlsReadyAtSwatch;
        int delayedAdLoads;

        @Override
        protected boolean isParentReachable() {
            return checker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio594811_activity_title);
            controls = findViewById(R.id.music_controls);
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            swatchColor = color;
            swatchTextColor = textColor;
            controlsReadyAtSwatch = (controls != null);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            delayedAdLoads++;
        }
    }

    @Test
    public void screenOpensWithItsTitleAndTheToolbarColours() {
        Screen.parents = new String[0];
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        ActionBar bar = screen.getSupportActionBar();
        assertNotNull(bar);
        assertEquals(screen.getString(R.string.Audio594811_activity_title), bar.getTitle().toString());
        // With an empty parent list the toolbar must not show the Up arrow.
        assertFalse("no parent, no Up", (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // AppTheme: colorPrimary #1565C0, toolbar_theme a dark overlay with white text.
        assertTrue(screen.controlsReadyAtSwatch);
        assertEquals(0xFF1565C0, screen.swatchColor);
        assertEquals(0xFFFFFFFF, screen.swatchTextColor);
        // The inactive indicators' tint: half way to the overlay's secondary text (#B3FFFFFF).
        int overlay = ThemeUtils.resolveThemeAttr(screen, R.attr.toolbar_theme);
        // Alpha is (0xFF + 0xB3) / 2 = (255 + 179) / 2 = 217 = 0xD9, and each colour channel stays
        // 0xFF, giving 0xD9FFFFFF.
        assertEquals(0xD9FFFFFF, ThemeUtils.getBlendedColor(
                ThemeUtils.getThemedContext(screen, overlay), screen.swatchTextColor));

        // Idling the main looper runs the posted work; after that the delayed ad load must have
        // happened exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.delayedAdLoads);
    }

    @Test
    public void upLeadsToTheFirstParentTheAppHas() {
        // The first name has no class in the app, so Up must skip it and take the second.
        Screen.parents = new String[] { "com.evrerel.app.NoSuchScreen",
                PlaylistAdapterTest.ListScreen.class.getName() };
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A home menu item stands for the toolbar's Up button.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlaylistAdapterTest.ListScreen.class.getName(), up.getComponent().getClassName());
        // Going up also finishes this screen.
        assertTrue(screen.isFinishing());
    }
}
