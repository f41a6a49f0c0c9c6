/*
 * Drives the preview's flashing. prepare builds the animator once; it takes the view's alpha from
 * 1 to 0.2 and back over 800 ms and repeats forever. Start, pause, resume and stop act only when
 * that animator exists. release cancels the animator, drops it and the view, and clears the view's
 * background. After release, prepare builds nothing, because the view is null.
 */
package com.bralerix.plugin.keyboard;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * The animated keyboard preview: the theme's keyboard flashes in a loop, as lightning does. Every
 * call is safe before prepare and after release.
 */
public class KeyboardPreview {

    private View keyboardView;

    private ValueAnimator flashAnimator;

    public KeyboardPreview(View keyboardView) {
        this.keyboardView = keyboardView;
    }

    public void prepare() {
        if (keyboardView != null && flashAnimator == null) {
            flashAnimator = ObjectAnimator.ofFloat(keyboardView, View.ALPHA, 1f, 0.2f, 1f);
            flashAnimator.setDuration(800);
            flashAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
    }

    public void startAnimation() {
        if (flashAnimator != null) {
            flashAnimator.start();
        }
    }

    public void pause() {
        if (flashAnimator != null) {
            flashAnimator.pause();
        }
    }

    public void resume() {
        if (flashAnimator != null) {
            flashAnimator.resume();
        }
    }

    public void stopAnimation() {
        if (flashAnimator != null) {
            flashAnimator.cancel();
        }
    }

    public void release() {
        stopAnimation();
        flashAnimator = null;
        if (keyboardView != null) {
            keyboardView.setBackground(null);
            keyboardView = null;
        }
    }
}
