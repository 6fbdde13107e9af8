/*
 * Acts as a Bluetooth LE transport behind IBluetoothService: connectDevice opens or reuses a GATT
 * client, and the callback drives the rest of the connection. A connected state triggers service
 * discovery. Discovery looks for a characteristic whose UUID text contains "ff01", sets it to
 * write without response, and reports success or loss to the OnReceiveListener. mIsConnect and
 * mGattCharacteristic are shared between the callback and the methods callers use, so
 * sendMessageBytes and getConnectState depend on the last discovery. setOnReceiveListener has to
 * be called before connecting, as the callback uses the listener without a null check.
 */
package com.neusoft.xikang.buddy.agent.services.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.IBluetoothService;
import com.neusoft.xikang.buddy.agent.services.OnReceiveListener;

import java.util.List;

@SuppressLint("NewApi")
public class BluetoothLEService extends IBluetoothService
{

    private BluetoothDevice mDevice;

    private BluetoothGatt mBluetoothGatt;
    private boolean mIsConnect = false;
    private BluetoothGattCharacteristic mGattCharacteristic;

    private OnReceiveListener mOnReceiveListener;
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                gatt.discoverServices();
            }
            else
            {
                // Any state other than connected, such as a drop or a failed attempt, clears the
                // flag and reports connectFail rather than connectLost.
                mIsConnect = false;
                mOnReceiveListener.connectFail();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // 发现服务
                mGattCharacteristic = null;
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services)
                {
                    List<BluetoothGattCharacteristic> characteristics = service
                            .getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics)
                    {
                        // Matching is a substring test on the full UUID string, and the loop does
                        // not stop on a hit, so when several characteristics match, the last one
                        // visited across all services is kept.
                        if (characteristic.getUuid().toString()
                                .contains("ff01"))
                        {
                            mGattCharacteristic = characteristic;
                            mGattCharacteristic
                                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }
                    }
                }
                // Success needs the characteristic that sendMessageBytes writes to; without it the
                // link is reported lost, as a failed discovery is.
                mIsConnect = mGattCharacteristic != null;
                if (mIsConnect)
                {
                    mOnReceiveListener.connectSuccess(gatt.getDevice().getName());
                }
                else
                {
                    mOnReceiveListener.connectLost();
                }
            }
            else
            {
                // A failed discovery status counts as a lost link even though the GATT connection
                // itself came up.
                mIsConnect = false;
                mOnReceiveListener.connectLost();
            }

        }

    };

    @Override
    public void connectDevice(BluetoothDevice device)
    {
        // The same device reuses its existing GATT client. Any other device closes it and gets a new
        // client with autoConnect, which waits for the device to come in range.
        if (mDevice != null && mDevice.equals(device) && mBluetoothGatt != null)
        {
            mBluetoothGatt.connect();
        }
        else
        {
            close();
            mDevice = device;
            mBluetoothGatt = mDevice.connectGatt(this, true,
                    mBluetoothGattCallback);
        }
    }

    /**
     * Sends whatever value the characteristic already holds; mBluetoothGatt must exist, so
     * connectDevice has to have run first.
     */
    public void write(BluetoothGattCharacteristic characteristic)
    {
        characteristic
                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void read(BluetoothGattCharacteristic characteristic)
    {
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    @Override
    public void disconnect()
    {
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * onDestroy disconnects first and then calls this, and connectDevice calls it before switching
     * to a different device.
     */
    public void close()
    {
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        this.disconnect();
        this.close();
    }

    @Override
    public void setOnReceiveListener(OnReceiveListener l)
    {
        mOnReceiveListener = l;
    }

    /**
     * True only between a discovery that found the ff01 characteristic and the next disconnect or
     * failed discovery.
     */
    @Override
    public boolean getConnectState()
    {
        return mIsConnect;
    }

    @Override
    public void sendMessageBytes(byte[] cmd)
    {
        // Needs mGattCharacteristic from a successful discovery, that is, getConnectState
        // returning true; the no-response write type was already set during discovery.
        mGattCharacteristic.setValue(cmd);
        mBluetoothGatt.writeCharacteristic(mGattCharacteristic);
    }

    @Override
    public Event getEvent(byte[] msg)
    {
        // LE payloads are not turned into Events here; callers always get null.
        return null;
    }

}
