/*
 * Owns one RFCOMM link to the watch through two threads. A ConnectThread opens the socket and, on
 * success, hands it to a ConnectedThread that reads and frames messages. Each thread reports back
 * through connected, failed or lost, passing itself. Those methods act only if that thread is
 * still the current one, so a thread replaced by connect or stop cannot report stale results. The
 * two thread fields are guarded by this object's monitor, and listener calls are made outside it.
 * Listener callbacks run on the worker threads. A listener set after connect misses any results
 * reported before it was set.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.neusoft.xikang.buddy.agent.spp.SppTools;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The classic Bluetooth link to the watch: an RFCOMM socket to the Serial Port Profile, opened on
 * a connect thread and read on a second thread. Results go to the OnReceiveListener:
 * connectSuccess, connectFail, connectLost, and onReceiver with the bytes of each message (cut at
 * SppTools.END, which is not passed on).
 */
public class BluetoothThreadManager {
	private static final String TAG = "BluetoothThreadManager";

	/** Serial Port Profile. */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Encoding of the text messages on the link. */
	public static final Charset CHARSET = Charset.forName("UTF-8");

	private final Context mContext;
	private OnReceiveListener mOnReceiveListener;
	/**
	 * The attempt in progress, or null. It is cleared when the attempt succeeds, fails or is
	 * cancelled.
	 */
	private ConnectThread mConnectThread;
	/**
	 * The open link, or null. stop() cancels it without clearing the field, so lost() still finds
	 * it current and reports connectLost.
	 */
	private ConnectedThread mConnectedThread;

	public BluetoothThreadManager(Context context) {
		mContext = context;
	}

	public void setOnReceiveListener(OnReceiveListener l) {
		mOnReceiveListener = l;
	}

	/**
	 * Drops any current link or attempt (without reporting it) and connects to the device.
	 * 
	 * @param secure true for an authenticated RFCOMM socket, false for an insecure one
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// cancelThreads clears both fields, so the old threads' later failed or lost calls find
		// themselves replaced and stay silent.
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
	}

	/**
	 * Sends the bytes on the open link; without one they are dropped.
	 */
	public void write(byte[] out) {
		ConnectedThread t;
		// The field is read under the lock but the write happens outside it, so a slow write does
		// not hold up connect or stop. A write to a link closed meanwhile fails inside
		// ConnectedThread.write and is only logged.
		synchronized (this) {
			t = mConnectedThread;
		}
		if (t != null) {
			t.write(out);
		}
	}

