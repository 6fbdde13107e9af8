/*
 * Bound service that holds one GATT connection to a Bluetooth LE device and reports its events as
 * broadcasts. A client binds through LocalBinder, calls initialize, and then calls connect.
 * mGattCallback then moves mConnectionState from 1 to 2 on connect, starts service discovery, and
 * sets it to 3 once discovery succeeds, broadcasting each step. A HandlerThread started in
 * onCreate calls sendEventMessage about every 200 ms. That method takes the first Event queued in
 * PhoneUtils and writes its hex command through sendDataToPedometer, but only while the state is
 * 3. Characteristic values that are read or notified go out as ACTION_DATA_AVAILABLE with their
 * bytes in EXTRA_DATA.
 */
package com.main.modify.bracelet.service;

import android.app.Service;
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
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.main.modify.bracelet.utils.Logger;
import com.main.modify.bracelet.utils.NumberUtils;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.spp.BleSppTools;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
  private final static String TAG = "BluetoothLeService";
 
  private BluetoothManager mBluetoothManager ;
  private BluetoothAdapter mBluetoothAdapter ;
  private BluetoothGatt mBluetoothGatt ;
  private String mBluetoothDeviceAddress ;
  /**
   * Takes the three constants below plus the value 3, which onServicesDiscovered sets as
   * STATE_CONNECTED+1; sendEventMessage sends nothing unless the value is 3.
   */
  private int mConnectionState = STATE_DISCONNECTED;

  private static final int STATE_DISCONNECTED = 0;
  private static final int STATE_CONNECTING = 1;
  private static final int STATE_CONNECTED = 2;
  public static boolean NeedSynTime ;
  
  /**
   * A receiver gets these four actions by registering with makeGattUpdateIntentFilter.
   */
  public final static String ACTION_GATT_CONNECTED =
      "cn.appscomm.pedometer.service.ACTION_GATT_CONNECTED";
  public final static String ACTION_GATT_DISCONNECTED =
      "cn.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED";
  public final static String ACTION_GATT_SERVICES_DISCOVERED =
      "cn.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED";
  public final static String ACTION_DATA_AVAILABLE =
      "cn.appscomm.pedometer.service.ACTION_DATA_AVAILABLE";
  public final static String EXTRA_DATA =
      "cn.appscomm.pedometer.service.EXTRA_DATA";
  
  /**
   * Looper thread that runs the polling loop started in onCreate, so command writes happen off the
   * main thread.
   */
  private HandlerThread mHandlerThread;//发送command的线程
  private Handler mHandler;//发送command的handler
    
  //用来保存最近一个发送消息在马表上的反应，防止有请求到达马表上，但是没有执行。
  private int mCount = 0;
  /**
   * Id of the event now being retried, paired with mCount, which counts the polls spent on it; -1
   * means no event is being tracked.
   */
  private int id = -1;


  /* 通知主线程更新连接状态 */
  private void broadcastUpdate(final String action) {
    final Intent intent = new Intent(action);
    sendBroadcast(intent);
  }

	/* 通知主线程更新数据状态 */
  private void broadcastUpdate(final String action,final BluetoothGattCharacteristic characteristic) {
    final Intent intent = new Intent(action);
    Logger.i("TAG","===BluetoothLeService-->broadcastUpdate->characteristic.getUuid()=" + characteristic.getUuid()+"　characteristic.getValue()=" + characteristic.getValue());
    byte[] data = characteristic.getValue();
    Logger.d("TAG",">>>>>data:"+data.length);
    // A value from characteristic 2 leads to a read of mGattPedometerCharacteristic_1, the write
    // characteristic kept by the last sendDataToPedometer call. That read comes back through
    // onCharacteristicRead into this same method. The value from characteristic 2 is also
    // broadcast by the else-if branch below.
    if (characteristic != null  &&  SampleGattAttributes.GATT_PEDOMETER_CHARACTERISTIC2.equals(characteristic.getUuid().toString()) && data != null ) {
      Logger.d("TAG","BluetoothLeService-->broadcastUpdate->GATT_PEDOMETER_CHARACTERISTIC2=" + characteristic.getUuid()+"　characteristic.getValue()16=" + NumberUtils.bytes2HexString(data)); 
      readCharacteristic(mGattPedometerCharacteristic_1);
    }
    // Both branches send the same intent with the raw bytes, so every non-null value is broadcast
    // whatever its UUID.
    if (characteristic != null
       && data != null && SampleGattAttributes.GATT_PEDOMETER_CHARACTERISTIC1.equals(characteristic.getUuid().toString())) {
      Logger.d("TAG","BluetoothLeService-->broadcastUpdate->GATT_PEDOMETER_CHARACTERISTIC1=" + characteristic.getUuid()+"　characteristic.getValue()16=" + NumberUtils.bytes2HexString(data)); 
      intent.putExtra(EXTRA_DATA, data);
      sendBroadcast(intent);
    }else if(characteristic != null && data != null ){
      //同步时避免出现null
      intent.putExtra(EXTRA_DATA, data);
      sendBroadcast(intent);
    }
  }

  /**
   * Static, so a receiver can be registered before the service is bound.
   */
  public static IntentFilter makeGattUpdateIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_GATT_CONNECTED);
    intentFilter.addAction(ACTION_GATT_DISCONNECTED);
    intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
    intentFilter.addAction(ACTION_DATA_AVAILABLE);
    return intentFilter;
  }
  
  private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
  
  private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
  @Override
  //characteristic改变回调函数
  public void onCharacteristicChanged(BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic) {
  	Logger.d("TAG","BluetoothLeService-->omGattCallback-->onCharacteristicChanged-->" 
				+ " characteristic.uuid=" + characteristic.getUuid().toString()
				+ " characteristic.getValue()=" + NumberUtils.bytes2HexString(characteristic.getValue()));
    // Only reached for characteristics whose notifications were turned on through
    // setCharacteristicNotification.
    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
  }
  
  @Override
  //characteristic读取回调
  public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
  	Logger.d("TAG","BluetoothLeService-->mGattCallback-->onCharacteristicRead-->" 
				+ "status=" +status +" characteristic.uuid=" + characteristic.getUuid().toString()
				+ " characteristic.getValue()=" + NumberUtils.bytes2HexString(characteristic.getValue()));
    // A failed read is logged above but not broadcast.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
    }
  }
  
  @Override
  //链接状态改变回调
  public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
    String intentAction;
    Logger.i("TAG","BluetoothLeService-->mGattCallback-->onConnectionStateChange-->status="+status+" newState="+newState);
    // Only the connected and disconnected states are handled; states in between leave
    // mConnectionState as it was.
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      intentAction = ACTION_GATT_CONNECTED;
      mConnectionState = STATE_CONNECTED;
      broadcastUpdate(intentAction);
      // The result of discovery arrives later in onServicesDiscovered. Until then
      // getPedometerGattService returns null.
      boolean discoverOk = mBluetoothGatt.discoverServices();
      Logger.w("TAG", "开始to start service discovery:" + discoverOk);
      
    }else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      intentAction = ACTION_GATT_DISCONNECTED;
      mConnectionState = STATE_DISCONNECTED;
      Logger.w("TAG", "断开Disconnected from GATT server.");
      broadcastUpdate(intentAction);
    }
  }
  
  /**
   * 请求设备服务的回调
   */
  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    Logger.i("TAG","BluetoothLeService-->mGattCallback-->onServicesDiscovered-->status="+status);
    if (status == BluetoothGatt.GATT_SUCCESS) {
      Logger.w("TAG", "连接服务器成功，DISCOVERED: " + status);
      // State 3 is what lets sendEventMessage start writing queued commands.
      mConnectionState = STATE_CONNECTED+1;
      broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
    }else{
      Logger.w("TAG", "onServicesDiscovered received: " + status);
    }
  }
  };

  public class LocalBinder extends Binder {
    public BluetoothLeService getService() {
      return BluetoothLeService.this;
    }
  }
  
  /**
   * Setting the field to null makes the read, write and notification methods return early until
   * connect runs again.
   */
  public void close() {
    if (mBluetoothGatt != null) {
      mBluetoothGatt.close();
      mBluetoothGatt = null;
    }
  }
  
  /**
   * 通过指定地址连接到GATT服务
   * @param address地址
   * @return返回true如果连接初始化成功了
   */
  public boolean connect(final String address) {
    Logger.i("TAG","connect(final String address)="+address);
    if (mBluetoothAdapter == null || address == null) {
      return false;
    }
    //先断开当前连接
    close();
    
    final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
    if (device == null) {
      return false;
    }
    // We want to directly connect to the device, so we are setting the autoConnect
    // parameter to false.
    //第二个参数是代表是否自动重连
    mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
    mBluetoothDeviceAddress = address;
    mConnectionState = STATE_CONNECTING;
    
    Logger.d("TAG","device.getBondState=="+device.getBondState());
    
    return true;
  }
  
  /**
   * The disconnect is asynchronous and keeps mBluetoothGatt, so close is still needed to release
   * it; the state changes when onConnectionStateChange reports the disconnect.
   */
  public void disconnect() {
    if (mBluetoothAdapter == null || mBluetoothGatt == null) {
      return;
    }
	  mBluetoothGatt.disconnect();
  }
  
	/**
	 * Returns null when there is no connection, when the service is not found, or when the service
	 * lacks this characteristic.
	 */
	public BluetoothGattCharacteristic getPedometerGattCharacteristic1() {
		BluetoothGattService pedometerGattService = getPedometerGattService();
		return pedometerGattService == null ? null : pedometerGattService.getCharacteristic(UUID.fromString(SampleGattAttributes.GATT_PEDOMETER_CHARACTERISTIC1));
	}
	
	public BluetoothGattCharacteristic getPedometerGattCharacteristic2() {
		BluetoothGattService pedometerGattService = getPedometerGattService();
		return pedometerGattService == null ? null : pedometerGattService.getCharacteristic(UUID.fromString(SampleGattAttributes.GATT_PEDOMETER_CHARACTERISTIC2));
	}

	/**
	 * The GATT services are known only after discovery has finished, so before that this returns
	 * null even while connected.
	 */
	public BluetoothGattService getPedometerGattService() {
	  if (mBluetoothGatt == null)
	    return null;
	  UUID pedometerUUID = UUID.fromString(SampleGattAttributes.GATT_PEDOMETER_SERVICE);
	  return mBluetoothGatt.getService(pedometerUUID);
	}
  
  public List<BluetoothGattService> getSupportedGattServices() {
    if (mBluetoothGatt == null)
      return null;
   return mBluetoothGatt.getServices();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // After using a given device, you should make sure that
    // BluetoothGatt.close() is called to ensure that
    // your app doesn't leak resources.
    close();
    return super.onUnbind(intent);
  }

  private final IBinder mBinder = new LocalBinder();

  /**
   * Must succeed before connect, which returns false while mBluetoothAdapter is null. The manager
   * is looked up once and kept, but the adapter is fetched again on every call.
   */
  public boolean initialize() { 
  	Logger.i("TAG","initialize-->");
    if (mBluetoothManager == null) {
      mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      if (mBluetoothManager == null) {
        return false;
      }
    }
    mBluetoothAdapter = mBluetoothManager.getAdapter();
    if (mBluetoothAdapter == null) {
      return false;
    }
          
    return true;
  }

	@Override
	public void onDestroy() {
		disconnect();
		close();
		// Stops the looper, which ends the 200 ms polling loop set up in onCreate.
		mHandlerThread.quit();
	}
	
	/**
	 * 读取Characteristic中的数据
	 * 接受到的数会进入回调 onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) 
	 * 
	 * @param characteristic 要读取的Characteristic
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
	  if (mBluetoothAdapter == null || mBluetoothGatt == null) {
	    return;
	  }
	  // The bytes read come back asynchronously through onCharacteristicRead and not as a return
	  // value.
	  mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Looks up both characteristics on every send. If either lookup returns null, the overload's
	 * use of it throws, and its catch block logs the error so nothing is sent.
	 */
	public void sendDataToPedometer(byte[] data){
	  BluetoothGattCharacteristic mGattPedmeterWriteCharacteristic = getPedometerGattCharacteristic1() ;
	  BluetoothGattCharacteristic mGattPedometerReadCharacteristic = getPedometerGattCharacteristic2() ;

	  sendDataToPedometer(mGattPedmeterWriteCharacteristic, mGattPedometerReadCharacteristic, data);
	}
	
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
	/**
	 * 向手环发送消息
	 * @param mGattPedmeterWriteCharacteristic
	 * @param mGattPedometerReadCharacteristic
	 * @param data
	 */
	
	public void sendDataToPedometer(
	    BluetoothGattCharacteristic mGattPedmeterWriteCharacteristic,
	    BluetoothGattCharacteristic mGattPedometerReadCharacteristic, byte[] data) {
		// Both characteristics are kept in fields so broadcastUpdate can read characteristic 1
		// again later. The command goes to characteristic 1 as a write without response, with
		// notifications turned on. Only if the stack accepts that write is a fixed one-byte value
		// written to characteristic 2.
		try {
		  mGattPedometerCharacteristic_1 = mGattPedmeterWriteCharacteristic;
		  mGattPedometerCharacteristic_2 = mGattPedometerReadCharacteristic;
		
		  Logger.i("TAG", "mGattPedmeterWriteCharacteristic.getUuid().toString()="+mGattPedmeterWriteCharacteristic.getUuid().toString());
		  mGattPedmeterWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		  setCharacteristicNotification(mGattPedmeterWriteCharacteristic, true);
		  mGattPedmeterWriteCharacteristic.setValue(data);
		  boolean w_flag = writeCharacteristic(mGattPedmeterWriteCharacteristic);
		  Logger.i("TAG", "mGattPedometerCharacteristic_1 写入是否成功："+w_flag);
		
		  // w_flag only tells whether the Bluetooth stack accepted the write request, not whether
		  // the device received it.
		  if(w_flag){
			  Logger.i("TAG", "mGattPedometerReadCharacteristic.getUuid().toString()="+mGattPedometerReadCharacteristic.getUuid().toString());
			  mGattPedometerReadCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			  setCharacteristicNotification(mGattPedometerReadCharacteristic, true);
			  
			  mGattPedometerReadCharacteristic.setValue(new byte[]{0x03});
			  w_flag = writeCharacteristic(mGattPedometerReadCharacteristic) ;
			  Logger.i("TAG", "mGattPedometerCharacteristic_2 写入是否成功："+w_flag);
		  }
		} catch (Exception e) {
			VEABuddyLogger.getInstance().error(BluetoothLeService.TAG, "sendDataToPedometer:"+e.toString());
		}
	  
	}
	
	
	
	/**
	 * 开启蓝牙数据监听
	 * @param characteristic
	 * @param enabled
	 */
  public void setCharacteristicNotification(
      BluetoothGattCharacteristic characteristic, boolean enabled) {
    if (mBluetoothAdapter == null || mBluetoothGatt == null) {
      return;
    }
    mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

    BluetoothGattDescriptor descriptor = characteristic
        .getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
	   if(descriptor !=null ){
		  System.out.println("write descriptor");
		  descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		  mBluetoothGatt.writeDescriptor(descriptor);
	  }
  }
  
  
  /**
   * 同步数据weite
   */
  public  boolean writeCharacteristic(BluetoothGattCharacteristic characteristic){
    // Returns false when there is no connection; otherwise it returns whether the stack queued the
    // write.
    return mBluetoothGatt != null ? mBluetoothGatt.writeCharacteristic(characteristic):false ;
  }
  
	 
	/**
	 * 发送蓝牙命令，由后台线程每隔200豪秒轮询发送。
	 */
	public void sendMessage(Context context , Event event) {
		PhoneUtils.setBleEvent(event);
	}
	
	public Event getEvent(Context context,byte[] data)
	{
	  return BleSppTools.getBleEvent(context,data);
	}
	
	@Override
  public void onCreate() {
	  // The first poll runs 100 ms after creation. Each handleMessage then schedules the next one
	  // 200 ms later, so the loop keeps going until onDestroy quits the thread.
	  mHandlerThread = new HandlerThread("sendBleMessage");
	  mHandlerThread.start();
	  mHandler = new Handler(mHandlerThread.getLooper()) {
	    @Override
	    public void handleMessage(Message msg) {
	      super.handleMessage(msg);
	
	      sendEventMessage();
	      
	      mHandler.sendEmptyMessageDelayed(0, 200);
	    }
	
	  };

    
	  mHandler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * Retries the event at the head of the queue. A new id resets mCount to 0 and sends at once;
	 * later polls for the same id add one and send again at 29 and 59. On the poll where mCount
	 * would reach 60, the event is removed and a no-ack toast is shown. At 200 ms per poll, that
	 * comes about 12 s after the first send. If the head of the queue turns into an event with a
	 * different id, the count starts over.
	 */
	public void sendEventMessage()
	{
	  Event event = PhoneUtils.getBleEventbyIndex(0);
    if(event == null)
    {
      return ;
    }
    String type = event.getType() ; 
    // While the link is not fully discovered, polls return before the counter changes, so waiting
    // for a connection uses up no retries and the event stays queued.
    if (mBluetoothGatt == null || mConnectionState != 3) {
      return;
    }
    if(id == -1 || id != event.getId())
    {
      id = event.getId() ;
      mCount = 0 ;
    }else{
      mCount++ ;
    }
    
    if(mCount < 60)//最多轮询60次
    {
      if(mCount == 0 || mCount == 29 || mCount == 59){
        String orderString = event.getAddress() ;
        // An event with an empty address sends nothing but still uses up its 60 polls before it is
        // removed.
        if(StringUtils.isNotEmpty(orderString)){
          sendDataToPedometer(NumberUtils.hexStringToBinary(orderString));
          VEABuddyLogger.getInstance().debug("sendEventMessage", mCount+"===============BLE蓝牙执行的命令是： " +type+"----"+orderString);
        }
      }
    }else{
      id = -1 ;
      mCount = 0 ;
      PhoneUtils.removeBleEvent(event);
      
      // The event is removed whether or not Bluetooth is on; only the toast and the log line
      // depend on the adapter being enabled.
      if(mBluetoothAdapter.isEnabled())
      {
        Toast.makeText(this, R.string.no_ack, Toast.LENGTH_SHORT).show();
        VEABuddyLogger.getInstance().debug("sendEventMessage", getResources().getString(R.string.no_ack));
      }
      
    }
	}
}
