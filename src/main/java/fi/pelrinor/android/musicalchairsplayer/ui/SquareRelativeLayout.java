/*
 * A RelativeLayout whose width spec is also used as its height spec, so its children are laid out
 * in a square box. The three constructors support creation from code and from XML, with or without
 * a default style.
 */
package fi.pelrinor.android.musicalchairsplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure with the width for both dimensions so the layout stays square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
