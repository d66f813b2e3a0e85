/*
 * Hosts the Cocos2d-x game on Android and links its native code to ads, analytics, in-app billing
 * and Play Games. onCreate unpacks bundled data files and builds the banner and interstitial ads,
 * the billing helper and the games client, keeping them in static fields so CocosCommandRunnable
 * can reach them. Commands come up from native code through FromCocosHanlde to mCocosHandler, and
 * replies go down through sendtoCocos, which queues nativeToCocos on the GL view. A purchase runs
 * from launchPurchaseFlow to mPurchaseFinishedListener, then to consumption and
 * mConsumeFinishedListener, which reports the game's PID and logs a transaction. Resume holds
 * rendering back until the screen is unlocked.
 */
package com.jalvirex.motorbike;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.google.android.gms.games.GamesClient;
import com.jalvirex.util.IabHelper;
import com.jalvirex.util.IabResult;
import com.jalvirex.util.Inventory;
import com.jalvirex.util.Purchase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameActivity extends Cocos2dxActivity {
	// Debug tag, for logging
	final static String TAG = "wylee";

	/**
	 * PID holds the game's own product code ("100" to "400") and sentPID the store id it maps to;
	 * both are shared with CocosCommandRunnable and the billing listeners.
	 */
	public static String PID = "";
	static String sentPID = "";

	static String PID1 = "sponge.motorbike.1000";
	static String PID2 = "sponge.motorbike.2000";
	static String PID3 = "sponge.motorbike.3000";
	static String PID4 = "sponge.motorbike.4000";

	static Activity mContext;

	public static AdView adView;
	static InterstitialAd interstitial;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	static IabHelper mHelper;

	// 開發者自定義一個字串，用來驗證所購買之商品
	static String payload = "sponge.motorbike";

	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class, and
	 * every posted command runnable runs on that thread.
	 */
	static final Handler mCocosHandler = new Handler();

	static {
		// The native libraries load once, when the class is initialized, so they are in place
		// before any native method such as nativeToCocos is called.
		System.loadLibrary("cocosdenshion");
		System.loadLibrary("box2d");
		System.loadLibrary("game");
	}

	// Unpacks the "data" zip asset into the app's data directory, skipping
	// entries that already exist.
	private void extractAssets() {
		// Any failure, such as a missing "data" asset, is only printed, and onCreate goes on
		// without the files.
		try {
			String SEPARATOR = "/";

			String DATA_PATH = "data";

			int BUFFER_SIZE = 2048;

			// With package "com.jalvirex.motorbike" this builds "/data/data/com.jalvirex.motorbike/".
			String target_data_path = SEPARATOR + DATA_PATH + SEPARATOR
					+ DATA_PATH + SEPARATOR + getPackageName() + SEPARATOR;

			ZipInputStream zipInputStream = new ZipInputStream(getAssets().open(DATA_PATH));

			ZipEntry zipEntry = null;

			// An entry whose target already exists is skipped, so each file is written only on a
			// launch where it is absent and is not refreshed from a newer asset.
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				File file = new File(target_data_path + zipEntry.getName());

				if (!file.exists()) {

					if (zipEntry.isDirectory()) {

						file.mkdirs();

					} else {

						byte[] buffer = new byte[BUFFER_SIZE];

						FileOutputStream fileOutputStream = new FileOutputStream(
								file);

						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								fileOutputStream, BUFFER_SIZE);

						try {
							while (true) {

								// read returns -1 at the end of the current zip entry, not of the
								// whole archive, which is what ends this loop for one file.
								int amount = zipInputStream.read(buffer, 0,
										BUFFER_SIZE);

								if (amount == -1) {

									bufferedOutputStream.flush();

									bufferedOutputStream.close();

									break;

								}

								bufferedOutputStream.write(buffer, 0, amount);

							}
						} catch (Exception e) {
							// No partial file is left, so a later launch writes the entry again.
							fileOutputStream.close();
							file.delete();
							zipInputStream.close();
							throw e;
						}

					}

				}

			}

			zipInputStream.close();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		extractAssets();
		super.onCreate(savedInstanceState);
		super.setPackageName(getApplication().getPackageName());
		this.setContentView(R.layout.game_demo);
		// mContext must be set before any command runs, since CocosCommandRunnable uses it for
		// resources, launching activities and the purchase flow.
		mContext = this;
		mGLView = findViewById(R.id.game_gl_surfaceview);

		mGLView.setTextField(findViewById(R.id.textField));

		// Make the volume buttons only affect the music
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// reference to the AdView:
		adView = new AdView(this, AdSize.BANNER, "YOUR_BANNER_AD_UNIT_ID");
		// Add the ad to the existing FrameLayout in the bottom left corner
		FrameLayout layout = findViewById(R.id.mainLayout);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		layout.addView(adView, params);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		interstitial = new InterstitialAd(GameActivity.this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
		// 建立廣告請求
		interstitial.loadAd(new AdRequest());

		// 將API KEY放入base64EncodedPublicKey變數
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// 產生helper物件，並且帶入base64EncodedPublicKey字串
		mHelper = new IabHelper(GameActivity.this, base64EncodedPublicKey);

		// 開始setup(設定)
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// The inventory is queried only when setup succeeds; otherwise no earlier unconsumed
			// purchase is handled on this launch.
			public void onIabSetupFinished(IabResult result) {

				if (result.isSuccess()) {
					// 查詢商品庫存
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});

		// onConnected is where the game hears login "true"; that message is sent from nowhere
		// else.
		mGamesClient = new GamesClient(new GamesClient.ConnectionCallbacks() {
			public void onConnected() {
				sendtoCocos("login", "true");
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	static String CocosCMD;
	static String CocosValue;

	/**
	 * Stores the command in static fields and then posts a runnable that carries its own copy.
	 */
	public static void FromCocosHanlde(String type, String value) {

		CocosCMD = type;
		CocosValue = value;

		Log.e(TAG, "CocosCMD : " + CocosCMD + ",     CocosValue : "
				+ CocosValue);

		// Hand the command over to mCocosHandler from a worker thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				mCocosHandler.post(new CocosCommandRunnable(type, value));
			}
		}).start();

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Every result, including the achievement and leaderboard request codes, is passed to
		// mHelper, the helper that started the purchase flow with RC_REQUEST.
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	static boolean verifyDeveloperPayload(Purchase p) {
		String payloaddata = p.getDeveloperPayload();

		// A purchase passes only if its developer payload equals the fixed payload string that
		// launchPurchaseFlow was given.
		return payloaddata.equals(payload);
	}

	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.e(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// 回傳值失敗
			if (result.isFailure()) {
				// The game gets "error" both for a failed purchase and for a payload mismatch,
				// while a successful purchase of a SKU outside the four products sends nothing.
				sendtoCocos("BILLING", "error");
				return;
			}
			// 若驗證payload失敗
			if (!verifyDeveloperPayload(purchase)) {
				sendtoCocos("BILLING", "error");
				return;
			}
			Log.e(TAG, "Purchase successful.");

			// 若商品ID為四項商品之一時，使用consumeAsync，將指定商品(purchase物件)做消耗，並且指定消耗完後要執
			// 行的class(mConsumeFinishedListener物件)
			if (purchase.getSku().equals(PID1)
					|| purchase.getSku().equals(PID2)
					|| purchase.getSku().equals(PID3)
					|| purchase.getSku().equals(PID4)) {
				// The game is told of success only from the consume callback, once consuming has
				// finished, not here.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}

		}
	};

	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			// 回傳值成功
			if (result.isSuccess()) {

				// PID is the code from the latest BILLING command, such as "300", not the SKU of
				// the purchase just consumed.
				sendtoCocos("BILLING", PID);
				onPurchaseCompleted(purchase);

			} else {
				sendtoCocos("BILLING", "error");
			}

		}
	};

	public static void onPurchaseCompleted(Purchase purchase) {
		// For PID "100" the price is 0.99, sent as (long)(0.99f * 1e6f) = 990000 micros; an
		// unmatched PID leaves it at 0, and tax is a fixed 100000 micros whatever the price.
		float price = 0;
		if (PID.equals("100")) {
			price = 0.99f;
		} else if (PID.equals("200")) {
			price = 1.99f;
		} else if (PID.equals("300")) {
			price = 2.99f;
		} else if (PID.equals("400")) {
			price = 4.99f;
		}

		Transaction myTrans = new Transaction.Builder(purchase.getOrderId(),
				(long) (price * 1e6f)).setAffiliation("In-App Store")
				.setTotalTaxInMicros((long) (0.1 * 1E6)).setShippingCostInMicros(0L)
				.setCurrencyCode("EUR").build();

		EasyTracker.getTracker().sendTransaction(myTrans);
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Purchase gasPurchase;
			Log.e(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				return;
			}

			Log.e(TAG, "Query inventory was successful.");

			// Owned products are checked in order from PID1 to PID4, and only the first with a
			// matching payload is consumed per query; its result goes through
			// mConsumeFinishedListener just like a new purchase.
			gasPurchase = inventory.getPurchase(PID1);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				Log.e(TAG, "We have gas. Consuming it.");
				sentPID = PID1;
				mHelper.consumeAsync(inventory.getPurchase(sentPID),
						mConsumeFinishedListener);
				return;
			}

			gasPurchase = inventory.getPurchase(PID2);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				sentPID = PID2;
				mHelper.consumeAsync(inventory.getPurchase(sentPID),
						mConsumeFinishedListener);
				return;
			}

			gasPurchase = inventory.getPurchase(PID3);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				sentPID = PID3;
				mHelper.consumeAsync(inventory.getPurchase(sentPID),
						mConsumeFinishedListener);
				return;
			}

			gasPurchase = inventory.getPurchase(PID4);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				sentPID = PID4;
				mHelper.consumeAsync(inventory.getPurchase(sentPID),
						mConsumeFinishedListener);
				return;
			}

			Log.e(TAG, "Initial inventory query finished; enabling main UI.");

		}
	};

	private static native void nativeToCocos(String type, String value);

	public static void sendtoCocos(final String type, final String value) {
		Log.e(TAG, "sendtoCocos  = type : " + type + ",     value : " + value);
		// queueEvent runs the native call on the GL render thread; mGLView is set in onCreate, so
		// this must not be called before then.
		mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				nativeToCocos(type, value);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Rendering drops to on-demand while paused, and any unlock receiver still waiting is
		// unregistered so it is not left behind.
		mGLView.setRenderMode(Cocos2dxGLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGLView.onPause();
		if (scrUnlockReceiver != null)
			unregisterReceiver(scrUnlockReceiver);
		scrUnlockReceiver = null;
	}

	ScreenUnlockReceiver scrUnlockReceiver = null;

	private class ScreenUnlockReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
				// The receiver unregisters itself after the first unlock, so rendering resumes
				// only once per wait.
				myResume();
				if (scrUnlockReceiver != null) {
					unregisterReceiver(scrUnlockReceiver);
					scrUnlockReceiver = null;
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// Under the lock screen, resuming rendering waits for the USER_PRESENT broadcast;
		// otherwise it resumes at once.
		boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();

		if (isLocked) {
			IntentFilter unlockReceiverfilter = new IntentFilter();
			unlockReceiverfilter.addAction(Intent.ACTION_USER_PRESENT);
			scrUnlockReceiver = new ScreenUnlockReceiver();
			registerReceiver(scrUnlockReceiver, unlockReceiverfilter);
		} else
			myResume();
	}

	public void myResume() {
		mGLView.setRenderMode(Cocos2dxGLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mGLView.onResume();
	}

	private static Cocos2dxGLSurfaceView mGLView;

	@Override
	protected void onDestroy() {
		// adView is destroyed before super.onDestroy, and the static mHelper is disposed and then
		// cleared.
		adView.destroy();
		super.onDestroy();

		if (mHelper != null) {
			mHelper.dispose();
		}

		mHelper = null;
	}

	// Request codes for the achievements and leaderboard screens.
	public static int REQUEST_ACHIEVEMENTS = 1011;
	public static int REQUEST_LEADERBOARD = 1012;

	// The Play Games client that CocosCommandRunnable's GAME command uses; the game is told when
	// sign-in succeeds.
	static GamesClient mGamesClient;

	/**
	 * These wrappers all go through mGamesClient, which onCreate must have created before any GAME
	 * command arrives.
	 */
	static boolean isSignedIn() {
		return mGamesClient.isConnected();
	}

	static void beginUserInitiatedSignIn() {
		mGamesClient.connect();
	}

	static void signOut() {
		mGamesClient.disconnect();
	}

	static GamesClient getGamesClient() {
		return mGamesClient;
	}

}
