/*
 * Follows the unicorn from every entry point: the main menu's start button, the rate and
 * custom-delay dialogs, and the overlay-permission round trip. It also covers UnicornService with
 * its notification and overlay, removal through LoadingActivity, the watch message and the
 * home-screen widget. Helpers drive the main looper or the service's own looper, answer dialogs,
 * and return from the permission screen. They also read started services and overlays from shadows
 * and move stored times back. The service's static overlayView is cleared before each test so an
 * earlier overlay cannot carry over.
 */
package com.torvelor.unicornonscreen;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.EditText;
import com.android.billingclient.api.BillingClient;
import com.torvelor.unicornonscreen.billing.BillingManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Starting and removing the unicorn from the app, the watch and the widget. */
@RunWith(RobolectricTestRunner.class)
public class StartUnicornTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The field is static, so set takes a null instance.
		f(UnicornService.class, "overlayView").set(null, null);
		AppPrefs.clearFirstTimeAppRun(app);
		// Each test starts with the overlay permission granted, unless it turns it off.
		ShadowSettings.setCanDrawOverlays(true);
	}

	Field f(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the service's own looper. */
	void idle(Service s) throws Exception {
		// UnicornService handles commands on its own looper, so idling only the main looper would
		// not run them.
		shadowOf((Looper) f(UnicornService.class, "looper").get(s)).idle();
	}

	ServiceController<UnicornService> run(Intent i) throws Exception {
		// Start id 1; a later startCommand with id 2 checks that a repeated start keeps a single
		// overlay.
		var c = Robolectric.buildService(UnicornService.class, i).create().startCommand(0, 1);
		idle(c.get());
		return c;
	}

	MainActivity main(Intent i) {
		var m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		idle(0);
		return m;
	}

	/** Main menu button n: 0 Start, 1 Settings. */
	void tap(MainActivity m, int n) {
		((ViewGroup) ((ViewGroup) m.findViewById(R.id.viewAnimator)).getChildAt(0)).getChildAt(n).performClick();
		idle(0);
	}

	int dialog(Activity a) {
		// Null when no dialog has been shown yet, reported as 0.
		Integer d = shadowOf(a).getLastShownDialogId();
		return d == null ? 0 : d;
	}

	void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle(0);
	}

	/** Returns from the overlay-permission screen just opened. */
	void settings(Activity a, boolean grant) {
		var r = shadowOf(a).getNextStartedActivityForResult();
		// 546 is the request code the app uses for the permission screen, and the intent carries
		// the package URI.
		assertEquals(546, r.requestCode);
		assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION package:" + a.getPackageName(),
				r.intent.getAction() + " " + r.intent.getData());
		ShadowSettings.setCanDrawOverlays(grant);
		// The result code does not matter; the app rechecks the permission itself, so setting it
		// before returning is what counts.
		shadowOf(a).receiveResult(r.intent, 0, null);
		idle(500);
	}

	Intent is(Class<?> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	Intent service() {
		return is(UnicornService.class, shadowOf(app).getNextStartedService());
	}

	void none() {
		assertNull(shadowOf(app).getNextStartedService());
	}

	List<FieldSurfaceView> overlays() {
		var l = new ArrayList<FieldSurfaceView>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService("window"))).getViews())
			if (v.findViewById(R.id.view_Scan) != null) l.add(v.findViewById(R.id.view_Scan));
		return l;
	}

	/** Moves a stored time back, as if that long had passed. */
	void back(String key, long ms) {
		var p = app.getSharedPreferences("unicornonscreen.shared.name", 0);
		// Stored times sit under the unicornonscreen. prefix, and subtracting from the stored
		// value ages it by ms.
		p.edit().putLong("unicornonscreen." + key, p.getLong("unicornonscreen." + key, 0) - ms).commit();
	}

	void prefs() {
		AppPrefs.setDelay(app, 1);
		AppPrefs.setTransparentIcon(app, true);
		AppPrefs.setEdge(app, 2);
		AppPrefs.setUnicornSize(app, 50);
		AppPrefs.setSound(app, false);
		AppPrefs.setUnicornSpeed(app, 1);
		AppPrefs.setMode(app, 2);
	}

	@Test
	public void startAsksForOverlayPermissionAndPassesEverySetting() {
		prefs();
		ShadowSettings.setCanDrawOverlays(false);
		MainActivity m = main(null);
		tap(m, 0);
		settings(m, false);
		// After a denial, dialog 3 offers to try again; the positive button reopens the settings
		// screen.
		assertEquals(3, dialog(m));
		click(BUTTON_POSITIVE);
		settings(m, true);
		assertTrue(m.isFinishing());
		Bundle b = service().getExtras();
		String s = "";
		for (String k : "delay.index delay.time transparent.icon unicornonscreen_edge unicornonscreen_size unicornonscreen_sound unicornonscreen_speed unicorn_mode".split(" "))
			s += b.get("bundle." + k) + " ";
		// The delay index, the delay in seconds, the icon, edge, size, sound, speed and mode
		// extras, in that order. Index 1 maps to 15 s.
		assertEquals("1 15 true 2 50 false 1 2 ", s);
	}

	@Test
	public void rateDialogEveryFiveMinutesUntilRated() {
		AppPrefs.markRunAtLeastOnce(app);
		MainActivity m = main(null);
		tap(m, 0);
		// Dialog 2 asks for a rating, and the service waits until it is answered; declining still
		// starts the unicorn.
		assertEquals(2, dialog(m));
		none();
		click(BUTTON_NEGATIVE);
		service();
		tap(main(null), 0);
		service();
		// A later tap shows no dialog; 300001 ms is just past five minutes, after which the dialog
		// returns.
		back("rated.time", 300001);
		tap(m = main(null), 0);
		assertEquals(2, dialog(m));
		click(BUTTON_POSITIVE);
		assertTrue(AppPrefs.isRated(app));
		// Rating opens this app's store page and does not start the service; later taps go
		// straight to the service.
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
		none();
		back("rated.time", 300001);
		tap(main(null), 0);
		service();
	}

	@Test
	public void customDelayIsCheckedAndResetAfterThreeWrongEntries() {
		AppPrefs.markRated(app);
		AppPrefs.setCustomDelay(app, 30);
		MainActivity m = main(null);
		tap(m, 1);
		m.findViewById(R.id.rg_custom).performClick();
		EditText e = m.findViewById(R.id.ed_delay_custom);
		// The empty, non-numeric and out-of-range entries each show dialog 1 and keep the activity
		// open. Only the third wrong entry resets the stored delay and the field to 15.
		for (String t : new String[] {"", "abc", "601"}) {
			e.setText(t);
			tap(m, 0);
			assertEquals(1, dialog(m));
			assertFalse(m.isFinishing());
			none();
			assertEquals(t.equals("601") ? 15 : 30, AppPrefs.getCustomDelay(app));
		}
		assertEquals("15", e.getText().toString());
		// 0 and 600 are both accepted, start the service with that delay and are stored.
		for (int t : new int[] {0, 600}) {
			((EditText) (m = main(null)).findViewById(R.id.ed_delay_custom)).setText("" + t);
			tap(m, 0);
			assertTrue(m.isFinishing());
			assertEquals(t, service().getIntExtra("bundle.delay.time", -1));
			assertEquals(t, AppPrefs.getCustomDelay(app));
		}
	}

	@Test
	public void serviceShowsNotificationAndOneOverlayUntilStopped() throws Exception {
		prefs();
		tap(main(null), 0);
		var c = run(service());
		UnicornService s = c.get();
		Notification n = shadowOf(s).getLastForegroundNotification();
		// With the transparent-icon setting on, the notification uses the transparent_icon
		// drawable. Tapping it opens LoadingActivity with the remove-unicorn flag.
		assertEquals("Unicorn on Screen Tap to remove the unicorn " + R.drawable.transparent_icon,
				n.extras.get("android.title") + " " + n.extras.get("android.text") + " " + n.getSmallIcon().getResId());
		assertTrue(is(LoadingActivity.class, shadowOf(n.contentIntent).getSavedIntent()).getBooleanExtra("com.torvelor.loading.removeUnicorn", false));
		var nm = (NotificationManager) app.getSystemService("notification");
		assertEquals(1, shadowOf(nm).size());
		c.startCommand(0, 2);
		idle(s);
		assertEquals(1, overlays().size());
		FieldSurfaceView v = overlays().get(0);
		// Start mode 1, 15 s delay, mode 2, no sound pool since sound is off, 65 ms per frame at
		// speed 1, edge 2 and size 50.
		assertEquals("1 15 2 null 65 2 50.0", v.startMode + " " + v.delaySeconds + " " + v.unicornMode + " " + v.soundPool + " "
				+ FieldSurfaceView.frameDelay + " " + f(FieldSurfaceView.class, "unicornEdge").get(v) + " " + f(FieldSurfaceView.class, "unicornSize").get(v));
		Thread t = ((Looper) f(UnicornService.class, "looper").get(s)).getThread();
		c.destroy();
		// the service's looper runs the removal, then quits
		t.join(5000);
		assertEquals(0, overlays().size());
		assertEquals(0, shadowOf(nm).size());
	}

	/** Opens the loading screen, which must stop the service, then closes its ad. */
	Intent loading(Intent i) throws Exception {
		while (shadowOf(app).getNextStoppedService() != null);
		var l = TestSupport.start(LoadingActivity.class, i);
		is(UnicornService.class, shadowOf(app).getNextStoppedService());
		TestSupport.waitFor(() -> l.findViewById(R.id.view_backUp).getVisibility() == 0, 10000);
		l.findViewById(R.id.image_closebutton).performClick();
		i = TestSupport.nextStarted(MainActivity.class);
		assertTrue(i.getBooleanExtra("com.torvelor.main.UnicornWasRemoved", false));
		return i;
	}

	@Test
	public void removingFromNotificationOrLauncherOffersToRemoveAds() throws Exception {
		BillingClient.setPriceForTest("com.torvelor.purchase.unicornonscreen.removeads", "1.99 EUR");
		tap(main(null), 0);
		var c = run(service());
		loading(new Intent(app, LoadingActivity.class));
		var i = loading(shadowOf(shadowOf(c.get()).getLastForegroundNotification().contentIntent).getSavedIntent());
		// After the second removal, dialog 5 offers to remove ads at the billing price, and
		// reopening at once shows nothing.
		assertEquals(5, dialog(main(i)));
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("1.99 EUR"));
		assertEquals(0, dialog(main(i)));
		back("lastTimeRemoveAdsDialog", 3600001);
		// Once more than an hour has passed the offer returns. After TestSupport.reset, or once a
		// purchase time is stored, it stays hidden.
		assertEquals(5, dialog(main(i)));
		back("lastTimeRemoveAdsDialog", 3600001);
		TestSupport.reset();
		assertEquals(0, dialog(main(i)));
		BillingManager.setPurchaseSuccessTime(app, 1);
		assertEquals(0, dialog(main(i)));
	}

	@Test
	public void watchButtonStartsServiceWhichAsksForPermission() throws Exception {
		AppPrefs.setMode(app, 2);
		var w = Robolectric.setupService(WearMessageListenerService.class);
		// Only the /button_pressed path starts the service, with the check_permissions flag set.
		w.onMessageReceived(() -> "/other");
		none();
		w.onMessageReceived(() -> "/button_pressed");
		Intent i = service();
		assertTrue(i.getBooleanExtra("bundle.check_permissions", false));
		ShadowSettings.setCanDrawOverlays(false);
		// Without permission, the service stops itself, shows no overlay and opens
		// PermissionCheck.
		assertTrue(shadowOf(run(i).get()).isStoppedBySelf());
		assertEquals(0, overlays().size());
		Intent p = TestSupport.nextStarted(PermissionCheck.class);
		PermissionCheck a = TestSupport.start(PermissionCheck.class, p);
		settings(a, false);
		assertEquals(3, dialog(a));
		click(BUTTON_POSITIVE);
		settings(a, false);
		// A second denial followed by the negative button gives up and finishes PermissionCheck
		// without starting anything.
		click(BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		settings(a = TestSupport.start(PermissionCheck.class, p), true);
		assertTrue(a.isFinishing());
		// After the grant, the started service shows one overlay in the stored mode 2.
		run(service());
		assertEquals(1, overlays().size());
		assertEquals(2, overlays().get(0).unicornMode);
	}

	@Test
	public void widgetTapOpensLoadingScreen() {
		var w = shadowOf(AppWidgetManager.getInstance(app));
		// Creates two widgets; tapping the image on each must open the loading screen.
		for (int id : w.createWidgets(WidgetProvider.class, R.layout.appwidget, 2)) {
			w.getViewFor(id).findViewById(R.id.iv_widget).performClick();
			TestSupport.nextStarted(LoadingActivity.class);
		}
	}
}
