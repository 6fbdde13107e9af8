package com.main.modify.bracelet.service;

/**
 * GATT attributes of the bracelet's pedometer service. The strings are lower-case canonical UUIDs,
 * because BluetoothLeService compares them with BluetoothGattCharacteristic.getUuid().toString().
 */
public class SampleGattAttributes {

	/** The pedometer service. */
	public static final String GATT_PEDOMETER_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";

	/** Commands are written here; read back after the bracelet reports data. */
	public static final String GATT_PEDOMETER_CHARACTERISTIC1 = "0000fff1-0000-1000-8000-00805f9b34fb";

	/** The bracelet notifies its answers here. */
	public static final String GATT_PEDOMETER_CHARACTERISTIC2 = "0000fff2-0000-1000-8000-00805f9b34fb";

	/** Standard client characteristic configuration descriptor. */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
