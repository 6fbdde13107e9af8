/*
 * Each incoming intent triggers one pass that finds which of four app services are running and
 * starts the ones that are absent. serviceRunning fills four flags from the system's
 * running-service list, and startService reads them right after. The phone, music and sync
 * services are started by explicit intents. The Bluetooth service goes through CommManager,
 * followed by a reconnect to a stored device address when Bluetooth is on and no watch is linked.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.neusoft.xikang.buddy.agent.utils.SettingsState;

import java.util.List;

public class WatchDogService extends IntentService
{
    private static final String TAG = "WatchDogService";
    /**
     * Set to true by serviceRunning when the matching class name appears in the running list;
     * startService reads them only after that call, so the order of the two steps matters.
     */
    private boolean phoneService = false;
    private boolean musicService = false;
    private boolean syncService = false;
    private boolean bluetoothService = false;

    public WatchDogService()
    {
        super("WatchDogService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startService();
    }

    private void startService()
    {
        serviceRunning(getApplicationContext());
        if (!phoneService)
        {
            Intent phoneServiceIntent = new Intent(getApplicationContext(),
                    PhoneService.class);
            startService(phoneServiceIntent);
        }
        if (!musicService)
        {
            Intent musicServiceIntent = new Intent(getApplicationContext(),
                    MusicService.class);
            startService(musicServiceIntent);
        }
        if (!syncService)
        {
            Intent syncServiceIntent = new Intent(getApplicationContext(),
                    SyncService.class);
            startService(syncServiceIntent);
        }
        if (!bluetoothService)
        {
            // The Bluetooth service is started through CommManager, not by an intent. A reconnect
            // follows only when the stored address is not the string "none", an adapter exists and
            // is enabled, and CommManager reports no watch connected.
            CommManager.getInstance().startBluetoothService(
                    getApplicationContext());
            String deviceAdress = SettingsState.getValueByKey(
                    getApplicationContext(),
                    "txt_device_address");
            if (!deviceAdress.equals("none"))
            {
                BluetoothAdapter adapter = BluetoothAdapter
                        .getDefaultAdapter();
                if ((adapter != null)
                        && (adapter.isEnabled() && !CommManager
                                .getInstance().isWatchConnected()))
                {
                    BluetoothDevice device = adapter
                            .getRemoteDevice(deviceAdress);
                    CommManager.getInstance().connectDevice(device, false,
                            false);
                }
            }
        }
    }

    private void serviceRunning(Context context)
    {
        // getRunningServices(30) returns at most 30 entries, so a service beyond them counts as
        // not running and startService would start it again.
        List<ActivityManager.RunningServiceInfo> serviceList = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(30);
        for (int i = 0; i < serviceList.size(); i++)
        {
            String className = serviceList.get(i).service.getClassName();
            if (className.equals("com.neusoft.xikang.buddy.agent.services.PhoneService"))
            {
                phoneService = true;
            }
            if (className.equals("com.neusoft.xikang.buddy.agent.services.MusicService"))
            {
                musicService = true;
            }
            if (className.equals("com.neusoft.xikang.buddy.agent.services.SyncService"))
            {
                syncService = true;
            }
            // BluetoothService is matched in the classic subpackage, unlike the other three
            // classes checked here.
            if (className.equals("com.neusoft.xikang.buddy.agent.services.classic.BluetoothService"))
            {
                bluetoothService = true;
            }

        }
    }

}
