package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Compile-time declaration of the host's hidden telephony interface, with only the member this
 * app calls (CellBroadcastReceiver.endTelephone). The build compiles against this file and then
 * deletes its class file (pom.xml removes the build output's com/android), so at run time the host's
 * own interface is loaded. Android 15's interface has no endCall(), so hanging up through it
 * cannot complete there.
 */
public interface ITelephony {

	/** Hangs up the current call. */
	boolean endCall() throws RemoteException;
}
