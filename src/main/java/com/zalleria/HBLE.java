package com.zalleria;

import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Native bridge for BLE state. Every call casts LoaderActivity.m_Activity to HBLEActivity, so the
 * running activity must be one.
 */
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
	/**
	 * MAX is the count of Scalextric ids and the base for the general ids, so both share one id
	 * space.
	 */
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

	private void Trace( String format )
	{
		Log.d( "HBLE", format );
	} 

	// HBLEGetInt
	//
	// Get boolean property.
	//
	public int HBLEGetInt( int iProperty )
	{
		HBLEActivity m_Activity = (HBLEActivity) LoaderActivity.m_Activity;

		switch( iProperty )
		{
		case HBLE_PROPERTY_DISCOVERING:		return m_Activity.IsDiscovering()?  1: 0; 
		case HBLE_PROPERTY_DISCOVERED:		return m_Activity.IsDiscovered()?   1: 0; 
		case HBLE_PROPERTY_CONNECTED:		return m_Activity.IsConnected()?    1: 0; 
		case HBLE_PROPERTY_SUBSCRIBED:		return m_Activity.IsSubscribed()?   1: 0; 
		case HBLE_PROPERTY_ADVERTISING:		Trace( "*** Advertising not yet supported ***" ); return 0;
		case HBLE_PROPERTY_TESTMODE:		Trace( "*** Test Mode not yet supported ***" ); return 0;
		case HBLE_PROPERTY_POWEREDON:		return m_Activity.IsPoweredOn()?    1: 0;
		}

		return -1;
	}

	// HBLESetInt
	//
	// Set boolean property.
	//
	public int HBLESetInt( int iProperty, int iData )
	{
		HBLEActivity m_Activity = (HBLEActivity) LoaderActivity.m_Activity;

		switch( iProperty )
		{
		case HBLE_PROPERTY_DISCOVERING:
			// A nonzero value restarts the scan only when not already scanning. The flags are set
			// before the scan calls.
			if( iData != 0 )
			{
				m_Activity.mDiscovering = true;

				if( !m_Activity.mScanning )
				{
					m_Activity.mScanning = true;

					m_Activity.StopBluetoothScan();
					m_Activity.StartBluetoothScan();
				}
			}
			else
			{
				m_Activity.mDiscovering = false;

				if( m_Activity.mScanning )
				{
					m_Activity.mScanning = false;

					m_Activity.StopBluetoothScan();
				}
			}
			break;

		// DISCOVERED is read-only, so setting it does nothing.
		case HBLE_PROPERTY_DISCOVERED:
			break;

		case HBLE_PROPERTY_CONNECTED:
			if( iData != 0 )
			{
				// A connect request is ignored until a device is discovered, and a disconnect
				// request is ignored unless connected.
				if( m_Activity.IsDiscovered() )
				{
					m_Activity.ConnectScalextric();
				}
			}
			else
			{
				if( m_Activity.IsConnected() )
				{
					// Clean up
					m_Activity.CleanUp();
				}
			}
			break;

		case HBLE_PROPERTY_SUBSCRIBED:
			if( iData != 0 )
			{
				// SetSubscribed is called only when the state actually changes.
				if( m_Activity.IsSubscribed() == false )
				{
					m_Activity.SetSubscribed( true );
				}
			}
			else
			{
				if( m_Activity.IsSubscribed() == true )
				{					
					m_Activity.SetSubscribed( false );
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

		// Always returns 1, including for POWEREDON and unknown ids, which have no case here.
		return 1;
	}

	// HBLEGetCharacteristic
	//
	// Get characteristic data.
	//
	public byte[] HBLEGetCharacteristic( int iCharacteristic )
	{
		HBLEActivity m_Activity = (HBLEActivity) LoaderActivity.m_Activity;

		// Ids without a case, such as CMD, the profiles and MANUFACTURER, return null.
		switch( iCharacteristic )
		{
		case HBLE_CHARACTERISTIC_SCALEXTRIC_THROTTLE:	return m_Activity.mThrottleData;
		case HBLE_CHARACTERISTIC_SCALEXTRIC_SLOT:		return m_Activity.mSlotData;
		case HBLE_CHARACTERISTIC_SCALEXTRIC_TRACK:		return m_Activity.mTrackData;
		case HBLE_CHARACTERISTIC_GENERAL_MODEL:			return m_Activity.mModelName;
		case HBLE_CHARACTERISTIC_GENERAL_FIRMWARE:		return m_Activity.mFirmwareRevision;
		case HBLE_CHARACTERISTIC_GENERAL_HARDWARE:		return m_Activity.mHardwareRevision;	
		}

		return null;
	}

	// HBLESetCharacteristic
	//
	// Set characteristic data.
	//
	public int HBLESetCharacteristic( int iCharacteristic, byte[] aBuffer )
	{
		HBLEActivity m_Activity = (HBLEActivity) LoaderActivity.m_Activity;

		// Here 0 means the write succeeded and 1 means it failed, unlike HBLESetInt, which always
		// returns 1.
		return m_Activity.WriteCharacteristic( iCharacteristic, aBuffer )? 0: 1;
	}

	// Implemented in native code
	public static native void NotifyCallback( int iCharacteristic, byte[] aBuffer ); 
}
