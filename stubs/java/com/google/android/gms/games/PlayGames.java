/*
 * Stand-in for Google Play Games (sign-in, leaderboards, achievements, saved games): not the real SDK,
 * which is a sign-in service and a game's server, not rebuilt here and served by no registry here.
 * One local player who can sign in and out; scores, achievements and saved games are kept in memory
 * while the app runs; the screens are plain intents.
 */
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayGames {
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
	// Result code of a screen in which the player signed out.
	public static final int RESULT_SIGNED_OUT = 10001;
	public static final int TIME_SPAN_DAILY = 0;
	public static final int TIME_SPAN_WEEKLY = 1;
	public static final int TIME_SPAN_ALL_TIME = 2;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	// Whether the service answers: false stands for a device without it, where sign-in fails.
	public static boolean available = true;
	// The local player's name.
	public static String playerName = "Player";

	private static boolean signedIn_;
	private static int popupGravity_;
	private static final Map<String, List<long[]>> scores_ = new HashMap<>(); // {score, time} per board
	private static final Set<String> achievements_ = new HashSet<>();
	private static final Map<String, Snapshot> snapshots_ = new HashMap<>();

	public static class Score {
		public final long rank;
		public final String playerName;
		public final long value;

		Score(long rank, String playerName, long value) {
			this.rank = rank;
			this.playerName = playerName;
			this.value = value;
		}
	}

	// A saved game; version goes up with each save, wherever it comes from.
	public static class Snapshot {
		public String data = "";
		public String description = "";
		public int version;
	}

	public static synchronized boolean signIn() {
		signedIn_ = available;
		return signedIn_;
	}

	public static synchronized void signOut() {
		signedIn_ = false;
	}

	public static synchronized boolean isSignedIn() {
		return signedIn_;
	}

	public static String getPlayerName() {
		return playerName;
	}

	public static Intent getAllLeaderboardsIntent() {
		return new Intent(ACTION_SHOW_LEADERBOARDS);
	}

	public static Intent getLeaderboardIntent(String leaderboardId) {
		return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public static Intent getAchievementsIntent() {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	// Where the service's pop-ups (achievement unlocked, signed in) appear, as an android.view.Gravity.
	public static synchronized void setPopupGravity(int gravity) {
		popupGravity_ = gravity;
	}

	/**
	 * Scores are recorded even when nobody is signed in, whereas the service takes scores only
	 * from a signed-in player.
	 */
	public static synchronized void submitScore(String leaderboardId, long score) {
		if (!scores_.containsKey(leaderboardId))
			scores_.put(leaderboardId, new ArrayList<long[]>());
		scores_.get(leaderboardId).add(new long[] { score, System.currentTimeMillis() });
	}

	/**
	 * Achievements are likewise unlocked without sign-in.
	 */
	public static synchronized void unlockAchievement(String achievementId) {
		achievements_.add(achievementId);
	}

	// A board holds each player's best score (higher is better) in the time span. With one local
	// player, who is in every collection and around himself, that is at most one entry of rank 1.
	public static synchronized List<Score> loadScores(String leaderboardId, int timeSpan, boolean friendsOnly, boolean aroundPlayer, int maxResults) {
		// The daily and weekly spans are rolling windows back from now, whereas the service resets
		// these boards at fixed times.
		long since = timeSpan == TIME_SPAN_DAILY ? System.currentTimeMillis() - DAY_MS
			: timeSpan == TIME_SPAN_WEEKLY ? System.currentTimeMillis() - 7 * DAY_MS : Long.MIN_VALUE;
		Long best = null;
		if (scores_.containsKey(leaderboardId)) {
			for (long[] score : scores_.get(leaderboardId)) {
				// Higher always wins here, whereas the service lets a board be set to rank lower
				// scores first.
				if (score[1] >= since && (best == null || score[0] > best))
					best = score[0];
			}
		}
		List<Score> list = new ArrayList<>();
		if (best != null && maxResults > 0)
			list.add(new Score(1, playerName, best));
		return list;
	}

	// The number of entries on the board in the time span.
	public static int countScores(String leaderboardId, int timeSpan, boolean friendsOnly) {
		return loadScores(leaderboardId, timeSpan, friendsOnly, false, Integer.MAX_VALUE).size();
	}

	// The saved game of that name; created empty if missing when asked, else null.
	public static synchronized Snapshot open(String name, boolean createIfMissing) {
		if (!snapshots_.containsKey(name) && createIfMissing)
			snapshots_.put(name, new Snapshot());
		return snapshots_.get(name);
	}

	public static synchronized Snapshot save(String name, String data, String description, boolean createIfMissing) {
		Snapshot snapshot = open(name, createIfMissing);
		if (snapshot != null) {
			snapshot.data = data;
			snapshot.description = description;
			snapshot.version++;
		}
		return snapshot;
	}
}
