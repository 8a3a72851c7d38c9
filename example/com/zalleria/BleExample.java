/*
 * Prints a whole BLE session against a ScalextricTrack. The LE feature and the adapter are turned
 * on before the activity is built, and the track is discovered and connected through HBLESetInt.
 * Three rounds of notifications are pushed, the cached characteristics are read back, and a
 * command and a profile are written. Finally every property is dumped and the track is
 * disconnected. Each step depends on the one before it, as HBLETest checks: connecting needs a
 * discovered device, and subscribing needs the connection setup to have run on the main looper.
 */
package com.zalleria;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the BLE bridge as the Marmalade app does: the launcher activity, then the calls the
 * native code makes, against the Scalextric track stand-in. Run: mvn -q test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHBLE.class)
public class BleExample
{
	/**
	 * Printed by index in the loop near the end, so this order is taken to match HBLE's property
	 * constants, counting from 0.
	 */
	private static final String[] PROPERTIES = { "DISCOVERING", "DISCOVERED", "CONNECTED", "SUBSCRIBED", "ADVERTISING", "TESTMODE", "POWEREDON" };

	@Test
	public void run()
	{
		// Both must be set before the activity is built: HBLETest shows that without the feature
		// every property reads 0, and that with the adapter off the activity asks the user to
		// enable it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Robolectric.buildActivity(HBLEActivity.class).setup();
		ScalextricTrack track = new ScalextricTrack(adapter, "00:11:22:33:44:55", "Scalextric ARC PRO", "C8433 ARC PRO", "FW 2.1.0", "HW 1.3");

		HBLE hble = new HBLE();
		System.out.println("HBLESetInt(DISCOVERING, 1) = " + hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1));
		// The advertisement reaches the scan started on the line above. HBLETest shows that
		// finding a Scalextric device keeps it and ends the scan.
		track.advertise(adapter);
		System.out.println("HBLEGetInt(DISCOVERED) = " + hble.HBLEGetInt(HBLE.HBLE_PROPERTY_DISCOVERED));
		System.out.println("HBLESetInt(CONNECTED, 1) = " + hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 1));
		// Runs the connection work posted to the main looper. This is where the setup reads model,
		// firmware and hardware, and it must finish before subscribing.
		ShadowLooper.idleMainLooper();
		System.out.println("HBLESetInt(SUBSCRIBED, 1) = " + hble.HBLESetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED, 1));

		// Each round overwrites the cached values, so the reads below show lap 2: throttle [1, 40,
		// 0, 0, 0, 0], slot [1, 2, 0, 0] and track [42].
		for (int lap = 0; lap < 3; lap++)
		{
			track.notify(ScalextricTrack.THROTTLE, new byte[] { 1, (byte) (20 * lap), 0, 0, 0, 0 });
			track.notify(ScalextricTrack.SLOT, new byte[] { 1, (byte) lap, 0, 0 });
			track.notify(ScalextricTrack.TRACK, new byte[] { (byte) (40 + lap) });
		}
		String[] names = { "THROTTLE", "SLOT", "TRACK", "MODEL", "FIRMWARE", "HARDWARE" };
		int[] ids = { HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_THROTTLE, HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_SLOT, HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_TRACK,
			HBLE.HBLE_CHARACTERISTIC_GENERAL_MODEL, HBLE.HBLE_CHARACTERISTIC_GENERAL_FIRMWARE, HBLE.HBLE_CHARACTERISTIC_GENERAL_HARDWARE };
		for (int i = 0; i < ids.length; i++)
		{
			byte[] value = hble.HBLEGetCharacteristic(ids[i]);
			// The first three ids hold raw Scalextric data, printed as byte arrays; the general
			// ones hold text, printed as strings.
			System.out.println("HBLEGetCharacteristic(" + names[i] + ") = " + (i < 3 ? Arrays.toString(value) : "\"" + new String(value) + "\""));
		}

		byte[] command = { 0, 5, 5, 5, 5, 5, 5, 0 };
		System.out.println("HBLESetCharacteristic(CMD, " + Arrays.toString(command) + ") = " + hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_CMD, command));
		// lastWritten shows the exact bytes the track received for the write just made.
		System.out.println("track received " + Arrays.toString(track.lastWritten()));
		byte[] profile = { 0, 10, 20, 30 };
		System.out.println("HBLESetCharacteristic(PROFILE0, " + Arrays.toString(profile) + ") = " + hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE0, profile));
		System.out.println("track received " + Arrays.toString(track.lastWritten()));

		for (int property = 0; property < PROPERTIES.length; property++)
			System.out.println("HBLEGetInt(" + PROPERTIES[property] + ") = " + hble.HBLEGetInt(property));
		// HBLETest checks that disconnecting also clears DISCOVERED and every cached
		// characteristic.
		System.out.println("HBLESetInt(CONNECTED, 0) = " + hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 0));
		System.out.println("HBLEGetInt(CONNECTED) = " + hble.HBLEGetInt(HBLE.HBLE_PROPERTY_CONNECTED));
	}
}
