/*
 * Runs as an accessibility service that watches notification-state changes. It extracts a title
 * and text from each notification and forwards them as Events through CommManager when a watch is
 * connected. onServiceConnected narrows the subscribed events to notification changes.
 * onAccessibilityEvent picks a branch by source package, gates it with either a settings flag or
 * the user's selected-app set, and calls getNotifacitionObject. That method reads the text from
 * the notification extras or by reflection over RemoteViews actions. When the service is destroyed
 * while this app is not in front, it posts a notification that leads to accessibility settings and
 * sends ASSIST.DOWN to a connected watch.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.utils.Logger;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.neusoft.xikang.buddy.agent.utils.Utils;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class NotificationWatcherService extends AccessibilityService {
	
	private final String TAG = "NotificationService";
	
	private static Uri smsUri = Uri.parse("content://sms/");
	
	/**
	 * Category codes that each branch of onAccessibilityEvent passes to getNotifacitionObject.
	 */
	private static int TYPE_MMS=0x01;
	private static int TYPE_CALENDER=0x02;
	private static int TYPE_GOOGLE_MAP=0x03;
	private static int TYPE_WECHAT = 0x04;
	private static int TYPE_TOPNEWS=0x05;
	private static int TYPE_SHOUSHOU=0x06;
	private static int TYPE_OHTER_APP=0x7fffffff;
	
	private String mMsgType = "none";
	/**
	 * True once setServiceInfo has been applied. onInterrupt sets it back to false so that the
	 * next connection applies the info again.
	 */
	private boolean isInit = false;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {

		super.onDestroy();
		Logger.d("lcz" , "NotificationWatcherService ondestory");
		// The warning is only posted when this app's own task is not on top. If the top task's
		// base activity belongs to this package, nothing is posted or sent.
		if(!(isCurrentApp())){
			
			NotificationManager nm = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Tapping the notification opens the accessibility settings screen, and auto-cancel
			// removes the notification after the tap.
			PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			Notification n = new Notification.Builder(getApplicationContext())
					.setTicker(getString(R.string.notifacation_off_ancillary))
					.setAutoCancel(true)
					.setContentTitle("XIKANGBuddy")
					.setContentText(getString(R.string.notifacation_open_ancillary))
					.setSmallIcon(R.drawable.ic_icon) 
					.setContentIntent(pintent).build();  
			n.defaults |= Notification.DEFAULT_VIBRATE; 
			// R.string.app_name also serves as the notification id, so a later post with the same
			// id replaces this one instead of stacking.
			nm.notify(R.string.app_name, n);
			
			// The watch is told only if it is connected right now; nothing is queued for later.
			if(CommManager.getInstance().isWatchConnected()){
				Event event = new Event(getApplicationContext(),
						"ASSIST.DOWN",
						"",
						PhoneUtils.getCurrentDate(), "");
				CommManager.getInstance().sendMessage(getApplicationContext(), event);
			}
		}
		
	}
	
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		Logger.d(TAG, "Inside onAccessibilityEvent");
		// Only notification-state events are handled; events of any other type pass through
		// without effect.
		if(event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			String packageName = event.getPackageName().toString();
			
			Logger.d(TAG, "packageName: " + packageName);
			// The set of package names the user selected. It gates the calendar branch and the
			// catch-all branch, while the branches for specific packages use their own boolean
			// flags, which default to true.
			HashSet<String> appSet = (HashSet<String>) SettingsState.getStringSet(getApplicationContext(), 
					"pkg_key", new HashSet<String>());
			Logger.d("BUDDY", "appSet: " + appSet);
			// Uses contains, so any package whose name includes "calendar" lands in this branch.
			// Each such package must still be listed in appSet to be forwarded.
			if(packageName.contains("calendar")){
				boolean isPassCalendarMessage = isSelectApp(appSet, packageName);
				if(isPassCalendarMessage){
					if(CommManager.getInstance().isWatchConnected()){
						Notification notification = (Notification)event.getParcelableData();
						NotificationObject no = getNotifacitionObject(notification,NotificationWatcherService.TYPE_CALENDER);
						
						String currentDate = PhoneUtils.getCurrentDate();
						
						// A notification whose title and text are both null or empty is logged and
						// dropped.
						if(!no.isEmpty()){
							Logger.d(TAG, "日历：CALENDER-" + no.getNotificationText() + " - " + no.getNotificationTitle() + " - " + currentDate);
							
							String title = no.getNotificationTitle();
							String message = no.getNotificationText();
							
							// The Event body joins the title and content as two labelled lines,
							// and the title and message are also set separately on the Event.
							Event resultEvent = new Event(getApplicationContext(),
									"CALENDER",
									"",
									currentDate, "Title: " + title + "\nContent: " + message);
							resultEvent.setTitle(title);
							resultEvent.setMessage(message);
							VEABuddyLogger.getInstance(getBaseContext()).debug(TAG, " calendar : title : " + no.getNotificationTitle() +" ; content" + no.getNotificationText());
							CommManager.getInstance().sendMessage(getApplicationContext(), resultEvent);
						} else {
							Logger.e(TAG, "receive empty Calendar message");
						}
					}
				}
			}else if(packageName.equals("com.xikang.android.slimcoach")){
				// Enabled unless its flag was turned off. Title and text pass through
				// Utils.getTitle and getContent before sending, while the calendar branch sends
				// them unchanged.
				boolean isPassShouShou = SettingsState.getStateByKeyDefault(getApplicationContext(), 
						"shoushou", true);
				if(isPassShouShou){
					if(CommManager.getInstance().isWatchConnected()){
						Notification notification = (Notification)event.getParcelableData();
						NotificationObject no = getNotifacitionObject(notification,NotificationWatcherService.TYPE_SHOUSHOU);
						
						String currentDate = PhoneUtils.getCurrentDate();
						
						if(!no.isEmpty()){
							String title = Utils.getInstance().getTitle(no.getNotificationTitle());
							String message = Utils.getInstance().getContent(no.getNotificationText());
							Event resultEvent = new Event(getApplicationContext(),
									"SHOUSHOU",
									"",
									currentDate, "Title: " + title + "\nContent: " + message);
							resultEvent.setTitle(title);
							resultEvent.setMessage(message);
							CommManager.getInstance().sendMessage(getApplicationContext(), resultEvent);
						} else {
							Logger.e(TAG, "receive empty shoushou message");
						}
					}
				}
			}
			else if (packageName.equals("com.tencent.mm")) {
				// Same flow as the branch above, with its own settings key and event type.
				boolean isPassWeixinMessage = SettingsState.getStateByKeyDefault(
						getApplicationContext(), "facebook", true);
				if (isPassWeixinMessage) {
					if(CommManager.getInstance().isWatchConnected()){
						Notification notification = (Notification)event.getParcelableData();
						NotificationObject no = getNotifacitionObject(notification,NotificationWatcherService.TYPE_WECHAT);
						
						String currentDate = PhoneUtils.getCurrentDate();
						
						if(!no.isEmpty()){
							String title = Utils.getInstance().getTitle(no.getNotificationTitle());
							String message = Utils.getInstance().getContent(no.getNotificationText());
							Event resultEvent = new Event(getApplicationContext(),
									"WECHAT",
									"",
									currentDate, "Title: " + title + "\nContent: " + message);
							VEABuddyLogger.getInstance(getBaseContext()).debug(TAG, "TYPE_WECHAT : title : " + no.getNotificationTitle() +" ; content"+no.getNotificationText());
							resultEvent.setTitle(title);
							resultEvent.setMessage(message);
							CommManager.getInstance().sendMessage(getApplicationContext(), resultEvent);
						} else {
							Logger.e(TAG, "receive empty wechat message");
						}
					}
				}
				
			}else if(packageName.contains("com.ss.android.article.news")){
				boolean isPassTopnewsMessage = SettingsState.getStateByKeyDefault(
						getApplicationContext(), "weibo", true);
				if (isPassTopnewsMessage) {
					if(CommManager.getInstance().isWatchConnected()){
						Notification notification = (Notification)event.getParcelableData();
						NotificationObject no = getNotifacitionObject(notification,NotificationWatcherService.TYPE_TOPNEWS);
						
						String currentDate = PhoneUtils.getCurrentDate();
						
						if(!no.isEmpty()){
							String title = Utils.getInstance().getTitle(no.getNotificationTitle());
							String message = Utils.getInstance().getContent(no.getNotificationText());
							Event resultEvent = new Event(getApplicationContext(),
									"TOPNEWS",
									"",
									currentDate, "Title: " + title + "\nContent: " + message);
							VEABuddyLogger.getInstance(getBaseContext()).debug(TAG, "TYPE_TOPNEWS : title : " + no.getNotificationTitle() +" ; content: "+no.getNotificationText());
							resultEvent.setTitle(title);
							resultEvent.setMessage(message);
							CommManager.getInstance().sendMessage(getApplicationContext(), resultEvent);
						} else {
							Logger.d(TAG, "receive empty topnews message");
						}
					}
				}
				
			}else{
				//other app
				Notification notification = (Notification)event.getParcelableData();
				NotificationObject no = getNotifacitionObject(notification,NotificationWatcherService.TYPE_OHTER_APP);
				boolean pass = isSelectApp(appSet,packageName);
				
				if (!no.isEmpty() && pass) {
					if(CommManager.getInstance().isWatchConnected()){
						String title = no.getNotificationTitle();
						String message = no.getNotificationText();
						
						String currentDate = PhoneUtils.getCurrentDate();
						// The body starts with the app's display name from Utils.getAppName. Title
						// and message are not set separately on this Event.
						Event resultEvent = new Event(getApplicationContext(),
								"NOTI",
								"",
								currentDate, "PackageName: " + Utils.getInstance().getAppName(getApplicationContext(), packageName) + "\nTitle: " + title + "\nContent: " + message);
						VEABuddyLogger.getInstance(getBaseContext()).debug(TAG, "Notification : title : " + title +" ; content"+message+" ; packagename: " + Utils.getInstance().getAppName(getApplicationContext(), packageName));
						CommManager.getInstance().sendMessage(getApplicationContext(), resultEvent);
					}
				}
			}
		}
		
	}
	
	@Override
	public void onInterrupt() {
	    isInit = false;
	}
	
	@Override
	public void onServiceConnected()
	{
	    Logger.d(TAG , "Service connected");
		
		if (!isInit) {
			AccessibilityServiceInfo info = new AccessibilityServiceInfo();
			// Subscribes to notification-state changes only. The notificationTimeout of 100L is
			// the minimum gap, in milliseconds, between two delivered events of the same type.
			info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
			info.notificationTimeout = 100L;
			this.setServiceInfo(info);
			isInit = true;
		}
	}
	
	/**
	 * Reads texts through reflection on the RemoteViews private "mActions" list, keeping values of
	 * actions whose type is 9 or 10, or from EXTRA_TITLE and EXTRA_TEXT when there are no views;
	 * category is not read. A null notification gives an empty
	 * object, and an exception gives whatever was filled in before it.
	 */
	public NotificationObject getNotifacitionObject(Notification notification,int category){
		
		NotificationObject no = new NotificationObject();
	    if(notification != null) {
	        RemoteViews views = null;
	        boolean isBig=true;
	        try {
	            // The expanded view is tried first. Any Throwable here, such as NoSuchFieldError
	            // on platforms without the field, leaves views null so the collapsed contentView
	            // is used next.
	            views = notification.bigContentView;
	        } catch (Throwable e) {
	        	VEABuddyLogger.getInstance().debug(TAG, "Notification get BigContentView NoSuchFieldError");
	        }
	        
	        if(views == null) {
	            views = notification.contentView;
	            // isBig records which view was read, because only the expanded view gets the
	            // separator split further down.
	            isBig=false;
	        }
	        if(views == null) {
	            // Since API 24 the title and text are in the extras, not in the views.
	            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
	            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	            no.setNotificationTitle(title == null ? null : title.toString());
	            no.setNotificationText(text == null ? null : text.toString());
	            no.setNotificationDTM(new Date());
	            return no;
	        }
	        
	        Class<?> viewsClass = views.getClass();
	        try {
	            Map<Integer, String> text =new HashMap<Integer, String>();
	            ArrayList<String> valueList = new ArrayList<String>();
	            
	            // 通过反射读取RemoteViews中的文本内容
	            Field[] outerFields = viewsClass.getDeclaredFields();
	            for (int i = 0; i < outerFields.length; i++) {
	                // Only the private field named mActions is read. Each of its elements is an
	                // action object whose value, type and view id are found by field name,
	                // accepting both the plain and the m-prefixed name.
	                if (!outerFields[i].getName().equals("mActions")) continue;

	                outerFields[i].setAccessible(true);
	                Logger.d(TAG, "xiaoyu - Name"+outerFields[i].getName());
	                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i]
	                        .get(views);
	                for (Object action : actions) {
	                    Field[] innerFields = action.getClass().getDeclaredFields();
	                    Object value = null;
	                    Integer type = null;
	                    Integer viewId = null;
	                    for (Field field : innerFields) {
	                        field.setAccessible(true);
	                        if (field.getName().equals("value") || field.getName().equals("mValue")) {
	                            value = field.get(action);
	                        } else if (field.getName().equals("type") || field.getName().equals("mType")) {
	                            type = field.getInt(action);
	                        } else if (field.getName().equals("viewId") || field.getName().equals("mViewId")) {
	                            viewId = field.getInt(action);
	                        }
	                    }
	                    // The superclass is scanned as well, because these fields may be declared
	                    // on the action's parent class. Values found there overwrite those found
	                    // on the class itself.
	                    Field[] innerFieldsInSuperParent = action.getClass().getSuperclass().getDeclaredFields();
	                    for (Field field : innerFieldsInSuperParent) {
	                        field.setAccessible(true);
	                        if (field.getName().equals("viewId") || field.getName().equals("mViewId")) {
	                            viewId=field.getInt(action);
	                        }else if(field.getName().equals("type") || field.getName().equals("mType")){
	                        	type=field.getInt(action);
	                        }else if(field.getName().equals("value") || field.getName().equals("mValue")){
	                        	value = field.get(action);
	                        }
	                    }
	                    
	                    // For a matching action, text keeps only the last value for each view id,
	                    // while valueList keeps every value in the order the actions appear.
	                    if (type != null && (type == 9 || type == 10)) {
	                        
	                        text.put(viewId, value.toString());
	                        valueList.add(value.toString());
	                    }
	                }
	                
	                // With no matching values the title and text stay null, so the caller's
	                // isEmpty check drops the object; the date is still set.
	                if(!valueList.isEmpty()){
	                	if(isBig){
		                	VEABuddyLogger.getInstance().debug(TAG, "is BigContent");
		                	String temp=valueList.get(0);
		                	
		                	// indexOf > 0 means a separator at position 0 does not split. For
		                	// example, "Ann" + U+2007 + "Hi there" gives the title "Ann" and the
		                	// text "Hi there".
		                	if(temp.indexOf("\u2007")>0){
		                		String notificationTitle=temp.substring(0,temp.indexOf("\u2007"));
		                		String notificationText=temp.substring(temp.indexOf("\u2007")+1);
		                		no.setNotificationTitle(notificationTitle);
				                no.setNotificationText(notificationText);
		                	}else{
		                		// Without a separator, the first value becomes the title and the
		                		// longest of the later values becomes the text.
		                		no.setNotificationTitle(temp);
				                no.setNotificationText(this.getMaxLengthString(valueList));
		                	}
			                
			                
		                }else{
		                	 no.setNotificationTitle(valueList.get(0));
			                 no.setNotificationText(this.getMaxLengthString(valueList));
		                }
	                }
	               
	                no.setNotificationDTM(new Date());
	                // Ends the field scan once mActions has been handled, since a class declares
	                // at most one field with a given name.
	                break;
	            
	            }
	        }catch(Exception e) {
	        	   VEABuddyLogger.getInstance(getApplicationContext()).error(TAG, e);
	            e.printStackTrace();
	        }
	    }

	    return no;

	}

	/**
	 * Returns the map value with the most bytes in the platform default charset, skipping null
	 * values. On a tie the first value iterated wins, and HashMap does not fix that order; an
	 * empty map gives an empty string.
	 */
	public String getNoticationContent(Map<Integer, String> map) {	
	    String ret = "";
	    String temp = "";
	    int intMaxLength=0;
	    for(Iterator<Integer> i =map.keySet().iterator();i.hasNext();){
	    	temp=map.get(i.next());
	    	if(temp!=null){
		    	int tempLength=temp.getBytes().length;
		    	if(tempLength>intMaxLength){
		    		ret=temp;
		    		intMaxLength=tempLength;
		    	}
	    	}
	    	
	    }

	    return ret;
	}

	
	// 判断本应用是否在前台
	private boolean isCurrentApp() {
		String packageName=this.getPackageName();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(1);
		boolean isAppInFront = false;
		if(appTask!=null&&appTask.size()>0){
			Logger.d("lcz", appTask.get(0).baseActivity.toString());
			// A substring test on the base activity's component string, so it is true whenever
			// that text contains this app's package name.
			if (appTask.get(0).baseActivity.toString().contains(packageName)) {
				isAppInFront = true;
			}
		}
		return isAppInFront;
	}
	
	
 /**
  * Returns true only if Integer.parseInt accepts the string. Null, blank, non-numeric and
  * out-of-range input all give false.
  */
 public boolean isInteger(String str){
    	boolean parsed=false;
    	try{
    		Integer.parseInt(str);
    		parsed=true;
    	}catch(Exception ex){
    		
    	}
    	return parsed;
    	
    }
    /**
     * Holds one notification's extracted title and text and the time they were read.
     * getNotifacitionObject fills it, and onAccessibilityEvent reads it.
     */
    public class NotificationObject{
		
		private int primaryKey;
		private String noficationTitle;
		private String notificationText;
		private Date notificationDTM;
		private String notificationPackge;
		
		public NotificationObject(){
			
		}
		
		public NotificationObject(int primaryKey,String noficationPackage,String notificationText,Date notificationDTM){
			this.primaryKey=primaryKey;
			this.noficationTitle=noficationPackage;
			this.notificationText=notificationText;
			this.notificationDTM=notificationDTM;
		}
		

		public int getPrimaryKey() {
			return primaryKey;
		}

		public void setPrimaryKey(int primaryKey) {
			this.primaryKey = primaryKey;
		}

		public String getNotificationTitle() {
			return noficationTitle;
		}

		public void setNotificationTitle(String noficationTitle) {
			this.noficationTitle = noficationTitle;
		}

		public String getNotificationText() {
			return notificationText;
		}

		public void setNotificationText(String notificationText) {
			this.notificationText = notificationText;
		}

		public Date getNotificationDTM() {
			return notificationDTM;
		}

		public void setNotificationDTM(Date notificationDTM) {
			this.notificationDTM = notificationDTM;
		}
		public String getNofificationPackge() {
			return notificationPackge;
		}

		public void setNotificationPackge(String packageName) {
			this.notificationPackge = packageName;
		}
		@SuppressLint("NewApi")
		public boolean isEmpty(){
			return (noficationTitle==null||noficationTitle.isEmpty())&&(notificationText==null||notificationText.isEmpty());
		}
	}
	
	
	/**
	 * Returns the longest string after index 0, which is skipped because the caller already uses
	 * it as the title. For example, ["Ann", "ok", "Hello"] gives "Hello", a one-element list gives
	 * "", and on a tie the earlier string is kept.
	 */
	private String getMaxLengthString(ArrayList<String> valueList){
		String ret = "";
		if(valueList.size()>1){
			int intMaxLength=0;
		    for(int i=1;i<valueList.size();i++){
		    	String temp=valueList.get(i);
		    	int tempLength=temp.length();
		    	if(tempLength>intMaxLength){
		    		ret=temp;
		    		intMaxLength=tempLength;
		    	}
		    }
		}
		
	    return ret;
	}
	
	private boolean isSelectApp(HashSet<String> keys, String packageName) {
		// Exact match on the package name, so the calendar branch, whose routing test used
		// contains, still needs the exact name in the set.
		return keys.contains(packageName);
	}

	
}
