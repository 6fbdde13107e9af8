/*
 * Converts a music player's playback broadcast into a MUSIC.INFO event and sends it to the watch,
 * but only while the "music" setting is on and the watch is connected. The artist, album and track
 * extras each pass through Utils.getTitle, are joined into the content string and are also set on
 * the event's own fields, and the address is the stored "music_name" setting.
 */
package com.neusoft.xikang.buddy.agent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.neusoft.xikang.buddy.agent.utils.Utils;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MusicBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = "MusicBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connectFlag = CommManager.getInstance().isWatchConnected();
        // Either a disabled setting or a lost connection drops the broadcast without logging.
        if (SettingsState.getStateByKey(context, "music") && connectFlag) {
            VEABuddyLogger.getInstance(context).debug(TAG, "music broadcastReceiver");
            if (isPlaying(intent)) {
                VEABuddyLogger.getInstance(context).debug(
                        TAG, " AD: "
                                + SettingsState.getValueByKey(context, "music_name")
                                + " ; content : " + "artist:"
                                + intent.getStringExtra("artist") + " , "
                                + "album:" + intent.getStringExtra("album")
                                + " , " + "track:" + intent.getStringExtra("track"));
                /*
                 * content : Artist:” Artist” Album:” Album” Song:”Song”
                 */
                String artist = Utils.getInstance().getTitle(
                        intent.getStringExtra("artist"));
                String album = Utils.getInstance().getTitle(
                        intent.getStringExtra("album"));
                String track = Utils.getInstance().getTitle(
                        intent.getStringExtra("track"));
                // For artist A, album B and track C the content is "Artist:A Album:B Song:C".
                String content = "Artist:" + artist + " " + "Album:" + album
                        + " " + "Song:" + track;
                // The date is formatted here as yyyy-MM-dd HH:mm:ss rather than with
                // PhoneUtils.getCurrentDate as the call events are.
                Event e = new Event(context, "MUSIC.INFO",
                        SettingsState.getValueByKey(context,
                                "music_name"), new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss").format(new Date()),
                        content);
                e.setAlbum(album);
                e.setArtist(artist);
                e.setTrack(track);
                CommManager.getInstance().sendMessage(context, e);
            }
        }
    }

    /**
     * Returns true when the "status" extra equals "playing" or the boolean "playing" extra is
     * true; a broadcast with neither extra counts as not playing and sends nothing.
     */
    private boolean isPlaying(Intent intent) {
        // players report playback either as a "status" string or a "playing" flag
        return ((intent.hasExtra("status") && intent.getStringExtra("status").equals("playing")) || (intent
                .hasExtra("playing") && intent.getBooleanExtra("playing", false)));
    }
}
