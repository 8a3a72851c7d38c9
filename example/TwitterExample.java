/*
 * Drives the Twitter bridge from start to finish so its results can be read on the console. The
 * calls run in the order the native side would make them. After each asynchronous call,
 * ShadowHGTwitter.next blocks until the matching callback is recorded, and this also runs anything
 * the bridge posted to the main looper. The TwitterApiServer opened with try-with-resources
 * answers every request, and closing it undoes its proxy and SSL settings.
 */
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zalleria.HBLEActivity;

/**
 * Starts the Twitter bridge as the Marmalade app does: the launcher activity, then the calls the
 * native code makes, each waiting for its callback, against the Twitter API stand-in.
 * Run: mvn -q test -Dtest=TwitterExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHGTwitter.class)
public class TwitterExample
{
	@Test
	public void run() throws Exception
	{
		// Built before any bridge call so the calls run with a started launcher activity, as they
		// do in the app.
		Robolectric.buildActivity(HBLEActivity.class).setup();
		try (TwitterApiServer server = new TwitterApiServer("Race Fan"))
		{
			HGTwitter twitter = new HGTwitter();
			System.out.println("HGTwitterSetup(key, secret) = " + twitter.HGTwitterSetup("example-key", "example-secret"));
			ShadowHGTwitter.next();
			System.out.println("HGTwitterShowLoginDialog() = " + twitter.HGTwitterShowLoginDialog());
			// Robolectric's WebView loads no pages, so this plays the login page. It fetches the
			// authorize URL and hands the redirect to the dialog's client, and that is what
			// completes the login.
			TwitterApiServer.browseLoginDialog();
			ShadowHGTwitter.next();
			System.out.println("HGTwitterIsLoggedIn() = " + twitter.HGTwitterIsLoggedIn());

			// The byte cast makes the values cycle 0..127 and then -128..-1 every 256 bytes, so
			// the upload is not uniform.
			byte[] image = new byte[2048];
			for (int i = 0; i < image.length; i++)
				image[i] = (byte) i;
			System.out.println("HGTwitterPostUpdateWithImage(\"New lap record!\", 2048 bytes) = " + twitter.HGTwitterPostUpdateWithImage("New lap record!", image));
			ShadowHGTwitter.next();
			// This path has no leading slash and the next one has one; HGTwitterTest shows both
			// forms reach the same endpoint.
			System.out.println("HGTwitterPerformRequest(POST, 1.1/statuses/update.json) = "
				+ twitter.HGTwitterPerformRequest("POST", "1.1/statuses/update.json", "{\"status\":\"Race won by 0.3 s\"}"));
			ShadowHGTwitter.next();
			System.out.println("HGTwitterPerformRequest(GET, /1.1/statuses/user_timeline.json) = "
				+ twitter.HGTwitterPerformRequest("GET", "/1.1/statuses/user_timeline.json", null));
			ShadowHGTwitter.next();
			// Logout answers through its return value only, so no callback is awaited after it.
			System.out.println("HGTwitterLogout() = " + twitter.HGTwitterLogout());
			System.out.println("HGTwitterIsLoggedIn() = " + twitter.HGTwitterIsLoggedIn());
		}
	}
}
