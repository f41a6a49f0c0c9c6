/*
 * Drives MainActivity and WallpaperActivity under Robolectric. It checks the preview layout, the
 * finger and ripple loop, lifecycle handling, the install and wallpaper taps, and image loading.
 * Frame callbacks come every 16 ms, so animations move only when a test steps the looper clock
 * with idleFor. Tests that wait for images to load use idleUntil, which mixes real sleeps with
 * those steps. start sets the controller and activity fields that the helpers share, so every
 * helper needs start to have run first.
 */
package com.bralerix.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.ikeyboard.theme.color.flash.lightning.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import settings.prefs.local.store.PrefHelper;

/**
 * The theme preview and wallpaper screens, through MainActivity and WallpaperActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeAppTest {

    private ActivityController<MainActivity> controller;

    private MainActivity activity;

    /** Frames come every 16 ms of the looper's clock, so animations run only as the clock advances. */
    @Before
    public void frameByFrame() {
        ShadowChoreographer.setPostFrameCallbackDelay(16);
    }

    /**
     * setup runs create, start, postCreate, resume and visible. The 100 ms of frames afterwards
     * let the first layout and the preview settle.
     */
    private void start(String source) {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("source", source)).setup();
        activity = controller.get();
        idleFor(100);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private PreviewThemeView preview() {
        // Reaches the preview as the scroll view's parent, so it relies on R.id.scrollView sitting
        // directly inside PreviewThemeView.
        return (PreviewThemeView) view(R.id.scrollView).getParent();
    }

    private int fingerBelow() {
        // Returns the id that the finger's BELOW rule points at, or 0 when the rule is unset. The
        // tests use it to tell which element the finger targets.
        return ((RelativeLayout.LayoutParams) view(R.id.finger).getLayoutParams()).getRules()[RelativeLayout.BELOW];
    }

    private void comeBack() {
        // A full leave-and-return, so MainActivity's onStop and onRestart both run, not only pause
        // and resume.
        controller.pause().stop().restart().start().resume();
    }

    /** Detaches the view from the window and attaches it again. */
    private static void reattach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
    }

    /** Frame by frame: animators take their start time from their first frame. */
    private static void idleFor(int millis) {
        // Rounds up to whole frames. For example, idleFor(100) takes steps at i = 0, 16, …, 96,
        // which is 7 steps or 112 ms.
        for (int i = 0; i < millis; i += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Glide decodes on its own threads: runs the main looper until done holds. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // The limit is ten seconds of wall clock. Each round sleeps 20 ms of real time for the
        // loader threads, then steps one frame so their posted results are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idleFor(16);
        }
    }

    private void registerKeyboardApp() {
        String keyboardPackage = RuntimeEnvironment.getApplication().getString(R.string.keyboard_package);
        // The test checks only the package of the started component, so the class name just has to
        // match between the activity and its filter.
        ComponentName keyboard = new ComponentName(keyboardPackage, keyboardPackage + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER activity lets getLaunchIntentForPackage return an intent instead of
        // null.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(keyboard);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(keyboard, filter);
    }

    @Test
    public void startShowsPreviewAtHalfTheFreeSpaceAndAnimatesKeyboard() {
        start(null);
        // Half the space left below install_container. For example, a 640 px preview with the
        // container ending at 440 gives a margin of 100.
        int margin = (preview().getHeight() - view(R.id.install_container).getBottom()) / 2;
        // Checked first, so the equality below cannot pass just because both values are zero.
        assertTrue(margin > 0);
        assertEquals(margin, ((MarginLayoutParams) view(R.id.rlPreview).getLayoutParams()).topMargin);
        assertEquals(activity.getString(R.string.cta), ((TextView) view(R.id.ctaBtn)).getText().toString());
        assertNotNull(((ImageView) view(R.id.ic_icon)).getDrawable());
        assertEquals(View.VISIBLE, view(R.id.finger).getVisibility());
        View keyboard = view(R.id.keyboard);
        // About 300 ms into the 800 ms cycle, alpha is partway toward 0.2.
        idleFor(300);
        assertTrue(keyboard.getAlpha() < 1f);
    }

    /**
     * A 200 dp tall screen leaves no spare height, so the test expects a scroll offset and no top
     * margin.
     */
    @Test
    @Config(qualifiers = "h200dp")
    public void overflowingPreviewScrollsToTheInstallContainer() {
        start(null);
        ScrollView scrollView = view(R.id.scrollView);
        // The scroll offset equals how far the container's bottom lies past the preview's height,
        // which puts the container's bottom at the bottom edge.
        assertEquals(view(R.id.install_container).getBottom() - preview().getHeight(), scrollView.getScrollY());
        assertEquals(0, ((MarginLayoutParams) view(R.id.rlPreview).getLayoutParams()).topMargin);
    }

    @Test
    public void fingerLoopsOverInstallAndRipplesItOnEveryRepeat() {
        start(null);
        RippleTextView install = view(R.id.install);
        MarginLayoutParams finger = (MarginLayoutParams) view(R.id.finger).getLayoutParams();
        assertEquals(R.id.ic_icon, fingerBelow());
        assertEquals(preview().getWidth() * 3 / 4, finger.leftMargin);
        assertEquals(install.getLayoutParams().height / 2, finger.topMargin);
        // Right after start there is no ripple yet. Within 1300 ms of frames, the finger's loop
        // has started one on install.
        assertNull(install.rippleAnimator);
        idleFor(1300);
        assertTrue(install.rippleAnimator.isRunning());
    }

    @Test
    public void fingerTargetFollowsPrefsAndSource() {
        start(null);
        // With both flags set, the first return still targets ic_icon and clears
        // "apply_wallpaper". The second return, with only "apply_kb" set, targets
        // install_container.
        PrefHelper.putBoolean(activity, "apply_kb", true);
        PrefHelper.putBoolean(activity, "apply_wallpaper", true);
        comeBack();
        assertEquals(R.id.ic_icon, fingerBelow());
        assertFalse(PrefHelper.getBoolean(activity, "apply_wallpaper"));
        comeBack();
        assertEquals(R.id.install_container, fingerBelow());
        RippleTextView wallpaperButton = view(R.id.setAsWallpaperTV);
        idleFor(1300);
        assertTrue(wallpaperButton.rippleAnimator.isRunning());
        // A new activity with source "splash" targets ic_icon even though "apply_kb" is still
        // stored.
        start("splash");
        assertEquals(R.id.ic_icon, fingerBelow());
    }

    @Test
    public void lifecyclePausesResumesAndDetachReleases() {
        start(null);
        View keyboard = view(R.id.keyboard);
        RippleTextView install = view(R.id.install);
        idleFor(1300);
        controller.pause();
        float held = keyboard.getAlpha();
        idleFor(200);
        // The zero tolerance means a paused alpha must not move at all, and after resume it must
        // move.
        assertEquals(held, keyboard.getAlpha(), 0f);
        controller.resume();
        idleFor(200);
        assertNotEquals(held, keyboard.getAlpha(), 0f);
        // After a detach, reattach and full return, the ripple loop must run again.
        reattach(preview());
        comeBack();
        idleFor(1300);
        assertTrue(install.rippleAnimator.isRunning());
        // Destroying the activity must clear the install ripple and null the keyboard's
        // background, which is what KeyboardPreview.release does.
        controller.pause().stop().destroy();
        assertNull(install.rippleAnimator);
        assertNull(keyboard.getBackground());
    }

    @Test
    public void installAndPreviewTapsStartKeyboardAppAndFingerMovesToWallpaper() {
        // Registered before the tap so the activity can find a launch intent.
        registerKeyboardApp();
        start(null);
        view(R.id.install).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.keyboard_package), started.getComponent().getPackageName());
        assertEquals(activity.getPackageName(), started.getStringExtra("theme_package"));
        assertTrue(PrefHelper.getBoolean(activity, "apply_kb"));
        // After a successful apply the finger targets install_container. The preview's own tap
        // runs the same listener and launches the app again.
        comeBack();
        assertEquals(R.id.install_container, fingerBelow());
        view(R.id.rlPreview).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutKeyboardAppDescriptionShowsAndHoldsTheFinger() {
        start(null);
        // Setting an empty description hides the view, which fixes GONE as the starting state
        // before the failing tap shows it.
        preview().setInstallDescription("");
        assertEquals(View.GONE, view(R.id.description).getVisibility());
        view(R.id.install).performClick();
        assertEquals(View.VISIBLE, view(R.id.description).getVisibility());
        assertEquals(activity.getString(R.string.keyboard_needed), ((TextView) view(R.id.description)).getText().toString());
        // No keyboard app is registered, so the flag stays unset and, on return, the finger points
        // below the description.
        assertFalse(PrefHelper.getBoolean(activity, "apply_kb"));
        comeBack();
        assertEquals(R.id.description, fingerBelow());
    }

    @Test
    public void wallpaperButtonLogsAndOpensWallpaperScreenWithSource() {
        start("splash");
        view(R.id.setAsWallpaperTV).performClick();
        // EventLogger joins the category and action with a space under its tag.
        assertEquals("set_wallpaper_button set_click", ShadowLog.getLogsForTag("EventLogger").get(0).msg);
        // This start is read from the application's shadow, not the activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("splash", started.getStringExtra("source"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotShowsWithBlurredCopyBehind() throws Exception {
        start(null);
        ImageView blur = view(R.id.iv_bg_blur);
        idleUntil(() -> blur.getDrawable() != null);
        assertNotNull(((ImageView) view(R.id.keyboard_screenshot)).getDrawable());
        Bitmap blurred = ((BitmapDrawable) blur.getDrawable()).getBitmap();
        // The screenshot turns from light to dark at 60% of its height: the blur darkens above it.
        int edge = blurred.getHeight() * 6 / 10;
        int x = blurred.getWidth() / 2;
        // Compares the top row with a row 5 px above the edge. A drop of more than 30 in red shows
        // the dark part below bleeding upward.
        assertTrue(Color.red(blurred.getPixel(x, 0)) - Color.red(blurred.getPixel(x, edge - 5)) > 30);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void urlScreenshotAndLogoLoad() throws Exception {
        start(null);
        File image = new File(activity.getCacheDir(), "shot.png");
        // A 30×20 solid red PNG serves as both the screenshot and the logo.
        Bitmap red = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        preview().setKeyboardScreenshotImageUrl(image.getPath());
        preview().setLogo("file://" + image.getPath());
        ImageView screenshot = view(R.id.keyboard_screenshot);
        ImageView logo = view(R.id.ic_icon);
        idleUntil(() -> screenshot.getDrawable() != null && logo.getDrawable() != null);
        assertEquals(Color.RED, ((BitmapDrawable) screenshot.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding), logo.getPaddingTop());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallpaperScreenSetsTheSavedWallpaper() throws Exception {
        ActivityController<WallpaperActivity> wallpaperScreen = Robolectric.buildActivity(WallpaperActivity.class,
                new Intent().putExtra("source", "splash")).setup();
        WallpaperActivity screen = wallpaperScreen.get();
        idleFor(100);
        // setup alone must already have written the file that setWallpaper later reads.
        assertTrue(new File(screen.getExternalFilesDir(null), "wallpaper.jpg").length() > 0);
        ImageView shown = screen.findViewById(R.id.keyboard_screenshot);
        ImageView blur = screen.findViewById(R.id.iv_bg_blur);
        idleUntil(() -> shown.getDrawable() != null && blur.getDrawable() != null);
        RippleTextView install = screen.findViewById(R.id.install);
        idleFor(1300);
        assertTrue(install.rippleAnimator.isRunning());
        // Reattaches the WallpaperInstallView, found as the scroll view's parent, then pauses and
        // resumes, after which the ripple must run again.
        reattach((View) screen.findViewById(R.id.scrollView).getParent());
        wallpaperScreen.pause().resume();
        idleFor(1300);
        assertTrue(install.rippleAnimator.isRunning());
        install.performClick();
        // The wallpaper shadow keeps the bitmap that was set under the system flag.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(screen)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(160, wallpaper.getHeight());
        assertTrue(PrefHelper.getBoolean(screen, "apply_wallpaper"));
        // The flag is stored and the activity finishes only when setStream did not throw.
        assertTrue(screen.isFinishing());
    }
}
