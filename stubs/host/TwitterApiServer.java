// Stand-in for the Twitter API server at https://api.twitter.com, which this machine cannot reach.
// An HTTPS server on loopback, with a certificate for api.twitter.com made at start, does the
// work of the endpoints HGTwitter and scribe call, for one account that the run names. The code's
// URLs stay as they are: the run's HTTPS proxy settings lead CONNECT api.twitter.com:443 to a
// small tunnel here. It also plays the login page's part, which Robolectric's WebView does not
// load (browseLoginDialog).

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

public class TwitterApiServer implements Closeable
{
	public record Status(long id, String text, byte[] image) {}

	private static final char[] PASSWORD = "stand-in".toCharArray();
	private static SSLContext ssl;

	private final String account;
	// When set, the signed-in account denies the app access on the login page.
	public volatile boolean denyAccess;
	public volatile String lastRequest;
	public final List<Status> statuses = new ArrayList<>();
	private final Map<String, String> callbacks = new HashMap<>();
	private final Map<String, String> verifiers = new HashMap<>();
	private final Set<String> accessTokens = new HashSet<>();
	private final List<Socket> sockets = new ArrayList<>();
	private final HttpsServer https;
	private final ServerSocket proxy;
	private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	public TwitterApiServer(String account) throws Exception
	{
		this.account = account;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
		https.createContext("/", this::handle);
		https.start();
		proxy = new ServerSocket(0, 50, loopback);
		new Thread(this::acceptTunnels).start();
		System.setProperty("https.proxyHost", loopback.getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl().getSocketFactory());
	}

