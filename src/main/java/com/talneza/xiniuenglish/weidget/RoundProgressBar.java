/*
 * Custom view that draws a grey ring and, over it, a round-capped arc in the main color whose
 * sweep is progress/max of a full turn, starting at twelve o'clock. setMax and setProgress only
 * store the value and invalidate. onDraw then recomputes the geometry from the current size and
 * padding on every pass.
 */
package com.talneza.xiniuenglish.weidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talneza.xiniuenglish.R;

/**
 * 圆环进度条：底环加上按 progress/max 从顶部顺时针画的进度弧
 */
public class RoundProgressBar extends View {

    private int max = 100;
    private int progress = 0;

    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rectF = new RectF();

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints share a 3 dp stroke. onDraw insets the oval by half of it so the stroke
        // stays inside the square.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.eeeeee));

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.mainColor));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringPaint.getStrokeWidth() / 2;
        // The ring is the largest square that fits in the padded area, centred in it. For example,
        // a 200×100 view with no padding gives size 100, left 50 and top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        rectF.set(left + half, top + half, left + size - half, top + size - half);

        canvas.drawOval(rectF, ringPaint);
        // Nothing is drawn when max or progress is 0 or below, and progress above max is clamped,
        // so the arc never exceeds a full circle. For example, progress 25 of 100 sweeps 90
        // degrees from -90, ending at three o'clock.
        if (max > 0 && progress > 0) {
            canvas.drawArc(rectF, -90, 360f * Math.min(progress, max) / max, false, progressPaint);
        }
    }
}
