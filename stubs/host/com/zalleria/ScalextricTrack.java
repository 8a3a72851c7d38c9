// Stand-in for the Scalextric track, a BLE peripheral (a device, not rebuilt), played on
// Robolectric's Bluetooth shadows: it advertises to a running scan, completes the connection the
// app asks for with the track's services, sends notifications and keeps what the app wrote.
package com.zalleria;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class ScalextricTrack
{
	public static final int THROTTLE = 0x3b09, CMD = 0x3b0a, SLOT = 0x3b0b, TRACK = 0x3b0c;

	public final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<>();
	private BluetoothGatt gatt;

	public ScalextricTrack(BluetoothAdapter adapter, String address, String name, String model, String firmware, String hardware)
	{
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		BluetoothGattService control = service(0x3b08);
		for (int notify : new int[] { THROTTLE, SLOT, TRACK })
		{
			BluetoothGattCharacteristic c = characteristic(control, notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
			c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		characteristic(control, CMD, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		BluetoothGattService info = service(0x180a);
		information(info, 0x2a24, model);
		information(info, 0x2a26, firmware);
		information(info, 0x2a27, hardware);
		BluetoothGattService profiles = service(0xff00);
		for (int profile = 0xff01; profile <= 0xff06; profile++)
			characteristic(profiles, profile, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		// Like a real peripheral, the connection completes after connectGatt has returned.
		shadowOf(device).setGattConnectionInterceptor(newGatt ->
			new Handler(Looper.getMainLooper()).post(() -> accept(newGatt)));
	}

	private static UUID uuid(int shortUuid)
	{
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	// A null value leaves the characteristic unreadable, so the stack refuses its read.
	private static void information(BluetoothGattService service, int shortUuid, String value)
	{
		if (value == null)
			characteristic(service, shortUuid, 0);
		else
			characteristic(service, shortUuid, BluetoothGattCharacteristic.PROPERTY_READ).setValue(value);
	}

	// Leaves a service out of what the next connection discovers.
	public void withoutService(int shortUuid)
	{
		services.removeIf(service -> service.getUuid().equals(uuid(shortUuid)));
	}

	private BluetoothGattService service(int shortUuid)
	{
		BluetoothGattService service = new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(service);
		return service;
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int shortUuid, int properties)
	{
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortUuid), properties, 0);
		service.addCharacteristic(c);
		return c;
	}

	// Answers every scan the app has running with this device's advertisement.
	public void advertise(BluetoothAdapter adapter)
	{
		// Every scan gets a fixed RSSI of -40 and an empty scan record, whereas on a device the
		// stack calls LeScanCallback with the advertisement's data bytes and the signal strength
		// it measured.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			callback.onLeScan(device, -40, new byte[0]);
	}

	private void accept(BluetoothGatt newGatt)
	{
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		for (BluetoothGattService service : services)
		{
			shadow.addDiscoverableService(service);
			for (BluetoothGattCharacteristic c : service.getCharacteristics())
				shadow.allowCharacteristicNotification(c);
		}
		shadow.notifyConnection(device.getAddress());
	}

	// Sends a throttle, slot or track value through the connected app's GATT callback.
	public void notify(int shortUuid, byte[] value)
	{
		BluetoothGattCharacteristic c = services.get(0).getCharacteristic(uuid(shortUuid));
		c.setValue(value);
		// The callback runs at once on the calling thread, whereas on a device the Bluetooth stack
		// delivers notifications to BluetoothGattCallback on a binder thread.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
	}

	public byte[] lastWritten()
	{
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	// Makes the stack refuse the app's next writes (status != 0), or accept them again with 0.
	public void refuseWrites(int status)
	{
		shadowOf(gatt).setWriteCharacteristicResult(status);
	}
}
