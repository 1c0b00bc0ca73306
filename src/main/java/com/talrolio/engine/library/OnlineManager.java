/*
 * The online calls check providerType_ first, so before start("google") and again after close()
 * they return at once with false, "null" or nothing. Calls that touch the player's data also
 * require isSignedIn(). Dialogs and toasts are posted to the UI thread, while scores and loaded
 * saves reach native code through runOnRenderThread. Cloud saves are tracked by the version this
 * device last saw, and anyExternalCloudChanges() compares that version with the service's current
 * one.
 */
package com.talrolio.engine.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.games.PlayGames;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes the engine's online calls (sign-in, leaderboards, achievements, cloud save) to a provider
 * chosen by name. Only Google Play Games is ever selected; until then every call does nothing.
 * Results reach the engine through the native static callbacks below, on the render thread.
 */
public class OnlineManager {
	private static final String PREFERENCES = "onlineManager";
	private static final String PREFERENCE_TERMS_ACCEPTED = "providerTermsAccepted";
	// Request code of the service's leaderboard and achievement screens.
	static final int GAMES_RC_SCREEN = 5001;

	public enum OnlineProviderType {
		ONLINE_PROVIDER_NONE,
		ONLINE_PROVIDER_GOOGLE
	}

	/**
	 * Static, and set again by each new instance, so the anonymous runnables use the last activity
	 * given.
	 */
	private static libActivity activity_;
	private Context context_;
	OnlineProviderType providerType_;
	private String signInMessage_;
	private String signInFailedMessage_;
	private String signOutMessage_;
	// Version of each saved game as this device last loaded or saved it, by key.
	private Map<String, Integer> loadedCloudVersions_ = new HashMap<>();

	public OnlineManager(Context context, libActivity activity) {
		activity_ = activity;
		context_ = context;
		providerType_ = OnlineProviderType.ONLINE_PROVIDER_NONE;
	}

	public void start(String networkName) {
		// String.matches tests the whole string as a pattern, so only exactly "google" selects the
		// provider; once one is chosen, later calls change nothing until close() resets it.
		if (providerType_ == OnlineProviderType.ONLINE_PROVIDER_NONE && networkName.matches("google")) {
			providerType_ = OnlineProviderType.ONLINE_PROVIDER_GOOGLE;
		}
	}

	public String getCurrentLeaderboardsAchievementsProvider() {
		if (providerType_ == OnlineProviderType.ONLINE_PROVIDER_GOOGLE)
			return "google";
		// The text "null", not a null reference, is what the engine gets without a provider.
		return "null";
	}

	public boolean areLeaderboardsAchievementsSupported() {
		return providerType_ != OnlineProviderType.ONLINE_PROVIDER_NONE;
	}

