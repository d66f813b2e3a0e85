/*
 * Carries out one command sent up from the game engine, picked by its type string: AD toggles the
 * banner, FULLAD shows the interstitial, EVENT sends an analytics event, BILLING starts an in-app
 * purchase and GAME drives Play Games sign-in, achievements and leaderboards.
 * GameActivity.FromCocosHanlde builds each instance and posts it to mCocosHandler. Every action
 * works on static state of GameActivity reached through the static import: the ads, mHelper,
 * mContext, the games client and the PID fields. Multi-part values are joined by "!", and a type
 * not listed here is ignored.
 */
package com.jalvirex.motorbike;

import static com.jalvirex.motorbike.GameActivity.*;

import android.util.Log;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.analytics.tracking.android.EasyTracker;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Runs one Cocos command on mCocosHandler, with the type and value it was made with.
 */
class CocosCommandRunnable implements Runnable {

    /**
     * These instance fields hide GameActivity's static CocosCMD and CocosValue, which the static
     * import would otherwise bring in, so run() reads the pair this object was built with even if
     * a later command has overwritten the statics.
     */
    final String CocosCMD, CocosValue;

    CocosCommandRunnable(String type, String value) {
	CocosCMD = type;
	CocosValue = value;
    }

    @Override
    public void run() {

	if (CocosCMD.equals("AD")) {
	    // Only the exact value "show" makes the banner visible; any other value, including an
	    // empty one, hides it.
	    if (CocosValue.equals("show")) {
		adView.setVisibility(View.VISIBLE);
	    } else {
		adView.setVisibility(View.INVISIBLE);
	    }
	}

	else if (CocosCMD.equals("FULLAD")) {

	    interstitial.show();
	    // An interstitial shows once, so the next one is loaded for the next request.
	    interstitial.loadAd(new AdRequest());
	} else if (CocosCMD.equals("EVENT")) {

	    // A value such as "Menu!click!start!3" splits into four parts; split drops trailing empty
	    // parts, so "a!b!c!" yields only three and no event is sent.
	    String[] param = CocosValue.split("!");

	    if (param.length > 3) {

		// The fourth part is parsed as an int and widened to a long, so "3" sends 3L; a
		// non-numeric part throws NumberFormatException out of run().
		EasyTracker.getTracker().sendEvent(param[0], param[1], param[2],
			Long.valueOf(Integer.valueOf(param[3])));
	    }

	} else if (CocosCMD.equals("BILLING")) {

	    // PID keeps the game's own code, which the consume listener later sends back and
	    // onPurchaseCompleted prices; sentPID gets the store product id, so "200" maps to PID2,
	    // "sponge.motorbike.2000".
	    PID = CocosValue;
	    if (PID.equals("100"))
	    {
		sentPID = PID1;
	    } else if (PID.equals("200"))
	    {
		sentPID = PID2;
	    } else if (PID.equals("300"))
	    {
		sentPID = PID3;
	    } else if (PID.equals("400"))
	    {
		sentPID = PID4;
	    }

	    // sentPID starts as an empty string, so if no code has matched yet the purchase flow is
	    // not launched.
	    if (sentPID.length() > 1) {
		try {
		    // mPurchaseFinishedListener is passed as the listener for the outcome, with payload as
		    // the developer string it later checks; only NullPointerException and
		    // IllegalStateException from the launch are caught, and both are just logged.
		    mHelper.launchPurchaseFlow(mContext, sentPID, RC_REQUEST,
			    mPurchaseFinishedListener, payload);
		} catch (java.lang.NullPointerException npe) {
		    Log.i("#@#", "Billing  : NullPointerException "
			    + npe.getMessage());

		} catch (java.lang.IllegalStateException ise) {
		    Log.i("#@#", "Billing  : IllegalStateException "
			    + ise.getMessage());
		}

	    }
	}

	else if (CocosCMD.equals("GAME")) {

	    // The first part names the service: "login!in", "login!out", "achievements",
	    // "achievements!N", "leaderboard!N" or "leaderboard!N!score".
	    String[] param = CocosValue.split("!");

	    if (param[0].equals("login")) {

		// Login
		if (param[1].equals("in")) {
		    beginUserInitiatedSignIn();
		}

		else if (param[1].equals("out")) {
		    signOut();
		    // The game is told login is false right after disconnecting; a true only ever comes
		    // from the games client's onConnected callback.
		    sendtoCocos("login", "false");
		}

	    } else if (param[0].equals("achievements")) {

		if (param.length == 1) // show achievement
		{
		    if (isSignedIn()) {
			mContext.startActivityForResult(getGamesClient()
    							    .getAchievementsIntent(),
    						    REQUEST_ACHIEVEMENTS);
		    } else
			beginUserInitiatedSignIn();

		} else {
		    // Unlocking needs a connection, and while signed out the request is dropped without
		    // starting sign-in; indexes 0 to 8 map to the achievement0 to achievement8 resources,
		    // and any other index does nothing.
		    if (isSignedIn()) {
			if (param[1].equals("0")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement0));
			} else if (param[1].equals("1")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement1));
			} else if (param[1].equals("2")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement2));
			} else if (param[1].equals("3")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement3));
			} else if (param[1].equals("4")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement4));
			} else if (param[1].equals("5")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement5));
			} else if (param[1].equals("6")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement6));
			} else if (param[1].equals("7")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement7));
			} else if (param[1].equals("8")) {
			    getGamesClient().unlockAchievement(
    							    mContext
    							    .getResources()
    							    .getString(
    								    R.string.achievement8));
			}
		    }
		}

	    }

	    else if (param[0].equals("leaderboard")) {

		// Exactly two parts, such as "leaderboard!1", open the leaderboards screen; any other
		// count goes on to submit a score.
		if (param.length == 2) // show leaderboard
		{
		    if (isSignedIn()) {

			if (param[1].equals("1")) {
    						Cocos2dxActivity.cocos2dxActivity
    							.startActivityForResult(
    								getGamesClient()
    									.getAllLeaderboardsIntent(),
    								REQUEST_LEADERBOARD);
			} else {
    						// show All Leaderboard
    						Cocos2dxActivity.cocos2dxActivity
    							.startActivityForResult(
    								getGamesClient()
    									.getAllLeaderboardsIntent(),
    								REQUEST_LEADERBOARD);
			}

		    } else
			beginUserInitiatedSignIn();

		} else {
		    if (isSignedIn()) {
			// For "leaderboard!3!1500" the score 1500 goes to the leaderboard3 resource id;
			// Long.parseLong throws on a non-numeric score, and an index outside 1 to 8 submits
			// nothing.
			if (param[1].equals("1")) {
    						// 提交分數
    						getGamesClient()
    							.submitScore(
    								mContext.getResources()
    									.getString(
    										R.string.leaderboard1),
    								Long.parseLong(param[2]));
			} else if (param[1].equals("2")) {
    						getGamesClient()
    							.submitScore(
    								mContext.getResources()
    									.getString(
    										R.string.leaderboard2),
    								Long.parseLong(param[2]));
			} else if (param[1].equals("3")) {
    						getGamesClient()
    							.submitScore(
    								mContext.getResources()
    									.getString(
    										R.string.leaderboard3),
    								Long.parseLong(param[2]));
			} else if (param[1].equals("4")) {
    						getGamesClient()
    							.submitScore(
    								mContext.getResources()
    									.getString(
    										R.string.leaderboard4),
    								Long.parseLong(param[2]));
			} else if (param[1].equals("5")) {
    						getGamesClient()
    							.submitScore(
    								mContext.getResources()
    									.getString(
    										R.string.leaderboard5),
    								Long.parseLong(param[2]));
			} else if (param[1].equals("6")) {
    						getGamesClient()
    							.submitScore(
    								mContext.getResources()
    									.getString(
    										R.string.leaderboard6),
    								Long.parseLong(param[2]));
			} else if (param[1].equals("7")) {
    						getGamesClient()
    							.submitScore(
    								mContext.getResources()
    									.getString(
    										R.string.leaderboard7),
    								Long.parseLong(param[2]));
			} else if (param[1].equals("8")) {
    						getGamesClient()
    							.submitScore(
    								mContext.getResources()
    									.getString(
    										R.string.leaderboard8),
    								Long.parseLong(param[2]));
			}
		    }
		}

	    }

	}

    }
}
