// Stand-in for the native (C++) side of HBLE in the Marmalade app, a host that is not rebuilt:
// Robolectric routes HBLE's native NotifyCallback here, which keeps and prints each call.
package com.zalleria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalleria.HBLE", isInAndroidSdk = false)
public class ShadowHBLE
{
	public static final class Notification
	{
		public final int code;
		public final byte[] bytes;

		Notification(int code, byte[] bytes)
		{
			this.code = code;
			this.bytes = bytes;
		}
	}

	public static final List<Notification> notifications = new ArrayList<>();

	@Implementation
	protected static void NotifyCallback(int iCharacteristic, byte[] aBuffer)
	{
		notifications.add(new Notification(iCharacteristic, aBuffer.clone()));
		System.out.println("native NotifyCallback(0x" + Integer.toHexString(iCharacteristic) + ", " + Arrays.toString(aBuffer) + ")");
	}
}
