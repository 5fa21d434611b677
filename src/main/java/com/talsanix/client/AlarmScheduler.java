package com.talsanix.client;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Date;

/**
 * Schedules the timer, login, report and enable alarms of the SDK
 */
public final class AlarmScheduler {
	/**
	 * Login alarms must use this same request code for a later call to replace or cancel them.
	 */
	private static final int LOGIN_REQUEST_CODE = 100;
	/**
	 * Holds the action of the last scheduleActionAlarm call, which is the only one that can be
	 * cancelled later.
	 */
	private String lastAlarmAction;
	private int intervalMillis;
	private long lastCheckTime;
	private long lastReportTime;
	private boolean forceWakeup;
	private boolean useWindowAlarms;
	
	private Context context;
	private AlarmManager alarmManager;
	
	private static AlarmScheduler instance = null;
	
	@TargetApi(19)
	private AlarmScheduler(Context context) {
		// The default interval is five minutes, 300000 ms.
		intervalMillis = 5 * 60 * 1000;
		lastCheckTime = 0;
		lastReportTime = 0;
		forceWakeup = false;
		useWindowAlarms = false;
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		this.context = context;
		// setWindow exists from API 19 on. Below that, the timer uses set together with a backup
		// alarm.
		if (Build.VERSION.SDK_INT >= 19) {
			useWindowAlarms = true;
		}
	}
	
	private long getTimeSinceLastCheck() {
		return System.currentTimeMillis() - lastCheckTime;
	}
	
