/*
 * Robolectric tests of one package's song list: song cards, lock icons, the banner, coin unlocks,
 * and the offers shown for a locked song. The billing client answers from static testProducts and
 * testPurchases lists, emptied after each test; with no products, a purchase is answered as
 * unpaid. Unlocks are read back from DbAdapter and coins from PMPrefs. open() waits for the list
 * to fill and the sound samples to load before any assertion, and opening again stands for a later
 * visit.
 */
package it.b77.pianomasterfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongSelectionTest {
	private static final String P = "it.b77.pianomasterfree.";
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void clearStore() {
		BillingClient.testProducts.clear();
		BillingClient.testPurchases.clear();
	}

	/** Opens a package's list as the start screen does, after it made the database; waits for songs and samples. */
	private ActivityController<SongSelectionActivity> open(int pkg, int idsRes) throws InterruptedException {
		db().close();
		Intent intent = new Intent(app, SongSelectionActivity.class).putExtra(PianoMasterActivity.KEY_SPECIAL_PACKAGE, pkg);
		ActivityController<SongSelectionActivity> c = Robolectric.buildActivity(SongSelectionActivity.class, intent).setup();
		LinearLayout list = c.get().findViewById(R.id.song_list);
		// One child per song plus one between each neighbouring pair, so cards sit at even
		// indices: 4 songs give 7 children.
		int children = 2 * app.getResources().getIntArray(idsRes).length - 1;
		// Polls for up to 3000 rounds of 10 ms: the sleep lets background loading move on, and the
		// idle runs the results it posts to the main thread.
		for (int i = 0; i < 3000 && (list.getChildCount() < children || SoundManager.getInstance().isLoading()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Fails here if the wait ran out before the list was full.
		assertEquals(children, list.getChildCount());
		return c;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Cards have the song id as their view id; GONE on the status icon means the song is unlocked.
	 */
	private static int lock(View list, int songId) {
		return list.findViewById(songId).findViewById(R.id.ico_status).getVisibility();
	}

	private DbAdapter db() {
		return new DbAdapter(app).open();
	}

	// Job: the list shows each song; a free song opens level selection and its ratings refresh on return; Back closes.
	@Test
	public void listShowsSongsAndFreeSongOpensLevelSelection() throws Exception {
		ActivityController<SongSelectionActivity> c = open(PianoMasterActivity.PACKAGE_BEETHOVEN, R.array.song_ids_beethoven);
		SongSelectionActivity a = c.get();
		View song = a.findViewById(100);
		assertEquals("Sonata Op. 10 No. 1 - I", text(song, R.id.txtTitle));
		assertEquals("Beethoven", text(song, R.id.txtAuthor));
		assertEquals("0:05", text(song, R.id.txtDuration));
		assertEquals("Very easy", text(song, R.id.txtDifficulty));
		assertEquals("-", text(song, R.id.txtScores0));
		// Song 100 is free while 103 shows the lock icon, and the banner shows since nothing was
		// bought.
		assertEquals(View.GONE, lock(a.findViewById(R.id.song_list), 100));
		ImageView locked = a.findViewById(103).findViewById(R.id.ico_status);
		assertEquals(View.VISIBLE, locked.getVisibility());
		assertEquals(R.drawable.icon_lock, shadowOf(locked.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ad).getVisibility());

		song.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayLevelSelectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(100, next.getIntExtra(P + "song_id", -1));
		assertEquals("Sonata Op. 10 No. 1 - I", next.getStringExtra(P + "song_name"));
		assertEquals("Beethoven", next.getStringExtra(P + "song_author"));
		// 1 is PACKAGE_BEETHOVEN, the value open() passed in.
		assertEquals(1, next.getIntExtra(P + "special_package", -1));

		DbAdapter db = db();
		// One score per level, given as the last argument; txtScores0 to txtScores2 show levels 0
		// to 2 once the resume below re-reads them.
		db.updateScore(100, 900, 3, 9, 0);
		db.updateScore(100, 100, 1, 2, 1);
		db.updateScore(100, 800, 6, 8, 2);
		db.close();
		c.pause().resume();
		assertEquals("Excellent", text(song, R.id.txtScores0));
		assertEquals("Good", text(song, R.id.txtScores1));
		assertEquals("Weak", text(song, R.id.txtScores2));

		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
	}

	// Job: a locked song with enough coins is paid with coins, and stays unlocked.
	@Test
	public void lockedSongWithEnoughCoinsIsUnlockedForCoins() throws Exception {
		prefs().edit().putInt("CoinsAmount", 120).commit();
		SongSelectionActivity a = open(1, R.array.song_ids_beethoven).get();
		View song = a.findViewById(105);
		song.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The coins prompt appears because 120 covers the 100-coin price.
		assertEquals("Unlock this song for 100 coins?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 120 − 100.
		assertEquals(20, prefs().getInt("CoinsAmount", 0));
		// The icon hides at once, without reopening the list.
		assertEquals(View.GONE, lock(song, 105));
		song.performClick();
		assertEquals(105, shadowOf(a).getNextStartedActivity().getIntExtra(P + "song_id", -1));

		// A later visit keeps 105 unlocked while its neighbour 104 stays locked: coins unlock one
		// song, not the package.
		View list = open(1, R.array.song_ids_beethoven).get().findViewById(R.id.song_list);
		assertEquals(View.GONE, lock(list, 105));
		assertEquals(View.VISIBLE, lock(list, 104));
	}

	// Job: too few coins offers the rewarded ad (opens the song) and purchases, which answer unpaid.
	@Test
	public void lockedSongWithTooFewCoinsOffersAdAndUnpaidPurchases() throws Exception {
		// 99 is one coin short of the 100 price, so the coins prompt is replaced by a list of
		// three other choices.
		prefs().edit().putInt("CoinsAmount", 99).commit();
		SongSelectionActivity a = open(1, R.array.song_ids_beethoven).get();
		View song = a.findViewById(105);
		song.performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[]{"Watch a video to play it", "Buy the Beethoven package",
				"Buy the full version (every song)"}, dialog.getItems());
		// The rewarded ad completes under test, and the song opens without being unlocked.
		dialog.clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayLevelSelectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(105, next.getIntExtra(P + "song_id", -1));

		// Items 1 and 2 are the two purchases; with no store products each ends in one more error
		// toast, so the count equals item.
		for (int item = 1; item <= 2; item++) {
			song.performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(item, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.msg_billing_error_generic), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(View.VISIBLE, lock(song, 105));
		assertEquals(99, prefs().getInt("CoinsAmount", 0));
		DbAdapter db = db();
		// Package 7 is the one the banner test unlocks as the full version.
		assertFalse(db.isPackageUnlocked(1) || db.isPackageUnlocked(7) || db.isSongUnlocked(105));
		db.close();
	}

	// Job: a paid package purchase (store made paid by the test) unlocks the package and drops its banner.
	@Test
	public void paidPackagePurchaseUnlocksPackage() throws Exception {
		// A product for package_1 makes the package purchase paid, and its price is added to the
		// item's label.
		BillingClient.testProducts.add(new ProductDetails("package_1", "1.99 EUR"));
		SongSelectionActivity a = open(1, R.array.song_ids_beethoven).get();
		a.findViewById(105).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Buy the Beethoven package 1.99 EUR", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Thank you!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		View list = a.findViewById(R.id.song_list);
		// Both 103 and 105 unlock, since the whole package was bought.
		assertEquals(View.GONE, lock(list, 103));
		assertEquals(View.GONE, lock(list, 105));
		DbAdapter db = db();
		assertTrue(db.isPackageUnlocked(1));
		db.close();
		// The purchase is recorded once and acknowledged.
		assertEquals(1, BillingClient.testPurchases.size());
		assertTrue(BillingClient.testPurchases.get(0).isAcknowledged());

		// A later visit keeps the unlock and no longer shows the banner.
		a = open(1, R.array.song_ids_beethoven).get();
		assertEquals(View.GONE, lock(a.findViewById(R.id.song_list), 105));
		assertEquals(View.GONE, a.findViewById(R.id.ad).getVisibility());
	}

	// Rule: on a landscape phone every card is as wide as the layout says, and each level label stays on one line.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void cardsKeepTheirWidthAndLevelLabelsWhole() throws Exception {
		// Native graphics mode is needed so text is measured for real line counts and widths.
		ViewGroup list = open(PianoMasterActivity.PACKAGE_MOZART, R.array.song_ids_mozart).get().findViewById(R.id.song_list);
		// Steps by 2 to visit cards only, skipping the children between them.
		for (int i = 0; i < list.getChildCount(); i += 2) {
			ViewGroup card = (ViewGroup) list.getChildAt(i);
			// 400 px is 200 dp at the xhdpi density factor of 2.
			assertEquals(400, card.getWidth());
			// Child 4 of each card holds the level labels.
			ViewGroup levels = (ViewGroup) card.getChildAt(4);
			for (int j = 0; j < levels.getChildCount(); j++)
				assertEquals(1, ((TextView) levels.getChildAt(j)).getLineCount());
		}
	}

	// Rule: no banner once ads were removed; the full version unlocks every package's songs and drops the banner.
	@Test
	public void bannerHiddenWhenAdsRemovedOrFullVersionUnlocked() throws Exception {
		prefs().edit().putBoolean("AdsRemoved", true).commit();
		SongSelectionActivity a = open(PianoMasterActivity.PACKAGE_MOZART, R.array.song_ids_mozart).get();
		assertEquals(View.GONE, a.findViewById(R.id.ad).getVisibility());
		// Removing ads alone does not unlock songs: 319 is still locked.
		assertEquals(View.VISIBLE, lock(a.findViewById(R.id.song_list), 319));

		prefs().edit().putBoolean("AdsRemoved", false).commit();
		DbAdapter db = db();
		// Unlocking package 7 unlocks song 319 of the other package too and hides the banner.
		db.unlockPackage(7);
		db.close();
		a = open(PianoMasterActivity.PACKAGE_MOZART, R.array.song_ids_mozart).get();
		assertEquals(View.GONE, a.findViewById(R.id.ad).getVisibility());
		assertEquals(View.GONE, lock(a.findViewById(R.id.song_list), 319));
	}
}