	public boolean hasUserAcceptedProviderTerms() {
		// Reads false both before the player has answered and after Decline, so the two cannot be
		// told apart.
		return context_.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREFERENCE_TERMS_ACCEPTED, false);
	}

	private void setUserAcceptedProviderTerms(boolean accepted) {
		context_.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_TERMS_ACCEPTED, accepted).apply();
	}

	public void askUserToAcceptProviderTerms() {
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				// Not cancelable, so back or a touch outside does not dismiss it and only a button
				// closes it. Nothing else is told of the choice; callers read it later through
				// hasUserAcceptedProviderTerms().
				new AlertDialog.Builder(activity_)
					.setTitle("Google Play Games")
					.setMessage("Sign in with Google Play Games for leaderboards, achievements and cloud saves? Its terms of service apply.")
					.setCancelable(false)
					.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setUserAcceptedProviderTerms(true);
						}
					})
					.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setUserAcceptedProviderTerms(false);
						}
					})
					.show();
			}
		});
	}

	public void setSignInMessages(String signInMessage, String signInFailedMessage, String signOutMessage) {
		signInMessage_ = signInMessage;
		signInFailedMessage_ = signInFailedMessage;
		signOutMessage_ = signOutMessage;
	}

	// Nothing shows for a message that the engine has not set.
	private void showToast(final String message) {
		if (message == null)
			return;
		// Toasts are shown from the UI thread, hence the post; message is final so the runnable
		// can capture it.
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context_, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean isSignedIn() {
		return providerType_ == OnlineProviderType.ONLINE_PROVIDER_GOOGLE && PlayGames.isSignedIn();
	}

	/**
	 * connectToServices true is the player's own sign-in, told by a toast; false signs in silently.
	 */
	public void signIn(boolean connectToServices) {
		if (providerType_ == OnlineProviderType.ONLINE_PROVIDER_GOOGLE) {
			boolean signedIn = PlayGames.signIn();
			if (connectToServices)
				showToast(signedIn ? signInMessage_ : signInFailedMessage_);
		}
	}

	public void signOut() {
		// When already signed out, nothing happens and no toast shows.
		if (isSignedIn()) {
			PlayGames.signOut();
			showToast(signOutMessage_);
		}
	}

	/**
	 * Signed out, the result is the text "null", as libActivity gives without a manager.
	 */
	public String getSignedInUsername() {
		if (isSignedIn())
			return PlayGames.getPlayerName();
		return "null";
	}

	public void showLeaderboards() {
		if (isSignedIn())
			activity_.startActivityForResult(PlayGames.getAllLeaderboardsIntent(), GAMES_RC_SCREEN);
	}

	public void showLeaderboard(String leaderboardId) {
		if (isSignedIn())
			activity_.startActivityForResult(PlayGames.getLeaderboardIntent(leaderboardId), GAMES_RC_SCREEN);
	}

	public void showAchievements() {
		if (isSignedIn())
			activity_.startActivityForResult(PlayGames.getAchievementsIntent(), GAMES_RC_SCREEN);
	}

	/**
	 * Other request codes are ignored, and signOut() acts only while isSignedIn() still holds.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The player signed out inside the service's screens.
		if (requestCode == GAMES_RC_SCREEN && resultCode == PlayGames.RESULT_SIGNED_OUT)
			signOut();
	}

	public void setLeaderboardScore(String leaderboardId, int score) {
		if (isSignedIn())
			PlayGames.submitScore(leaderboardId, score);
	}

	public void unlockAchievement(String achievementId) {
		if (isSignedIn())
			PlayGames.unlockAchievement(achievementId);
	}

	public void preferAchievementNotificationsAtTop() {
		// Needs only the provider, not a signed-in player.
		if (providerType_ == OnlineProviderType.ONLINE_PROVIDER_GOOGLE)
			PlayGames.setPopupGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	}

	public void preferAchievementNotificationsAtBottom() {
		if (providerType_ == OnlineProviderType.ONLINE_PROVIDER_GOOGLE)
			PlayGames.setPopupGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	public void retrieveLeaderboardTopScores(String leaderboardId, int numberWanted, boolean socialWanted, boolean asPercentage, int timeIndex) {
		retrieveLeaderboardScores(leaderboardId, numberWanted, socialWanted, false, asPercentage, timeIndex);
	}

	public void retrieveLeaderboardScoresAroundPlayer(String leaderboardId, int numberAboveAndBelowWanted, boolean socialWanted, boolean asPercentage, int timeIndex) {
		// Example: 3 above and below asks for 2*3+1 = 7 entries, the player's own among them.
		retrieveLeaderboardScores(leaderboardId, 2 * numberAboveAndBelowWanted + 1, socialWanted, true, asPercentage, timeIndex);
	}

	/**
	 * Hands each entry to the engine. timeIndex 0, 1 and 2 (day, week, all time) are the service's
	 * own time span values. As a percentage, the rank is its share of the board's entries.
	 */
	private void retrieveLeaderboardScores(final String leaderboardId, int maxResults, boolean socialWanted, boolean aroundPlayer, boolean asPercentage, int timeIndex) {
		if (!isSignedIn())
			return;
		List<PlayGames.Score> scores = PlayGames.loadScores(leaderboardId, timeIndex, socialWanted, aroundPlayer, maxResults);
		// The board's total entry count is fetched once and serves every score's percentage.
		int entries = PlayGames.countScores(leaderboardId, timeIndex, socialWanted);
		for (final PlayGames.Score score : scores) {
			// Example: rank 5 on a board of 200 entries gives 5*100/200 = 2, with any fraction
			// dropped; the score value is cast to int for native code.
			final int rank = asPercentage ? (int) (score.rank * 100 / entries) : (int) score.rank;
			// One post per entry, each carrying its own final copies of rank and score.
			activity_.runOnRenderThread(new Runnable() {
				public void run() {
					OnlineManager.nativeLeaderboardScore(leaderboardId, rank, score.playerName, (int) score.value);
				}
			});
		}
	}

	/**
	 * Returns whether the load started; the data reaches the engine on the render thread.
	 */
	public boolean loadFromCloud(final String key, boolean createIfMissing) {
		if (!isSignedIn())
			return false;
		PlayGames.Snapshot snapshot = PlayGames.open(key, createIfMissing);
		if (snapshot == null)
			return false;
		// The version is recorded before the data is posted, so anyExternalCloudChanges() already
		// tracks this key when the engine receives it.
		loadedCloudVersions_.put(key, snapshot.version);
		final String data = snapshot.data;
		activity_.runOnRenderThread(new Runnable() {
			public void run() {
				OnlineManager.nativeCloudDataLoaded(key, data);
			}
		});
		// True only means the data was posted; when signed out or when the snapshot is null, the
		// method returns false and records nothing.
		return true;
	}

	public void saveToCloud(String key, String data, String description, boolean createIfMissing) {
		if (!isSignedIn())
			return;
		// Keys never loaded stay untracked, so saving alone does not make
		// anyExternalCloudChanges() watch a key.
		PlayGames.Snapshot snapshot = PlayGames.save(key, data, description, createIfMissing);
		// This device's own save is not a change from elsewhere.
		if (snapshot != null && loadedCloudVersions_.containsKey(key))
			loadedCloudVersions_.put(key, snapshot.version);
	}

	/**
	 * Whether a saved game that this device loaded has been saved elsewhere since.
	 */
	public boolean anyExternalCloudChanges() {
		if (!isSignedIn())
			return false;
		for (Map.Entry<String, Integer> loaded : loadedCloudVersions_.entrySet()) {
			// Opens without creating, and a key that no longer exists counts as unchanged.
			// Example: loaded at version 4 and saved elsewhere to 5 returns true at the first such
			// key.
			PlayGames.Snapshot snapshot = PlayGames.open(loaded.getKey(), false);
			if (snapshot != null && snapshot.version != loaded.getValue())
				return true;
		}
		return false;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() is null when no network is active, hence the check before
		// isConnected().
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public void pause() {
	}

	public void close() {
		// Afterwards the provider checks fail again; recorded cloud versions and the static
		// activity stay.
		providerType_ = OnlineProviderType.ONLINE_PROVIDER_NONE;
	}

	public static native void nativeLeaderboardScore(String leaderboardId, int rank, String playerName, int score);
	public static native void nativeCloudDataLoaded(String key, String data);
}
