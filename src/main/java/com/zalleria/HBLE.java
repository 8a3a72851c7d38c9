/*
 * Connects native code to the running activity, which must be an HBLEActivity, using integer ids
 * for properties and characteristics. HBLEGetInt reports the activity's flags as 1 or 0, and -1
 * for an unknown id. HBLESetInt starts or stops scanning, connecting and subscribing.
 * Characteristic reads return byte arrays kept on the activity, and writes go through the
 * activity's WriteCharacteristic.
 */
package com.zalleria;

import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

class HBLE
{
	// HBLE_PROPERTY
	public static final int HBLE_PROPERTY_DISCOVERING							= 0;
	public static final int HBLE_PROPERTY_DISCOVERED							= 1;
	public static final int HBLE_PROPERTY_CONNECTED								= 2;
	public static final int HBLE_PROPERTY_SUBSCRIBED							= 3;
	public static final int HBLE_PROPERTY_ADVERTISING							= 4;
	public static final int HBLE_PROPERTY_TESTMODE								= 5;
	public static final int HBLE_PROPERTY_POWEREDON								= 6;
	
	// HBLE_CHARACTERISTIC_SCALEXTRIC
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_THROTTLE				= 0;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_CMD					= 1;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_SLOT					= 2;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_TRACK				= 3;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_SLAVE				= 4;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE0				= 5;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE1				= 6;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE2				= 7;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE3				= 8;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE4				= 9;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_PROFILE5				= 10;
	public static final int HBLE_CHARACTERISTIC_SCALEXTRIC_MAX					= 11;
	
	// HBLE_CHARACTERISTIC_GENERAL
	public static final int HBLE_CHARACTERISTIC_GENERAL_MANUFACTURER			= HBLE_CHARACTERISTIC_SCALEXTRIC_MAX + 0;
	public static final int HBLE_CHARACTERISTIC_GENERAL_MODEL					= HBLE_CHARACTERISTIC_SCALEXTRIC_MAX + 1;
	public static final int HBLE_CHARACTERISTIC_GENERAL_FIRMWARE				= HBLE_CHARACTERISTIC_SCALEXTRIC_MAX + 2;
	public static final int HBLE_CHARACTERISTIC_GENERAL_HARDWARE				= HBLE_CHARACTERISTIC_SCALEXTRIC_MAX + 3;
	public static final int HBLE_CHARACTERISTIC_GENERAL_SOFTWARE				= HBLE_CHARACTERISTIC_SCALEXTRIC_MAX + 4;
	public static final int HBLE_CHARACTERISTIC_GENERAL_DESCRIPTION				= HBLE_CHARACTERISTIC_SCALEXTRIC_MAX + 5;
	public static final int HBLE_CHARACTERISTIC_GENERAL_FORMAT					= HBLE_CHARACTERISTIC_SCALEXTRIC_MAX + 6;
	public static final int HBLE_CHARACTERISTIC_GENERAL_MAX						= HBLE_CHARACTERISTIC_SCALEXTRIC_MAX + 7;

	private void Trace( String msg )
	{
		Log.d( "HBLE", msg );
	} 

	// HBLEGetInt
	//
	// Get boolean property.
	//
	public int HBLEGetInt( int iProperty )
	{
		// The cast throws ClassCastException if the loader activity is not an HBLEActivity. The
		// other methods here cast the same way.
		HBLEActivity activity = (HBLEActivity) LoaderActivity.m_Activity;

		switch( iProperty )
		{
		case HBLE_PROPERTY_DISCOVERING:		return activity.IsDiscovering()?  1: 0; 
		case HBLE_PROPERTY_DISCOVERED:		return activity.IsDiscovered()?   1: 0; 
		case HBLE_PROPERTY_CONNECTED:		return activity.IsConnected()?    1: 0; 
		case HBLE_PROPERTY_SUBSCRIBED:		return activity.IsSubscribed()?   1: 0; 
		case HBLE_PROPERTY_ADVERTISING:		Trace( "*** Advertising not yet supported ***" ); return 0;
		case HBLE_PROPERTY_TESTMODE:		Trace( "*** Test Mode not yet supported ***" ); return 0;
		case HBLE_PROPERTY_POWEREDON:		return activity.IsPoweredOn()?    1: 0;
		}

		// Any id outside 0 to 6 gets -1, so a caller can tell an unknown id from a false flag.
		return -1;
	}

