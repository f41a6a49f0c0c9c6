/*
 * Shows a WallpaperInstallView whose install button and preview share one listener that sets the
 * device wallpaper. setWallpaper streams wallpaper.jpg from the app's external files directory
 * into WallpaperManager. On an IOException it returns with nothing recorded, and the screen stays
 * open. On success it stores "apply_wallpaper", logs "set_wallpaper" with the launch intent's
 * "source" extra, and finishes. Pause and resume forward to the view's animation.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.view.View;

import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.color.flash.lightning.R;

import common.stats.event.EventLogger;
import settings.prefs.local.store.PrefHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the theme's wallpaper, which its install button sets as the device wallpaper.
 */
public class WallpaperActivity extends Activity {

    private WallpaperInstallView wallpaperInstallView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperInstallView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.activity_wallpaper, null);
        setContentView(wallpaperInstallView);
        View.OnClickListener installListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaper();
            }
        };
        wallpaperInstallView.setOnInstallListener(installListener);
        wallpaperInstallView.setOnPreviewInstallListener(installListener);
    }

    /**
     * Sets the wallpaper that WallpaperInstallView saved. When that fails the screen stays open.
     */
    private void setWallpaper() {
        // The try-with-resources closes the stream whether setStream succeeds or throws. A missing
        // file throws FileNotFoundException, an IOException, so it takes the early return.
        try (InputStream in = new FileInputStream(new File(getExternalFilesDir(null), "wallpaper.jpg"))) {
            WallpaperManager.getInstance(this).setStream(in);
        } catch (IOException e) {
            return;
        }
        PrefHelper.putBoolean(this, "apply_wallpaper", true);
        EventLogger.logEvent(this, "set_wallpaper", getIntent().getStringExtra("source"));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperInstallView.pauseAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperInstallView.resumeAnimation();
    }
}
