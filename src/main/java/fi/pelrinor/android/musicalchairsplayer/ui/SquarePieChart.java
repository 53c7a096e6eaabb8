/*
 * Wraps the chart library's PieChart so that its height is measured from its width, which keeps it
 * square. The three constructors forward to PieChart's matching ones, so the view can be built
 * from code or inflated from XML.
 */
package fi.pelrinor.android.musicalchairsplayer.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.PieChart;

public class SquarePieChart extends PieChart {

	public SquarePieChart(Context context) {
		super(context);
	}
	// Measure with the width for both dimensions so the chart stays square.
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
	public SquarePieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SquarePieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
