/*
 * Turns the phone's outgoing-call and call-state broadcasts into call events sent to the watch
 * through CommManager, and offers methods to end or answer a call. Static fields carry the ringing
 * number, whether the call is incoming, and the last RINGING or OFFHOOK state from one broadcast
 * to the next, so the IDLE broadcast can tell a missed call from an answered one and an outgoing
 * call from an incoming one. Events go out only while the watch is connected. endTelephone reaches
 * the telephony binder through a helper or reflection, and answerRingingCallWithBroadcast fakes
 * headset hook presses.
 */
package com.neusoft.xikang.buddy.agent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class CellBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CellBroadcastReceiver";
    /**
     * These are static so the ringing number, direction, state and INCALL timer survive until the
     * later OFFHOOK and IDLE broadcasts, whichever receiver instance takes them.
     */
    private static boolean incomingFlag = false;
    private static String incoming_number = null;
    private static int phoneState = -1;
    private static Timer timer;
    /**
     * Cached per receiver instance by endTelephone and reused on later calls to it on the same
     * instance.
     */
    private ITelephony mITelephony;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The outgoing-call broadcast clears incomingFlag before the phone goes OFFHOOK, so the
        // later OFFHOOK and IDLE broadcasts take their outgoing branches; the dialed number is
        // only logged.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            incomingFlag = false;
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            VEABuddyLogger.getInstance().debug(TAG, "call OUT:" + phoneNumber);
        } else {
            // Any other action is handled by reading the current call state from TelephonyManager
            // rather than from the intent, so the branch follows the phone's state at delivery
            // time.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingFlag = true; // 标识前来电话
                    phoneState = TelephonyManager.CALL_STATE_RINGING;
                    incoming_number = intent.getStringExtra("incoming_number");
                    VEABuddyLogger.getInstance().debug(TAG, "RINGING :" + incoming_number);
                    String name;
                    // A null extra becomes "unknown", used as both address and content; otherwise
                    // the contact name is looked up and the number itself stands in when no name
                    // is found.
                    if (incoming_number == null) {
                        name = incoming_number = "unknown";
                    } else {
                        name = PhoneUtils.getContactName(context, incoming_number);
                        if (name == null || "".equals(name)) {
                            name = incoming_number;
                        }
                    }
                    // Content carries the display name and address the number, so isEmpty can only
                    // be true when the number extra is an empty string; creating the Event
                    // advances the shared id counter even when it is not sent.
                    Event e = new Event(context, "INCOMINGCALL",
                            incoming_number, PhoneUtils.getCurrentDate(),
                            name);
                    if (!e.isEmpty() && CommManager.getInstance().isWatchConnected()) {
                        CommManager.getInstance().sendMessage(context, e);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneState = TelephonyManager.CALL_STATE_OFFHOOK;
                    // An OFFHOOK after RINGING, with no outgoing broadcast since, means the
                    // incoming call was answered; INCALL then carries the number in its content.
                    if (incomingFlag) {
                        VEABuddyLogger.getInstance().debug(TAG,
                                "incoming ACCEPT :" + incoming_number);
                        if (CommManager.getInstance().isWatchConnected()) {
                            Event inCall = new Event(context, "INCALL",
                                    "", PhoneUtils.getCurrentDate(), incoming_number);
                            CommManager.getInstance().sendMessage(context, inCall);
                        }
                    } else {
                        VEABuddyLogger.getInstance().debug(TAG, "outgoning offhook");
                        // For an outgoing call the INCALL event is delayed 3000 ms on a Timer
                        // thread; keeping the Timer static lets the IDLE branch cancel it, so a
                        // call ended within three seconds never reports INCALL after its ENDCALL.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The connection is checked when the task runs, not when it is
                                // scheduled.
                                if (CommManager.getInstance().isWatchConnected()) {
                                    Event e = new Event(context,
                                            "INCALL", "",
                                            PhoneUtils.getCurrentDate(), "");
                                    CommManager.getInstance().sendMessage(context, e);
                                }
                            }
                        }, 3000);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (incomingFlag) {
                        VEABuddyLogger.getInstance().debug(TAG, "incoming IDLE");
                        // phoneState still holds RINGING or OFFHOOK from earlier broadcasts, since
                        // this branch does not set it: RINGING means the call was never picked up,
                        // so ENDCALL is followed by MISSEDCALL; OFFHOOK means it was answered, so
                        // only ENDCALL is sent.
                        if (phoneState == TelephonyManager.CALL_STATE_RINGING) {
                            if (CommManager.getInstance().isWatchConnected()) {
                                Event endCall = new Event(context,
                                        "ENDCALL", "",
                                        PhoneUtils.getCurrentDate(),
                                        incoming_number);
                                CommManager.getInstance().sendMessage(context, endCall);
                                Event missedCall = new Event(context,
                                        "MISSEDCALL", "",
                                        PhoneUtils.getCurrentDate(),
                                        incoming_number);
                                CommManager.getInstance().sendMessage(context, missedCall);
                            }

                        } else if (phoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
                            if (CommManager.getInstance().isWatchConnected()) {
                                Event endCall = new Event(context,
                                        "ENDCALL", "",
                                        PhoneUtils.getCurrentDate(),
                                        incoming_number);
                                CommManager.getInstance().sendMessage(context, endCall);
                            }
                        }
                    } else {
                        // An outgoing call ends with ENDCALL and empty content, and any INCALL
                        // still waiting on the timer is discarded; timer is null only if no
                        // outgoing OFFHOOK has been seen in this process.
                        VEABuddyLogger.getInstance().debug(TAG, "outgoing IDEL");
                        if (CommManager.getInstance().isWatchConnected()) {
                            Event endCall = new Event(context, "ENDCALL",
                                    "", PhoneUtils.getCurrentDate(), "");
                            CommManager.getInstance().sendMessage(context, endCall);
                        }
                        if (timer != null)
                            timer.cancel();
                    }
                    break;
            }
        }
    }

    /**
     * 挂断电话
     */
    public void endTelephone(Context context) {
        // Ends the current call through the ITelephony binder, obtaining it once and caching it in
        // mITelephony. It first tries PhoneUtils.getITelephony; if that leaves the field null, it
        // calls TelephonyManager's non-public getITelephony by reflection. Failures to obtain the
        // binder are logged and leave the call untouched; a RemoteException from the first endCall
        // or a NoSuchMethodError reaches the outer catch and is logged.
        try {
            if (context != null) {
                if (mITelephony == null) {
                    VEABuddyLogger.getInstance(context).debug(TAG, "mITelephony is null 1");
                    TelephonyManager telephony = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        mITelephony = PhoneUtils.getITelephony(telephony);
                        VEABuddyLogger.getInstance(context).debug(TAG,
                                "create PhoneUtils.getITelephony(telephony)");
                    } catch (Exception e) {
                        VEABuddyLogger.getInstance(context).error(
                                TAG, "PhoneUtils.getITelephony exception : "
                                        + e.getMessage());
                        e.printStackTrace();
                    }
                }
                if (mITelephony != null) {
                    VEABuddyLogger.getInstance(context).debug(TAG, "mITelephony.endCall() 1");
                    mITelephony.endCall();
                } else {
                    // Reached only when the helper above failed or returned null.
                    VEABuddyLogger.getInstance(context).debug(TAG, "mITelephony is null 2");
                    TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    Class<?> c; // 获取TelephonyManager类
                    Method getITelephonyMethod;
                    try {
                        c = TelephonyManager.class;
                        getITelephonyMethod = c
                                .getDeclaredMethod("getITelephony", (Class[]) null); // 获取声明的方法
                        // getDeclaredMethod finds the method even though it is not public, and
                        // setAccessible is needed before invoke can call it.
                        getITelephonyMethod.setAccessible(true);
                        mITelephony = (ITelephony) getITelephonyMethod
                                .invoke(telephonyMgr, (Object[]) null); // 获取实例化
                        VEABuddyLogger.getInstance(context).debug(TAG,
                                "create (ITelephony) getITelephonyMethod.invoke");
                    } catch (Exception e) {
                        VEABuddyLogger.getInstance(context).error(
                                TAG, "getITelephonyMethod.invoke exception : "
                                        + e.getMessage());
                        e.printStackTrace();
                    }
                    try {
                        VEABuddyLogger.getInstance(context).debug(TAG,
                                "mITelephony.endCall() 2");
                        // If reflection also failed the field is still null and no call is ended.
                        if (mITelephony != null) {
                            mITelephony.endCall();
                        }
                    } catch (RemoteException e) {
                        VEABuddyLogger.getInstance(context).error(
                                TAG, "mITelephony.endCall() Exception : "
                                        + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else {
                VEABuddyLogger.getInstance(context).debug(TAG, "mContext is null");
            }
        } catch (RemoteException | NoSuchMethodError e) {
            VEABuddyLogger.getInstance(context).error(TAG,
                    "RemoteException " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 答电话
     */
    public void answerRingingCallWithBroadcast(Context context) {
        // Answers a ringing call by sending ordered MEDIA_BUTTON broadcasts with the headset hook
        // key, choosing one of three ways: with a wired headset plugged in, or on API 15 and later
        // except one listed device model, a single key-up event; otherwise a full fake headset
        // session of plug, key down, key up and unplug.
        VEABuddyLogger.getInstance(context).debug(TAG,
                "answerRingingCallWithBroadcast  start");
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Compared below to exclude one device model from the key-up-only path.
        String model = android.os.Build.MODEL; // 获取手机型号

        if (audioManager.isWiredHeadsetOn()) {
            VEABuddyLogger.getInstance(context).debug(TAG,
                    "audioManager.isWiredHeadsetOn() is true");

            // press the headset hook button
            Intent meidaButtonIntent = new Intent(
                    Intent.ACTION_MEDIA_BUTTON);
            // Only a key-up event is sent in this path.
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            meidaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            VEABuddyLogger.getInstance(context).debug(TAG,
                    "meidaButtonIntent = " + meidaButtonIntent.getAction());
            // Sent with no receiver permission, so any receiver of MEDIA_BUTTON may get it.
            context.sendOrderedBroadcast(meidaButtonIntent, null);
        } else {
            VEABuddyLogger.getInstance(context).debug(TAG,
                    "audioManager.isWiredHeadsetOn() is false");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                    && !model.equals("HTC Sensation XE with Beats Audio")) {
                VEABuddyLogger.getInstance(context).debug(TAG,
                        "android.os.Build.VERSION.SDK_INT >= 15");
                Intent meidaButtonIntent = new Intent(
                        Intent.ACTION_MEDIA_BUTTON);
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                VEABuddyLogger.getInstance(context).debug(
                        TAG, "sdk > 15 : meidaButtonIntent =" + meidaButtonIntent.getAction());
                meidaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendOrderedBroadcast(meidaButtonIntent, null);
            } else {
                VEABuddyLogger.getInstance(context).debug(TAG,
                        "android.os.Build.VERSION.SDK_INT < 15");
                // simulate plugging a headset, pressing its button, then unplugging it
                // The plug broadcast must come before the key events, so the hook press is seen
                // while a headset appears connected. The extras follow HEADSET_PLUG: state 1 means
                // plugged, and microphone 1 means it has a mic.
                Intent plugIntent = new Intent("android.intent.action.HEADSET_PLUG");
                // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
                // runtime, so manifest-declared receivers are not started by the fake plug.
                plugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                plugIntent.putExtra("state", 1);
                plugIntent.putExtra("microphone", 1);
                plugIntent.putExtra("name", "Headset");

                // This broadcast and the three after it reach only receivers holding the
                // CALL_PRIVILEGED permission.
                VEABuddyLogger.getInstance(context).debug(TAG,
                        "sdk<15 : plugIntent = " + plugIntent.getAction());
                // 发送有序广播
                context.sendOrderedBroadcast(plugIntent,
                        "android.permission.CALL_PRIVILEGED");

                Intent pressIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                // A key down followed by a key up makes one complete hook press, sent between plug
                // and unplug.
                KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_HEADSETHOOK);

                pressIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);

                VEABuddyLogger.getInstance(context).debug(TAG,
                        "sdk<15 : pressIntent = " + pressIntent.getAction());
                // 发送有序广播
                context.sendOrderedBroadcast(pressIntent,
                        "android.permission.CALL_PRIVILEGED");

                Intent releaseIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                releaseIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                VEABuddyLogger.getInstance(context).debug(TAG,
                        "sdk<15 : releaseIntent = " + releaseIntent.getAction());
                // 发送有序广播
                context.sendOrderedBroadcast(releaseIntent,
                        "android.permission.CALL_PRIVILEGED");

                // The unplug, state 0, comes last to undo the simulated plug.
                Intent unplugIntent = new Intent("android.intent.action.HEADSET_PLUG");
                unplugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                unplugIntent.putExtra("state", 0);
                unplugIntent.putExtra("microphone", 1);
                unplugIntent.putExtra("name", "Headset");

                VEABuddyLogger.getInstance(context).debug(TAG,
                        "sdk<15 : unplugIntent = " + unplugIntent.getAction());
                // 发送有序广播
                context.sendOrderedBroadcast(unplugIntent,
                        "android.permission.CALL_PRIVILEGED");
            }
        }

    }

}
