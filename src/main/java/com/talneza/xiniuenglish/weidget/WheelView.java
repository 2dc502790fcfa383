/*
 * Vertical wheel picker that shows each entry's "name" on a cylinder seen edge-on. An item's
 * distance along the circumference becomes an angle, and that angle sets its height, vertical
 * squash and fade. selectedIndex and offset are the whole scroll state. A drag changes only
 * offset; on release, offset plus a fling allowance is folded into selectedIndex, offset goes back
 * to 0, and then the listener is called. The size setters request layout because item height and
 * radius drive the measured size.
 */
package com.talneza.xiniuenglish.weidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：显示每项的 "name"，选中项居中在两条分隔线之间。
 * 各项画在一个圆柱面上，visibleItemCount 项占半个圆周；拖动或快速滑动结束后对齐到某一项并回调 onSelected。
 * setSelectedIndex 不回调。
 */
public class WheelView extends View {

    private List<String> items = new ArrayList<>();
    private int selectedIndex = 0;
    private float offset = 0;               // 拖动距离（沿圆周，px），向下为正

    private float lineSpaceMultiplier = 2;  // 行高 = 字号 * 倍数
    private boolean cycleDisable = false;   // true 时不循环滚动
    private int visibleItemCount = 7;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnItemSelectListener onItemSelectListener;

    /**
     * Obtained on the first touch of a gesture, then recycled and cleared on release or cancel.
     */
    private VelocityTracker velocityTracker;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        dividerPaint.setColor(Color.LTGRAY);
        dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        setTextSize(16);
    }

    /**
     * @param size 字号（sp）
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setLineSpaceMultiplier(float multiplier) {
        lineSpaceMultiplier = multiplier;
        requestLayout();
        invalidate();
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    /**
     * @param arr 每个元素是带 "name" 的对象
     */
    public void setItems(JSONArray arr) {
        // A new list replaces the old one and the selection goes back to the first item. An entry
        // without "name" stays as a null item, which measuring and drawing skip.
        items = new ArrayList<>();
        for (int i = 0; i < arr.size(); i += 1) {
            items.add(arr.getJSONObject(i).getString("name"));
        }
        selectedIndex = 0;
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void setSelectedIndex(int index) {
        // An out-of-range index keeps the old selection but still drops any drag offset.
        if (index >= 0 && index < items.size()) {
            selectedIndex = index;
        }
        offset = 0;
        invalidate();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        onItemSelectListener = listener;
    }

    private float itemHeight() {
        // For example, 32 px text with the default multiplier 2 gives 64 px rows.
        return textPaint.getTextSize() * lineSpaceMultiplier;
    }

    // 圆柱半径：visibleItemCount 项排满半个圆周
    private float radius() {
        // Half the circumference, π·r, equals (count − 1) rows. So 7 items of 64 px give a radius
        // of 384/π ≈ 122 px. The max(…, 1) keeps the radius positive for a count of 1 or less.
        return itemHeight() * Math.max(visibleItemCount - 1, 1) / (float) Math.PI;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (String item : items) {
            if (item != null) {
                textWidth = Math.max(textWidth, textPaint.measureText(item));
            }
        }
        int width = (int) textWidth + getPaddingLeft() + getPaddingRight();
        // Height is the cylinder's diameter, so the visible items fill the view. Width fits the
        // widest name, truncated to whole pixels.
        int height = (int) (radius() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float radius = radius();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, dividerPaint);

        int size = items.size();
        if (size == 0) {
            return;
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // One more than the items per side, so an item just rotating in at either edge is still
        // tried. The angle test below drops those past the edge.
        int half = visibleItemCount / 2 + 1;
        int alpha = textPaint.getAlpha();
        // first is the item now nearest the centre. Each full row of downward drag moves it one
        // item back: offset 70 with 64 px rows gives first = selectedIndex − 1.
        int first = selectedIndex - (int) (offset / itemHeight);
        for (int k = -half; k <= half; k += 1) {
            int index = first + k;
            if (cycleDisable) {
                if (index < 0 || index >= size) {
                    continue;
                }
            } else {
                // The double modulo also wraps negative indexes: −1 with 5 items becomes 4.
                index = ((index % size) + size) % size;
            }
            String text = items.get(index);
            if (text == null) {
                continue;
            }

            // 该项中心离选中行中心的圆周距离 -> 角度
            double angle = ((first + k - selectedIndex) * itemHeight + offset) / radius;
            // Items a quarter turn or more away would face away from the viewer, where cos is zero
            // or negative, so they are skipped.
            if (Math.abs(angle) >= Math.PI / 2) {
                continue;
            }
            float y = centerY + (float) (radius * Math.sin(angle));
            // cos(angle) squashes the text vertically, and the alpha below falls from full at the
            // centre to 30% at the edge.
            float scale = (float) Math.cos(angle);

            canvas.save();
            canvas.translate(centerX, y);
            canvas.scale(1, scale);
            textPaint.setAlpha((int) (alpha * (0.3f + 0.7f * scale)));
            // Shifting the baseline by −(ascent + descent)/2 centres the glyphs on y.
            canvas.drawText(text, 0, -(fm.ascent + fm.descent) / 2, textPaint);
            // The base alpha read before the loop is restored, so each item fades from it and not
            // from the previous item's value.
            textPaint.setAlpha(alpha);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items the touch is not consumed and no tracker is obtained.
        if (items.size() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking the vertical drag away.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                if (cycleDisable) {
                    // 不循环时不能拖过第一项和最后一项
                    float itemHeight = itemHeight();
                    // With 64 px rows and selectedIndex 2 of 5 items, offset stays within
                    // −128..128, so the drag never shows past the first or last item.
                    offset = Math.min(offset, selectedIndex * itemHeight);
                    offset = Math.max(offset, -(items.size() - 1 - selectedIndex) * itemHeight);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give pixels per second, which matches the 0.2 s factor below.
                velocityTracker.computeCurrentVelocity(1000);
                // 快速滑动时按速度多滚一段（约 0.2 秒的距离）
                float distance = offset + velocityTracker.getYVelocity() * 0.2f;
                velocityTracker.recycle();
                velocityTracker = null;

                // Rounds to the nearest row. Distance 100 with 64 px rows is 1.56 rows, rounded to
                // 2, so selectedIndex 5 becomes 3.
                int index = selectedIndex - Math.round(distance / itemHeight());
                if (cycleDisable) {
                    // Without cycling, the result is clamped to the list, since a fling can
                    // overshoot even though the drag itself was limited.
                    index = Math.max(0, Math.min(items.size() - 1, index));
                } else {
                    index = ((index % items.size()) + items.size()) % items.size();
                }
                selectedIndex = index;
                offset = 0;
                invalidate();

                if (onItemSelectListener != null) {
                    // The listener is called on every release or cancel, even a tap or fling that
                    // lands on the same item.
                    onItemSelectListener.onSelected(selectedIndex);
                }
                break;
        }
        // Returning true from ACTION_DOWN is what makes the later MOVE and UP events of the
        // gesture come to this view.
        return true;
    }

    public interface OnItemSelectListener {
        void onSelected(int index);
    }
}
