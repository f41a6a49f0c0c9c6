/*
 * Shows a wallpaper install screen: the wallpaper image over a blurred copy of itself, an install
 * button and a finger hint that loops beside that button and starts a ripple on it at each loop
 * restart. onFinishInflate binds the child views and loads the image at once. The image is first
 * written to a JPEG file and then loaded by Glide from that file, and the ready bitmap is blurred
 * on a worker thread. The first onLayout calls startPreview to center the preview and start the
 * finger loop. The attached flag, animator and ripple listener are shared across these paths and
 * torn down in onDetachedFromWindow.
 */
package com.bralerix.plugin.view;

import common.graphics.bitmap.util.BitmapSaver;
import common.graphics.bitmap.util.BlurUtil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.color.flash.lightning.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {

    private ImageView blurBackground;

    private TextView installDescription;

    private RippleTextView installButton;

    private ImageView keyboardScreenshot;


    private ImageView fingerView;

    /**
     * Created by the first showFinger call and reused afterwards.
     */
    private ValueAnimator fingerAnimator;

    /**
     * Created only after fingerAnimator exists, so a non-null listener implies a non-null
     * animator.
     */
    private WallpaperRippleListener rippleListener;

    /**
     * Never reset, so startPreview runs once, on the first layout.
     */
    private boolean laidOut;

    /**
     * Checked before blurring and again before the posted result is shown, so work that ends after
     * detach is dropped.
     */
    private boolean attached;

    private RelativeLayout previewLayout;


    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * The first call adds the listener to the existing animator; later calls swap the button and
     * stop the old ripple.
     */
    private void attachRipple(RippleTextView targetRippleView) {
        if (rippleListener == null) {
            rippleListener = new WallpaperRippleListener(targetRippleView, fingerView);
            fingerAnimator.addListener(rippleListener);
        } else {
            rippleListener.replaceRippleView(targetRippleView);
        }
    }

    /**
     * Blurs on a throwaway single-thread executor; shutdown still lets the submitted task finish,
     * and failures leave the background unchanged.
     */
    private void applyBlurredBackground(final Bitmap rawBitmap) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurredBitmap = BlurUtil.blur(rawBitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because detach can happen between post and this
                                // runnable running.
                                if (attached) {
                                    blurBackground.setImageBitmap(blurredBitmap);
                                }
                            }
                        });
                    }
                } catch (Exception ignore) {
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Diagonal up-left loop of distance on both axes, restarting forever, so onAnimationRepeat
     * fires every duration.
     */
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {
        ValueAnimator fingerAnimation = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -distance),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -distance));
        fingerAnimation.setDuration(duration);
        fingerAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        fingerAnimation.setRepeatMode(ObjectAnimator.RESTART);
        return fingerAnimation;
    }


    /**
     * Looks for a drawable named wallpaper in the given package; an id of 0, meaning not found, or
     * any lookup exception falls back to keyboard_background.
     */
    private int getWallpaperResource(Resources resources, String pkgName) {
        try {
            int wallpaperId = resources.getIdentifier("wallpaper", "drawable", pkgName);
            if (wallpaperId != 0) {
                return wallpaperId;
            }
        } catch (Exception e) {
            // ignore
        }
        return R.drawable.keyboard_background;
    }

    //保存壁纸到本地
    private File saveWallpaperFile(Context context) {
        // Returns null if the external files directory is unavailable, if saving fails or on any
        // exception; the file is always named wallpaper.jpg.
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                return null;
            }
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            int wallpaperResource = getWallpaperResource(resources, packageName);
            Bitmap wallpaperBitmap = BitmapFactory.decodeResource(resources, wallpaperResource);
            File file = new File(dir, "wallpaper.jpg");
            if (BitmapSaver.save(wallpaperBitmap, file)) {
                return file;
            }
        } catch (Exception ignore) {

        }
        return null;
    }

    /**
     * The target is always the install button, with the finger below the description. For width
     * 1080, button height 120 and topMargin 40, the margins are 810 left and 100 top. The first
     * call creates and starts the animator; later calls only retarget the ripple.
     */
    private void showFinger(){
        LayoutParams fingerLayoutParams = (LayoutParams) fingerView
                .getLayoutParams();
        RippleTextView targetButton = installButton;
        fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.description);

        MarginLayoutParams targetButtonLayoutParams = (MarginLayoutParams) targetButton.getLayoutParams();

        fingerLayoutParams.setMargins(getWidth() * 3 / 4,
                (targetButtonLayoutParams.height / 2 + targetButtonLayoutParams.topMargin),
                0,
                0);
        fingerView.setLayoutParams(fingerLayoutParams);
        fingerView.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            // 8 px per 1080 px of screen height, for example 16 px on a 2160 px tall screen, with
            // 1000 ms per loop.
            fingerAnimator = createFingerAnimator(fingerView,
                    8 * getResources().getDisplayMetrics().heightPixels / 1080, 1000);
            attachRipple(targetButton);
            fingerAnimator.start();
        } else {
            attachRipple(targetButton);
        }
    }

    /**
     * The top margin is half the space below installButton, for example (1920 − 1500) / 2 = 210.
     * Overflow sets the margin to 0 and scrolls by the overflow amount instead.
     */
    private void adjustPreviewMargin() {
        MarginLayoutParams rlLayoutParams = (MarginLayoutParams) previewLayout
                .getLayoutParams();
        int margin = (getHeight() - installButton.getBottom()) / 2;
        if (margin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            margin = 0;
        }
        rlLayoutParams.topMargin = margin;
        previewLayout.setLayoutParams(rlLayoutParams);
    }

    /**
     * The animator and listener are kept, so restartAnimation can start the same animator again.
     */
    public void stopAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Clearing attached drops pending blur results. The listener leaves the animator, the ripple is
     * stopped and references cleared before the animator is cancelled.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (rippleListener != null) {
            // fingerAnimator is non-null because rippleListener is only created after it.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setTargetView(null);
            rippleListener.replaceRippleView(null);
            rippleListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);
        // The image load starts here, but the blur only runs if the bitmap arrives while the view
        // is attached.
        loadScreenshot();

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // startPreview needs measured sizes, so it waits for the first layout.
        if (!laidOut) {
            startPreview();
            laidOut = true;
        }
    }

    public void setInstallDescription(CharSequence text) {
        if (installDescription == null || TextUtils.isEmpty(text)) {
            return;
        }
        installDescription.setText(text);
        installDescription.setVisibility(View.VISIBLE);
    }

    public void setOnInstallListener(OnClickListener clickListener) {
        // A null listener is ignored, so any listener already set is not cleared.
        if (clickListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(clickListener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener clickListener) {
        if (clickListener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(clickListener);
        }
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        adjustPreviewMargin();
        showFinger();
    }

    /**
     * Cancels the finger loop; the animator is kept for resumeAnimation.
     */
    public void pauseAnimation() {
       stopAnimation();
    }

    /**
     * Places the finger again and plays the loop from its start.
     */
    public void resumeAnimation(){
        restartAnimation();
    }

    /**
     * On each finger loop restart, starts a ripple on the button at the finger's offset from it.
     * Both references must be non-null when a repeat fires; detach removes the listener before
     * clearing them.
     */
    public static class WallpaperRippleListener extends AnimatorListenerAdapter {
        RippleTextView rippleView;
        ImageView targetView;

        public WallpaperRippleListener(RippleTextView rippleView,
                                       ImageView targetView) {
            this.rippleView = rippleView;
            this.targetView = targetView;
        }

        public void setTargetView(ImageView targetView) {
            this.targetView = targetView;
        }

        /**
         * Stops the ripple on the previous button before switching; null, as passed on detach,
         * only stops it.
         */
        public void replaceRippleView(RippleTextView rippleView) {
            if (this.rippleView != null) {
                this.rippleView.stopRipple();
            }
            this.rippleView = rippleView;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            rippleView.startRipple(targetView.getLeft() - rippleView.getLeft(),
                    targetView.getTop() - rippleView.getTop());
        }
    }

    /**
     * The wallpaper is decoded and saved on the calling thread, here the UI thread during
     * inflation, before Glide loads the file. If saving fails, Glide is given a null model.
     */
    public void loadScreenshot() {
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File file, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File file, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlurredBackground(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }



    /**
     * Places the finger again, then cancel and start play the loop from the beginning, which also
     * restarts it after stopAnimation.
     */
    public void restartAnimation(){
        showFinger();
        if(fingerAnimator!=null){
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

}
