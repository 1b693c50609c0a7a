/*
 * Robolectric tests of the coins screen. Store answers come from the static
 * PurchasingService.testProducts and testReceipts, which are filled before the activity opens and
 * emptied after each test. Coins, the last invite time and the ads flag are read from the PMPrefs
 * preferences. Rows are found and clicked by their title text, so expected titles are built from
 * the same string resources.
 */
package it.b77.pianomasterfree;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetCoinsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("PMPrefs", 0);

	/**
	 * The store lists are static, so products and receipts set by one test would otherwise be seen
	 * by the next.
	 */
	@After
	public void clearStore() {
		PurchasingService.testProducts.clear();
		PurchasingService.testReceipts.clear();
	}

	/**
	 * The idle lets the store callbacks posted during setup fill the list before it is read.
	 */
	private GetCoinsActivityAmazon open() {
		FacebookSdk.sdkInitialize(app);
		GetCoinsActivityAmazon a = Robolectric.buildActivity(GetCoinsActivityAmazon.class, new Intent(app, GetCoinsActivityAmazon.class)).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> titles(GetCoinsActivityAmazon a) {
		ListView lv = a.findViewById(R.id.listView1);
		List<String> t = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			t.add(((TwoLineListItem) lv.getAdapter().getView(i, null, lv)).getText1().getText().toString());
		return t;
	}

	/**
	 * The title must be listed, since the row is found by indexOf.
	 */
	private static void click(GetCoinsActivityAmazon a, String title) {
		ListView lv = a.findViewById(R.id.listView1);
		lv.performItemClick(null, titles(a).indexOf(title), 0);
		idle();
	}

	private String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// Coins screen unpaid: video +40, invite +100 once per 7 days, no coin packs, purchase refused, Play closes.
	@Test
	public void videoInviteAndUnpaidStore() throws Exception {
		prefs.edit().putInt("CoinsAmount", 10).commit();
		GetCoinsActivityAmazon a = open();
		String video = app.getString(R.string.iap_watch_video_title, 40), invite = app.getString(R.string.iap_invite_friends_title), play = app.getString(R.string.iap_play_title);
		assertEquals(Arrays.asList(video, invite, play), titles(a));

		click(a, video);
		// 10 + 40 for the video.
		assertEquals(50, prefs.getInt("CoinsAmount", 0));
		assertTrue(lastAlert().contains(app.getString(R.string.msg_coins_you_earned, 40)));
		click(a, invite);
		// 50 + 100 for the invite, after which the invite row is gone.
		assertEquals(150, prefs.getInt("CoinsAmount", 0));
		assertTrue(lastAlert().contains(app.getString(R.string.msg_coins_you_earned, 100)));
		assertEquals(Arrays.asList(video, play), titles(a));

		// Called by reflection because, with no products from the store, no coin pack row exists
		// to click.
		Method buy = GetCoinsActivityAmazon.class.getDeclaredMethod("onBuyItemClicked", String.class);
		buy.setAccessible(true);
		buy.invoke(a, GetCoinsActivityAmazon.SKU_COINS_PACK_1000);
		idle();
		assertEquals(app.getString(R.string.msg_iap_error_generic_amazon), ShadowToast.getTextOfLatestToast());
		assertEquals(150, prefs.getInt("CoinsAmount", 0));

		click(a, play);
		assertTrue(a.isFinishing());
		// A reopened screen still hides the invite, so the invite time is kept.
		assertEquals(Arrays.asList(video, play), titles(open()));
		// Backdates the last invite by 8 days (8 × 86,400,000 ms), past the 7-day wait, so the
		// invite row comes back.
		prefs.edit().putLong("LastInviteFriends", System.currentTimeMillis() - 8 * 86400000L).commit();
		assertEquals(Arrays.asList(video, invite, play), titles(open()));
	}

	// Coins screen with a paid store answer: held and bought coin packs credited with the coins earned, Remove ads.
	@Test
	public void paidStoreGivesCoinsAndRemovesAds() {
		prefs.edit().putInt("CoinsAmount", 500).commit();
		PurchasingService.testProducts.put(GetCoinsActivityAmazon.SKU_COINS_PACK_1000, new Product("$1"));
		PurchasingService.testProducts.put(GetCoinsActivityAmazon.SKU_REMOVE_ADS, new Product("$2"));
		PurchasingService.testReceipts.add(new Receipt("r1", GetCoinsActivityAmazon.SKU_COINS_PACK_2000, false));
		PurchasingService.testReceipts.add(new Receipt("r2", GetCoinsActivityAmazon.SKU_COINS_PACK_5000, true));
		GetCoinsActivityAmazon a = open();
		// 500 + 2000 from the receipt built with false; the 5000 pack receipt built with true adds
		// nothing.
		assertEquals(2500, prefs.getInt("CoinsAmount", 0));
		assertTrue(lastAlert().contains(app.getString(R.string.msg_coins_you_earned, 2000)));
		PurchasingService.testReceipts.clear();

		// Paid rows show the product's price after " - ".
		String pack = app.getString(R.string.iap_coin_pack_1000_title) + " - $1", ads = app.getString(R.string.iap_remove_ads_title) + " - $2";
		assertTrue(titles(a).containsAll(Arrays.asList(pack, ads)));
		click(a, pack);
		// 2500 + 1000 for the bought pack.
		assertEquals(3500, prefs.getInt("CoinsAmount", 0));
		assertTrue(lastAlert().contains(app.getString(R.string.msg_coins_you_earned, 1000)));
		click(a, ads);
		assertTrue(prefs.getBoolean("AdsRemoved", false));
		assertFalse(titles(a).contains(ads));
	}
}