	// HBLESetInt
	//
	// Set boolean property.
	//
	public int HBLESetInt( int iProperty, int iData )
	{
		HBLEActivity activity = (HBLEActivity) LoaderActivity.m_Activity;

		switch( iProperty )
		{
		case HBLE_PROPERTY_DISCOVERING:
			// mDiscovering records what was asked for, while mScanning decides whether the scan is
			// started or stopped. A repeated call with the same value only sets mDiscovering
			// again.
			if( iData != 0 )
			{
				activity.mDiscovering = true;

				if( !activity.mScanning )
				{
					activity.mScanning = true;

					activity.StopBluetoothScan();
					activity.StartBluetoothScan();
				}
			}
			else
			{
				activity.mDiscovering = false;

				if( activity.mScanning )
				{
					activity.mScanning = false;

					activity.StopBluetoothScan();
				}
			}
			break;

		// DISCOVERED is reported by the activity and cannot be set here, so the request is
		// ignored.
		case HBLE_PROPERTY_DISCOVERED:
			break;

		case HBLE_PROPERTY_CONNECTED:
			if( iData != 0 )
			{
				// Connecting needs a discovered device, and cleanup needs an open connection.
				// Otherwise the request is dropped without any error.
				if( activity.IsDiscovered() )
				{
					activity.ConnectScalextric();
				}
			}
			else
			{
				if( activity.IsConnected() )
				{
					// Clean up
					activity.CleanUp();
				}
			}
			break;

		case HBLE_PROPERTY_SUBSCRIBED:
			if( iData != 0 )
			{
				// SetSubscribed is called only when the subscription state would actually change.
				if( activity.IsSubscribed() == false )
				{
					activity.SetSubscribed( true );
				}
			}
			else
			{
				if( activity.IsSubscribed() == true )
				{					
					activity.SetSubscribed( false );
				}
			}
			break;

		case HBLE_PROPERTY_ADVERTISING:
			Trace( "*** Advertising not yet supported ***" );
			break;

		case HBLE_PROPERTY_TESTMODE:
			Trace( "*** Test Mode not yet supported ***" );
			break;
		}

		// Returns 1 for every id, including unknown ids and requests that were ignored.
		return 1;
	}

	// HBLEGetCharacteristic
	//
	// Get characteristic data.
	//
	public byte[] HBLEGetCharacteristic( int iCharacteristic )
	{
		HBLEActivity activity = (HBLEActivity) LoaderActivity.m_Activity;

		switch( iCharacteristic )
		{
		// Returns the activity's own arrays, not copies, so the caller shares them with the
		// activity. CMD, SLAVE, the profiles, MANUFACTURER, SOFTWARE, DESCRIPTION and FORMAT all
		// return null.
		case HBLE_CHARACTERISTIC_SCALEXTRIC_THROTTLE:	return activity.mThrottleData;
		case HBLE_CHARACTERISTIC_SCALEXTRIC_SLOT:		return activity.mSlotData;
		case HBLE_CHARACTERISTIC_SCALEXTRIC_TRACK:		return activity.mTrackData;
		case HBLE_CHARACTERISTIC_GENERAL_MODEL:			return activity.mModelName;
		case HBLE_CHARACTERISTIC_GENERAL_FIRMWARE:		return activity.mFirmwareRevision;
		case HBLE_CHARACTERISTIC_GENERAL_HARDWARE:		return activity.mHardwareRevision;	
		}

		return null;
	}

	// HBLESetCharacteristic
	//
	// Set characteristic data.
	//
	public int HBLESetCharacteristic( int iCharacteristic, byte[] aBuffer )
	{
		HBLEActivity activity = (HBLEActivity) LoaderActivity.m_Activity;

		// The result is the opposite of HBLESetInt's: a true write gives 0 and a false one gives
		// 1.
		return activity.WriteCharacteristic( iCharacteristic, aBuffer )? 0: 1;
	}

	// Implemented in native code
	public static native void NotifyCallback( int iCharacteristic, byte[] aBuffer ); 
}
