/*
 * Stand-in for the chart library's PieChart, which no registry here serves: a plain view with the
 * three constructors that SquarePieChart calls. It draws one solid disc so that its place shows.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(Color.rgb(46, 125, 50));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws one fixed-colour disc whatever the data, unlike the library's PieChart, which
        // draws its slices.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
