// Stand-in for the native (C++) side of HGTwitter in the Marmalade app, a host that is not
// rebuilt: Robolectric routes HGTwitter's native callbacks here, which keeps and prints each one.
// Runs wait on it, since the callbacks come from HGTwitter's background threads.

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@Implements(className = "HGTwitter", isInAndroidSdk = false)
public class ShadowHGTwitter
{
	public record Call(String name, String argument) {}

	public static final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();

	private static void record(String name, String argument)
	{
		System.out.println("native " + name + "(" + (argument == null ? "" : argument) + ")");
		calls.add(new Call(name, argument));
	}

	// Waits up to 10 s for the next callback, running what the bridge posts to the main looper
	// meanwhile. Returns null when none arrived.
	public static Call next() throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
		{
			ShadowLooper.idleMainLooper();
			Call call = calls.poll(20, TimeUnit.MILLISECONDS);
			if (call != null)
				return call;
		}
		return null;
	}

	@Implementation
	protected void SetupCallback()
	{
		record("SetupCallback", null);
	}

	@Implementation
	protected void LoginDidFailCallback(String error)
	{
		record("LoginDidFailCallback", error);
	}

	@Implementation
	protected void LoginDidSucceedCallback(String userName)
	{
		record("LoginDidSucceedCallback", userName);
	}

	@Implementation
	protected void RequestSucceededCallback(String responseString)
	{
		record("RequestSucceededCallback", responseString);
	}

	@Implementation
	protected void RequestFailedCallback(String error)
	{
		record("RequestFailedCallback", error);
	}
}
