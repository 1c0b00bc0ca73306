/*
 * Checks the online services behind the activity's static calls: provider choice, sign-in with its
 * toasts, leaderboards, cloud saves and the terms prompt. PlayGames is driven through its static
 * fields and save method to make a sign-in fail or to change data from outside. Calls that need a
 * player are expected to do nothing while signed out. Answers that reach the engine are awaited
 * with awaitLine.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineManagerTest {

	/**
	 * Sets the provider first and then signs in, the order every signed-in test here relies on.
	 */
	private static void startSignedIn() {
		RunningEngine.start();
		libActivity.onlineSetupLeaderboardsAchievements("google");
		libActivity.onlineSignIn(false);
	}

	@Test
	public void onlyGoogleIsSelected() {
		RunningEngine.start();
		assertFalse(libActivity.onlineAreLeaderboardsAchievementsSupported());
		// With no provider, the name comes back as the text "null" rather than a null reference,
		// and an unknown name such as amazon leaves it so.
		assertEquals("null", libActivity.onlineGetCurrentLeaderboardsAchievementsProvider());
		libActivity.onlineSetupLeaderboardsAchievements("amazon");
		assertEquals("null", libActivity.onlineGetCurrentLeaderboardsAchievementsProvider());
		libActivity.onlineSetupLeaderboardsAchievements("google");
		assertTrue(libActivity.onlineAreLeaderboardsAchievementsSupported());
		assertEquals("google", libActivity.onlineGetCurrentLeaderboardsAchievementsProvider());
	}

	@Test
	public void signInAndOutShowTheirToasts() {
		libActivity activity = RunningEngine.start().get();
		libActivity.onlineSetupLeaderboardsAchievements("google");
		libActivity.onlineSetSignInMessages("in", "failed", "out");
		// available is cleared only around the first sign-in, so that attempt fails, and is
		// restored at once for the next one.
		PlayGames.available = false;
		libActivity.onlineSignIn(true);
		PlayGames.available = true;
		assertEquals("failed", ShadowToast.getTextOfLatestToast());
		assertFalse(libActivity.onlineIsSignedIn());

		libActivity.onlineSignIn(true);
		assertEquals("in", ShadowToast.getTextOfLatestToast());
		assertTrue(libActivity.onlineIsSignedIn());
		assertEquals(PlayGames.playerName, libActivity.onlineGetSignedInUsername());

		// signing out inside the service's screens signs out here
		libActivity.onlineShowAchievements();
		ShadowActivity shadow = shadowOf(activity);
		// The achievements screen is started for a result; answering it with RESULT_SIGNED_OUT
		// makes the activity sign out and show the sign-out message.
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(screen.intent, PlayGames.RESULT_SIGNED_OUT, null);
		assertEquals("out", ShadowToast.getTextOfLatestToast());
		assertEquals("null", libActivity.onlineGetSignedInUsername());
	}

	@Test
	public void scoresReachTheEngineWithTheirRank() {
		startSignedIn();
		libActivity.onlineSetLeaderboardScore("board", 120);
		libActivity.onlineSetLeaderboardScore("board", 80);
		// Of the two submitted scores the higher one, 120, is kept, and the top list gives it rank
		// 1.
		libActivity.onlineRetrieveLeaderboardTopScores("board", 10, false, false, 2);
		RunningEngine.awaitLine("nativeLeaderboardScore(board, 1, " + PlayGames.playerName + ", 120)");
		libActivity.onlineRetrieveLeaderboardScoresAroundPlayer("board", 2, true, true, 0);
		// The list around the player, with its other options, reports the same score at rank 100.
		RunningEngine.awaitLine("nativeLeaderboardScore(board, 100, " + PlayGames.playerName + ", 120)");
	}

	@Test
	public void savedDataLoadsBackAndChangesElsewhereShow() {
		startSignedIn();
		libActivity.onlineSaveToCloud("slot", "level=3", "Level 3");
		assertTrue(libActivity.onlineLoadFromCloud("slot"));
		RunningEngine.awaitLine("nativeCloudDataLoaded(slot, level=3)");
		libActivity.onlineSaveToCloud("slot", "level=4", "Level 4");
		// The player's own saves do not count as external changes.
		assertFalse(libActivity.onlineAnyExternalCloudChanges());
		// A save made through PlayGames under another device's description does count as an
		// external change.
		PlayGames.save("slot", "level=9", "another device", false);
		assertTrue(libActivity.onlineAnyExternalCloudChanges());
	}

	@Test
	public void callsNeedingSignInDoNothingSignedOut() {
		startSignedIn();
		libActivity.onlineSignOut();
		// Signed out, the score and the save are both dropped, and loading returns false.
		libActivity.onlineSetLeaderboardScore("quiet", 5);
		libActivity.onlineSaveToCloud("quiet", "lost", "");
		assertFalse(libActivity.onlineLoadFromCloud("quiet"));

		libActivity.onlineSignIn(false);
		libActivity.onlineRetrieveLeaderboardTopScores("quiet", 10, false, false, 2);
		assertTrue(libActivity.onlineLoadFromCloud("quiet"));
		// After signing in again the slot loads as empty text, and no score line for quiet may
		// appear, so nothing stored while signed out survived.
		RunningEngine.awaitLine("nativeCloudDataLoaded(quiet, )");
		for (String line : RunningEngine.lines())
			assertFalse(line, line.startsWith("nativeLeaderboardScore(quiet"));
	}

	@Test
	public void termsAnswerIsRemembered() {
		RunningEngine.start();
		assertFalse(libActivity.onlineHasUserAcceptedProviderTerms());
		answerTerms(DialogInterface.BUTTON_POSITIVE);
		// A second start shows that the accepted answer is remembered across starts.
		RunningEngine.start();
		assertTrue(libActivity.onlineHasUserAcceptedProviderTerms());
		// A later negative answer withdraws the acceptance.
		answerTerms(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(libActivity.onlineHasUserAcceptedProviderTerms());
	}

	private static void answerTerms(int button) {
		libActivity.onlineAskUserToAcceptProviderTerms();
		// The prompt is built through the main looper, so it is idled before the latest dialog is
		// read and again after the click so that the answer is handled.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
