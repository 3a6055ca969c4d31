/*
 * Draws a Checkable circle, 22 dp unless the parent fixes the size: solid blue with a white tick
 * when checked, white with a grey ring when not. setChecked and toggle only change the flag and
 * redraw it; onDraw reads the flag to pick a branch, and every shape scales from the padded
 * content size.
 */
package com.calleza.redfile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Round check mark: a filled circle with a tick when checked, a ring when not. It does not toggle
 * itself; the adapters toggle it from the clicks on their rows, so taps pass through to the row.
 */
public class SmoothCheckBox extends View implements Checkable {
    private static final int DEFAULT_SIZE_DP = 22;
    private static final int COLOR_CHECKED = Color.parseColor("#FF3D7BF7");
    private static final int COLOR_UNCHECKED = Color.parseColor("#FFBDBDBD");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();
    private boolean checked;

    public SmoothCheckBox(@NonNull Context context) {
        this(context, null);
    }

    public SmoothCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothCheckBox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    public void setChecked(boolean checked) {
        // The view redraws only on a real change, so setting the same state again costs nothing.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 22 dp in pixels, rounded to nearest: at density 2.625, 57.75 + 0.5 gives 58.
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // The stroke is at least 2 px, otherwise a twelfth of the shorter side: a 66 px side gives
        // 5.5.
        float stroke = Math.max(2f, Math.min(w, h) / 12f);
        // The ring is inset by half its stroke so the stroke stays inside the view: a 66 px side
        // gives 33 - 2.75 = 30.25.
        float radius = Math.min(w, h) / 2f - stroke / 2f;
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_CHECKED);
            // The fill reaches the full half-side, the same outer edge as the unchecked ring's
            // stroke.
            canvas.drawCircle(cx, cy, radius + stroke / 2f, paint);
            tickPath.reset();
            // The tick points are fractions of the radius, so the mark scales with the view.
            tickPath.moveTo(cx - radius * 0.5f, cy);
            tickPath.lineTo(cx - radius * 0.1f, cy + radius * 0.4f);
            tickPath.lineTo(cx + radius * 0.55f, cy - radius * 0.35f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke * 1.2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.WHITE);
            canvas.drawPath(tickPath, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // The white fill comes first so that whatever lies behind the view does not show
            // inside the ring.
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(COLOR_UNCHECKED);
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }
}
