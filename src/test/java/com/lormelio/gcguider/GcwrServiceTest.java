/*
 * Drives GcwrService the way a user would. The setup screen's Start builds the intent, Robolectric
 * creates and starts the service, and the tests then find views in the windows it adds to the
 * window manager, click buttons, move the power bar and drag the wind slider. After each click the
 * main looper is idled so posted work runs before the assertions. Native graphics draws the chart
 * bitmaps for real, so tests can compare pixels with sameAs or compare object identity to tell
 * whether a chart was redrawn.
 */
package com.lormelio.gcguider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GcwrServiceTest {

	private MainActivity activity;
	private ServiceController<GcwrService> service;

	/** Starts the service with the intent that MainActivity's Start sends. */
	@Before
	public void startFromSetupScreen() {
		// With overlays allowed, Start goes straight to the service, and driver position 1 makes
		// the bag's driver Pro Driver.
		ShadowSettings.setCanDrawOverlays(true);
		activity = MainActivityTest.open().get();
		MainActivityTest.pick(activity, R.id.spinDriverName, 1);
		activity.findViewById(R.id.bt_start).performClick();
		// The intent the activity sent is handed to buildService, so the service gets the same
		// extras.
		Intent intent = shadowOf(activity).getNextStartedService();
		service = Robolectric.buildService(GcwrService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<View> overlays() {
		WindowManager wm = (WindowManager)RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl)Shadow.extract(wm)).getViews();
	}

	/** Finds a view by id in the service's overlays. */
	private static View find(int id) {
		// Searches each window's root in turn and returns the first match, failing the test when
		// no window has the id.
		for (View root : overlays()) {
			View view = root.findViewById(id);
			if (view != null)
				return view;
		}
		throw new AssertionError("no overlay holds " + id);
	}

	private static String text(int id) {
		return ((TextView)find(id)).getText().toString();
	}

	private static Bitmap chart(int id) {
		return ((BitmapDrawable)((ImageView)find(id)).getDrawable()).getBitmap();
	}

	private static boolean shown(int id) {
		// Checks the view's root window, the level at which these tests expect panels to show or
		// hide.
		return find(id).getRootView().getVisibility() == View.VISIBLE;
	}

	private static void click(int id) {
		find(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View view, float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		// Sends only a down at fromY and a move to toY at x 0, with no up.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, toY, 0));
	}

	/** The slider's y for a wind, from the track between the + and - buttons' tops. */
	private static float sliderY(double wind) {
		float top = find(R.id.btnWindSliderP).getTop();
		float bottom = find(R.id.btnWindSliderM).getTop();
		// Wind 16 maps to the + button's top and wind 0 to the - button's top. With tops at 100
		// and 260, wind 4 gives 260 - 4 * 160 / 16 = 220.
		return bottom - (float)(wind * (bottom - top) / 16);
	}

	@Test
	public void startAddsHiddenOverlaysAndFillsBagFromSettings() {
		// The setup screen's window and the service's five overlays.
		assertEquals(6, overlays().size());
		// Only the chart button starts visible; the chart, slider and club windows wait for it to
		// be clicked.
		assertTrue(shown(R.id.btnOpenChart));
		assertFalse(shown(R.id.imgZoomMax));
		assertFalse(shown(R.id.btnWindSlider));
		assertFalse(shown(R.id.radioGroupClubs));
		assertEquals(View.INVISIBLE, find(R.id.btnOpenClubs).getVisibility());

		click(R.id.btnOpenChart);
		assertEquals("Pro Driver", text(R.id.textSelectedClub));
		assertTrue(((RadioButton)((RadioGroup)find(R.id.radioGroupClubs)).getChildAt(0)).isChecked());
	}

	@Test
	public void laterBagReadsItsOwnSettingsAndSurvivesRestart() {
		service.destroy();
		// Bag 0 holds Starter clubs, bag 1 Pro clubs at level 2.
		int[] settings = new int[70];
		java.util.Arrays.fill(settings, 1);
		// Each bag takes 14 ints, a club and a level for each of the seven types, so bag 1 is
		// indexes 14 to 27. MainActivityTest reads Wedge's pair at 8 and 9.
		java.util.Arrays.fill(settings, 14, 28, 2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcwrService.class)
				.putExtra("club_settings", settings).putExtra("selected_bag", 1).putExtra("selected_club_type", 1);
		// Only create() runs here, so the test can call onStartCommand itself and check what it
		// returns.
		service = Robolectric.buildService(GcwrService.class, intent).create();
		// A restart after the system kills the service must hand the intent back, not a null one.
		assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(intent, 0, 1));
		shadowOf(Looper.getMainLooper()).idle();

		click(R.id.btnOpenChart);
		assertEquals("Pro Wood", text(R.id.textSelectedClub));
		RadioGroup radios = (RadioGroup)find(R.id.radioGroupClubs);
		assertEquals("Pro Driver", ((TextView)radios.getChildAt(0)).getText().toString());
		assertTrue(((RadioButton)radios.getChildAt(1)).isChecked());
		assertFalse(((RadioButton)radios.getChildAt(0)).isChecked());
	}

	@Test
	public void chartButtonOpensAndClosesChart() {
		click(R.id.btnOpenChart);
		assertTrue(shown(R.id.imgZoomMax));
		assertTrue(shown(R.id.btnWindSlider));
		assertEquals(View.VISIBLE, find(R.id.btnOpenClubs).getVisibility());
		for (int id : new int[] { R.id.imgZoomMax, R.id.imgZoomMid, R.id.imgZoomMin }) {
			// Each chart bitmap is drawn at its image view's size.
			assertEquals(find(id).getWidth(), chart(id).getWidth());
			assertEquals(find(id).getHeight(), chart(id).getHeight());
		}

		// Opening the clubs panel first shows that closing the chart hides the panel too.
		click(R.id.btnOpenClubs);
		click(R.id.btnOpenChart);
		assertFalse(shown(R.id.imgZoomMax));
		assertFalse(shown(R.id.btnWindSlider));
		assertFalse(shown(R.id.radioGroupClubs));
		assertEquals(View.INVISIBLE, find(R.id.btnOpenClubs).getVisibility());
	}

	@Test
	public void clubPanelChangesClub() {
		click(R.id.btnOpenChart);
		click(R.id.btnOpenClubs);
		assertTrue(shown(R.id.radioGroupClubs));
		RadioGroup radios = (RadioGroup)find(R.id.radioGroupClubs);
		String[] names = { "Pro Driver", "Starter Wood", "Starter LongIron", "Starter ShortIron",
				"Starter Wedge", "Starter RoughIron", "Starter SandWedge" };
		// Driver shows Pro from the setup pick; the other types keep the default club 1, Starter.
		for (int i = 0; i < 7; i++)
			assertEquals(names[i], ((TextView)radios.getChildAt(i)).getText().toString());

		Bitmap before = chart(R.id.imgZoomMid);
		radios.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Starter LongIron", text(R.id.textSelectedClub));
		// A new bitmap object means the chart was redrawn for the chosen club, and choosing also
		// closes the panel.
		assertNotSame(before, chart(R.id.imgZoomMid));
		assertFalse(shown(R.id.radioGroupClubs));

		// The clubs button toggles the panel, so two clicks leave it closed.
		click(R.id.btnOpenClubs);
		click(R.id.btnOpenClubs);
		assertFalse(shown(R.id.radioGroupClubs));
	}

	@Test
	public void ballPowerRedrawsChartsFromThatRow() {
		click(R.id.btnOpenChart);
		Bitmap maxAtPower0 = chart(R.id.imgZoomMax);
		Bitmap minAtPower0 = chart(R.id.imgZoomMin);

		((SeekBar)find(R.id.seekPower)).setProgress(5);
		// Nothing idles the looper here, so the bar's listener must update the labels and charts
		// at once.
		assertEquals("5 : Ball Power", text(R.id.textBallPower));
		assertEquals("Power 5", text(R.id.textSelectedPower));
		// Pro Driver's p5_max is its p0_min (1.05), so the max chart now looks as the min one did.
		assertTrue(chart(R.id.imgZoomMax).sameAs(minAtPower0));
		assertFalse(chart(R.id.imgZoomMax).sameAs(maxAtPower0));
	}

	@Test
	public void windButtonsStepWithinBounds() {
		click(R.id.btnOpenChart);
		View slider = find(R.id.btnWindSlider);
		Bitmap before = chart(R.id.imgZoomMax);

		click(R.id.btnWindSliderP);
		// Wind starts at 5.5: one + step of 0.1 gives 5.6, and two - steps then give 5.4.
		assertEquals("5.6", text(R.id.textSelectedWind));
		assertEquals(sliderY(5.6), slider.getY(), 0.01);
		assertNotSame(before, chart(R.id.imgZoomMax));

		click(R.id.btnWindSliderM);
		click(R.id.btnWindSliderM);
		assertEquals("5.4", text(R.id.textSelectedWind));
		assertEquals(sliderY(5.4), slider.getY(), 0.01);

		// 120 steps of 0.1 from 5.4 would pass 16 long before the loop ends, so the value has to
		// stop at 16.0.
		for (int i = 0; i < 120; i++)
			click(R.id.btnWindSliderP);
		assertEquals("16.0", text(R.id.textSelectedWind));

		// Dragging to the bottom sets wind 0, and - there must not go below 0.0.
		drag(slider, slider.getY(), sliderY(0));
		click(R.id.btnWindSliderM);
		assertEquals("0.0", text(R.id.textSelectedWind));
		assertEquals(sliderY(0), slider.getY(), 0.01);
	}

	@Test
	public void sliderDragSetsRoundedWindInsideTrackOnly() {
		click(R.id.btnOpenChart);
		View slider = find(R.id.btnWindSlider);
		Bitmap before = chart(R.id.imgZoomMin);

		float y = sliderY(7.04);
		drag(slider, slider.getY(), y);
		// 7.04 is shown rounded to one decimal as 7.0, while the slider stays where it was dragged
		// instead of snapping to 7.0's y.
		assertEquals("7.0", text(R.id.textSelectedWind));
		assertEquals(y, slider.getY(), 0.01);
		assertNotSame(before, chart(R.id.imgZoomMin));
		// convertPxToWind rounds the same way, and convertWindToPx maps 7 back onto sliderY's
		// track formula.
		assertEquals(7.0f, service.get().convertPxToWind(y), 0f);
		assertEquals(sliderY(7), service.get().convertWindToPx(7f), 0.01);

		Bitmap drawn = chart(R.id.imgZoomMin);
		// Each drag ends one pixel past an end of the track, below wind 0 or above wind 16. Both
		// must be ignored, leaving the wind, the slider and even the bitmap object unchanged.
		drag(slider, slider.getY(), sliderY(0) + 1);
		drag(slider, slider.getY(), sliderY(16) - 1);
		assertEquals("7.0", text(R.id.textSelectedWind));
		assertEquals(y, slider.getY(), 0.01);
		assertSame(drawn, chart(R.id.imgZoomMin));
	}

	@Test
	public void stopRemovesEveryOverlay() {
		activity.findViewById(R.id.bt_stop).performClick();
		// Robolectric only records the stop request, so the test destroys the service itself.
		assertEquals(GcwrService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();

		// Only the setup screen's own window is left.
		assertEquals(1, overlays().size());
		assertSame(activity.getWindow().getDecorView(), overlays().get(0));
	}
}