	/**
	 * Closes the link. A connected link then reports connectLost; a pending attempt is dropped.
	 */
	public synchronized void stop() {
		// The attempt field is cleared here, so its failed() call returns quietly. The link field
		// is kept so that the read thread's lost() call still matches.
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
		}
	}

	/**
	 * Closes everything and reports connectFail.
	 */
	public void connectionFailed() {
		// The listener is called after the lock is released, so connectFail may itself call
		// connect or stop.
		synchronized (this) {
			cancelThreads();
		}
		VEABuddyLogger.getInstance(mContext).debug(TAG, "connection failed");
		if (mOnReceiveListener != null) {
			mOnReceiveListener.connectFail();
		}
	}

	/**
	 * Callers hold the monitor. The link field is cleared before cancel, so the read thread's
	 * lost() sees a replacement and reports nothing.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			ConnectedThread t = mConnectedThread;
			mConnectedThread = null;
			t.cancel();
		}
	}

	/**
	 * Runs on the connect thread after socket.connect has returned.
	 */
	private void connected(ConnectThread from, BluetoothSocket socket,
			BluetoothDevice device) {
		ConnectedThread t;
		synchronized (this) {
			if (mConnectThread != from) {
				// connect() or stop() came in meanwhile
				close(socket);
				return;
			}
			mConnectThread = null;
			// getInputStream or getOutputStream can throw. The socket is then closed and the
			// attempt ends as connectFail.
			try {
				t = new ConnectedThread(socket);
			} catch (IOException e) {
				close(socket);
				t = null;
			}
			mConnectedThread = t;
		}
		if (t == null) {
			connectionFailed();
			return;
		}
		// reported before reading starts, so a loss is never reported ahead of the success
		if (mOnReceiveListener != null) {
			mOnReceiveListener.connectSuccess(device.getAddress());
		}
		t.start();
	}

	/**
	 * A replaced attempt returns quietly. The current one is cleared and reported as connectFail.
	 */
	private void failed(ConnectThread from) {
		synchronized (this) {
			if (mConnectThread != from) {
				return;
			}
			mConnectThread = null;
		}
		connectionFailed();
	}

	/**
	 * Only the current link reports connectLost. After cancelThreads, the field holds null or a
	 * newer thread, so an old read thread stays silent.
	 */
	private void lost(ConnectedThread from) {
		synchronized (this) {
			if (mConnectedThread != from) {
				return;
			}
			mConnectedThread = null;
		}
		VEABuddyLogger.getInstance(mContext).debug(TAG, "connection lost");
		if (mOnReceiveListener != null) {
			mOnReceiveListener.connectLost();
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * The socket is opened on its own thread because connect blocks until the device answers or
	 * the attempt fails.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private final boolean mSecure;
		/**
		 * volatile because cancel() reads it from another thread to close a socket whose connect
		 * is blocking.
		 */
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			super("BluetoothConnect");
			mDevice = device;
			mSecure = secure;
		}

		@Override
		public void run() {
			try {
				mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				// A cancel during connect closes the socket and makes connect throw. failed() then
				// finds this attempt replaced and reports nothing.
				mSocket.connect();
			} catch (IOException e) {
				VEABuddyLogger.getInstance(mContext).error(TAG, e);
				if (mSocket != null) {
					close(mSocket);
				}
				failed(this);
				return;
			}
			connected(this, mSocket, mDevice);
		}

		void cancel() {
			if (mSocket != null) {
				close(mSocket);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private final InputStream mInStream;
		private final OutputStream mOutStream;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			super("BluetoothRead");
			mSocket = socket;
			mInStream = socket.getInputStream();
			mOutStream = socket.getOutputStream();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			try {
				while (true) {
					int count = mInStream.read(buffer);
					// read returns -1 at end of stream. Throwing sends that case down the same
					// path as read errors, so both end in lost().
					if (count < 0) {
						throw new IOException("end of stream");
					}
					// Messages are framed across reads. For example, reads "AB" and then "C", END,
					// "D" deliver "ABC" once and keep "D" for the next message. Consecutive END
					// bytes deliver nothing, because empty messages are skipped.
					for (int i = 0; i < count; i++) {
						if (buffer[i] == SppTools.END) {
							if (message.size() > 0 && mOnReceiveListener != null) {
								// onReceiver runs on this read thread and gets a new array each
								// time. Reading waits until the listener returns.
								mOnReceiveListener.onReceiver(message.toByteArray());
							}
							message.reset();
						} else {
							message.write(buffer[i]);
						}
					}
				}
			} catch (IOException e) {
				VEABuddyLogger.getInstance(mContext).debug(TAG, "read ended: " + e.getMessage());
				close(mSocket);
				lost(this);
			}
		}

		/**
		 * Synchronized on the thread, so concurrent callers do not interleave bytes on the stream.
		 * A failed write is logged and does not end the link; only the read loop reports a loss.
		 */
		synchronized void write(byte[] out) {
			try {
				mOutStream.write(out);
				mOutStream.flush();
			} catch (IOException e) {
				VEABuddyLogger.getInstance(mContext).error(TAG, e);
			}
		}

		void cancel() {
			close(mSocket);
			// a closed socket ends a blocking read on a device; the interrupt does it where the
			// stream ignores the close
			interrupt();
		}
	}
}
