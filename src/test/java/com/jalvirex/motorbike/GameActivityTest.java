/*
 * Drives GameActivity under Robolectric. Messages from the game go in through FromCocosHanlde.
 * What goes back to the game is collected in ShadowGameActivity's told list, and the analytics,
 * ads and games stubs report through log lines that logged() searches. Billing tests bind
 * FakeStore as the store's service, so IabHelper's calls reach it in-process; its "bad" signatures
 * fail verification, so tests that need a verified purchase call the activity's listeners
 * directly. runPosted drains worker threads and main-looper posts before each check.
 */
package com.jalvirex.motorbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.android.vending.billing.IInAppBillingService;
import com.jalvirex.util.IabResult;
import com.jalvirex.util.Inventory;
import com.jalvirex.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Through the shadow, each GameActivity in these tests records native calls instead of making
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.ShadowGameActivity.class)
public class GameActivityTest {

	/** Records what GameActivity tells the native game. */
	@Implements(GameActivity.class)
	public static class ShadowGameActivity extends ShadowActivity {
		/**
		 * Static, so it outlives each activity; setUp clears it before every test.
		 */
		static final List<String> told = new ArrayList<String>();

		@Implementation
		protected static void nativeToCocos(String type, String value) {
			// Entries read "type:value", for example "BILLING:100" or "login:true".
			told.add(type + ":" + value);
		}
	}

