/*
 * Draws a rounded track across the padded width, fills it from the left in proportion to progress
 * out of 100, and centres a picture on the end of the fill. The picture's frame advances through a
 * runnable that reposts itself every 100 ms while animation is on. setAnimRun, onAttachedToWindow
 * and onDetachedFromWindow each remove any queued runnable before posting, so only one chain runs.
 * The measured height is the larger of the 6 dp bar and the picture size, which comes from the
 * first drawable or a 24 dp default.
 */
package com.calleza.redfile.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * A horizontal bar (0 to 100) with a picture riding on the end of the filled part. While the
 * animation runs, the picture steps through the drawables given to setDrawableIds.
 */
public class PictureProgressBar extends View {
    /**
     * Upper end of the progress range: setProgress clamps to 0..MAX and onDraw divides by it, so
     * 50 fills half the track.
     */
    private static final int MAX = 100;
    private static final long FRAME_DURATION = 100;
    private static final int BAR_HEIGHT_DP = 6;
    private static final int DEFAULT_PICTURE_DP = 24;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private final float density;
    private Drawable[] drawables = new Drawable[0];
    /**
     * Index of the shown drawable; it is reset to 0 when the drawables change and read modulo
     * their count in onDraw.
     */
    private int frame = 0;
    private int progress = 0;
    private boolean animRun = false;

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (!animRun) {
                return;
            }
            if (drawables.length > 0) {
                // Wraps around: with three drawables the frame goes 1, 2, 0, 1 and so on.
                frame = (frame + 1) % drawables.length;
            }
            invalidate();
            postDelayed(this, FRAME_DURATION);
        }
    };

    public PictureProgressBar(@NonNull Context context) {
        this(context, null);
    }

    public PictureProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(Color.parseColor("#FFE6E6E6"));
        progressPaint.setColor(Color.parseColor("#FFE53935"));
    }

    public void setDrawableIds(int[] drawableIds) {
        // One slot per id; ContextCompat.getDrawable is nullable, so a slot may hold null, which
        // pictureSize and onDraw both check.
        drawables = new Drawable[drawableIds.length];
        for (int i = 0; i < drawableIds.length; i++) {
            drawables[i] = ContextCompat.getDrawable(getContext(), drawableIds[i]);
        }
        frame = 0;
        requestLayout();
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setAnimRun(boolean animRun) {
        // A repeated call with the same value returns early, so a running animation isn't
        // restarted with a fresh delay.
        if (this.animRun == animRun) {
            return;
        }
        this.animRun = animRun;
        removeCallbacks(frameRunnable);
        if (animRun) {
            postDelayed(frameRunnable, FRAME_DURATION);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frames while detached but keeps animRun, so onAttachedToWindow can restart
        // them.
        removeCallbacks(frameRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animRun) {
            removeCallbacks(frameRunnable);
            postDelayed(frameRunnable, FRAME_DURATION);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the larger of the picture and the bar, plus vertical padding; at density
        // 2 with no drawables that is max(48, 12) = 48 px plus padding.
        int height = Math.max(pictureSize(), (int) (BAR_HEIGHT_DP * density))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /** The picture's side: its own height, or a default for drawables without a size. */
    private int pictureSize() {
        if (drawables.length > 0 && drawables[0] != null && drawables[0].getIntrinsicHeight() > 0) {
            return drawables[0].getIntrinsicHeight();
        }
        return (int) (DEFAULT_PICTURE_DP * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        float centerY = (top + bottom) / 2f;
        float barHeight = Math.min(BAR_HEIGHT_DP * density, bottom - top);
        float radius = barHeight / 2f;
        barRect.set(left, centerY - barHeight / 2f, right, centerY + barHeight / 2f);
        canvas.drawRoundRect(barRect, radius, radius, backgroundPaint);
        // With left 0, right 200 and progress 30, the fill ends at x = 60.
        float progressX = left + (right - left) * progress / (float) MAX;
        if (progressX > left) {
            barRect.right = progressX;
            canvas.drawRoundRect(barRect, radius, radius, progressPaint);
        }
        Drawable picture = drawables.length > 0 ? drawables[frame % drawables.length] : null;
        if (picture != null) {
            int size = Math.min(pictureSize(), bottom - top);
            // Keeps the drawable's aspect ratio: a 48 by 32 drawable at size 24 gets width 24 * 48
            // / 32 = 36, using integer division.
            int width = picture.getIntrinsicWidth() > 0 && picture.getIntrinsicHeight() > 0
                    ? size * picture.getIntrinsicWidth() / picture.getIntrinsicHeight() : size;
            // The picture is centred on the end of the filled part and kept inside the bar.
            int pictureLeft = (int) (progressX - width / 2f);
            // At progress 0 the centred left edge would fall half a width left of left and is
            // pulled back to it; at 100 it is pulled in to right - width.
            pictureLeft = Math.max(left, Math.min(right - width, pictureLeft));
            int pictureTop = (int) (centerY - size / 2f);
            picture.setBounds(pictureLeft, pictureTop, pictureLeft + width, pictureTop + size);
            picture.draw(canvas);
        }
    }
}