	// One key pair and certificate per JVM, made with the JDK's keytool, served and trusted.
	private static synchronized SSLContext ssl() throws Exception
	{
		if (ssl == null)
		{
			File store = File.createTempFile("api-twitter", ".p12");
			store.delete();
			store.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "api", "-keyalg", "RSA", "-dname", "CN=api.twitter.com", "-ext", "SAN=dns:api.twitter.com",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
				.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store))
			{
				keys.load(in, PASSWORD);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		}
		return ssl;
	}

	private void acceptTunnels()
	{
		try
		{
			while (true)
			{
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client)).start();
			}
		}
		catch (IOException closed)
		{
		}
	}

	private synchronized void keep(Socket socket)
	{
		sockets.add(socket);
	}

	private void tunnel(Socket client)
	{
		keep(client);
		try
		{
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
			{
				int b = in.read();
				if (b < 0)
					throw new IOException("tunnel closed");
				head.write(b);
			}
			Socket server = new Socket(https.getAddress().getAddress(), https.getAddress().getPort());
			keep(server);
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			new Thread(() -> relay(server, client)).start();
			relay(client, server);
		}
		catch (IOException e)
		{
			close(client);
		}
	}

	private static void relay(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
		}
		catch (IOException closed)
		{
		}
		close(from);
		close(to);
	}

	private static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> oauth = authorization(exchange.getRequestHeaders().getFirst("Authorization"));
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this)
			{
				lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI();
				// Only the presence of a known access token is checked here. The OAuth signature
				// is never verified, whereas Twitter's API rejects a badly signed request with
				// 401.
				if (path.startsWith("/1.1/") && !accessTokens.contains(oauth.get("oauth_token")))
				{
					error(exchange, 401, 89, "Invalid or expired token.");
					return;
				}
				switch (path)
				{
				case "/oauth/request_token":
				{
					String token = "request-" + UUID.randomUUID();
					callbacks.put(token, oauth.get("oauth_callback"));
					reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
					return;
				}
				case "/oauth/authorize":
				{
					String token = query.get("oauth_token");
					String callback = callbacks.get(token);
					if (callback == null)
					{
						error(exchange, 401, 89, "Invalid or expired token.");
						return;
					}
					String location = callback + "?denied=" + token;
					if (!denyAccess)
					{
						String verifier = UUID.randomUUID().toString();
						verifiers.put(token, verifier);
						location = callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
					}
					exchange.getResponseHeaders().set("Location", location);
					exchange.sendResponseHeaders(302, -1);
					exchange.close();
					return;
				}
				case "/oauth/access_token":
				{
					String token = oauth.get("oauth_token");
					String verifier = verifiers.get(token);
					if (verifier == null || !verifier.equals(oauth.get("oauth_verifier")))
					{
						error(exchange, 401, 89, "Invalid request token or verifier.");
						return;
					}
					verifiers.remove(token);
					callbacks.remove(token);
					String accessToken = "access-" + UUID.randomUUID();
					accessTokens.add(accessToken);
					// Twitter's access-token reply also carries user_id; this one gives only the
					// token, the secret and screen_name.
					reply(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID() + "&screen_name=" + account);
					return;
				}
				case "/1.1/account/verify_credentials.json":
					// Only id, name and screen_name are returned, where Twitter's API returns the
					// full user object.
					reply(exchange, 200, new JSONObject().put("id", 1).put("name", account).put("screen_name", account).toString());
					return;
				case "/1.1/statuses/update_with_media.json":
				{
					String type = exchange.getRequestHeaders().getFirst("Content-Type");
					Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
					reply(exchange, 200, post(new String(parts.get("status"), StandardCharsets.UTF_8), parts.get("media[]")).toString());
					return;
				}
				case "/1.1/statuses/update.json":
					// The status is read only from the query string, and any method posts.
					// Twitter's endpoint requires POST and also reads form-encoded body
					// parameters.
					reply(exchange, 200, post(query.get("status"), null).toString());
					return;
				case "/1.1/statuses/user_timeline.json":
					JSONArray timeline = new JSONArray();
					// Every status is returned, newest first, and count is ignored, whereas
					// Twitter's API honours count.
					for (int i = statuses.size() - 1; i >= 0; i--)
						timeline.put(json(statuses.get(i)));
					reply(exchange, 200, timeline.toString());
					return;
				default:
					error(exchange, 404, 34, "Sorry, that page does not exist.");
				}
			}
		}
		catch (Exception e)
		{
			error(exchange, 500, 131, String.valueOf(e));
		}
	}

	private JSONObject post(String text, byte[] image) throws Exception
	{
		Status status = new Status(statuses.size() + 1, text, image);
		statuses.add(status);
		return json(status);
	}

	private static JSONObject json(Status status) throws Exception
	{
		// image_size is not a field of Twitter's API, which describes attached media under
		// entities instead.
		return new JSONObject().put("id", status.id()).put("text", status.text())
			.putOpt("image_size", status.image() == null ? null : status.image().length);
	}

	// Splits a multipart/form-data body into its parts' contents by their names.
	private static Map<String, byte[]> multipart(byte[] body, String boundary)
	{
		Map<String, byte[]> parts = new HashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary)))
		{
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headEnd >= 0 && name.find() && name.start() < headEnd)
				parts.put(name.group(1), part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static Map<String, String> authorization(String header)
	{
		Map<String, String> values = new HashMap<>();
		if (header != null)
		{
			Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (pair.find())
				values.put(pair.group(1), URLDecoder.decode(pair.group(2), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static Map<String, String> query(String rawQuery)
	{
		Map<String, String> values = new HashMap<>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&"))
			{
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return values;
	}

	private static void error(HttpExchange exchange, int code, int twitterCode, String message) throws IOException
	{
		reply(exchange, code, "{\"errors\":[{\"code\":" + twitterCode + ",\"message\":" + JSONObject.quote(message) + "}]}");
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// The login page's part: fetches the page the login dialog's WebView loaded, without following
	// its redirect, and hands the redirect to the dialog's WebViewClient as a navigation.
	public static void browseLoginDialog() throws IOException
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		page.disconnect();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
	}

	@Override
	public void close()
	{
		https.stop(0);
		try
		{
			proxy.close();
		}
		catch (IOException ignored)
		{
		}
		synchronized (this)
		{
			sockets.forEach(TwitterApiServer::close);
		}
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
	}
}
