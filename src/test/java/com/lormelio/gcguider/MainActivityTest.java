/*
 * Exercises the setup screen: a name spinner and a level spinner for each of seven club types, a
 * Start button that packs the choices into the service intent, and Stop. The tests check that the
 * level list follows the chosen club, that choices survive a destroy, and that Start asks for
 * overlay permission before starting the service. GcwrServiceTest reuses open and pick to reach
 * the same screen.
 */
package com.lormelio.gcguider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Ordered as the club types, Driver through SandWedge.
	 */
	private static final int[] LEVEL_SPINNERS = {
			R.id.spinDriverLevel, R.id.spinWoodLevel, R.id.spinLongIronLevel, R.id.spinShortIronLevel,
			R.id.spinWedgeLevel, R.id.spinRoughIronLevel, R.id.spinSandWedgeLevel,
	};

	static ActivityController<MainActivity> open() {
		// setup() creates, starts, resumes and shows the activity, and idling then runs work
		// posted to the main looper.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Picks a spinner item as the user does, letting its listener run. */
	static void pick(Activity activity, int spinnerId, int position) {
		((Spinner)activity.findViewById(spinnerId)).setSelection(position);
		// Idling lets the selection listener run before the caller reads any state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Spinner spinner(Activity activity, int id) {
		return (Spinner)activity.findViewById(id);
	}

	@Test
	public void opensWithClubDataAndDefaultChoices() {
		MainActivity activity = open().get();

		for (int id : LEVEL_SPINNERS) {
			// Unset choices select club 1, whose max_level is 1.
			assertEquals(1, spinner(activity, id).getCount());
			assertEquals("1", spinner(activity, id).getSelectedItem());
		}
		assertEquals("Starter Driver", spinner(activity, R.id.spinDriverName).getSelectedItem());
	}

	@Test
	public void pickingClubRebuildsLevelsAndPickingLevelStoresIt() {
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = open().get();

		pick(activity, R.id.spinWedgeName, 1);
		// Pro Wedge, at position 1, has two levels, so the level list grows to two.
		assertEquals(2, spinner(activity, R.id.spinWedgeLevel).getCount());
		pick(activity, R.id.spinWedgeLevel, 1);

		activity.findViewById(R.id.bt_start).performClick();
		int[] settings = shadowOf(activity).getNextStartedService().getIntArrayExtra("club_settings");
		// Wedge is type 4, so its club sits at 2 * 4 = 8 and its level at 9. Club 2 at level 2 is
		// the Pro Wedge pick.
		assertEquals(2, settings[8]);
		assertEquals(2, settings[9]);

		// Back to a club with fewer levels: the level stays within its list and is stored so.
		activity.findViewById(R.id.bt_stop).performClick();
		pick(activity, R.id.spinWedgeName, 0);
		assertEquals("1", spinner(activity, R.id.spinWedgeLevel).getSelectedItem());
		activity.findViewById(R.id.bt_start).performClick();
		settings = shadowOf(activity).getNextStartedService().getIntArrayExtra("club_settings");
		assertEquals(1, settings[8]);
		assertEquals(1, settings[9]);
	}

	@Test
	public void choicesAreSavedOnDestroyAndRestored() {
		ActivityController<MainActivity> first = open();
		pick(first.get(), R.id.spinSandWedgeName, 1);
		pick(first.get(), R.id.spinSandWedgeLevel, 1);
		// Destroy is where choices are saved, so the whole lifecycle runs before a fresh activity
		// is opened.
		first.pause().stop().destroy();

		MainActivity activity = open().get();
		assertEquals("Pro SandWedge", spinner(activity, R.id.spinSandWedgeName).getSelectedItem());
		assertEquals(2, spinner(activity, R.id.spinSandWedgeLevel).getCount());
		assertEquals("2", spinner(activity, R.id.spinSandWedgeLevel).getSelectedItem());
		// Types never touched keep their default club.
		assertEquals("Starter Driver", spinner(activity, R.id.spinDriverName).getSelectedItem());
	}

	@Test
	public void startAsksForOverlayPermissionThenStartsService() {
		ShadowSettings.setCanDrawOverlays(false);
		MainActivity activity = open().get();
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.bt_start).performClick();
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		// Without the overlay grant, Start opens the permission settings screen and starts no
		// service yet.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
		assertNull(shadow.getNextStartedService());

		// Coming back without the grant starts nothing.
		shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedService());

		// Once overlays are allowed, returning from that screen starts the service with the
		// default choices.
		ShadowSettings.setCanDrawOverlays(true);
		shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
		Intent service = shadow.getNextStartedService();
		assertEquals(GcwrService.class.getName(), service.getComponent().getClassName());
		int[] defaults = new int[70];
		java.util.Arrays.fill(defaults, 1);
		// Every one of the 70 slots defaults to 1, and bag, club type and ball power all default
		// to 0.
		assertArrayEquals(defaults, service.getIntArrayExtra("club_settings"));
		assertEquals(0, service.getIntExtra("selected_bag", -1));
		assertEquals(0, service.getIntExtra("selected_club_type", -1));
		assertEquals(0, service.getIntExtra("selected_ball_power", -1));

		// While the service runs, every choice and Start are locked and only Stop is enabled.
		assertFalse(spinner(activity, R.id.spinDriverName).isEnabled());
		assertFalse(spinner(activity, R.id.spinSandWedgeLevel).isEnabled());
		assertFalse(activity.findViewById(R.id.bt_start).isEnabled());
		assertTrue(activity.findViewById(R.id.bt_stop).isEnabled());
	}

	@Test
	public void startWithPermissionStartsAtOnceAndStopEndsService() {
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = open().get();

		activity.findViewById(R.id.bt_start).performClick();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(GcwrService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

		activity.findViewById(R.id.bt_stop).performClick();
		assertEquals(GcwrService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		// Stop unlocks the choices again and disables itself.
		assertTrue(spinner(activity, R.id.spinDriverName).isEnabled());
		assertTrue(spinner(activity, R.id.spinSandWedgeLevel).isEnabled());
		assertTrue(activity.findViewById(R.id.bt_start).isEnabled());
		assertFalse(activity.findViewById(R.id.bt_stop).isEnabled());
	}
}
