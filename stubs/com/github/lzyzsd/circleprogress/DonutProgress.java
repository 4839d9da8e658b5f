/*
 * Stand-in for DonutProgress (com.github.lzyzsd.circleprogress.DonutProgress): the version served
 * here lacks setShowText, so this is a small working ring. The unfinished ring is drawn whole, the
 * finished arc over it from the top, clockwise, in proportion to progress / max.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private float progress;
    private int max = 100;
    private boolean showText = true;
    private float finishedStrokeWidth = 10;
    private float unfinishedStrokeWidth = 10;
    private int finishedStrokeColor = Color.rgb(66, 145, 241);
    private int unfinishedStrokeColor = Color.rgb(204, 204, 204);

    /**
     * The custom attributes in attrs are never read here, so XML styling is ignored. The library's
     * DonutProgress reads its donut attributes from them in the constructor.
     */
    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public void setFinishedStrokeWidth(float finishedStrokeWidth) {
        this.finishedStrokeWidth = finishedStrokeWidth;
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float unfinishedStrokeWidth) {
        this.unfinishedStrokeWidth = unfinishedStrokeWidth;
        invalidate();
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        this.finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        this.unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(finishedStrokeWidth, unfinishedStrokeWidth) / 2;
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(unfinishedStrokeColor);
        paint.setStrokeWidth(unfinishedStrokeWidth);
        canvas.drawArc(box, 0, 360, false, paint);
        paint.setColor(finishedStrokeColor);
        paint.setStrokeWidth(finishedStrokeWidth);
        canvas.drawArc(box, -90, 360 * progress / max, false, paint);
        if (showText) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getHeight() / 3f);
            canvas.drawText((int) progress + "%", getWidth() / 2f, (getHeight() + paint.getTextSize() * 0.7f) / 2, paint);
        }
    }
}
