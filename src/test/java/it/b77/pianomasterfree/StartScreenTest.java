/*
 * Robolectric tests of PianoMasterActivity's start screen. They cover the loading screen, the key
 * count chosen from the screen size, the rate prompt counter, promo and same-signature sibling
 * unlocks, and settings that reach the game. Each test seeds the PMPrefs preferences or the
 * package manager, starts the activity from the package launch intent and checks what the activity
 * wrote back, reading the DbAdapter database where unlocks are concerned. Clicks that post their
 * work to the main looper are followed by idle() so those tasks run before the asserts.
 */
package it.b77.pianomasterfree;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	/**
	 * Market URI that both rate actions must open; it is compared with the data string of the
	 * started intent.
	 */
	private static final String STORE = "market://details?id=it.b77.pianomasterfree";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Same preferences file the activity reads, opened with mode 0 (MODE_PRIVATE), so values
	 * written here are seen on the next launch and values the activity writes can be asserted.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("PMPrefs", 0);

	/**
	 * Resolves the launcher activity through the package manager, so the activity starts as it
	 * would from the home screen; getLaunchIntentForPackage gives null when no launcher activity
	 * is declared.
	 */
	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible, so work done in any of those
	 * callbacks has finished when this returns.
	 */
	private PianoMasterActivity launch() {
		return Robolectric.buildActivity(PianoMasterActivity.class, launcher()).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a private field declared on the object's own class only; a field inherited from a
	 * superclass throws NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Opens a new DbAdapter for each query and closes it afterwards, so the answer reflects what
	 * the activity has written to the database.
	 */
	private boolean unlocked(int pkg) {
		DbAdapter db = new DbAdapter(app).open();
		boolean u = db.isPackageUnlocked(pkg);
		db.close();
		return u;
	}

	/**
	 * Clicks a button of the most recent AlertDialog and drains the looper so the handler's posted
	 * work finishes; if no dialog was shown, getLatestAlertDialog gives null and this throws.
	 */
	private void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	// Start screen: loading bar until the samples load, key count from the screen, buttons open their screens.
	@Test
	@Config(qualifiers = "w480dp-h768dp-mdpi")
	public void loadsAndOpensScreens() throws Exception {
		// Clears the SoundManager singleton through reflection so the samples load again and the
		// loading layout can be observed.
		Field f = SoundManager.class.getDeclaredField("_instance");
		f.setAccessible(true);
		f.set(null, null);
		// Only create() runs here, so the layouts are checked as onCreate leaves them, before
		// loading ends.
		PianoMasterActivity a = Robolectric.buildActivity(PianoMasterActivity.class, launcher()).create().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layLoading).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layMain).getVisibility());
		// With nothing stored and the w480dp-h768dp qualifier, the activity writes 12 keys.
		assertEquals("12", prefs.getString("KeyNumber", null));
		// Polls up to 200 times, 25 ms apart (about 5 s), draining the looper each time until the
		// main layout shows; the sleep gives the loading time to finish.
		for (int n = 0; n < 200 && a.findViewById(R.id.layMain).getVisibility() != View.VISIBLE; n++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(SoundManager.getInstance().isInitialized());
		assertEquals(View.GONE, a.findViewById(R.id.layLoading).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layMain).getVisibility());
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.progressBar1)).getProgress());

		a.findViewById(R.id.btnSettings).performClick();
		// getNextStartedActivity removes the intent it returns, so each click's intent is checked
		// in click order.
		assertEquals(SettingsTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btnCoins).performClick();
		assertEquals(GetCoinsActivityAmazon.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.img_special_chopin).performClick();
		Intent songs = shadowOf(a).getNextStartedActivity();
		assertEquals(SongSelectionActivity.class.getName(), songs.getComponent().getClassName());
		assertEquals(PianoMasterActivity.PACKAGE_CHOPIN, songs.getIntExtra(PianoMasterActivity.KEY_SPECIAL_PACKAGE, -1));

		// A stored key count is kept on the next launch; the count is computed only when the key
		// is missing.
		prefs.edit().putString("KeyNumber", "8").commit();
		launch();
		assertEquals("8", prefs.getString("KeyNumber", null));
		// Each pair is a qualifier and the key count written for it: 200x300 dp gives 7 and
		// 900x1400 dp gives 14.
		for (String[] q : new String[][] { { "w200dp-h300dp-mdpi", "7" }, { "w900dp-h1400dp-mdpi", "14" } }) {
			// Removing the key makes the next launch compute it again under the new qualifiers.
			prefs.edit().remove("KeyNumber").commit();
			RuntimeEnvironment.setQualifiers(q[0]);
			launch();
			assertEquals(q[1], prefs.getString("KeyNumber", null));
		}
	}

	// Rate prompt on the 10th launch (OK, Later, Don't ask) and the Rate button, with and without a store.
	@Test
	public void ratePrompt() {
		// From 3 a launch only raises the counter to 4 and shows no dialog.
		prefs.edit().putInt("RateMeCounter", 3).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(4, prefs.getInt("RateMeCounter", 0));

		// From 9 the launch is the 10th, so the prompt appears.
		prefs.edit().putInt("RateMeCounter", 9).commit();
		PianoMasterActivity a = launch();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// OK opens the store and stores -1, which stops later prompts.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(STORE, market.getDataString());
		assertEquals(-1, prefs.getInt("RateMeCounter", 0));

		prefs.edit().putInt("RateMeCounter", 9).commit();
		launch();
		// Later stores 0, so the count starts over.
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, prefs.getInt("RateMeCounter", -5));

		prefs.edit().putInt("RateMeCounter", 9).commit();
		launch();
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(-1, prefs.getInt("RateMeCounter", 0));
		// reset clears the remembered dialog so the null check below shows that a launch at -1
		// opens none and leaves the counter unchanged.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(-1, prefs.getInt("RateMeCounter", 0));

		// The Rate button on the activity launched earlier opens the store directly, with no
		// dialog.
		a.findViewById(R.id.btnRateMe).performClick();
		assertEquals(STORE, shadowOf(a).getNextStartedActivity().getDataString());

		// With checkActivities on, startActivity throws ActivityNotFoundException when nothing
		// handles the intent, as on a device without a store, and the app then shows the generic
		// error toast.
		shadowOf(app).checkActivities(true);
		a.findViewById(R.id.btnRateMe).performClick();
		assertEquals(app.getString(R.string.msg_iap_error_generic_google), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		prefs.edit().putInt("RateMeCounter", 9).commit();
		launch();
		// Without a store, the dialog's OK shows the same toast and sets the counter to 0 rather
		// than -1, so the prompt will come again.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.msg_iap_error_generic_google), ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs.getInt("RateMeCounter", -5));
	}

	// Promo flag removes ads and unlocks the main package once; same-signature siblings unlock their package.
	@Test
	public void promoAndSiblingUnlocks() {
		// Gives this app a signature and installs two siblings: Beethoven with the same signature,
		// Chopin with a different one.
		Signature ours = new Signature(new byte[] { 1, 2, 3 });
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { ours };
		install("it.b77.pianomasterbeethoven", ours);
		install("it.b77.pianomasterchopin", new Signature(new byte[] { 9 }));
		// Without the promo flag a launch unlocks only the sibling whose signature matches; the
		// full package stays locked and ads stay on.
		launch();
		assertTrue(unlocked(PianoMasterActivity.PACKAGE_BEETHOVEN));
		assertFalse(unlocked(PianoMasterActivity.PACKAGE_CHOPIN));
		assertFalse(unlocked(PianoMasterActivity.PACKAGE_FULL));
		assertFalse(prefs.getBoolean("AdsRemoved", false));

		// With PromoActivated set, the next launch unlocks the full package, sets AdsRemoved and
		// clears the flag, so the promo applies once.
		prefs.edit().putBoolean("PromoActivated", true).commit();
		launch();
		assertTrue(unlocked(PianoMasterActivity.PACKAGE_FULL));
		assertTrue(prefs.getBoolean("AdsRemoved", false));
		assertFalse(prefs.getBoolean("PromoActivated", true));
	}

	/**
	 * Registers a package with one signature in the shadow package manager, as if it were
	 * installed on the device.
	 */
	private void install(String name, Signature sig) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = name;
		pi.signatures = new Signature[] { sig };
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	// Settings: banner unless ads removed; key count and a switch stored in PMPrefs reach the next game.
	@Test
	public void settingsStoredAndUsed() throws Exception {
		SettingsTabActivity tab = Robolectric.buildActivity(SettingsTabActivity.class, new Intent(app, SettingsTabActivity.class)).setup().get();
		// With AdsRemoved unset, the ad view has a background.
		assertNotNull(tab.findViewById(R.id.ad).getBackground());
		// The current tab's content intent is taken from the shadow tab spec and started as its
		// own activity below.
		Intent content = shadowOf(shadowOf(tab.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(SettingsActivity.class.getName(), content.getComponent().getClassName());
		ListView list = Robolectric.buildActivity(SettingsActivity.class, content).setup().get().getListView();
		// Item 0 opens a list dialog for the key count, and choosing item 1 there stores 8.
		list.performItemClick(null, 0, 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		idle();
		assertEquals("8", prefs.getString("KeyNumber", null));
		// Item 1 sets ShowStars to false at once, with no dialog.
		list.performItemClick(null, 1, 0);
		assertFalse(prefs.getBoolean("ShowStars", true));

		Intent i = new Intent(app, GameActivity.class);
		i.putExtra(PianoMasterActivity.KEY_SONG_ID, 2);
		i.putExtra(PianoMasterActivity.KEY_WAIT_KEY_PRESS, true);
		i.putExtra(PianoMasterActivity.KEY_SONG_SPEED, 1.0);
		i.putExtra(PianoMasterActivity.KEY_NOTE_TIME, 200L);
		i.putExtra(PianoMasterActivity.KEY_PLAY_LEVEL, 0);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, i).setup().get();
		GameRenderer renderer = (GameRenderer) field(game, "mGameRenderer");
		// Calls onSurfaceChanged with a proxy GL10 whose every method does nothing and returns
		// null, so the renderer lays out an 800x480 surface without OpenGL.
		renderer.onSurfaceChanged((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, args) -> null), 800, 480);
		Object logic = field(renderer, "mGameLogic");
		// 800 px over the 8 stored keys gives white keys 100 px wide, which shows the setting
		// reached the game.
		assertEquals(100f, ((PianoKeyboard) field(logic, "mKeyboard")).getWhiteKeyWidth(), 0.01f);
		assertFalse((Boolean) field(logic, "mShowStars"));

		// With AdsRemoved set, a new settings tab leaves the ad view without a background.
		prefs.edit().putBoolean("AdsRemoved", true).commit();
		tab = Robolectric.buildActivity(SettingsTabActivity.class, new Intent(app, SettingsTabActivity.class)).setup().get();
		assertNull(tab.findViewById(R.id.ad).getBackground());
	}
}
