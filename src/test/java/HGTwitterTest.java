/*
 * Checks HGTwitter's login, logout and request calls against TwitterApiServer, with
 * ShadowHGTwitter recording each native callback. Before every test the callback queue is cleared,
 * the launcher activity is built and a fresh server is opened, so no callback left over from an
 * earlier test can satisfy next(). The helpers build on each other. setUp waits for SetupCallback.
 * loggedIn adds the dialog login and expects LoginDidSucceedCallback with the account name.
 * succeeded takes the next callback, requires it to be a request success and returns its body.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.prime31.TwitterSession;
import com.zalleria.HBLEActivity;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHGTwitter.class)
public class HGTwitterTest
{
	private static final String ACCOUNT = "Race Fan";

	private HBLEActivity activity;
	private TwitterApiServer server;

	@Before
	public void start() throws Exception
	{
		ShadowHGTwitter.calls.clear();
		activity = Robolectric.buildActivity(HBLEActivity.class).setup().get();
		server = new TwitterApiServer(ACCOUNT);
	}

	@After
	public void stop()
	{
		// Closing clears the proxy properties and restores the default SSL factory, so the next
		// test's server can install its own.
		server.close();
	}

	private static ShadowHGTwitter.Call call(String name, String argument)
	{
		return new ShadowHGTwitter.Call(name, argument);
	}

	private HGTwitter setUp() throws Exception
	{
		HGTwitter twitter = new HGTwitter();
		assertEquals(0, twitter.HGTwitterSetup("key", "secret"));
		// Setup reports through a callback as well as its return value, so the test waits for it
		// before making any other call.
		assertEquals(call("SetupCallback", null), ShadowHGTwitter.next());
		return twitter;
	}

	private HGTwitter loggedIn() throws Exception
	{
		HGTwitter twitter = setUp();
		assertEquals(0, twitter.HGTwitterShowLoginDialog());
		TwitterApiServer.browseLoginDialog();
		assertEquals(call("LoginDidSucceedCallback", ACCOUNT), ShadowHGTwitter.next());
		return twitter;
	}

	private static String succeeded() throws Exception
	{
		ShadowHGTwitter.Call call = ShadowHGTwitter.next();
		assertEquals("RequestSucceededCallback", call.name());
		return call.argument();
	}

	@Test
	public void setupCallsBackNotLoggedIn() throws Exception
	{
		assertFalse(setUp().HGTwitterIsLoggedIn());
	}

	@Test
	public void loginThroughDialogStoresAccount() throws Exception
	{
		assertTrue(loggedIn().HGTwitterIsLoggedIn());
		assertNotNull(new TwitterSession(activity).getAccessToken());
	}

	@Test
	public void loginDialogAnswersErrorBeforeSetupAndWhenLoggedIn() throws Exception
	{
		// The dialog is refused with 1 both before setup and once a login exists.
		assertEquals(1, new HGTwitter().HGTwitterShowLoginDialog());
		assertEquals(1, loggedIn().HGTwitterShowLoginDialog());
	}

	@Test
	public void cancelledOrDeniedLoginFails() throws Exception
	{
		HGTwitter twitter = setUp();
		twitter.HGTwitterShowLoginDialog();
		// Cancelling the dialog, as Back would, must be reported as the failure "cancelled".
		ShadowDialog.getLatestDialog().cancel();
		assertEquals(call("LoginDidFailCallback", "cancelled"), ShadowHGTwitter.next());

		// With denyAccess set, the server redirects with a denied parameter instead of a verifier,
		// and this is also expected to surface as "cancelled".
		server.denyAccess = true;
		twitter.HGTwitterShowLoginDialog();
		TwitterApiServer.browseLoginDialog();
		assertEquals(call("LoginDidFailCallback", "cancelled"), ShadowHGTwitter.next());
		assertFalse(twitter.HGTwitterIsLoggedIn());
	}

	@Test
	public void storedLoginIsRestoredAfterRestart() throws Exception
	{
		loggedIn();
		// A new HGTwitter in the same activity picks up the login stored in TwitterSession. The
		// request below proves the restored token is still accepted, not merely present.
		HGTwitter restarted = setUp();
		assertTrue(restarted.HGTwitterIsLoggedIn());
		restarted.HGTwitterPerformRequest("GET", "/1.1/account/verify_credentials.json", null);
		assertEquals(ACCOUNT, new JSONObject(succeeded()).getString("name"));
	}

	@Test
	public void logoutForgetsTokenSessionAndCookies() throws Exception
	{
		HGTwitter twitter = loggedIn();
		// A cookie is planted first so the test can see that logout clears WebView cookies as
		// well.
		CookieManager.getInstance().setCookie("https://api.twitter.com", "auth_token=1");
		assertEquals(0, twitter.HGTwitterLogout());

		assertFalse(twitter.HGTwitterIsLoggedIn());
		assertNull(new TwitterSession(activity).getAccessToken());
		assertNull(CookieManager.getInstance().getCookie("https://api.twitter.com"));
		// A fresh setup after logout must not find a stored login.
		assertFalse(setUp().HGTwitterIsLoggedIn());
	}

	@Test
	public void postedImageArrivesWithItsStatus() throws Exception
	{
		byte[] image = new byte[1000];
		// Multiplying by 7 spreads the values; for example i = 37 gives 259, which casts to the
		// byte 3.
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i * 7);
		loggedIn().HGTwitterPostUpdateWithImage("Lap record: 4.2 s", image);

		JSONObject status = new JSONObject(succeeded());
		assertEquals("Lap record: 4.2 s", status.getString("text"));
		assertEquals(image.length, status.getInt("image_size"));
		// The bytes the server parsed out of the multipart body are compared one by one, so a
		// change to the content fails here, not only a change to the size.
		assertArrayEquals(image, server.statuses.get(0).image());
	}

	@Test
	public void performRequestPostsAndReadsTimeline() throws Exception
	{
		HGTwitter twitter = loggedIn();
		twitter.HGTwitterPerformRequest("POST", "1.1/statuses/update.json", "{\"status\":\"First\"}");
		succeeded();
		twitter.HGTwitterPerformRequest("POST", "1.1/statuses/update.json", "{\"status\":\"Second\"}");
		succeeded();
		twitter.HGTwitterPerformRequest("GET", "/1.1/statuses/user_timeline.json", null);

		JSONArray timeline = new JSONArray(succeeded());
		// The timeline lists the newest status first, so Second comes before First.
		assertEquals(2, timeline.length());
		assertEquals("Second", timeline.getJSONObject(0).getString("text"));
		assertEquals("First", timeline.getJSONObject(1).getString("text"));
	}

	@Test
	public void performRequestMapsMethodPathAndParameters() throws Exception
	{
		HGTwitter twitter = loggedIn();
		// Lower-case "get" is accepted, the missing leading slash is added, and the JSON
		// parameters become the query string.
		twitter.HGTwitterPerformRequest("get", "1.1/statuses/user_timeline.json", "{\"count\":5}");
		succeeded();
		assertEquals("GET /1.1/statuses/user_timeline.json?count=5", server.lastRequest);
		// An unrecognised method, DELETE here, is expected to go out as POST, and the space in the
		// value to be encoded as %20.
		twitter.HGTwitterPerformRequest("DELETE", "/1.1/statuses/update.json", "{\"status\":\"Pit stop\"}");
		succeeded();
		assertEquals("POST /1.1/statuses/update.json?status=Pit%20stop", server.lastRequest);
	}

	@Test
	public void malformedParametersFail() throws Exception
	{
		loggedIn().HGTwitterPerformRequest("GET", "/1.1/statuses/user_timeline.json", "{status:");
		assertEquals("RequestFailedCallback", ShadowHGTwitter.next().name());
	}

	@Test
	public void errorAnswersAndUnreachableServerFail() throws Exception
	{
		HGTwitter twitter = loggedIn();
		twitter.HGTwitterPerformRequest("GET", "/1.1/no/such/path.json", null);
		ShadowHGTwitter.Call call = ShadowHGTwitter.next();
		assertEquals("RequestFailedCallback", call.name());
		// 34 is the code inside the server's 404 error body, so this checks that the failure
		// callback passes the response body through.
		assertEquals(34, new JSONObject(call.argument()).getJSONArray("errors").getJSONObject(0).getInt("code"));

		// The server is closed, which clears the proxy properties. They are then pointed at a port
		// that was free a moment ago and is closed now, so the connection is refused.
		server.close();
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(closedPort));
		twitter.HGTwitterPerformRequest("GET", "/1.1/statuses/user_timeline.json", null);
		assertEquals("RequestFailedCallback", ShadowHGTwitter.next().name());
	}
}
