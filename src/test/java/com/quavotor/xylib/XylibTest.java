/*
 * Tests AndroidCutoutRect and AndroidTool. The safe rectangle is an array of left, top, right,
 * bottom, width and height. Its notch inset depends on the manufacturer, a vendor system feature
 * and the display rotation. On API 28 and later the notch height comes from the window's display
 * cutout and is measured from the edge the cutout sits at. Two further checks cover the fullscreen
 * short-edges window setup and installApk's FileProvider view intent.
 */
package com.quavotor.xylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class XylibTest {
    /**
     * The system feature by which this vendor's devices report a notch.
     */
    private static final String OPPO_NOTCH = "com.oppo.feature.screen.heteromorphism";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Width and height are read from the display metrics of a screen built fresh for each test.
     */
    private final int w = activity.getResources().getDisplayMetrics().widthPixels;
    private final int h = activity.getResources().getDisplayMetrics().heightPixels;

    private void oppoNotch(boolean notch) {
        shadowOf(activity.getPackageManager()).setSystemFeature(OPPO_NOTCH, notch);
    }

    @Test
    public void rectAreaAndNotchHeightPerVendor() {
        // The manufacturer is given in lower case here and in upper case in the rotation test, and
        // both give the same result, so case does not matter.
        ShadowBuild.setManufacturer("oppo");
        oppoNotch(true);
        // The rectangle is inset by twice the notch height, 160 for a height of 80, at both top
        // and bottom.
        assertArrayEquals(new int[] {0, 160, w, h - 160, w, h}, AndroidCutoutRect.GetRectArea(activity));
        assertEquals(80, AndroidCutoutRect.GetNotchHeight(activity));
        oppoNotch(false);
        assertArrayEquals(new int[] {0, 0, w, h, w, h}, AndroidCutoutRect.GetRectArea(activity));
        assertEquals(0, AndroidCutoutRect.GetNotchHeight(activity));

        // This manufacturer needs no feature flag: height 50 and a 100 px inset.
        ShadowBuild.setManufacturer("HUAWEI");
        assertArrayEquals(new int[] {0, 100, w, h - 100, w, h}, AndroidCutoutRect.GetRectArea(activity));
        assertEquals(50, AndroidCutoutRect.GetNotchHeight(activity));

        // The feature flag alone is not enough: another manufacturer gets the full screen.
        ShadowBuild.setManufacturer("Google");
        oppoNotch(true);
        assertArrayEquals(new int[] {0, 0, w, h, w, h}, AndroidCutoutRect.GetRectArea(activity));
        assertEquals(0, AndroidCutoutRect.GetNotchHeight(activity));
    }

    @Test
    public void rectAreaPerRotation() {
        ShadowBuild.setManufacturer("OPPO");
        oppoNotch(true);
        // At 0 the top and bottom are trimmed, at 90 the left and right, at 180 only the bottom,
        // and at 270 only the right.
        int[][] expected = {
            {0, 160, w, h - 160, w, h},
            {160, 0, w - 160, h, w, h},
            {0, 0, w, h - 160, w, h},
            {0, 0, w - 160, h, w, h},
        };
        // ROTATION_0 to ROTATION_270 are 0 to 3, so the rotation indexes the table directly.
        for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            assertArrayEquals("rotation " + rotation, expected[rotation], AndroidCutoutRect.GetRectArea(activity));
        }
    }

    /** The notch height on API 28+ when the window's insets hold a cutout with these bounds (and some safe insets: without, it counts as none). */
    private int notchHeight(Rect bounds) {
        // The bounds are given as the cutout's top rectangle with the others null, and the safe
        // insets are 1 on each side.
        WindowInsets insets = new WindowInsets.Builder().setDisplayCutout(new DisplayCutout(Insets.of(1, 1, 1, 1), null, bounds, null, null)).build();
        // Puts the insets straight into the view root's last insets field, where they are read
        // from.
        ReflectionHelpers.setField(activity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", insets);
        return AndroidCutoutRect.GetNotchHeight(activity);
    }

    @Test
    public void cutoutIsMeasuredFromTheEdgeItSitsAt() {
        // At the top or the bottom edge, the height is the cutout's vertical extent, 60.
        int bottom = activity.getWindow().getDecorView().getHeight();
        assertEquals(60, notchHeight(new Rect(100, 0, 200, 60)));
        assertEquals(60, notchHeight(new Rect(100, bottom - 60, 200, bottom)));
    }

    @Test
    @Config(qualifiers = "land")
    public void cutoutIsMeasuredFromTheEdgeItSitsAtInLandscape() {
        // In landscape, the height is the cutout's width, 80, from either the left or the right
        // edge.
        int right = activity.getWindow().getDecorView().getWidth();
        assertEquals(80, notchHeight(new Rect(0, 100, 80, 200)));
        assertEquals(80, notchHeight(new Rect(right - 80, 100, right, 200)));
    }

    @Test
    public void applyNotchAfterPieLaysOutIntoShortEdges() {
        AndroidCutoutRect.applyNotchAfterPie(activity);
        // Runs the posted work before the window attributes are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masks the two flags, so other bits set in the visibility do not matter.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    @Test
    public void installApkViewsTheApkThroughFileProvider() {
        AndroidTool.installApk(new File(activity.getFilesDir(), "game.apk").getPath(), activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // A path in the files directory maps to the provider's "files/" segment, and the intent
        // grants read access to the URI.
        assertEquals("content://com.quavotor.fzhy.iqiyi.fileProvider/files/game.apk", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
