// Stand-in for Google Play Games services' GamesClient: sign-in services are not in this project.
// connect() signs in at once; the screens are plain intents; unlocks and scores go to the log.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

public class GamesClient {
	private static final String TAG = "GamesClient";

	public interface ConnectionCallbacks {
		void onConnected();
	}

	private final ConnectionCallbacks callbacks;
	private boolean connected;

	public GamesClient(ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		callbacks.onConnected();
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public void unlockAchievement(String achievementId) {
		Log.i(TAG, "unlockAchievement " + achievementId);
	}

	public void submitScore(String leaderboardId, long score) {
		Log.i(TAG, "submitScore " + leaderboardId + " " + score);
	}
}
