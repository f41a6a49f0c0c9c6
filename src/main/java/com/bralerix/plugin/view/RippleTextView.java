package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a ripple over itself, clipped to its bounds: a circle that grows from a
 * point and fades.
 */
public class RippleTextView extends TextView {

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ValueAnimator rippleAnimator;

    private float rippleX;

    private float rippleY;

    private float rippleRadius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    /**
     * Starts the ripple at x, y inside the view. A running ripple restarts from the new point.
     */
    public void startRipple(int x, int y) {
        stopRipple();
        rippleX = x;
        rippleY = y;
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(600);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                rippleRadius = fraction * (float) Math.hypot(getWidth(), getHeight());
                ripplePaint.setAlpha((int) (128 * (1 - fraction)));
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    /**
     * Ends a running ripple and clears it at once.
     */
    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        rippleRadius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleRadius > 0) {
            canvas.save();
            canvas.clipRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
            canvas.drawCircle(getScrollX() + rippleX, getScrollY() + rippleY, rippleRadius, ripplePaint);
            canvas.restore();
        }
    }
}
