/*
 * Shows a theme install screen: a keyboard screenshot over a blurred copy of itself, install and
 * set-wallpaper buttons, and a finger hint that loops beside one of the buttons and starts a
 * ripple on it each time the loop restarts. onFinishInflate binds the child views. The first
 * onLayout calls startPreview, which centers the preview, places the finger and runs the optional
 * keyboard preview. Screenshot loads pass their bitmap to applyBlurredBackground, which blurs it
 * on a worker thread and posts the result back only while attached. The attached flag,
 * fingerAnimator and rippleListener are shared by these paths and torn down in
 * onDetachedFromWindow.
 */
package com.bralerix.plugin.view;

import common.stats.event.EventLogger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.color.flash.lightning.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;
import common.graphics.bitmap.util.BlurUtil;
import settings.prefs.local.store.PrefHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {

    private ImageView blurBackground;

    private TextView installDescription;

    private RippleTextView installButton;

    private ImageView keyboardScreenshot;

    private View installContainer;

    private ImageView iconLogo;

    private TextView ctaButton;

    private ImageView fingerHint;

    private RippleTextView setWallpaperButton;

    /**
     * Null until the first layoutFinger call creates it, then reused for the view's lifetime, so
     * users outside layoutFinger check it for null.
     */
    private ValueAnimator fingerAnimator;

    /**
     * Only attachRipple creates it, and only after fingerAnimator exists, so a non-null listener
     * implies a non-null animator.
     */
    private RippleAnimatorListener rippleListener;

    /**
     * Never reset, so startPreview runs from onLayout once per instance and not on later layout
     * passes.
     */
    private boolean laidOut;

    /**
     * Read on the blur worker thread and again inside the posted runnable, so a blur that finishes
     * after detach is dropped.
     */
    private boolean attached;

    private RelativeLayout previewLayout;
    /**
     * Sent to WallpaperActivity as the source extra and compared with splash when layoutFinger
     * picks the finger target.
     */
    private String source;
    /**
     * Null until inflatePreview runs; every method that uses it checks for null, so the screen
     * works without a keyboard preview.
     */
    private KeyboardPreview keyboardPreview;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first call adds a new listener to fingerAnimator, which must already exist; later calls
     * only swap the button, stopping the ripple on the previous one.
     */
    private void attachRipple(RippleTextView targetRippleView) {
        if (rippleListener == null) {
            rippleListener = new RippleAnimatorListener(targetRippleView, fingerHint);
            fingerAnimator.addListener(rippleListener);
        } else {
            rippleListener.replaceRippleView(targetRippleView);
        }
    }

    /**
     * Each call makes its own single-thread executor and shuts it down right after submitting, so
     * the one task still runs and the thread then ends. Any exception from the blur is swallowed
     * and the background stays as it was.
     */
    private void applyBlurredBackground(final Bitmap rawBitmap) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurredBitmap = BlurUtil.blur(rawBitmap, 25);
                    if (attached) {
                        // Only setImageBitmap goes through post to reach the UI thread; the blur
                        // itself stays on the worker.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the view can detach between posting and
                                // this runnable running.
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
     * Moves the target from its place up and to the left by distance on both axes, so the path
     * is diagonal. It restarts forever, and each restart fires onAnimationRepeat, which starts the
     * ripple.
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

    private void launchWallpaper(View view) {
        // Logged before the visibility check, so a click is counted even when nothing is launched.
        EventLogger.logEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (!attached || !isShown()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            // NEW_TASK is needed because the activity is started from the application context,
            // which is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);

        } catch (Exception ignore) {
        }
        // Runs the target choice again, which rereads the apply_kb and apply_wallpaper
        // preferences.
        layoutFinger();

    }

    /**
     * Picks the button the finger points at. A visible description keeps the install button, with
     * the finger below the description. Otherwise a splash source, an unset apply_kb, or apply_kb
     * and apply_wallpaper both set choose the install button below the icon. Only apply_kb set
     * with apply_wallpaper unset chooses the set-wallpaper button below the install container. The
     * first call creates and starts the animator; later calls only retarget the ripple.
     */
    private void layoutFinger() {
        RippleTextView targetButton = installButton;
        ViewGroup.MarginLayoutParams targetButtonLayoutParams = (MarginLayoutParams) targetButton.getLayoutParams();
        RelativeLayout.LayoutParams fingerLayoutParams = (LayoutParams) fingerHint
                .getLayoutParams();
        if (this.installDescription.getVisibility() == View.VISIBLE) {
            fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.description);
        } else {
            if ("splash".equals(source)) {
                targetButton = installButton;
                fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                targetButtonLayoutParams = (MarginLayoutParams) targetButton.getLayoutParams();
            } else {
                if (!PrefHelper.getBoolean(App.getAppContext(), "apply_kb")) {
                    targetButton = installButton;
                    fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                    targetButtonLayoutParams = (MarginLayoutParams) targetButton.getLayoutParams();
                } else if (!PrefHelper.getBoolean(App.getAppContext(), "apply_wallpaper")) {
                    targetButton = setWallpaperButton;
                    targetButtonLayoutParams = (MarginLayoutParams) targetButton.getLayoutParams();
                    fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.install_container);

                } else {
                    // Clearing apply_wallpaper here means the next call, with apply_kb still set,
                    // takes the set-wallpaper branch again.
                    PrefHelper.putBoolean(App.getAppContext(), "apply_wallpaper", false);
                    targetButton = installButton;
                    fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                    targetButtonLayoutParams = (MarginLayoutParams) targetButton.getLayoutParams();
                }
            }
        }

        // Left margin is three quarters of the width, for example 1080 gives 810. The top margin
        // is half the target button's layout-param height plus its topMargin. It lands
        // mid-button only when that height is a fixed pixel value, not a wrap or match constant.
        fingerLayoutParams.setMargins(getWidth() * 3 / 4,
                (targetButtonLayoutParams.height / 2 + targetButtonLayoutParams.topMargin),
                0,
                0);
        fingerHint.setLayoutParams(fingerLayoutParams);
        fingerHint.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            // The distance scales with screen height at 8 px per 1080 px, so a 2160 px tall screen
            // gives 16 px; each loop lasts 1000 ms.
            fingerAnimator = createFingerAnimator(fingerHint,
                    8 * getResources().getDisplayMetrics().heightPixels / 1080, 1000);
            attachRipple(targetButton);
            // Started only on creation; later calls leave the animator as it is, so a cancelled
            // loop stays stopped until restartPreview.
            fingerAnimator.start();
        } else {
            attachRipple(targetButton);
        }
    }

    /**
     * The top margin is half the space left below installContainer, for example height 1920 and
     * bottom 1500 give 210. If the content is taller, the margin becomes 0 and the scroll view
     * scrolls by the overflow, so a bottom of 2000 in a 1920 view scrolls to 80.
     */
    private void adjustPreviewMargin() {
        MarginLayoutParams rlLayoutParams = (MarginLayoutParams) previewLayout
                .getLayoutParams();
        int margin = (getHeight() - installContainer.getBottom()) / 2;
        if (margin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            margin = 0;
        }
        rlLayoutParams.topMargin = margin;
        previewLayout.setLayoutParams(rlLayoutParams);
    }

    /**
     * Cancels the loops but keeps the animator and listener, so restartPreview can run the same
     * animator again.
     */
    public void stopAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if(keyboardPreview!=null){
            keyboardPreview.stopAnimation();
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Clearing attached makes pending blur results get dropped. The listener leaves the animator,
     * its references are cleared and the current ripple is stopped before the animator is cancelled.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (rippleListener != null) {
            // fingerAnimator is non-null here because rippleListener is only created after it.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setTargetView(null);
            rippleListener.replaceRippleView(null);
            rippleListener = null;
        }
        if (fingerHint != null) {
            fingerHint.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if(keyboardPreview!=null){
            keyboardPreview.stopAnimation();
            // Only detach releases the keyboard preview; stopAnimation just stops it.
            keyboardPreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Later methods use these fields without checks for missing views, so the layout must
        // contain every one of these ids.
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        iconLogo = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        fingerHint = findViewById(R.id.finger);
        // An empty click listener makes blockView take taps, so they do not reach views under it.
        findViewById(R.id.blockView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //NO-OP
            }
        });
        setWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchWallpaper(v);
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // startPreview reads getWidth, getHeight and getBottom, so it waits for the first layout
        // instead of running in onFinishInflate.
        if (!laidOut) {
            startPreview();
            laidOut = true;
        }
    }

    public void setCta(int resId) {
        if (ctaButton != null) {
            ctaButton.setText(resId);
        }
    }

    public void setInstallDescription(CharSequence text) {
        // Empty text leaves the description as it is; a visible description later makes
        // layoutFinger keep the finger below it.
        if (installDescription == null || TextUtils.isEmpty(text)) {
            return;
        }
        installDescription.setText(text);
        installDescription.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the URL into the screenshot view and, if the bitmap is ready while attached, also
     * blurs it for the background. Returning false in both callbacks lets Glide finish normally,
     * so the target still gets the image.
     */
    public void setKeyboardScreenshotImageUrl(String imageUrl) {
        Glide.with(getContext())
                .load(imageUrl)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlurredBackground(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    /**
     * Same flow as the URL loader, but from a drawable resource id.
     */
    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext())
                .load(resId)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlurredBackground(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setLogo(int resId) {
        iconLogo.setImageResource(resId);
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
        // A null listener is ignored, so any listener already set on the preview area is not
        // cleared.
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
        if(keyboardPreview!=null){
            keyboardPreview.prepare();
        }
        adjustPreviewMargin();
        layoutFinger();
        if(keyboardPreview!=null){
            keyboardPreview.startAnimation();
        }
    }

    public void pausePreview() {
        // Only the keyboard preview is paused; the finger loop keeps running.
        if(keyboardPreview!=null){
            keyboardPreview.pause();
        }
    }

    public void resumePreview(){
        // Only the keyboard preview resumes; the finger loop is not touched.
        if(keyboardPreview!=null){
            keyboardPreview.resume();
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * On each finger loop restart, starts a ripple on the button at the finger's position. Both
     * views must be non-null when a repeat fires. Detaching clears them only after removing the
     * listener from the animator.
     */
    public static class RippleAnimatorListener extends AnimatorListenerAdapter {
        RippleTextView rippleView;
        ImageView targetView;

        public RippleAnimatorListener(RippleTextView rippleView,
                                      ImageView targetView) {
            this.rippleView = rippleView;
            this.targetView = targetView;
        }

        public void setTargetView(ImageView targetView) {
            this.targetView = targetView;
        }

        /**
         * The old button's ripple stops before the switch; passing null, as detach does, only
         * stops it.
         */
        public void replaceRippleView(RippleTextView rippleView) {
            if (this.rippleView != null) {
                this.rippleView.stopRipple();
            }
            this.rippleView = rippleView;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The offsets are the differences between the finger's and the button's left and top
            // positions.
            rippleView.startRipple(targetView.getLeft() - rippleView.getLeft(),
                    targetView.getTop() - rippleView.getTop());
        }
    }

    /**
     * Inflates the stub only on the first call, since a ViewStub can be inflated once. If this
     * runs after the first layout, startPreview has already gone by, and only restartPreview or
     * resumePreview reach the keyboard preview.
     */
    public void inflatePreview() {
        if (keyboardPreview == null) {
            ViewStub previewViewStub = findViewById(R.id.theme_preview);
            keyboardPreview = new KeyboardPreview(previewViewStub.inflate());
        }
    }

    public void restartPreview() {
        // Places the finger again, then cancel and start play the loop from the beginning, which
        // also restarts it after stopAnimation.
        layoutFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if(keyboardPreview!=null){
            keyboardPreview.startAnimation();
        }
    }



    public void setLogo(String imageUrl) {
        // Only the URL overload adds push_icon_padding around the logo; the resource-id overload
        // leaves the padding unchanged.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconLogo.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(imageUrl).into(iconLogo);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

}
