/*
 * Draws a round close button in code, without image resources. It is sized to exactly the diameter
 * whatever the parent asks for, and it redraws when its press state changes so that the pressed
 * colour shows.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * The interstitial's close button: a solid circle of the given diameter with a white "X" on it,
 * darker while pressed.
 */
class XButton extends ImageView {
    private final int diameter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    XButton(Context context, int diameter) {
        super(context);
        this.diameter = diameter;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs, so the view is always diameter by diameter pixels.
        setMeasuredDimension(diameter, diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = diameter / 2f;
        paint.setColor(isPressed() ? Color.rgb(120, 0, 0) : Color.rgb(210, 30, 30));
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(diameter * 0.6f);
        // Centres the text vertically. ascent is negative, so for example ascent -30 and descent 8
        // put the baseline at radius + 11.
        canvas.drawText("X", radius, radius - (paint.descent() + paint.ascent()) / 2, paint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without this redraw, the press colour chosen in onDraw would not show until something
        // else invalidated the view.
        invalidate();
    }
}
