/*
 * Shows a duration in a TextView found by the tag "timeTextView" inside a given LinearLayout. It
 * formats milliseconds as hours and minutes and keeps the last value it was given.
 */
package fi.pelrinor.android.musicalchairsplayer.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

public class TotalTimeContainer
{
	private LinearLayout layout;
	private TextView textView;
	private long time;
	
	public static String getTimeText(long timeMilliSeconds)
	{
		if (timeMilliSeconds == 0)
		{
			return "0min";
		}
		
		// Partial minutes are dropped, so anything under 60000 ms shows "0min"; for example,
		// 5430000 ms gives 90 minutes, which is 1 hour with 30 left over, shown as "1h 30min".
		long minutes = timeMilliSeconds / 60000;
		
		if (minutes == 0)
		{
			return "0min";
		}
		
		long hours = minutes / 60;
		
		long leftOverMinutes = (minutes - hours*60);
		
		if (hours == 0)
		{
			return leftOverMinutes + "min";
		}
		else
		{
			return (hours + "h ") + leftOverMinutes + "min";
		}

	}
	
	public void updateTimeText(long timeMilliSeconds)
	{
		this.time = timeMilliSeconds;
		this.textView.setText(getTimeText(timeMilliSeconds));		
	}
	
	public TotalTimeContainer(LinearLayout layout, long timeMilliSeconds) {
		this.layout = layout;
		this.time = timeMilliSeconds;
		
		// The layout must contain a TextView tagged "timeTextView", because otherwise the lookup
		// gives null and setText throws.
		this.textView = (TextView) layout.findViewWithTag("timeTextView");
		this.textView.setText(getTimeText(timeMilliSeconds));
	}
	
}
