/*
 * Callbacks for received byte data and for connecting, failing to connect and losing a connection.
 */
package com.neusoft.xikang.buddy.agent.services;

public interface OnReceiveListener {
	void onReceiver(byte[] receiveData);
	public void connectSuccess(String deviceAddress);
	public void connectFail();
	public void connectLost();
}
