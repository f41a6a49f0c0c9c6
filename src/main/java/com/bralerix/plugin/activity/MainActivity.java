/*
 * Hosts the theme preview screen: onCreate inflates a PreviewThemeView, hands it the launch
 * intent's "source" extra and the theme's images and text, and wires one listener to both its
 * install button and its preview. A tap runs applyTheme, which opens the keyboard app with this
 * package as the "theme_package" extra and stores the "apply_kb" flag, or shows the
 * keyboard_needed text when that app cannot be launched. Each lifecycle callback calls super, then
 * the matching preview method.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bralerix.plugin.view.PreviewThemeView;
import com.ikeyboard.theme.color.flash.lightning.R;

import settings.prefs.local.store.PrefHelper;

/**
 * The launcher: the theme preview, whose install button and preview apply the theme.
 */
public class MainActivity extends Activity {

    private PreviewThemeView previewThemeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent, so the layout's root must itself be a PreviewThemeView or
        // this cast throws.
        previewThemeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(previewThemeView);
        previewThemeView.setSource(getIntent().getStringExtra("source"));
        previewThemeView.inflatePreview();
        previewThemeView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
        previewThemeView.setLogo(R.drawable.logo);
        previewThemeView.setCta(R.string.cta);
        View.OnClickListener installListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTheme();
            }
        };
        previewThemeView.setOnInstallListener(installListener);
        previewThemeView.setOnPreviewInstallListener(installListener);
    }

    /**
     * The keyboard app applies the theme. Without it the description says it is needed.
     */
    private void applyTheme() {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.keyboard_package));
        if (intent == null) {
            previewThemeView.setInstallDescription(getString(R.string.keyboard_needed));
            return;
        }
        intent.putExtra("theme_package", getPackageName());
        startActivity(intent);
        // Written only after startActivity, so the failing branch above never sets the flag.
        PrefHelper.putBoolean(this, "apply_kb", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewThemeView.pausePreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewThemeView.resumePreview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        previewThemeView.stopAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        previewThemeView.restartPreview();
    }
}