	/**
	 * Only the context of the first call is kept. Later contexts are ignored until reset.
	 */
	public static AlarmScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new AlarmScheduler(context);
		}
		return instance;
	}
	
	/**
	 * The alarms are cancelled while the old instance still holds its context, so the next
	 * getInstance starts with none pending.
	 */
	public static void reset() {
		if (instance != null) {
			instance.cancelAllAlarms();
		}
		instance = null;
	}
	
	/**
	 * Request code 0 is the main timer and 1 is the backup. With FLAG_UPDATE_CURRENT, a second
	 * call with the same code replaces the pending alarm instead of adding another.
	 */
	private PendingIntent createAlarmIntent(int requestCode) {
		Intent intent = new Intent(context, PlacerReceiver.class);
        intent.setAction("com.talsanix.action.TIMER_TRIGGER");
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private void scheduleAlarm() {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		// Try to use the geolocation enabled flag
		if (MonitorConfiguration.getInstance().isGeoDataEnabled()) {
			long start = System.currentTimeMillis();
			PendingIntent alarmIntent = createAlarmIntent(0);
			long ts = System.currentTimeMillis() - start;

			int alarmType = AlarmManager.ELAPSED_REALTIME;
			long timeSinceLastCheck = System.currentTimeMillis() - lastCheckTime;
			// Wake the device when more than 305000 ms (the interval plus 5 s) have passed since
			// the last check, or when forced. With lastCheckTime still 0, this always holds.
			if (timeSinceLastCheck > intervalMillis + 5000 || forceWakeup) {
				alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			}
			long ts2 = System.currentTimeMillis();
			if (useWindowAlarms) {
				// Window alarms always wake the device and fire between 4 and 7 minutes from now.
				// alarmType and intervalMillis do not apply on this path.
				int wndStart = 4 * 60 * 1000;
				int wndEnd = 3 * 60 * 1000;
				alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wndStart, wndEnd, alarmIntent);
			} else {
				alarmManager.set(alarmType, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
				ts2 = System.currentTimeMillis() - ts2;
				// Set up an additional wakeup alarm in case it goes off before device is awake
				if (alarmType == AlarmManager.ELAPSED_REALTIME) {
					PendingIntent wakeupIntent = createAlarmIntent(1);
					// With the default interval, the backup fires at 25 minutes.
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis * 5, wakeupIntent);
				}							
			}
			PlacerLogger.d("Alarms were set. alarmType=" + (alarmType==AlarmManager.ELAPSED_REALTIME ? "RealTime" : "Wakeup") + " ts= " + ts + " ts2=" + ts2);
	
		} else {
			PendingIntent alarmIntent = createAlarmIntent(0);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);			
		}
	}
	
	@SuppressWarnings("unused")
	private void scheduleFallbackAlarm() {
		PendingIntent alarmIntent = createAlarmIntent(0);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
	}
	
	@SuppressWarnings("unused")
	@TargetApi(19)
	private void scheduleWindowedAlarm() {
		long start = System.currentTimeMillis();
		PendingIntent alarmIntent = createAlarmIntent(0);
		long ts = System.currentTimeMillis() - start;

		int alarmType = AlarmManager.ELAPSED_REALTIME;
		long timeSinceLastCheck = System.currentTimeMillis() - lastCheckTime;
		if (timeSinceLastCheck > intervalMillis + 5000 || forceWakeup) {
			alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		}
		long ts2 = System.currentTimeMillis();
		if (useWindowAlarms) {
			int wndStart = 4 * 60 * 1000;
			int wndEnd = 3 * 60 * 1000;
			alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wndStart, wndEnd, alarmIntent);
		} else {
			alarmManager.set(alarmType, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
			ts2 = System.currentTimeMillis() - ts2;
			// Set up an additional wakeup alarm in case it goes off before device is awake
			if (alarmType == AlarmManager.ELAPSED_REALTIME) {
				PendingIntent wakeupIntent = createAlarmIntent(1);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis * 5, wakeupIntent);
			}
		}
		PlacerLogger.d("Alarms were set. alarmType=" + (alarmType==AlarmManager.ELAPSED_REALTIME ? "RealTime" : "Wakeup") + " ts= " + ts + " ts2=" + ts2);
	}

	private void scheduleLoginAlarm() {
		// The default delay is 23 hours.
		scheduleLoginAlarm(23 * 60 * 60 * 1000L);
	}
	
	
	
	/**
	 * The backup on code 1 is only scheduled when window alarms are off, so it is only cancelled
	 * then.
	 */
	private void cancelAlarms() {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		alarmManager.cancel(createAlarmIntent(0));
		if (!useWindowAlarms) {
			alarmManager.cancel(createAlarmIntent(1));
		}
	}

	private void cancelAllAlarms() {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		alarmManager.cancel(createAlarmIntent(0));
		if (!useWindowAlarms) {
			alarmManager.cancel(createAlarmIntent(1));
		}
		// The intent must match the one built in scheduleActionAlarm, request code 0 included, or
		// the cancel has no effect.
		if (!TextUtils.isEmpty(lastAlarmAction)) {
			Intent intent = new Intent(context, PlacerReceiver.class);
			intent.setAction(lastAlarmAction);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(alarmIntent);
		}
		{
			Intent intent = new Intent(context, PlacerService.class);
			intent.setAction("com.talsanix.action.LOGIN");
			PendingIntent alarmIntent = PendingIntent.getService(context, LOGIN_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(alarmIntent);
		}
	}

	/**
	 * time is a delay in ms from now on the elapsed-realtime clock. Calling again with the same
	 * action replaces the earlier alarm.
	 */
	public final void scheduleActionAlarm(long time, String action) {
		Intent intent = new Intent(context, PlacerReceiver.class);
		intent.setAction(action);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, alarmIntent);
		lastAlarmAction = action;
	}

	@TargetApi(19)
	public final void scheduleLoginAlarm(Long millis) {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		Intent loginIntent = new Intent(context, PlacerService.class);
		loginIntent.setAction("com.talsanix.action.LOGIN");
		PendingIntent loginPendingIntent = PendingIntent.getService(context, LOGIN_REQUEST_CODE, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Date loginDate = new Date(System.currentTimeMillis() + millis);

		if (useWindowAlarms) {
			long WINDOW_TIME = 1200000; // 20min
			// The window ends at millis. For 23 h, it runs from 22 h 40 min to 23 h.
			long windowStartTime = millis - WINDOW_TIME;
			// A delay under 20 minutes would put the window start in the past. It then runs from
			// millis + 2 min to millis + 22 min instead.
			if (windowStartTime < 0) {
				windowStartTime = millis + 120000; // 2min
			}


			alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + windowStartTime,
					WINDOW_TIME, loginPendingIntent);

			PlacerLogger.d("Login alarm window starts at:" + loginDate);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, loginPendingIntent);
			PlacerLogger.d("Login alarm window is at:" + loginDate);
		}


	}

	public final void setForceWakeup(boolean forceWakeup) {
		this.forceWakeup = forceWakeup;
	}
	
	/**
	 * Schedules the same way as scheduleAlarm, then records the check time, so the wakeup choice
	 * always uses the previous check.
	 */
	public final void rescheduleAlarms() {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		// Try to use the geolocation enabled flag
		if (MonitorConfiguration.getInstance().isGeoDataEnabled()) {
			long start = System.currentTimeMillis();
			PendingIntent alarmIntent = createAlarmIntent(0);
			long ts = System.currentTimeMillis() - start;

			int alarmType = AlarmManager.ELAPSED_REALTIME;
			long timeSinceLastCheck = System.currentTimeMillis() - lastCheckTime;
			if (timeSinceLastCheck > intervalMillis + 5000 || forceWakeup) {
				alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			}
			long ts2 = System.currentTimeMillis();
			if (useWindowAlarms) {
				int wndStart = 4 * 60 * 1000;
				int wndEnd = 3 * 60 * 1000;
				alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wndStart, wndEnd, alarmIntent);
			} else {
				alarmManager.set(alarmType, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
				ts2 = System.currentTimeMillis() - ts2;
				// Set up an additional wakeup alarm in case it goes off before device is awake
				if (alarmType == AlarmManager.ELAPSED_REALTIME) {
					PendingIntent wakeupIntent = createAlarmIntent(1);
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis * 5, wakeupIntent);
				}							
			}
			PlacerLogger.d("Alarms were set. alarmType=" + (alarmType==AlarmManager.ELAPSED_REALTIME ? "RealTime" : "Wakeup") + " ts= " + ts + " ts2=" + ts2);
	
		} else {
			PendingIntent alarmIntent = createAlarmIntent(0);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);			
		}
		// update check time
		lastCheckTime = System.currentTimeMillis();
	}
	
	
	/**
	 * lastReportTime starts at 0, so before the first markReported this returns the full epoch
	 * time.
	 */
	public final long getTimeSinceReport() {
		return System.currentTimeMillis() - this.lastReportTime;
	}

	public final void markReported() {
		this.lastReportTime  = System.currentTimeMillis();
	}

	public final void scheduleEnableBroadcast() {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		Intent intent = new Intent(context, PlacerReceiver.class);
		intent.setAction("com.talsanix.action.ENABLE_PLACER");
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 86400000 ms is one day, which still fits in int arithmetic.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000, alarmIntent);
	}
}
