/*
 * Rewrites the activity's DisplayMetrics so that a design size in dp, designDpi, spans the
 * screen's width in portrait or its height otherwise. The first call picks designDpi and the ratio
 * fields, captures the application's unscaled density and scaledDensity, and registers a callback
 * that refreshes scaledDensity on configuration changes. Every call then recomputes scale from the
 * current activity's pixels.
 */
package com.mitetor.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

//屏幕适配
public class ScreenAdapter {

    public static int designDpi;
    public static double baseRatio = 1.0;
    public static double densityRatio = 1.0;
    private static float density;
    private static float scaledDensity;
    static float scale;

    public static void adaptDensity(Activity activity, Application application) {

        final DisplayMetrics applicationDisplayMetrics = application.getResources().getDisplayMetrics();
        // density stays 0 only until the first call captures it, so the size choice, the captured
        // values and the callback registration happen once.
        if (density == 0) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // An orientation other than portrait checks height, portrait checks width; otherwise
            // the two branches mirror each other.
            if (UluUtils.getScreen() != Configuration.ORIENTATION_PORTRAIT) {
                // Tablets above 300 dpi use 540, screens above 480 dpi use their own dpi, and all
                // the rest use 411.
                if (UluUtils.isTablet(activity) && displayMetrics.densityDpi > 300) {
                    designDpi = 540;
                } else if (displayMetrics.densityDpi > 480) {
                    designDpi = displayMetrics.densityDpi;
                } else {
                    designDpi = 411;
                    if (displayMetrics.heightPixels <= 720) {
                        densityRatio = 0.5;
                        baseRatio = 0.5;
                    }
                }
            } else {
                // Portrait starts densityRatio at 0.9, but the small-screen branch below still
                // lowers it to 0.5.
                densityRatio = 0.9;
                if (UluUtils.isTablet(activity) && displayMetrics.densityDpi > 300) {
                    designDpi = 540;
                } else if (displayMetrics.densityDpi > 480) {
                    designDpi = displayMetrics.densityDpi;
                } else {
                    designDpi = 411;
                    if (displayMetrics.widthPixels <= 720) {
                        densityRatio = 0.5;
                        baseRatio = 0.5;
                    }
                }
            }
            density = applicationDisplayMetrics.density;
            scaledDensity = applicationDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig != null && newConfig.fontScale > 0) {
                        // Only scaledDensity is refreshed, so a font-size change alters the ratio
                        // on the next call while density keeps its first value.
                        scaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }

        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        if (UluUtils.getScreen() != Configuration.ORIENTATION_PORTRAIT) {
            // Example: portrait, 1080 px wide, designDpi 411 gives scale 1080/411 ≈ 2.628, so a
            // 411 dp wide layout fills the screen.
            scale = (float) displayMetrics.heightPixels / designDpi;
        } else {
            scale = (float) displayMetrics.widthPixels / designDpi;
        }
        // Keeps the user's font scaling: density 2.75 with scaledDensity 3.3 gives a ratio of 1.2,
        // so scale 2.628 yields 3.153.
        float targetScaledDensity = scale * (scaledDensity / density);
        // (int)(2.628 × 160) = 420, truncated.
        int targetDeisityDpi = (int) (scale * DisplayMetrics.DENSITY_DEFAULT);
        displayMetrics.density = scale;
        displayMetrics.scaledDensity = targetScaledDensity;
        displayMetrics.densityDpi = targetDeisityDpi;


    }
}