	/** The test's own store: it owns the purchase data in `owned`, each signed "bad". */
	static class FakeStore extends IInAppBillingService.Stub {
		/**
		 * Returned by getPurchases unchanged; a test fills it before launching.
		 */
		final ArrayList<String> owned = new ArrayList<String>();
		final List<String> consumedTokens = new ArrayList<String>();
		/**
		 * Set by getBuyIntent so that a test can check which SKU the purchase flow asked for.
		 */
		String boughtSku;

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Returning 0 makes IabHelper's setup succeed whenever this store is bound.
			return 0;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			boughtSku = sku;
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			// A plain intent: Robolectric records the intent sender request rather than opening a
			// store screen.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			ArrayList<String> signatures = new ArrayList<String>();
			for (int i = 0; i < owned.size(); i++) {
				// Every item gets the same signature, which fails verification, so IabHelper
				// leaves every owned item out of the inventory.
				signatures.add("bad");
			}
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumedTokens.add(purchaseToken);
			return 0;
		}
	}

	ActivityController<GameActivity> controller;
	GameActivity activity;
	/**
	 * JUnit builds a new test instance for each test, so every test starts with an empty store.
	 */
	FakeStore store = new FakeStore();

	@Before
	public void setUp() {
		ShadowGameActivity.told.clear();
	}

	void launch() {
		// setup() takes the activity through create, start and resume, so IabHelper's startSetup
		// and the inventory query run here.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
	}

	void launchWithStore() throws InterruptedException {
		// Must come before launch so that IabHelper's bindService connects to this store. Without
		// it, setup still runs but reports billing as not available, as the first test's log check
		// shows.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "BillingService"), store);
		launch();
		runPosted(); // the inventory query's result
	}

	static String purchaseJson(String sku, String payload) {
		// Example: purchaseJson("x", "p") has orderId "order1" and purchaseToken "token-x", which
		// is why tests expect consumed tokens of the form "token-" plus the SKU.
		return "{\"orderId\":\"order1\",\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload
				+ "\",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	/** Waits for the worker threads (unnamed, so "Thread-N") to post to the main looper, then runs it. */
	static void runPosted() throws InterruptedException {
		// Join comes before idle because a worker posts its listener only after its remote call
		// returns. Joining a thread that has already finished returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Thread-")) {
				thread.join();
			}
		}
		// A posted listener may start another worker, for example a consume after an inventory
		// result; a test then calls runPosted again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void cocos(String type, String value) throws InterruptedException {
		GameActivity.FromCocosHanlde(type, value);
		runPosted();
	}

	static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Matches by prefix: logged("Analytics", "event") is true for any event line.
			if (item.msg.startsWith(message)) {
				return true;
			}
		}
		return false;
	}

	void assertStarted(Intent intent, int requestCode) {
		// Takes the next entry off Robolectric's queue, so each started activity can be checked
		// only once.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Only the action is compared, since the games stub's screen intents carry nothing else.
		assertEquals(intent.getAction(), started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
	}

	static int renderMode(Activity activity) {
		return ((GLSurfaceView) activity.findViewById(R.id.game_gl_surfaceview)).getRenderMode();
	}

	@Test
	public void launchShowsTheGameAndTheBannerAndStartsAnalytics() {
		launch();
		assertTrue(activity.findViewById(R.id.game_gl_surfaceview) instanceof Cocos2dxGLSurfaceView);
		assertTrue(activity.findViewById(R.id.textField) instanceof Cocos2dxEditText);
		FrameLayout mainLayout = activity.findViewById(R.id.mainLayout);
		assertSame(mainLayout, GameActivity.adView.getParent());
		assertEquals(Gravity.BOTTOM | Gravity.LEFT,
				((FrameLayout.LayoutParams) GameActivity.adView.getLayoutParams()).gravity);
		assertTrue(logged("Analytics", "activityStart GameActivity"));
		assertTrue(logged("IabHelper", "Setup: IabResult: In-app billing is not available."));
		controller.pause().stop();
		assertTrue(logged("Analytics", "activityStop GameActivity"));
	}

	@Test
	public void adHidesAndShowsTheBanner() throws Exception {
		launch();
		// Not drained here; the cocos call below runs whatever this posted, so the event check
		// after it sees the log line.
		GameActivity.FromCocosHanlde("EVENT", "race!finish!level1!30");
		cocos("AD", "hide");
		assertTrue(logged("Analytics", "event"));
		assertEquals(View.INVISIBLE, GameActivity.adView.getVisibility());
		cocos("AD", "show");
		assertEquals(View.VISIBLE, GameActivity.adView.getVisibility());
	}

	@Test
	public void fullAdShowsTheLoadedInterstitial() throws Exception {
		launch();
		cocos("FULLAD", "");
		// The interstitial stub shows only after a load, so a dialog after the second FULLAD shows
		// that a loaded ad was there again.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		cocos("FULLAD", "");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void eventSendsFourFieldsAndDropsFewer() throws Exception {
		launch();
		// With three fields, no event is logged at all.
		cocos("EVENT", "race!finish!level1");
		assertFalse(logged("Analytics", "event"));
		cocos("EVENT", "race!finish!level1!30");
		// The four "!" fields come out joined by "/", with the fourth sent as the value.
		assertTrue(logged("Analytics", "event race/finish/level1/30"));
	}

	@Test
	public void pauseStopsRenderingAndResumeRestartsItOnceUnlocked() {
		launch();
		controller.pause();
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, renderMode(activity));
		controller.resume();
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, renderMode(activity));

		controller.pause();
		// With the keyguard in restricted input mode, resume must not restart rendering; only the
		// USER_PRESENT broadcast below does.
		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		controller.resume();
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, renderMode(activity));
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, renderMode(activity));

		controller.pause();
		// While paused, USER_PRESENT must leave rendering stopped.
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, renderMode(activity));
	}

	@Test
	public void destroyRemovesTheBannerAndDisposesBilling() throws Exception {
		launchWithStore();
		controller.pause().stop().destroy();
		assertNull(GameActivity.adView.getParent());
		assertNull(GameActivity.mHelper);
		// The single unbound connection is IabHelper's billing binding, undone through dispose.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void launchWithAStoreQueriesInventoryAndSkipsAnUnverifiedItem() throws Exception {
		// The item has the right payload but a "bad" signature, so it never reaches the inventory
		// and nothing is consumed.
		store.owned.add(purchaseJson(GameActivity.PID1, GameActivity.payload));
		launchWithStore();
		assertTrue(logged(GameActivity.TAG, "Initial inventory query finished"));
		assertTrue(store.consumedTokens.isEmpty());
	}

	@Test
	public void ownedItemWithTheRightPayloadIsConsumedAndReported() throws Exception {
		launchWithStore();
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase(purchaseJson(GameActivity.PID2, GameActivity.payload)));
		// The listener is called directly with an inventory built here, since FakeStore's
		// signatures would keep every item out of a real query.
		activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
		// Runs the consume worker and its posted result.
		runPosted();
		assertEquals(List.of("token-" + GameActivity.PID2), store.consumedTokens);
		assertEquals(List.of("BILLING:" + GameActivity.PID), ShadowGameActivity.told);
	}

	@Test
	public void billingStartsThePurchaseFlowAndAnUnverifiedAnswerIsAnError() throws Exception {
		launchWithStore();
		// Sent with "300", the flow asks the store for PID3.
		cocos("BILLING", "300");
		assertEquals(GameActivity.PID3, store.boughtSku);
		// Records the startIntentSenderForResult call made by IabHelper.launchPurchaseFlow.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(GameActivity.RC_REQUEST, request.requestCode);

		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchaseJson(GameActivity.PID3, GameActivity.payload))
				.putExtra("INAPP_DATA_SIGNATURE", "bad");
		// Goes through the helper: the "bad" signature fails verification, so the game hears
		// "error" and nothing is consumed.
		activity.onActivityResult(GameActivity.RC_REQUEST, Activity.RESULT_OK, answer);
		assertEquals(List.of("BILLING:error"), ShadowGameActivity.told);
		assertTrue(store.consumedTokens.isEmpty());
	}

	@Test
	public void finishedPurchaseIsConsumedOnlyWithTheRightPayload() throws Exception {
		launchWithStore();
		// Set by hand so the value reported on success is known: "BILLING:100" below.
		GameActivity.PID = "100";
		GameActivity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"),
				new Purchase(purchaseJson(GameActivity.PID1, "someone else")));
		assertEquals(List.of("BILLING:error"), ShadowGameActivity.told);

		GameActivity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"),
				new Purchase(purchaseJson(GameActivity.PID1, GameActivity.payload)));
		runPosted();
		assertEquals(List.of("token-" + GameActivity.PID1), store.consumedTokens);
		assertEquals(List.of("BILLING:error", "BILLING:100"), ShadowGameActivity.told);
		// The expected text is the Transaction stub's log form, with the fields in builder order.
		assertTrue(logged("Analytics", "transaction order1 total=990000 affiliation=In-App Store tax=100000 shipping=0 currency=EUR"));
	}

	@Test
	public void billingWithoutAStoreIsLoggedAndNothingElse() throws Exception {
		launch();
		cocos("BILLING", "100");
		// Without a store, setup failed, so checkSetupDone throws IllegalStateException; the
		// activity logs it under this tag and tells the game nothing.
		assertTrue(logged("#@#", "Billing  : IllegalStateException"));
		assertTrue(ShadowGameActivity.told.isEmpty());
	}

	@Test
	public void loginInTellsTheGameTrueAndLoginOutFalse() throws Exception {
		launch();
		// The games stub's connect() signs in at once, which is why "login:true" arrives
		// immediately.
		cocos("GAME", "login!in");
		cocos("GAME", "login!out");
		assertEquals(List.of("login:true", "login:false"), ShadowGameActivity.told);
	}

	@Test
	public void achievementsOpenTheScreenAndUnlockWhenSignedIn() throws Exception {
		launch();
		cocos("GAME", "login!in");
		cocos("GAME", "achievements");
		assertStarted(GameActivity.getGamesClient().getAchievementsIntent(), GameActivity.REQUEST_ACHIEVEMENTS);
		cocos("GAME", "achievements!3");
		assertTrue(logged("GamesClient", "unlockAchievement " + activity.getString(R.string.achievement3)));
	}

	@Test
	public void leaderboardOpensAllAndSubmitsWhenSignedIn() throws Exception {
		launch();
		cocos("GAME", "login!in");
		cocos("GAME", "leaderboard!all");
		assertStarted(GameActivity.getGamesClient().getAllLeaderboardsIntent(), GameActivity.REQUEST_LEADERBOARD);
		cocos("GAME", "leaderboard!2!500");
		assertTrue(logged("GamesClient", "submitScore " + activity.getString(R.string.leaderboard2) + " 500"));
	}

	@Test
	public void signedOutAchievementsUnlockNothingAndTheScreenStartsSignIn() throws Exception {
		launch();
		// While signed out, an achievement number unlocks nothing.
		cocos("GAME", "achievements!1");
		assertFalse(logged("GamesClient", "unlockAchievement"));
		cocos("GAME", "achievements");
		// While signed out, achievements with no number starts sign-in ("login:true") and opens no
		// screen.
		assertEquals(List.of("login:true"), ShadowGameActivity.told);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
