/*
 * Holds one phone notification, such as an SMS, a call state or the playing track, to be passed to
 * the watch, plus int codes for request and response packets. Each event carries a type string,
 * address, date and content, with optional title, message and music fields. Building one with a
 * Context takes the next id from a counter kept in shared preferences, and that id alone decides
 * equality and hash code. The watch asks for a single value by a byte field id, which
 * getValueByBLE maps onto the stored fields.
 */
package com.neusoft.xikang.buddy.agent.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;

import java.util.Date;

/**
 * This class saves incoming SMS, missed calls and so on.
 * 
 */
public class Event {
    /**
     * Getters for address, content, type, date, title and message turn null into an empty string;
     * artist, album and track are returned as stored and may be null.
     */
    private String address;
    private String content;
    private String type;
    private String date;
    private String title;
    private String message;
    private String artist;
    private String album;
    private String track;
    private int id;

    public static final String TITLE = "Title: ";
    public static final String CONTENT = "Content: ";

    /**
     * Request codes run 0 to 11 and response codes 12 to 25, each value distinct.
     */
    public static final int TYPE_REQUEST_DELALLREMIND = 0; // 删除所有闹钟的包
    public static final int TYPE_REQUEST_DELSYNCREMIND = 1; // 删除所有同步休眠闹钟的包
    public static final int TYPE_REQUEST_BATTERYINFO = 2; // 获取手环设备电池电量
    public static final int TYPE_REQUEST_DEVICEINFO = 3; // 请求手环硬件固件信息包
    public static final int TYPE_REQUEST_PERSONINFO = 4; // 查询手环用户属性包
    public static final int TYPE_REQUEST_SLEEPINFO = 5; // 获取睡眠数据包
    public static final int TYPE_REQUEST_SPORTMINUTE = 6; // 计步的每分钟数据包
    public static final int TYPE_REQUEST_SPORTTOTAL = 7; // 统计计步的每分钟数据包
    public static final int TYPE_REQUEST_SYNCPERSONINFO = 8; // 同步用户身体信息包
    public static final int TYPE_REQUEST_SYNCTARGET = 9; // 同步手环的运动目标包
    public static final int TYPE_REQUEST_SYNCTIME = 10; // 同步时间包
    public static final int TYPE_REQUEST_SYNCREMIND = 11; // 同步休眠闹钟包

    // 以下是响应包类型
    public static final int TYPE_RESPONSE_PERSON_INFP = 12; // 同步个人信息
    public static final int TYPE_RESPONSE_TOTAL_SPORT = 13; // 运动信息的总结信息
    public static final int TYPE_RESPONSE_SPORTMINUTE = 14;
    public static final int TYPE_RESPONSE_SPORTTOTAL = 15; // 运动数据
    public static final int TYPE_RESPONSE_BATTERYINFO = 16; // 电池电量
    public static final int TYPE_RESPONSE_PERSONINFO = 17; // 人体信息
    public static final int TYPE_RESPONSE_SYNCTIME = 18; // 同步时间
    public static final int TYPE_RESPONSE_SYNCTARGET = 19; // 同步目标
    public static final int TYPE_RESPONSE_SYNCREMIND = 20; // 同步休眠闹钟
    public static final int TYPE_RESPONSE_DELREMIND = 21;// 删除同步休眠闹钟
    public static final int TYPE_RESPONSE_FAILEDREMIND = 22;
    public static final int TYPE_RESPONSE_SLEEPINFO = 23; // 睡眠数据
    public static final int TYPE_RESPONSE_SLEEPTOTALINFO = 24; // 总睡眠数据
    public static final int TYPE_RESPONSE_DELALLREMIND = 25; // 删除所有闹钟

    /**
     * Takes its id from the persisted counter, so each call of this constructor writes shared
     * preferences once.
     */
    public Event(Context ctx, String type, String address, String date,
            String content) {
        this.type = type;
        this.date = date;
        this.address = address;
        this.content = content;
        setId(ctx);
    }

    /**
     * Uses the given id as is and leaves the persisted counter untouched.
     */
    public Event(String type, String address, String date, String content,
            int id) {
        this.type = type;
        this.date = date;
        this.address = address;
        this.content = content;
        this.id = id;

    }

    public String getAddress() {
        return ((address == null) ? "" : address);
    }

    public String getContent() {
        return ((content == null) ? "" : content);
    }

    public String getType() {
        return ((type == null) ? "" : type);
    }

    public String getDate() {
        return ((date == null) ? "" : date);
    }

    /**
     * This function is for checking if the event object is empty not.
     * @return true if it is empty. otherwise, return false.
     */
    public boolean isEmpty() {
        // Only address and content count: an event with a type, date or title but a null or empty
        // address and content still reports empty.
        return ((address == null || address.isEmpty())
                && (content == null || content.isEmpty()));
    }

    public String getTitle() {
        return ((title == null) ? "" : title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return ((message == null) ? "" : message);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public int getId() {
        return id;
    }

    /**
     * Reads the value under key "id" in the "agent" preferences, defaulting to 1, uses it as this
     * id and stores the next one, so ids cycle through 1 to 999. Example: a stored 999 becomes
     * this id, then 999 + 1 = 1000 is not below 1000, so 1 is stored.
     */
    private void setId(Context ctx) {

        SharedPreferences sp = ctx.getSharedPreferences("agent", Context.MODE_PRIVATE);
        id = sp.getInt("id", 1);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("id", (id + 1 < 1000) ? id + 1 : 1);
        // commit writes synchronously, so the next Event built sees the advanced value.
        edit.commit();

    }

    // field is the BLE field id requested by the watch
    public String getValueByBLE(byte field) {
        // Unknown ids fall through the switch and return this empty string; the cases read the raw
        // fields, so an unset title, message or music field comes back as null rather than empty.
        String value = "";

        switch (field) {
            case 1:
                value = address;
                break;
            // Ids 2 and 6 both yield the content.
            case 2:
            case 6:
                value = content;
                break;
            case 3:
                value = title;
                break;
            case 4:
                value = message;
                break;
            case 5:
                // Id 5 returns the current time, not the stored date.
                value = PhoneUtils.getBLEDateFormat().format(new Date());
                break;
            case 7:
                value = track;
                break;
            case 8:
                value = artist;
                break;
            case 9:
                value = album;
                break;
        }

        return value;

    }

    @Override
    public boolean equals(Object o) {
        // Events are equal when their ids match, whatever their content; a non-Event or null falls
        // to Object.equals, which returns false because only this same object could match.
        if (o instanceof Event) {
            return id == ((Event) o).getId();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Returns the id so that events equal by id share a hash code.
        return id;
    }
}
