/*
 * Draws a light-gray, anti-aliased filled circle around a point that callers supply, or nothing
 * when no point is set. setPoint stores the centre and radius and schedules a redraw, clearPoint
 * drops the centre, and onDraw paints only while a centre exists.
 */
package com.soltenia.artflow.input.sonarpen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class CalibrateView extends View {

    private final Paint paint = new Paint();
    private PointF center;
    private float radius;

    public CalibrateView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public CalibrateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public CalibrateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CalibrateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * All constructors route here; the attribute and style arguments are not read, so only the
     * shared paint is configured.
     */
    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        paint.setAntiAlias(true);
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (center != null) {
            // The drawn radius is double the stored one: setPoint(100, 200, 15) paints a circle of
            // radius 30 centred at (100, 200).
            canvas.drawCircle(center.x, center.y, radius * 2, paint);
        }
    }

    public void setPoint(float x, float y, float radius) {
        center = new PointF(x, y);
        this.radius = radius;
        // Without invalidate the view keeps showing the old circle until something else triggers a
        // redraw.
        invalidate();
    }

    public void clearPoint() {
        center = null;
        invalidate();
    }
}
