/*
 * Checks the step screens opened from the step tile. The screen lists today, week and month rows,
 * each showing a percentage of the daily target spread over its period. Each graph view must
 * measure to zero height when its height is left unspecified.
 */
package com.ralbeto.oclock.oclockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbeto.oclock.phone.stepcounter.StepCounterActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The step tile opens the today, week and month graphs with their percentages. */
@RunWith(RobolectricTestRunner.class)
public class StepCounterScreenTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void stepTileOpensTodayWeekAndMonthPercentagesOfTheTarget() throws Exception {
		MainScreen.stepsToday(app, 7, 3000);
		MainScreen.stepsToday(app, 18, 1200);
		Activity main = Host.launch().get();
		// 3000 + 1200 = 4200 steps against a 6000 target gives 70%.
		assertEquals("70%", MainScreen.text(main, R.id.stepcounter_percent));

		MainScreen.tile(main, 1).performClick();
		Activity steps = Host.openNext(main).get();
		assertTrue(steps instanceof StepCounterActivity);
		ListView rows = (ListView) steps.findViewById(R.id.appList);
		assertEquals("70%", percent(rows, 0));
		// 4200 steps in the week: 4200 * 100 / 6000 / 7 days
		assertEquals("10%", percent(rows, 1));
		// Row 2 may be off screen, so it is selected and the list settled before it is read.
		rows.setSelection(2);
		Host.settle();
		int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		// The month share divides today's 70 by the month's day count using whole-number division;
		// in a 31-day month 70 / 31 = 2, giving "2%".
		assertEquals(70 / days + "%", percent(rows, 2));
	}

	@Test
	public void graphsWithStepsTakeAMeasureOfNoHeight() throws Exception {
		MainScreen.stepsToday(app, 7, 3000);
		Activity main = Host.launch().get();
		MainScreen.tile(main, 1).performClick();
		ListView rows = (ListView) Host.openNext(main).get().findViewById(R.id.appList);
		int width = MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY);
		// An UNSPECIFIED height of 0 is the measure a scrolling parent gives, and each graph must
		// still report a height of 0.
		int noHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int position = 0; position < 3; position++) {
			rows.setSelection(position);
			Host.settle();
			// The child index is the position minus the first visible position, as in
			// MainScreen.tile.
			View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
			View graph = ((ViewGroup) row.findViewById(R.id.linearlayout_graph)).getChildAt(0);
			graph.measure(width, noHeight);
			assertEquals(0, graph.getMeasuredHeight());
		}
		// A GraphTodayView built on its own, outside the list, must measure the same way.
		View today = new com.ralbeto.oclock.stepcounter.GraphTodayView(app, new TextView(app));
		today.measure(width, noHeight);
		assertEquals(0, today.getMeasuredHeight());
	}

	private static String percent(ListView rows, int position) {
		// Reads the percent label inside the row's view, offset by the first visible position.
		TextView percent = (TextView) rows.getChildAt(position - rows.getFirstVisiblePosition())
				.findViewById(R.id.stepcounter_percent);
		return percent.getText().toString();
	}
}
