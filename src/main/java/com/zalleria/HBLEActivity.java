/*
 * Finds, connects to and drives a Bluetooth LE device whose advertised name starts with
 * "Scalextric", on behalf of code that polls its Is* methods and public fields. StartBluetoothScan
 * scans for at most SCAN_PERIOD ms and keeps the first matching device. ConnectScalextric then
 * opens a GATT connection, and the callback object discovers three services and runs the
 * SetupHardware state machine. That state machine enables notifications on three characteristics,
 * then reads three description characteristics, one step per GATT callback. Only once setup
 * completes do SetSubscribed and WriteCharacteristic act; notification data is stored in the
 * public arrays and forwarded to HBLE.NotifyCallback. A disconnect or connection failure runs
 * CleanUp, which forgets the device, so a new scan is needed.
 */
package com.zalleria;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class HBLEActivity extends LoaderActivity
{
	// Public member variables
	public boolean 			mScanning = false;
	public boolean			mDiscovering = false;
	/**
	 * Set for the duration of CleanUp so that a CleanUp reached again from inside it returns at
	 * once.
	 */
	public boolean			mCleaningUp = false;
	/**
	 * Set when the enable-Bluetooth prompt is shown and cleared only when the user accepts it;
	 * while set, scans and connects are refused.
	 */
	public boolean			mBluetoothDisallowed = false;
	/**
	 * The three description values are filled by onCharacteristicRead during setup and cleared by
	 * CleanUp.
	 */
	public byte[]			mModelName = null;
	public byte[]			mHardwareRevision = null;
	public byte[]			mFirmwareRevision = null;
	/**
	 * Latest notification payloads, replaced on each onCharacteristicChanged and cleared by
	 * CleanUp.
	 */
	public byte[]			mThrottleData = null;
	public byte[]			mSlotData = null;
	public byte[]			mTrackData = null;
	
	// Private constants
	private static final long 	SCAN_PERIOD = 10000;
	/**
	 * Matched in onActivityResult to tell this class's enable-Bluetooth prompt from other results.
	 */
	private static final int REQUEST_ENABLE_BTLE = 1234;
	/**
	 * Setup steps run in numeric order: each finished step does mSetupState++, so after 6 the
	 * state is 7, which SetupHardware treats as done; SETUP_DONE (0) also falls to that default
	 * case.
	 */
	private static final int SETUP_THROTTLE = 1;
	private static final int SETUP_SLOT = 2;
	private static final int SETUP_TRACK = 3;
	private static final int READ_CHARACTERISTIC_MODEL = 4;
	private static final int READ_CHARACTERISTIC_HARDWARE = 5;
	private static final int READ_CHARACTERISTIC_FIRMWARE = 6;
	private static final int SETUP_DONE = 0;
	private static final String UUID_DESC_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
	private static final String	UUID_DEVICE_SERVICE = "00003b08-0000-1000-8000-00805f9b34fb";
	private static final String	UUID_PROFILE_SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
	private static final String UUID_MODEL_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";
	private static final String UUID_FIRMWARE_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb";
	private static final String UUID_HARDWARE_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb";
	private static final String UUID_THROTTLE_CHARACTERISTIC = "00003b09-0000-1000-8000-00805f9b34fb";
	private static final String UUID_SLOT_CHARACTERISTIC = "00003b0b-0000-1000-8000-00805f9b34fb";
	private static final String UUID_TRACK_CHARACTERISTIC = "00003b0c-0000-1000-8000-00805f9b34fb";
	/**
	 * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it asks
	 * the peripheral to send notifications.
	 */
	private static final String UUID_UPDATE_NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
	private static final String UUID_CMD_CHARACTERISTIC = "00003b0a-0000-1000-8000-00805f9b34fb";
	private static final String UUID_PROFILE0_CHARACTERISTIC = "0000ff01-0000-1000-8000-00805f9b34fb";
	private static final String UUID_PROFILE1_CHARACTERISTIC = "0000ff02-0000-1000-8000-00805f9b34fb";
	private static final String UUID_PROFILE2_CHARACTERISTIC = "0000ff03-0000-1000-8000-00805f9b34fb";
	private static final String UUID_PROFILE3_CHARACTERISTIC = "0000ff04-0000-1000-8000-00805f9b34fb";
	private static final String UUID_PROFILE4_CHARACTERISTIC = "0000ff05-0000-1000-8000-00805f9b34fb";
	private static final String UUID_PROFILE5_CHARACTERISTIC = "0000ff06-0000-1000-8000-00805f9b34fb";
	
	// Private member variables
	private BluetoothAdapter 	mBluetoothAdapter = null;
	/**
	 * Non-null means a device was found; the scan callback keeps only the first match until
	 * CleanUp clears it.
	 */
	private BluetoothDevice  	mScalextricDevice = null;
	/**
	 * Non-null while a GATT connection is open or being opened; ConnectScalextric refuses to open
	 * a second one.
	 */
	private BluetoothGatt		mScalextricGatt = null;
	/**
	 * Filled by onServicesDiscovered and null until then, or when the device lacks the service;
	 * each use checks for null.
	 */
	private BluetoothGattService mDescService = null;
	private BluetoothGattService mDeviceService = null;
	private BluetoothGattService mProfileService = null;
	private Handler 			mHandler = null;
	private boolean				mConnected = false;
	private boolean				mSubscribed = false;
	/**
	 * Current SetupHardware step, advanced by the read and descriptor-write callbacks or at once
	 * when a step is skipped.
	 */
	private int					mSetupState = SETUP_DONE;
	private boolean				mSetupComplete = false;
	/**
	 * Starts true so that WriteCharacteristic refuses writes until SetupHardware's final step
	 * clears it; afterwards it is true only while a write awaits onCharacteristicWrite.
	 */
	private boolean				mWritingCharacteristic = true;
	
	/**
	 * Parsed once in onCreate from the string constants and compared with equals against the UUIDs
	 * the callbacks report.
	 */
	private UUID				mUUIDDescService;
	private UUID				mUUIDDeviceService;
	private UUID				mUUIDProfileService;
	private UUID				mUUIDModelCharacteristic;
	private UUID				mUUIDFirmwareCharacteristic;
	private UUID				mUUIDHardwareCharacteristic;
	private UUID				mUUIDThrottleCharacteristic;
	private UUID				mUUIDSlotCharacteristic;
	private UUID				mUUIDTrackCharacteristic;
	private UUID				mUUIDUpdateNotificationDescriptor;
	private UUID				mUUIDCmdCharacteristic;			
	private UUID				mUUIDProfile0Characteristic;
	private UUID				mUUIDProfile1Characteristic;
	private UUID				mUUIDProfile2Characteristic;
	private UUID				mUUIDProfile3Characteristic;
	private UUID				mUUIDProfile4Characteristic;
	private UUID				mUUIDProfile5Characteristic;
	
	private void Trace(String msg)
	{
		Log.d("HBLEActivity", msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		// Works this early because mScalextricGatt is still null, so DisconnectScalextric does
		// nothing and no UUID field is read.
		CleanUp();
		
		mUUIDDescService = UUID.fromString(UUID_DESC_SERVICE);
		mUUIDDeviceService = UUID.fromString(UUID_DEVICE_SERVICE);
		mUUIDProfileService = UUID.fromString(UUID_PROFILE_SERVICE);
		mUUIDModelCharacteristic = UUID.fromString(UUID_MODEL_CHARACTERISTIC);
		mUUIDFirmwareCharacteristic = UUID.fromString(UUID_FIRMWARE_CHARACTERISTIC);
		mUUIDHardwareCharacteristic = UUID.fromString(UUID_HARDWARE_CHARACTERISTIC);
		mUUIDThrottleCharacteristic = UUID.fromString(UUID_THROTTLE_CHARACTERISTIC);
		mUUIDSlotCharacteristic = UUID.fromString(UUID_SLOT_CHARACTERISTIC);
		mUUIDTrackCharacteristic = UUID.fromString(UUID_TRACK_CHARACTERISTIC);
		mUUIDUpdateNotificationDescriptor = UUID.fromString(UUID_UPDATE_NOTIFICATION_DESCRIPTOR);
		mUUIDCmdCharacteristic = UUID.fromString(UUID_CMD_CHARACTERISTIC);
		mUUIDProfile0Characteristic = UUID.fromString(UUID_PROFILE0_CHARACTERISTIC);
		mUUIDProfile1Characteristic = UUID.fromString(UUID_PROFILE1_CHARACTERISTIC);
		mUUIDProfile2Characteristic = UUID.fromString(UUID_PROFILE2_CHARACTERISTIC);
		mUUIDProfile3Characteristic = UUID.fromString(UUID_PROFILE3_CHARACTERISTIC);
		mUUIDProfile4Characteristic = UUID.fromString(UUID_PROFILE4_CHARACTERISTIC);
		mUUIDProfile5Characteristic = UUID.fromString(UUID_PROFILE5_CHARACTERISTIC);
		
		// Check if Bluetooth LE is supported on the device and obtain an instance of the adapter
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
		{
			Trace("Bluetooth LE not supported");
		} 
		else 
		{
			// Reached only when the LE feature exists; otherwise mBluetoothAdapter stays null,
			// scanning does nothing and IsPoweredOn returns false.
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			// Only the log output of this call is used; its return value is dropped.
			printKeyHash(this);
		}
	}
	
	/**
	 * Logs the package name and, for each signing certificate, the Base64 form of its SHA digest,
	 * returning the last digest or null when lookup fails or there are no signatures.
	 */
	public static String printKeyHash(Activity context) {
	    PackageInfo packageInfo;
	    String key = null;
	    try {
	        //getting application package name, as defined in manifest
	        String packageName = context.getApplicationContext().getPackageName();
	                                    
	        //Retriving package info
	        packageInfo = context.getPackageManager().getPackageInfo(packageName,
	                                        PackageManager.GET_SIGNATURES);

	        Log.e("Package Name=", context.getApplicationContext().getPackageName());

	        for (Signature signature : packageInfo.signatures) {
	        	// "SHA" selects SHA-1 in the standard Java providers; a new digest per signature
	        	// keeps earlier certificates out of the hash.
	        	MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            // Overwritten on each pass, so with several signatures only the last one's hash is
	            // returned.
	            key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	            
	            Log.e("Key Hash=", key);
	        }
	    } catch (PackageManager.NameNotFoundException e1) {
	        Log.e("Name not found", e1.toString());
	    }
	    catch (NoSuchAlgorithmException e) {
	        Log.e("No such an algorithm", e.toString());
	    } catch (Exception e) {
	        Log.e("Exception", e.toString());
	    }

	    return key;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Trace("onActivityResult called");
		if (requestCode == REQUEST_ENABLE_BTLE) 
		{
			// On cancel mBluetoothDisallowed stays true, so scans stay refused and onResume will
			// not prompt again.
			if (resultCode == Activity.RESULT_CANCELED) 
			{
				Trace("Request to enable Bluetooth cancelled");
			} 
			else if (resultCode == Activity.RESULT_OK) 
			{
				mBluetoothDisallowed = false;
				Trace("Request to enable Bluetooth accepted");
			}
		}
		else
		{
			// Results for other request codes go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onPause()
	{
		Trace("onPause");
		super.onPause();
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();
		// Check Bluetooth is supported and turned on otherwise will disable our Bluetooth LE capabilities
		if (mBluetoothAdapter != null) 
		{
			// Prompts only when an adapter exists, Bluetooth is off and no prompt has been shown
			// or refused yet.
			if (!mBluetoothAdapter.isEnabled() && mBluetoothDisallowed == false)
			{
				// Set before the prompt starts, so the resume that follows the prompt does not
				// raise a second prompt.
				mBluetoothDisallowed = true;
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BTLE);
			}
		}
	}
	
	/**
	 * Disconnects and returns every connection, setup and data field to its start state; runs from
	 * onCreate and from the connection callback on disconnect or failure.
	 */
	public void CleanUp()
	{
		if (!mCleaningUp)
		{
			mCleaningUp = true;
			// Clean up
			DisconnectScalextric();
			
			mModelName = null;
			mFirmwareRevision = null;
			mHardwareRevision = null;
			mThrottleData = null;
			mSlotData = null;
			mTrackData = null;
			
			mConnected = false;
			mScalextricDevice = null;
			mDescService = null;
			mDeviceService = null;
			mProfileService = null;
			
			mSetupState = SETUP_DONE;
			mSetupComplete = false;
			// Back to true so that writes stay blocked until the next setup completes.
			mWritingCharacteristic = true;
			mCleaningUp = false;
		}
	}
	
	public boolean IsScanning()
	{
		return mScanning;
	}
	
	public boolean IsDiscovering()
	{
		return mDiscovering;
	}
	
	public boolean IsDiscovered()
	{
		return mScalextricDevice != null;
	}
	
	public boolean IsConnected()
	{
		return mConnected;
	}
	
	public boolean IsSubscribed()
	{
		// True only after SetupHardware finished and SetSubscribed(true) turned notifications on.
		return mSetupComplete && mSubscribed;
	}
	
	public boolean IsPoweredOn()
	{
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}
	
	public void StartBluetoothScan()
	{
		Trace("StartBluetoothScan");
		if (mBluetoothDisallowed)
		{
			Trace("Bluetooth disallowed by user!");
		}
		else
		{
			// Ends the scan after SCAN_PERIOD (10000 ms) whether or not a device turns up;
			// StopBluetoothScan cancels this timer when it runs first.
			mHandler.postDelayed(new Runnable()
			{
		        @Override
		        public void run() 
		        {
		        	StopBluetoothScan();
		        }
		    }, SCAN_PERIOD);
			
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.startLeScan(mBluetoothScanCallback);
		}
	}

	public void StopBluetoothScan()
	{
		Trace("StopBluetoothScan");
		if (mBluetoothDisallowed)
		{
			Trace("Bluetooth disallowed by user!");
		}
		else
		{
			if (mBluetoothAdapter != null)
			{
				// A null token removes every pending callback on this handler, including the stop
				// timer from StartBluetoothScan.
				mHandler.removeCallbacksAndMessages(null);
				mBluetoothAdapter.stopLeScan(mBluetoothScanCallback);
			}
		}
	}
	
	/**
	 * Performs the action for the current mSetupState. A descriptor write or read returns at once,
	 * and its callback later does mSetupState++ and calls back here. Missing characteristics
	 * advance straight away by recursion, so a device without the device service runs states 1 to
	 * 3 in one call. Any other state marks setup complete and unblocks writes.
	 */
	public void SetupHardware()
	{
		Trace("SetupHardware " + mSetupState);
		UUID readCharacteristic = null;
		switch (mSetupState)
		{
		case SETUP_THROTTLE:
			EnableDescriptor(mUUIDThrottleCharacteristic);
			break;
		case SETUP_SLOT:
			EnableDescriptor(mUUIDSlotCharacteristic);
			break;
		case SETUP_TRACK:
			EnableDescriptor(mUUIDTrackCharacteristic);
			break;
		case READ_CHARACTERISTIC_MODEL:
			readCharacteristic = mUUIDModelCharacteristic;
			break;
		case READ_CHARACTERISTIC_HARDWARE:
			readCharacteristic = mUUIDHardwareCharacteristic;
			break;
		case READ_CHARACTERISTIC_FIRMWARE:
			readCharacteristic = mUUIDFirmwareCharacteristic;
			break;
		default:
			// From here SetSubscribed and WriteCharacteristic may act.
			mSetupComplete = true;
			mSetupState = SETUP_DONE;
			mWritingCharacteristic = false;
			break;
		}
		
		if (readCharacteristic != null)
		{
			BluetoothGattCharacteristic characteristic = (mDescService != null) ? mDescService.getCharacteristic(readCharacteristic) : null;
			// A missing or refused read gets no callback, so its state is skipped at once, as in
			// EnableDescriptor.
			if (characteristic == null || !mScalextricGatt.readCharacteristic(characteristic))
			{
				mSetupState++;
				SetupHardware();
			}
		}
	}
	
	/**
	 * Needs a found device, no open connection and Bluetooth not refused; the outcome arrives
	 * later in onConnectionStateChange.
	 */
	public void ConnectScalextric()
	{
		if (!mBluetoothDisallowed && mScalextricDevice != null && mScalextricGatt == null)
		{
			Trace("Trying to connect...");
			// autoConnect false asks for a direct connection attempt now rather than waiting for
			// the device to appear.
			mScalextricGatt = mScalextricDevice.connectGatt(LoaderActivity.m_Activity, false, mScalextricGattCallback);
		}
	}

	/**
	 * Turns notifications off first while the connection is still open, then disconnects, closes
	 * and drops the GATT handle so ConnectScalextric may reconnect.
	 */
	public void DisconnectScalextric()
	{
		if (mScalextricGatt != null)
		{
			Trace("Trying to disconnect...");
			SetSubscribed(false);
			mScalextricGatt.disconnect();
			mScalextricGatt.close();
			mScalextricGatt = null;
		}
	}

	/**
	 * One setup step: writes the notification-enable value to the characteristic's configuration
	 * descriptor, and the step advances in onDescriptorWrite; with no such characteristic it skips
	 * to the next step at once.
	 */
	private void EnableDescriptor(UUID characteristicUuid)
	{
		BluetoothGattCharacteristic characteristic = (mDeviceService != null) ? mDeviceService.getCharacteristic(characteristicUuid) : null;

		if (characteristic != null) 
		{
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mUUIDUpdateNotificationDescriptor);
			// This only enables notifications on the peripheral side; delivery to this app also
			// needs setCharacteristicNotification, which SetSubscribed does later.
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mScalextricGatt.writeDescriptor(descriptor);
		}
		else
		{
			mSetupState++;
			SetupHardware();
		}
	}
	
	/**
	 * Turns local delivery of one characteristic's notifications on or off; a characteristic the
	 * service lacks is skipped silently.
	 */
	private void EnableSubscription(UUID characteristicUuid, boolean subscribe)
	{
		// mDeviceService is not checked here because the only caller, SetSubscribed, acts only
		// when it is non-null.
		BluetoothGattCharacteristic characteristic = mDeviceService.getCharacteristic(characteristicUuid);
		if (characteristic != null)
		{
			Trace("Setting subscription " + (subscribe ? "on" : "off") + " for " + characteristicUuid.toString());
			mScalextricGatt.setCharacteristicNotification(characteristic, subscribe);
		}
	}
	
	public void SetSubscribed(boolean subscribe)
	{
		// Acts only when the device service exists, setup is complete and the state would change.
		// A change that cannot be made leaves mSubscribed false; a request for the current state
		// changes nothing.
		boolean shouldSubscribe = (mDeviceService != null && mSetupComplete && mSubscribed != subscribe);
		if (shouldSubscribe)
		{
			if (subscribe)
				Trace("**** Trying to subscribe...");
			else
				Trace("**** Trying to unsubscribe...");
			
			// mSubscribed is set afterwards regardless of whether each characteristic exists.
			EnableSubscription(mUUIDThrottleCharacteristic, subscribe);
			EnableSubscription(mUUIDSlotCharacteristic, subscribe);
			EnableSubscription(mUUIDTrackCharacteristic, subscribe);
			mSubscribed = subscribe;
		}
		else if (mSubscribed != subscribe)
		{
			mSubscribed = false;
		}
	}
	
	/**
	 * For example, after setup with CMD mapped, a first call sets mWritingCharacteristic and
	 * returns true, and a second call before onCharacteristicWrite returns false.
	 */
	public boolean WriteCharacteristic(int characteristicId, byte[] data)
	{
		BluetoothGattCharacteristic characteristic = null;
		// Returns false before setup and subscription finish, or while a previous write is
		// pending, and the caller must retry. Only CMD and PROFILE0 to PROFILE5 map to
		// characteristics; any other id returns false.
		boolean valid = (mDeviceService != null && mSetupComplete && mSubscribed && !mWritingCharacteristic);
		if (valid)
		{
			switch (characteristicId)
			{
				case HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_CMD:
					characteristic = mDeviceService.getCharacteristic(mUUIDCmdCharacteristic);
					break;
				case HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE0:
					if (mProfileService != null)
						characteristic = mProfileService.getCharacteristic(mUUIDProfile0Characteristic);
					break;
				case HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE1:
					if (mProfileService != null)
						characteristic = mProfileService.getCharacteristic(mUUIDProfile1Characteristic);
					break;
				case HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE2:
					if (mProfileService != null)
						characteristic = mProfileService.getCharacteristic(mUUIDProfile2Characteristic);
					break;
				case HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE3:
					if (mProfileService != null)
						characteristic = mProfileService.getCharacteristic(mUUIDProfile3Characteristic);
					break;
				case HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE4:
					if (mProfileService != null)
						characteristic = mProfileService.getCharacteristic(mUUIDProfile4Characteristic);
					break;
				case HBLE.HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE5:
					if (mProfileService != null)
						characteristic = mProfileService.getCharacteristic(mUUIDProfile5Characteristic);
					break;
				default:
					break;
			}	
				
			if (characteristic == null)
			{
				Trace("WriteCharacteristic: Characteristic " + characteristicId + " not found");
				valid = false;
			}
			else
			{
				// No-response writes do not wait for a reply from the peripheral.
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				characteristic.setValue(data);
				// Set before the request so a fast callback's reset is not overwritten; cleared
				// again if the request is refused, since no callback will come.
				mWritingCharacteristic = true;
				if (!mScalextricGatt.writeCharacteristic(characteristic))
				{
					mWritingCharacteristic = false;
					valid = false;
				}
			}
		}
		return valid;
	}
		
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mBluetoothScanCallback = new BluetoothAdapter.LeScanCallback() 
	{
	@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) 
		{
			// Devices with no advertised name are ignored.
			String deviceName = device.getName();
			if (deviceName != null)
			{
				Trace("Bluetooth scanning callback found device called '" + deviceName + "'");
				if (deviceName.startsWith("Scalextric"))
				{
					// Only the first matching device is kept; later matches during the same scan
					// are ignored.
					if (mScalextricDevice == null)
					{
						mScalextricDevice = device;
						// Scanning ends as soon as a match is found rather than waiting for the
						// timer.
						mScanning = false;
						StopBluetoothScan();
					}
				}
			}
		}
	};
	
	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback mScalextricGattCallback =  new BluetoothGattCallback() 
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
		{
			// Any non-success status is handled like a disconnect: CleanUp closes the connection
			// and forgets the device.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				Trace("** onConnectionStateChange received success with new state " + newState);
				if (newState == BluetoothProfile.STATE_CONNECTED) 
				{
					mConnected = true;
					// Setup continues in onServicesDiscovered once discovery finishes.
					gatt.discoverServices();
					Trace("Connected to Scalextric track, attempting to discover services");
				}
				else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
				{
					Trace("Disconnected from Scalextric track");
					// Clears the device, so IsDiscovered turns false and a new scan is needed
					// before reconnecting.
					CleanUp();
				}
			}
			else
			{
				Trace("** onConnectionStateChange received failure with new state " + newState);
				CleanUp();
			}
		}

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) 
		{
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				Trace("Services discovered");
				for (BluetoothGattService service : gatt.getServices()) 
				{
					UUID serviceID = service.getUuid();

					// The null checks keep the first service found for each UUID if the device
					// lists one twice.
					if (serviceID.equals(mUUIDDescService) && mDescService == null)
					{
						Trace("Found Desc Service");
						mDescService = service;
					}
					else if (serviceID.equals(mUUIDDeviceService) && mDeviceService == null)
					{
						Trace("Found Device Service");
						mDeviceService = service;
					}
					else if (serviceID.equals(mUUIDProfileService) && mProfileService == null)
					{
						Trace("Found Profile Service");
						mProfileService = service;
					}
				}
				// Starts setup even if some services are missing; SetupHardware skips every step
				// whose characteristic cannot be found.
				mSetupState = SETUP_THROTTLE;
				SetupHardware();
			} 
			else 
			{
				// Setup never starts on failure, so IsSubscribed and writes stay off until CleanUp
				// and a new connection.
				Trace("Error detecting services: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{
			// A failed read leaves the stored value null but still advances setup below.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				UUID uuid = characteristic.getUuid();
				byte[] value = characteristic.getValue();
				if (value != null)
				{
					if (uuid.equals(mUUIDModelCharacteristic))
						mModelName = value;
					else if (uuid.equals(mUUIDFirmwareCharacteristic))
						mFirmwareRevision = value;
					else if (uuid.equals(mUUIDHardwareCharacteristic))
						mHardwareRevision = value;
				}
			} 
			else 
			{
				Trace("onCharacteristicRead Failed!");
			}
			
			// Each read completion, success or not, moves setup to its next step.
			mSetupState++;
			SetupHardware();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
		{
			UUID uuid = characteristic.getUuid();
			byte[] value = characteristic.getValue();
			if (value != null)
			{
				// The id passed to HBLE.NotifyCallback is the short form of the characteristic's
				// UUID, e.g. 0x3b09 for 00003b09-....
				if (uuid.equals(mUUIDThrottleCharacteristic))
				{
					mThrottleData = value;
					HBLE.NotifyCallback(0x3b09, value);
				}
				else if (uuid.equals(mUUIDSlotCharacteristic))
				{
					mSlotData = value;
					HBLE.NotifyCallback(0x3b0b, value);
				}
				else if (uuid.equals(mUUIDTrackCharacteristic))
				{
					mTrackData = value;
					HBLE.NotifyCallback(0x3b0c, value);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// Clears the pending flag for any write result, letting the next WriteCharacteristic
			// proceed.
			mWritingCharacteristic = false;
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) 
		{
			UUID uuid = descriptor.getUuid();
			// Only a successful descriptor write advances setup; on failure it is logged and setup
			// stays at the current step.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				Trace("Writing succeeded for descriptor " + uuid.toString());
				mSetupState++;
				SetupHardware();
			} 
			else 
			{
				Trace("Writing failed for descriptor " + uuid.toString() + " with error code " + status);
			}
		}
	};
}
