/*
 * Tests the tweet-and-wait flow against Twitter. signIn gets real access tokens for a second user
 * who plays the Operator, confirmTweet sends the exit tweet from the routed marker's info window,
 * and replyUntil posts Operator replies until the app's stream hears one. MainActivity keeps its
 * Twitter client and stream in static fields, so each test clears them first and shuts the stream
 * down afterwards; otherwise state and connections would carry into the next test.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterTest extends AppTest {
	/**
	 * The Operator's own client, signed in before each test, whose tweets the app waits for.
	 */
	Twitter operator;

	static Field field(String name) throws Exception {
		// Reflection reaches private members; the twitter fields are static, which is why get and
		// set take null as the instance.
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Before
	public void signedOut() throws Exception {
		field("twitter").set(null, null);
		field("twitterStream").set(null, null);
		operator = signIn("Operator");
	}

	@After
	public void closeStream() throws Exception {
		TwitterStream stream = (TwitterStream) field("twitterStream").get(null);
		if (stream != null) {
			stream.shutdown();
		}
	}

	/** Follows the sign-in page as a browser would, up to the callback that carries the verifier. */
	static String browse(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header is returned as it stands, holding the
		// callback URL with the verifier.
		connection.setInstanceFollowRedirects(false);
		return connection.getHeaderField("Location");
	}

	/** A second client, signed in as another user. */
	static Twitter signIn(String screenName) throws Exception {
		Twitter client = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(Const.CONSUMER_KEY)
				.setOAuthConsumerSecret(Const.CONSUMER_SECRET).build()).getInstance();
		// Uses a callback beginning with WebViewActivity's CALLBACK_URL, so the redirect it gets
		// is one the app would catch.
		RequestToken token = client.getOAuthRequestToken("oauth://t4jnearest?force_login=true");
		String callback = browse(token.getAuthenticationURL() + "&screen_name=" + screenName);
		// Exchanging the request token and verifier yields the access token, after which the
		// client can tweet as that user.
		client.getOAuthAccessToken(token, Uri.parse(callback).getQueryParameter("oauth_verifier"));
		return client;
	}

	/** Touches the routed hard line's info window and confirms the tweet. */
	AlertDialog confirmTweet() {
		// Opens the info window first when it is closed, since only an open window can be clicked.
		if (map.getInfoWindowMarker() == null) {
			activity.findViewById(R.id.info).performClick();
		}
		map.clickInfoWindow();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Positive confirms the tweet; idling lets the activity start its sign-in or its wait.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return confirm;
	}

	/** The start signed in with saved tokens, up to the tweet and the wait for the Operator. */
	void tweetSignedIn() throws Exception {
		Twitter player = signIn("player");
		// Saved tokens let the activity build the client and stream at start, skipping the web
		// sign-in.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
				.putString("oauth_token", player.getOAuthAccessToken().getToken())
				.putString("oauth_token_secret", player.getOAuthAccessToken().getTokenSecret()).commit();
		startRouted();
		assertNotNull(field("twitter").get(null));
		assertNotNull(field("twitterStream").get(null));
		confirmTweet();
		assertTrue(activity.bWaitForOperator);
	}

	/** The Operator replies until the app has heard it: the stream opens in its own time. */
	void replyUntil(String text, BooleanSupplier heard) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!heard.getAsBoolean()) {
			assertTrue("no reply heard", System.currentTimeMillis() < deadline);
			// Replies are repeated every 300 ms because the stream only sees tweets posted after
			// it connects.
			operator.updateStatus(text);
			Thread.sleep(300);
			idle();
		}
	}

	/** A reply that ends the wait, then the second in which the countdown sees it. */
	void reply(String text) throws Exception {
		// whoCalled leaves NOBODY_CALLED once a reply that ends the wait arrives; one more second
		// of looper time runs the countdown tick that acts on it.
		replyUntil(text, () -> activity.whoCalled != activity.NOBODY_CALLED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	String notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the title of the notification posted with id 0.
		return shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void signingInTweetsAndARingExitsTheMatrix() throws Exception {
		startRouted();
		AlertDialog confirm = confirmTweet();
		assertEquals("Operator, I'm exiting the Matrix at location " + activity.marker_data[0].lat + ","
				+ activity.marker_data[0].lon + ". Will reach the hard line within " + activity.durationToMarker
				+ ". Ring it!", shadowOf(confirm).getMessage().toString());
		assertEquals("Connecting to twitter", toast());

		ShadowActivity.IntentForResult signInPage = shadowOf(activity).getNextStartedActivityForResult();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, signInPage.intent).setup().get();
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		// Following the sign-in page gives the callback URL, which the client must intercept for
		// the activity to finish with the verifier.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, browse(url)));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

		// Delivering the web activity's result to MainActivity completes the sign-in, saves the
		// token and starts the wait.
		shadowOf(activity).receiveResult(signInPage.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
		assertNotNull(activity.settings.getString("oauth_token", null));
		assertTrue(activity.bWaitForOperator);

		reply("I'll ring it now");
		AlertDialog ringing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hard line ringing", shadowOf(ringing).getTitle().toString());
		assertEquals("Operator @Operator rang the hard line. Congratulations, you exit the Matrix!",
				shadowOf(ringing).getMessage().toString());
		assertEquals(1, activity.numMatrixExits);
		assertEquals("Hard line ringing", notification());
		shadowOf(activity).clearNextStartedActivities();
		// Negative on the ringing dialog shares a first-exit message.
		ringing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("I've exited the matrix for the first time! #matrixexit", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anOAuthReturnInTheStartIntentCompletesTheSignIn() throws Exception {
		startRouted();
		confirmTweet();
		String page = shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(WebViewActivity.EXTRA_URL);
		// Rebuilds MainActivity from a view intent carrying the callback, as when the browser
		// returns to the app.
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(page)));
		activity = Robolectric.buildActivity(MainActivity.class, callback).setup().get();
		assertNotNull(activity.settings.getString("oauth_token", null));
	}

	@Test
	public void aCutCancellingOrTimeRunningOutEndTheWait() throws Exception {
		tweetSignedIn();
		reply("cut the line");
		assertEquals("Hard line cut", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, activity.numAgentCuts);
		assertEquals("Hard line cut", notification());
		assertFalse(activity.bWaitForOperator);

		confirmTweet();
		// Cancelling the latest dialog, shown while waiting, stops the wait; a second later the
		// countdown has ended it.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals("You've stopped waiting for Operator", toast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(activity.bWaitForOperator);

		confirmTweet();
		// Letting the route's duration plus one second pass with no reply times the wait out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.durationToMarkerInSecs + 1));
		assertEquals("No response", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("No response", notification());
		assertFalse(activity.bWaitForOperator);
	}

	@Test
	public void anUnrelatedReplyIsShownWhileTheWaitGoesOn() throws Exception {
		tweetSignedIn();
		// Pausing and resuming must keep the stream listening.
		controller.pause().resume();
		// A reply that neither rings nor cuts the line is only toasted as sender and text, and the
		// wait goes on.
		replyUntil("see you there", () -> "@Operator : see you there\n".equals(toast()));
		assertTrue(activity.bWaitForOperator);
	}
}
