/*
 * Checks HBLE's property and characteristic calls against ScalextricTrack devices on Robolectric's
 * shadow adapter, with ShadowHBLE recording what reaches the native side. Every test sets the LE
 * feature and the adapter state through start before HBLEActivity is built, because the expected
 * results depend on the state at startup. The helpers chain. discovered starts scanning and lets
 * one track advertise, connected then connects and idles the main looper so the connection setup
 * runs, and subscribed then subscribes. Each test enters the chain at the stage it needs.
 */
package com.zalleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHBLE.class)
public class HBLETest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The same HBLE instance is used across activity restarts within a test, as in
	 * setupFinishesWhenServicesAreMissingOrReadsRefused, and its calls are expected to follow the
	 * activity that start built last.
	 */
	private final HBLE hble = new HBLE();
	private ActivityController<HBLEActivity> controller;
	private HBLEActivity activity;

	private ScalextricTrack track(String address, String name)
	{
		// Every track made here answers with these model, firmware and hardware strings, which
		// connectRunsSetupAndDisconnectCleansUp reads back.
		return new ScalextricTrack(adapter, address, name, "Model C8433", "FW 1.2", "HW 3");
	}

	private void start(boolean ble, boolean enabled)
	{
		// The recorded notifications are static, so they are cleared on each start; otherwise the
		// counts would include earlier tests and restarts.
		ShadowHBLE.notifications.clear();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		shadowOf(adapter).setEnabled(enabled);
		controller = Robolectric.buildActivity(HBLEActivity.class).setup();
		activity = controller.get();
	}

	private ScalextricTrack discovered()
	{
		start(true, true);
		ScalextricTrack track = track("00:11:22:33:44:55", "Scalextric ARC PRO");
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1);
		track.advertise(adapter);
		return track;
	}

	private ScalextricTrack connected()
	{
		ScalextricTrack track = discovered();
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 1);
		ShadowLooper.idleMainLooper();
		return track;
	}

	private ScalextricTrack subscribed()
	{
		ScalextricTrack track = connected();
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED, 1);
		return track;
	}

	private static byte[] bytes(int... values)
	{
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	@Test
	public void startTakesAdapterAndLogsKeyHash() throws Exception
	{
		Signature signature = new Signature(bytes(1, 2, 3, 4));
		// A known signature is installed before start so the key hash can be computed
		// independently below.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { signature };
		start(true, true);

		// start must publish the activity as LoaderActivity.m_Activity, and with the adapter on,
		// POWEREDON reads 1.
		assertSame(activity, LoaderActivity.m_Activity);
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_POWEREDON));
		// Base64 with DEFAULT adds a trailing newline, so the 20-byte SHA-1 digest becomes 28
		// characters plus a newline.
		String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()), Base64.DEFAULT);
		assertEquals(expected, HBLEActivity.printKeyHash(activity));
	}

	@Test
	public void enableRequestAcceptedAllowsScanning()
	{
		start(true, false);
		// With the adapter off, starting must ask the user to enable it through
		// ACTION_REQUEST_ENABLE.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		// Delivering the result does not turn the shadow adapter on, so the test does that itself
		// to match an accepted request.
		shadowOf(adapter).setEnabled(true);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1);
		// Exactly one registered LE scan callback shows that scanning began.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	@Test
	public void enableRequestIsMadeOnceAndCancelKeepsScanningBlocked()
	{
		start(true, false);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
		// Pausing and resuming must not ask again after the user refused once.
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		shadowOf(adapter).setEnabled(true);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1);
		// Even with the adapter now on, the refused request keeps DISCOVERING from starting a
		// scan.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void discoveryKeepsScalextricDeviceAndStopsScan()
	{
		start(true, true);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1);
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_DISCOVERING));
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_DISCOVERED));

		track("00:11:22:33:44:55", "Scalextric ARC PRO").advertise(adapter);
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_DISCOVERED));
		// Finding a Scalextric device ends the scan, so no scan callback remains registered.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void discoveryIgnoresOtherDevicesAndKeepsTheFirstScalextric()
	{
		start(true, true);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1);
		// The callback is taken before any advertisement because the first Scalextric find
		// unregisters it. A second device is then fed to it directly to check that a later find
		// does not replace the first.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		track("00:11:22:33:44:01", "Heart Rate").advertise(adapter);
		track("00:11:22:33:44:02", null).advertise(adapter);
		// Neither a non-Scalextric name nor a missing (null) name is taken.
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_DISCOVERED));

		ScalextricTrack first = track("00:11:22:33:44:03", "Scalextric A");
		first.advertise(adapter);
		scan.onLeScan(track("00:11:22:33:44:04", "Scalextric B").device, -40, new byte[0]);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 1);
		// Only the first track received a GATT connection, so it stayed the chosen device.
		assertEquals(1, shadowOf(first.device).getBluetoothGatts().size());
	}

	@Test
	public void scanStopsAfterTenSecondsAndWhenDiscoveryIsTurnedOff()
	{
		start(true, true);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1);
		// Advancing the clock by 10 s must end the scan without any further call.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// Off, on, off: switching discovery off stops the scan that was just restarted, and a
		// track advertising afterwards is not taken.
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 0);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 0);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_DISCOVERING));
		track("00:11:22:33:44:55", "Scalextric ARC PRO").advertise(adapter);
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_DISCOVERED));
	}

	@Test
	public void connectRunsSetupAndDisconnectCleansUp()
	{
		ScalextricTrack track = connected();
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_CONNECTED));
		assertEquals("Model C8433", new String(hble.HBLEGetCharacteristic(HBLE.HBLE_CHARACTERISTIC_GENERAL_MODEL)));
		assertEquals("HW 3", new String(hble.HBLEGetCharacteristic(HBLE.HBLE_CHARACTERISTIC_GENERAL_HARDWARE)));
		assertEquals("FW 1.2", new String(hble.HBLEGetCharacteristic(HBLE.HBLE_CHARACTERISTIC_GENERAL_FIRMWARE)));

		// Disconnecting clears CONNECTED and DISCOVERED and closes the GATT, so a new session must
		// discover again.
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 0);
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_CONNECTED));
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_DISCOVERED));
		assertTrue(shadowOf(shadowOf(track.device).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void connectIsIgnoredUntilDiscovered()
	{
		start(true, true);
		ScalextricTrack track = track("00:11:22:33:44:55", "Scalextric ARC PRO");
		// Connecting with no discovered device does nothing, even after the looper runs, and no
		// GATT is opened for the track.
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_CONNECTED));
		assertTrue(shadowOf(track.device).getBluetoothGatts().isEmpty());
	}

	@Test
	public void subscribeTurnsOnAndOff()
	{
		subscribed();
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED));
		// Calling SetSubscribed(true) again while already subscribed leaves the property at 1.
		activity.SetSubscribed(true);
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED));
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED, 0);
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED));
	}

	@Test
	public void subscribedReadsOneOnlyAfterSetupAndSubscribe()
	{
		discovered();
		// Subscribing before connecting is not remembered, so SUBSCRIBED stays 0 even after the
		// connection setup runs.
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED, 1);
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED));
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED));
	}

	@Test
	public void setupFinishesWhenServicesAreMissingOrReadsRefused()
	{
		ScalextricTrack track = discovered();
		// With both of these services gone, the setup must still finish so that subscribing works.
		track.withoutService(0x180a);
		track.withoutService(0xff00);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 1);
		ShadowLooper.idleMainLooper();
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED, 1);
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED));
		// In this case a profile write is expected to be refused with 1, while a command write
		// still succeeds with 0.
		assertEquals(1, hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE0, bytes(1)));
		assertEquals(0, hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_CMD, bytes(2)));

		// A second scenario on a restarted activity uses a track whose model is null. The model
		// must read as null while the other reads still complete.
		start(true, true);
		ScalextricTrack noModel = new ScalextricTrack(adapter, "00:11:22:33:44:66", "Scalextric C7042", null, "FW 1.2", "HW 3");
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_DISCOVERING, 1);
		noModel.advertise(adapter);
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 1);
		ShadowLooper.idleMainLooper();
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED, 1);
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED));
		assertNull(hble.HBLEGetCharacteristic(HBLE.HBLE_CHARACTERISTIC_GENERAL_MODEL));
		assertEquals("FW 1.2", new String(hble.HBLEGetCharacteristic(HBLE.HBLE_CHARACTERISTIC_GENERAL_FIRMWARE)));
	}

	@Test
	public void notificationsReachNativeCodeAndCache()
	{
		ScalextricTrack track = subscribed();
		track.notify(ScalextricTrack.THROTTLE, bytes(1, 60, 0));
		track.notify(ScalextricTrack.SLOT, bytes(2, 7));
		track.notify(ScalextricTrack.TRACK, bytes(3));

		// Each notification reaches the native side once, in the order sent, with its own code and
		// unchanged bytes.
		assertEquals(3, ShadowHBLE.notifications.size());
		assertEquals(0x3b09, ShadowHBLE.notifications.get(0).code);
		assertArrayEquals(bytes(1, 60, 0), ShadowHBLE.notifications.get(0).bytes);
		assertEquals(0x3b0b, ShadowHBLE.notifications.get(1).code);
		assertEquals(0x3b0c, ShadowHBLE.notifications.get(2).code);
		// The last value of each characteristic is also cached for HBLEGetCharacteristic.
		assertArrayEquals(bytes(1, 60, 0), hble.HBLEGetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_THROTTLE));
		assertArrayEquals(bytes(2, 7), hble.HBLEGetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_SLOT));
		assertArrayEquals(bytes(3), hble.HBLEGetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_TRACK));
	}

	@Test
	public void disconnectClearsEveryCachedValue()
	{
		ScalextricTrack track = subscribed();
		track.notify(ScalextricTrack.THROTTLE, bytes(1));
		track.notify(ScalextricTrack.SLOT, bytes(2));
		track.notify(ScalextricTrack.TRACK, bytes(3));
		hble.HBLESetInt(HBLE.HBLE_PROPERTY_CONNECTED, 0);
		// Every id below HBLE_CHARACTERISTIC_GENERAL_MAX must read null after disconnect, which
		// covers both the Scalextric and the general characteristics.
		for (int id = 0; id < HBLE.HBLE_CHARACTERISTIC_GENERAL_MAX; id++)
			assertNull(hble.HBLEGetCharacteristic(id));
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_SUBSCRIBED));
	}

	@Test
	public void writesReachTheTrack()
	{
		ScalextricTrack track = subscribed();
		// A write answers 0 on success, and the track receives exactly the bytes given.
		assertEquals(0, hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_CMD, bytes(9, 8, 7)));
		assertArrayEquals(bytes(9, 8, 7), track.lastWritten());
		assertEquals(0, hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE5, bytes(5)));
		assertArrayEquals(bytes(5), track.lastWritten());
	}

	@Test
	public void refusedWritesAnswerOneAndDoNotBlockTheNext()
	{
		connected();
		// Connected but not subscribed, a command write is refused with 1.
		assertEquals(1, hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_CMD, bytes(1)));
		// subscribed() restarts the activity and discovers a new track, so the refusal above
		// leaves nothing behind.
		ScalextricTrack track = subscribed();
		assertEquals(1, hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_SLAVE, bytes(1)));
		// While the track refuses writes with status 133, a write answers 1. Once it accepts
		// again, the next write goes through, so a refusal does not leave a write pending.
		track.refuseWrites(133);
		assertEquals(1, hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_CMD, bytes(2)));
		track.refuseWrites(0);
		assertEquals(0, hble.HBLESetCharacteristic(HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_CMD, bytes(3)));
		assertArrayEquals(bytes(3), track.lastWritten());
	}

	@Test
	public void stateReadsPowerAndUnsupportedProperties()
	{
		start(true, true);
		assertEquals(1, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_POWEREDON));
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_ADVERTISING));
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_TESTMODE));
		// POWEREDON follows the adapter's current state, not the state it had at start.
		shadowOf(adapter).setEnabled(false);
		assertEquals(0, hble.HBLEGetInt(HBLE.HBLE_PROPERTY_POWEREDON));
	}

	@Test
	public void noBleFeatureLeavesNoAdapter()
	{
		start(false, true);
		// Without the LE feature no adapter is taken, so every property from DISCOVERING to
		// POWEREDON reads 0 even with the adapter on.
		for (int property = HBLE.HBLE_PROPERTY_DISCOVERING; property <= HBLE.HBLE_PROPERTY_POWEREDON; property++)
			assertEquals(0, hble.HBLEGetInt(property));
	}
}
