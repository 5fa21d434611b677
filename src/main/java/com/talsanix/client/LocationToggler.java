/*
 * Filters incoming device location fixes and decides when network and GPS location requests should
 * run, through one shared instance whose state is saved as JSON in preferences. onLocation checks
 * each fix against a newest-first buffer and tags kept fixes through their extras with tolerance,
 * static, flight and debug values. It enters static mode once the buffer spans more than 14
 * minutes within tolerance, and leaves it when a fix falls outside. Entering static mode may ask
 * for a GPS fix, unless four earlier requests were made within 50 m. heartbeat turns network
 * updates off once fixes have arrived, resets them when none come, and turns them on again from
 * wifi, cell tower and elapsed-time checks. Gson does not save static or transient fields, so init
 * rebuilds them after getInstance creates or loads the instance.
 */
package com.talsanix.client;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talsanix.android.MonitorEventHandlers.WifiMonitorHandler;
import com.talsanix.client.entities.LocationDeserializer;
import com.talsanix.client.entities.LocationGsonBuilder;
import com.talsanix.client.entities.LocationSerializer;
import com.talsanix.client.entities.SkinnyLocation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds persisted filtering state and transient runtime handles together; the constructor is
 * private, so getInstance is the only way to obtain one.
 */
public class LocationToggler {
	/**
	 * Transient, so Gson neither writes nor restores it; init sets it again on every creation or
	 * load.
	 */
	private transient Context context;	
	private boolean isEnabled;
	private static final String LOG_TAG = "PlacerSDK";
	private String lastWifiNetwork;
	/**
	 * Instance copy of the static inStaticMode flag: Gson skips static fields, so this is what
	 * carries static mode through a save and restore, and init copies it back.
	 */
	private boolean staticModePersisted = false;
	/**
	 * Time of the last network reset; once a reset has been requested, heartbeat resets again only
	 * after more than 30 minutes have passed since this.
	 */
	private long lastResetTime = System.currentTimeMillis();	
	private transient PlacerMessageListener listener;
	private static final String PAST_GPS_INVOKATION_KEY = "past_gps_invokation";	
	/**
	 * Count of earlier GPS request points within 50 m of the current fix that makes
	 * enterStaticMode skip a new GPS request; the counting loop stops as soon as it reaches this.
	 */
	private static final int NEARBY_GPS_LIMIT = 4;  
	/**
	 * Time of the pending GPS request, or -1 when none is pending; heartbeat cancels GPS requests
	 * once 60 seconds have passed and sets it back to -1.
	 */
	private transient long gpsRequestTimestamp = -1;
	/**
	 * Set on entering static mode; isStaticTimeoutExpired reports true more than 60 seconds later,
	 * and heartbeat then sets it back to -1 so that happens once per entry.
	 */
	private long staticEnterTimestamp = -1;
	
	/**
	 * Preferences key holding this object as JSON; written by enterStaticMode and when onLocation
	 * leaves static mode, read by getInstance.
	 */
	private static final String TOGGLER_STATE_KEY = "toggler_state_on_last_static";
	/**
	 * Positions where GPS was requested, newest first and capped below 50 entries; null until
	 * enterStaticMode first loads it from preferences.
	 */
	private LinkedList<SkinnyLocation> gpsInvocationPositions = null;

	/**
	 * Used when enterStaticMode loads gpsInvocationPositions, so that Gson gets the SkinnyLocation
	 * element type, which a plain class literal cannot carry.
	 */
	private static class GpsPositionsTypeToken extends TypeToken<LinkedList<SkinnyLocation>> {
		// do nothing. The purpose of this class is to return a typetoken so
		// GSON can deserialize object
	}
	
	/**
	 * Minimum span from the oldest to the newest buffered fix before onLocation enters static
	 * mode; it equals MAX_TIME_WITHOUT_LOCATION_WHILE_STATIC_MS * 2, the age limit used when
	 * trimming the buffer.
	 */
	private static final int BUFFER_SPAN_MS = 840000; // 14mins

	/**
	 * Besides the no-wifi, no-SIM check, these 7 minutes set cellSignalTimeout after a strong
	 * signal reading, and doubled they bound the buffer span.
	 */
	private static final int MAX_TIME_WITHOUT_LOCATION_WHILE_STATIC_MS = 420000; // 7min
	/**
	 * Outside static mode, network updates are turned on once no fix has arrived for longer than
	 * this.
	 */
	private static final int MAX_TIME_WITHOUT_LOCATION_WHILE_DYNAMIC_MS = 180000; // 3min. 
	private static final String STATIC_TOLERANCE_KEY = "static_tolerance";
	private static final int CELL_SIGNAL_CHECK_INTERVAL_MS = 300000; // 5min. how often do we check possible cell tower signal strength in case we are on the same tower

	private static final int FORCE_NETWORK_LOCATION_MS = 7200000; // 2hours. Every how often we turn on the network location to receive a location update.

	/**
	 * Last time a fix from the network request arrived or a reset happened; heartbeat triggers the
	 * first reset when more than 15 minutes pass after it.
	 */
	private long lastNetworkLocationTime = System.currentTimeMillis();
	/**
	 * Arrival time of the last fix of any action, set at the start of onLocation; the turn-on
	 * checks measure elapsed time from it.
	 */
	private long lastLocationTime;
	
	/**
	 * Static, so shared by every instance and skipped by Gson; staticModePersisted carries its
	 * value through serialization.
	 */
	private static boolean inStaticMode = false;
	private static int flightStatus = 0; // 0 - not flying, 1 - possibly flying, 2 - landed
	/**
	 * Fix time of the last static location at which GPS was requested; checkFlightStatusChanged
	 * gives its seeded base location this time and gives up while it is 0.
	 */
	private static long lastStaticLocationTimestamp = 0;

	private static Location lastLocationForFlights = null; // last static location is saved, in order to compare it to new location to discover whether user is flying	

	/**
	 * Created once by getInstance and then reused, so the context and listener passed to later
	 * getInstance calls are ignored.
	 */
	private static LocationToggler instance = null;
	
	/**
	 * Number of network resets since the last network fix, 0 meaning none requested yet; being
	 * transient, it starts at 0 after a load. CellSignalListener ignores readings while it is
	 * above 0.
	 */
	private transient int resetRequestCounter = 0;
	
	/**
	 * Gates checkFlightStatusChanged in onLocation; while false, flight detection never runs.
	 */
	public static boolean flightDetectionEnabled = false;
	
	/**
	 * Fix time of the last location that reached the comparison branch of onLocation, whether it
	 * was then kept or not; a new fix with the same time is treated as a duplicate.
	 */
	private long lastTimestamp;
	/**
	 * Cell id recorded on entering static mode or at the last check; a different current id turns
	 * network updates on.
	 */
	private String lastCellTower;

	/**
	 * Newest fix first, because push adds at the head: peekFirst is the latest kept fix and
	 * peekLast the oldest.
	 */
	private LinkedList<Location> locationsBuffer = new LinkedList<Location>();
	transient Integer networkRequestId = null;

	/**
	 * The delta is the newest fix time minus the oldest in whole minutes, rounded down by integer
	 * division, e.g. times 1,500,000 and 0 ms give delta=25; it is only added when there are more
	 * than two entries.
	 */
	public final String getBufferSummary() {
		// buffer size and the minutes spanned by the buffer
		String result = "Buf-Size:" + locationsBuffer.size();
		if (locationsBuffer.size() > 2) {
			result += " delta=" + (locationsBuffer.getFirst().getTime() - locationsBuffer.getLast().getTime()) / 60000;
		}

		return result;
	}

	/**
	 * Private; getInstance builds instances either here or through Gson, and both paths end in
	 * init.
	 */
	private LocationToggler(Context context,
			PlacerMessageListener listener) {
		init(context, listener);
	}
	
	/**
	 * Logs the fix and returns LOCATION_REPORTED without changing any state.
	 */
	private static int onOwnGpsLocation(Location currLoc) {
		PlacerLogger.d("onOwnGpsLocation() enter. Lat=" + currLoc.getLatitude() + " Lon=" + currLoc.getLongitude() + " Accuracy=" + currLoc.getAccuracy() + " provider=" + currLoc.getProvider());
		return LocationResult.LOCATION_REPORTED;
	}
	
	public static LocationToggler getInstance(Context context, PlacerMessageListener listener) {
		// Only the first call does any work. If the preference holds JSON, the saved state is
		// rebuilt with the Location adapters registered; any failure is logged and replaced by a
		// fresh instance. init has to follow fromJson because the context, listener, static flags
		// and transient fields are not in the JSON.
		if (instance == null) {
			String serialized = PersistentData.getStringPref(context, TOGGLER_STATE_KEY, null);			
			if (serialized == null) {
				instance = new LocationToggler(context, listener);
			}else {
				try {
					PlacerLogger.i(LOG_TAG, "Loading location toggler from state: %s", serialized);
					GsonBuilder gsonBuilder = new GsonBuilder();
					gsonBuilder.registerTypeAdapter(Location.class, new LocationDeserializer());
					gsonBuilder.registerTypeAdapter(Location.class, new LocationSerializer());
					Gson gson = gsonBuilder.create();
					instance = gson.fromJson(serialized, LocationToggler.class);
					PlacerLogger.e("Location toggler fetched successfully");
					instance.init(context, listener);
				}catch (Exception ex) {
					PlacerService.logException(ex);
					instance = new LocationToggler(context, listener);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Receives the asynchronous result of DeviceUtils.requestSignalStrength. It holds the toggler
	 * only weakly, so a pending request does not keep it alive; when the toggler is gone it logs
	 * an exception instead.
	 */
	private static class CellSignalListener implements SignalStrengthCallback	 {
		
		WeakReference<LocationToggler> instance;
				
		public CellSignalListener(LocationToggler togglerInstance) {
			instance = new WeakReference<LocationToggler>(togglerInstance);
		}
		
		/**
		 * Clears the pending flag first. Readings arriving after a network reset was requested
		 * (resetRequestCounter > 0) are dropped. A value below -115, e.g. -120, restarts network
		 * updates; otherwise the current cell becomes the reference and cellSignalTimeout is set 7
		 * minutes ahead, which the turn-on checks read as a strong reading having been seen.
		 */
		@Override
		public void onSignalStrength(int strength) {
			PlacerLogger.i(LOG_TAG, "onSignalStrength(tower_signal="+strength+")");
			if (instance != null && instance.get() != null) {
				LocationToggler instanceStrongRef = instance.get();
				instanceStrongRef.cellSignalCheckPending = false;
				if (instanceStrongRef.resetRequestCounter > 0) {
					PlacerLogger.i(LOG_TAG, "onSignalStrength: old cell signal value detected: " + (System.currentTimeMillis() - instanceStrongRef.cellSignalRequestTimestamp)/1000 + " seconds from request. - IGNORING RETURED SIGNAL");
					return;
				}
				if (strength < -115) {
					PlacerLogger.i(LOG_TAG, "onSignalStrength: Signal strength is low. will enable network locations");
					instanceStrongRef.restartNetworkLocations();
				} else {
					PlacerLogger.i(LOG_TAG, "onSignalStrength: strong signal strength. all is OK");
					instanceStrongRef.lastCellTower = DeviceUtils.getCellId(instanceStrongRef.context);
					instanceStrongRef.cellSignalRequestTimestamp = System.currentTimeMillis();
					instanceStrongRef.cellSignalTimeout = instanceStrongRef.cellSignalRequestTimestamp + MAX_TIME_WITHOUT_LOCATION_WHILE_STATIC_MS;
				}
			} else {
				PlacerLogger.exception(new Exception("instance is null"));
			}
		}

		/**
		 * No reading arrived in time, so the check is handled like a weak signal and network
		 * updates restart.
		 */
		@Override
		public void onCellTimeout() {
			PlacerLogger.i(LOG_TAG, "onCellTimeout: cell signal check timed out");
			if (instance != null && instance.get() != null) {
				LocationToggler instanceStrongRef = instance.get();
				instanceStrongRef.cellSignalCheckPending = false;
				instanceStrongRef.restartNetworkLocations();
			} else {
				PlacerLogger.exception(new Exception("instance is null"));				
			}
		}
	}
	
	/**
	 * Set only after a strong signal reading; the turn-on checks use it just as a flag (> 0),
	 * together with 30 minutes since cellSignalRequestTimestamp. Transient, so it is not saved.
	 */
	transient long cellSignalTimeout = -1;
	/**
	 * Rebuilt by init on every creation or load because it is transient and refers back to this
	 * instance.
	 */
	private transient SignalStrengthCallback cellListener = null;
	
	/**
	 * Stores the radius, compared against distanceTo results in metres, under STATIC_TOLERANCE_KEY
	 * in the fix's extras, creating a bundle when the fix has none.
	 */
	private static void setStaticTolerance(Location location, float value) {
		Bundle params = location.getExtras();
		if (params == null) {
			params = new Bundle();
		}
		params.putFloat(STATIC_TOLERANCE_KEY, value);
		location.setExtras(params);
		PlacerLogger.d("Location tolerance value is" + value);	
	}
	
	/**
	 * Writes is_flight (1 possibly flying, 2 landed) into the extras; setExtras is only called
	 * when a new bundle had to be created.
	 */
	private static void setFlightStatusExtra(Location loc, int flightStatus) {
		boolean isNewPacket = false;
		Bundle params = loc.getExtras();
		if (params == null) {
			isNewPacket = true;
			params = new Bundle();
		}
		params.putInt("is_flight", flightStatus);
		if (isNewPacket) {
			loc.setExtras(params);
		}
	}
	
	/**
	 * Writes debug_string into the extras, replacing any earlier value.
	 */
	private static void setDebugString(Location loc, String value) {
		Bundle params = loc.getExtras();
		if (params == null) {
			params = new Bundle();
		}
		params.putString("debug_string", value);
		loc.setExtras(params);
	}
	
	private void setListener(PlacerMessageListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Exceptions thrown by the listener are logged and swallowed, so they cannot abort the caller.
	 */
	private void notifyListener(String message) {
		try {
			if (listener != null)
				listener.onMessage(message);
		} catch (Exception ex) {
			PlacerService.logException(ex);
		}
	}
	
	/**
	 * Uses the larger of the two fixes' tolerances, a missing value counting as 0. For example,
	 * tolerances 75 and 125 with the fixes 100 m apart give true, because 100 <= 125. Two fixes
	 * with no tolerance match only at distance 0.
	 */
	private static boolean isWithinTolerance(Location firstLoc, Location otherLoc) { 
			float tolerance1 = 0, tolerance2 = 0;
			if (firstLoc.getExtras() != null) {
				tolerance1 = firstLoc.getExtras().getFloat(STATIC_TOLERANCE_KEY, 0);
			}
			if (otherLoc.getExtras() != null) {
			  tolerance2 = otherLoc.getExtras().getFloat(STATIC_TOLERANCE_KEY, 0);
			}
			float maxTolerance = Math.max(tolerance1, tolerance2);
			float distance = firstLoc.distanceTo(otherLoc);
			return distance <= maxTolerance ;
	}
		
	/**
	 * Runs after construction and after a Gson restore: it restores the static flag from
	 * staticModePersisted, registers the receiver, and recreates the transient signal listener.
	 */
	private void init(Context context, PlacerMessageListener listener) {
		this.context = context;
		inStaticMode = staticModePersisted;
		PlacerReceiver.register(context);
		this.listener = listener;
		// A Gson-restored object can come back without a buffer, so one is created here before
		// onLocation uses it.
		if (locationsBuffer == null) {
			PlacerLogger.i(LOG_TAG, "Initializing mLocationsBuffer");
			locationsBuffer = new LinkedList<Location>();	
		}
		cellListener = new CellSignalListener(this);
		// Some objects or status may have been lost due to serialization/deserialisation
		// so we need to fix it here
		if (cellSignalCheckPending) {
			// The saved pending flag means a reading was awaited when the state was saved; the
			// request is sent again through the new listener with a fresh timestamp.
			cellSignalRequestTimestamp = System.currentTimeMillis();
			DeviceUtils.requestSignalStrength(this.context, cellListener);
		}
	}
	
	public static boolean isInStaticMode() {
		return inStaticMode;
	}
	
	/**
	 * Returns true only when a GPS request was actually made. The state is saved to preferences
	 * whether or not GPS runs, and staticEnterTimestamp is set last so heartbeat can report the
	 * change a minute later.
	 */
	private boolean enterStaticMode(Location currentLocation){
		PlacerLogger.d("===========================================  Entering static mode =========================================================");
		inStaticMode = true;
		staticModePersisted = inStaticMode;
		boolean result = false;

		Bundle Debugparams = currentLocation.getExtras();
		if (Debugparams == null) {
			Debugparams = new Bundle();
		}
		Debugparams.putBoolean("enter_static_mode", true);
		currentLocation.setExtras(Debugparams);
		
		// mark the location for the server that the device entered static mode
		markStaticLocation(currentLocation);
		// These wifi and cell references are what the heartbeat checks later compare against to
		// decide whether the device has moved.
		lastWifiNetwork = DeviceUtils.getWifiSsid(context);
		if (DeviceUtils.hasActiveSim(context)) {
			lastCellTower = DeviceUtils.getCellId(context);
			cellSignalRequestTimestamp = System.currentTimeMillis();
			DeviceUtils.requestSignalStrength(context, cellListener);
		}
		
		// we check where to turn GPS on
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Location.class, new LocationDeserializer());
		gsonBuilder.registerTypeAdapter(Location.class, new LocationSerializer());
		Gson gson = gsonBuilder.create();
		
		boolean runGps = false;
		
		PlacerLogger.d("enterStaticMode: runGps="+runGps);
		// user not moving, distance 0. Now check if we should start the GPS        
		
		PlacerLogger.d("enterStaticMode: shouldRunGpsForProvider("+currentLocation.getProvider()+")=="+shouldRunGpsForProvider(currentLocation.getProvider()));
		
		// Accuracy worse than 200 m forces GPS without consulting the history; on this path the
		// history is not loaded, so nothing is added to it unless an earlier call loaded it.
		if (currentLocation.hasAccuracy() && currentLocation.getAccuracy() > 200) {
			PlacerLogger.d("Forcing GPS request");
			runGps = true; // forcing GPS request in poor accuracy
		} else if (shouldRunGpsForProvider(currentLocation.getProvider())) {
			Type theType = new GpsPositionsTypeToken().getType();           			
			// History is read from preferences once per instance and kept in memory afterwards; an
			// empty preference, or JSON that decodes to null, starts an empty list.
			if (gpsInvocationPositions == null) {
				String json = PersistentData.getStringPref(context, PAST_GPS_INVOKATION_KEY, null);
				if (TextUtils.isEmpty(json)) { // Preference not exist
					gpsInvocationPositions = new LinkedList<SkinnyLocation>();
				}else {
					gpsInvocationPositions = gson.fromJson(json, theType);
					if (gpsInvocationPositions == null) {
						gpsInvocationPositions = new LinkedList<SkinnyLocation>();
					}	        			
				}				
			} 
			PlacerLogger.d("enterStaticMode: mGpsInokationsPositions initialized");
			int countNearby = 0;
			// Counts history points within 50 m of this fix. For example, 4 nearby points skip
			// GPS, while 3 nearby points still allow a request.
			for(SkinnyLocation currPosition : gpsInvocationPositions) {
				float[] distanceResult = new float[1];
				Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), currPosition.lat, currPosition.lon, distanceResult);
				if (distanceResult[0] <= 50) {
					countNearby++;
				}
				PlacerLogger.d("Distance from other GPS invokation point is: " + distanceResult[0]);
				if (countNearby >= NEARBY_GPS_LIMIT) {
					break;
				}
			}
			if (countNearby >= NEARBY_GPS_LIMIT) {
				runGps = false;					
				PlacerLogger.d("Skipping GPS request, already requested in this point");
			} else {
				runGps = true;
			}				
			
		}
		// Nothing is recorded unless requestGpsLocation succeeds; the alarm at 61 s and
		// heartbeat's 60 s check both end the request.
		if (runGps && PlacerReceiver.requestGpsLocation(context)) {
			PlacerLogger.d("enterStaticMode: turned on GPS");
			gpsRequestTimestamp = System.currentTimeMillis();
			AlarmScheduler.getInstance(context).scheduleActionAlarm(61000L, "com.talsanix.action.CANCEL_GPS");
			PlacerLogger.d("enterStaticMode: after SmartTimer. mGpsInokationsPositions is null? "+ ((gpsInvocationPositions == null)));
			

			if (gpsInvocationPositions != null) {
				PlacerLogger.d("enterStaticMode: mGpsInokationsPositions is NOT null");
				// push puts the new point at the head, and the loop then drops the oldest until
				// fewer than 50 remain, so at most 49 are kept.
				gpsInvocationPositions.push(new SkinnyLocation(currentLocation.getLatitude(), currentLocation.getLongitude()));
				// Recorded only when GPS was requested; checkFlightStatusChanged uses it with the
				// newest history point.
				lastStaticLocationTimestamp = currentLocation.getTime();
				while(gpsInvocationPositions.size() >= 50) {
					SkinnyLocation removedLocation = gpsInvocationPositions.removeLast();
					PlacerLogger.d("removing location from mGpsInokationsPositions:"+removedLocation.lat+","+removedLocation.lon);
				}
			}
			PersistentData.putStringPref(context, PAST_GPS_INVOKATION_KEY, gson.toJson(gpsInvocationPositions));					
			PlacerLogger.d("enterStaticMode: before finished");
			result = true;
		}
		// Saved on every entry, including when no GPS was requested; staticModePersisted is
		// already true at this point.
		PersistentData.putStringPref(context, TOGGLER_STATE_KEY, gson.toJson(this));
		staticEnterTimestamp = System.currentTimeMillis();
		PlacerLogger.d("enterStaticMode: finished");
		return result;
	}
	
	// a location that already came from GPS needs no extra GPS request
	private static boolean shouldRunGpsForProvider(String provider) {
		// Checks containment, so renamed fused providers such as gps-fused-passive also count as
		// GPS.
		boolean result = true;
		if (provider.contains("gps")) {
			result = false;
		}
		return result;				
	}
	
	/**
	 * Besides tagging is_static, stores a copy of the fix as the flight-detection base, so later
	 * changes to the passed fix do not move the base.
	 */
	private static void markStaticLocation(Location currentLocation) {
		Bundle params = currentLocation.getExtras();
		if (params == null) {
			params = new Bundle();
		}
		params.putBoolean("is_static", true);
		currentLocation.setExtras(params);
		lastLocationForFlights = new Location(currentLocation);
	}
	
	// tag the location so we can tell in the server that from this location on the device is for static mode
	private void tagEnterStaticMode(Location currentLocation) {
		// Writes the same tag that enterStaticMode writes inline, then calls markStaticLocation.
		Bundle params = currentLocation.getExtras();
		if (params == null) {
			params = new Bundle();
		}
		params.putBoolean("enter_static_mode", true);  
		currentLocation.setExtras(params);
		markStaticLocation(currentLocation);        	
	}
	
	private void unregisterNetworkProvider() {
		PlacerReceiver.unregisterPassive(context);
	}
	
	/*
	 * return true if the flight status changed
	 */
	
	private boolean checkFlightStatusChanged(Location currLoc){
		boolean result = false;
		
		// Initializing the baseLoc
		if (flightStatus == 0) { // Flight status = not flying
			// With no base yet, one is seeded from the newest GPS request point and its recorded
			// fix time; it gives up when that history or time is missing.
			if (lastLocationForFlights == null) {
				if (gpsInvocationPositions == null) {
					PlacerLogger.e("flightStatusChanged: staticGPSBuffer is null");
					return false;
				}        	
				
				if (gpsInvocationPositions.size() <= 0) {
					PlacerLogger.e("flightStatusChanged: staticGPSBuffer is empty");
					return false;	        		
				}
				
				SkinnyLocation firstLocation = gpsInvocationPositions.peekFirst();
				lastLocationForFlights =  new Location(LocationManager.GPS_PROVIDER);
				lastLocationForFlights.setLatitude(firstLocation.lat);
				lastLocationForFlights.setLongitude(firstLocation.lon);
				if (lastStaticLocationTimestamp != 0) { // if not null
					lastLocationForFlights.setTime(lastStaticLocationTimestamp);
				}else {
					PlacerLogger.e("flightStatusChanged: mLastStaticLocationTimestamp is null");
					return false;
				}
			}
		}
		
		if (flightStatus == 0 && currLoc.getProvider().contains(LocationManager.PASSIVE_PROVIDER) && locationsBuffer != null && locationsBuffer.size()>0) {
			// 60000*15 is 15 minutes; the -passive suffix added by onLocation is what the provider
			// check above matches.
			if (currLoc.getTime() - locationsBuffer.peekFirst().getTime() < 60000*15) { 
				// if the currentLocation is a passive location that is so close in time to the last cached point, it means it's not a flight event
				PlacerLogger.e("flightStatusChanged: possible ghost location: lon="+currLoc.getLongitude()+", lat="+currLoc.getLatitude()+ ", time_delta_seconds="+(currLoc.getTime() - locationsBuffer.peekFirst().getTime())/1000);
				return false;	
			}
		}
		
		if (flightStatus == 0) {
			PlacerLogger.d("flightStatusChanged: lastLocationForFlights time="+lastLocationForFlights.getTime() +", lon="+lastLocationForFlights.getLongitude() +", lat="+lastLocationForFlights.getLatitude() + ", acc="+lastLocationForFlights.getAccuracy() + ", provider="+lastLocationForFlights.getProvider());
			// Absolute difference in whole seconds; a zero result is rejected below to avoid
			// dividing by zero.
			long timeDeltaInSeconds = Math.abs(currLoc.getTime() - lastLocationForFlights.getTime()) / 1000;
			float[] distanceBetweenLocationsInMeters = new float[1];
			Location.distanceBetween(currLoc.getLatitude(), currLoc.getLongitude(), lastLocationForFlights.getLatitude(), lastLocationForFlights.getLongitude(), distanceBetweenLocationsInMeters);
			float distanceSum = distanceBetweenLocationsInMeters[0];            		            		
			if(timeDeltaInSeconds == 0) {
				PlacerLogger.e("flightStatusChanged: timeDeltaInSeconds is null");
				return false; 
			}         		
			// Speed from straight-line distance, metres per second times 3.6. For example, 600,000
			// m over 3,600 s gives 166.7 m/s, which is 600 km/h.
			float speedInKMPH = distanceSum / timeDeltaInSeconds * 3.6f;
			PlacerLogger.d("flightStatusChanged: mFlightStatus is currently 0, speedInKMPH="+speedInKMPH+", distanceBetweenLocationsInMeters = "+ distanceSum + ", timeDeltaInSeconds = " + timeDeltaInSeconds);
			// Three ways to reach state 1: 130 to 1000 km/h over at least 50 km, 80 to 1000 km/h
			// over at least 200 km, or 500 km or more at any speed; the 600 km/h, 600 km example
			// passes all three.
			if((speedInKMPH >= 130f && speedInKMPH <= 1000f && distanceSum >= 50000f) || (speedInKMPH >= 80f && speedInKMPH <= 1000f && distanceSum >= 200000f) || distanceSum >= 500000f) {
				PlacerLogger.d("flightStatusChanged: SETTING to mFlightStatus=1");
				flightStatus = 1;
				result = true;
				setFlightStatusExtra(currLoc, 1);
			}      		
		} else if (flightStatus == 1){
			if (locationsBuffer == null) {
				PlacerLogger.e("flightStatusChanged: mLocationsBuffer is null");
				return false;
			}        	
			
			if (locationsBuffer.size() <= 0) {
				PlacerLogger.e("flightStatusChanged: mLocationsBuffer is empty");
				return false;	        		
			}
			
			// In state 1 the reference is the latest buffered fix, not the flight base.
			Location lastLocation = locationsBuffer.peekFirst();
			long lastLocationTimestamp = lastLocation.getTime();
			if(lastLocationTimestamp == 0) { 
				PlacerLogger.e("flightStatusChanged: lastLocationTimestamp is null");
				return false;
			}        		
			long timeDeltaInSeconds = Math.abs(currLoc.getTime() - lastLocationTimestamp) / 1000;
			float[] distanceBetweenLocationsInMeters = new float[1];
			Location.distanceBetween(currLoc.getLatitude(), currLoc.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude(), distanceBetweenLocationsInMeters);
			float distanceSum = distanceBetweenLocationsInMeters[0];            		            		
			if(timeDeltaInSeconds == 0) {
				PlacerLogger.e("flightStatusChanged: timeDeltaInSeconds is null");
				return false; 
			}         		
			float speedInKMPH = distanceSum / timeDeltaInSeconds * 3.6f;
			PlacerLogger.d("flightStatusChanged: mFlightStatus is currently 1, speedInKMPH="+speedInKMPH+", distanceBetweenLocationsInMeters = "+ distanceSum + ", timeDeltaInSeconds = " + timeDeltaInSeconds);
			// Landed when slower than 50 km/h and moved more than 0 m but at most 3 km, e.g. 1,500
			// m in 120 s is 45 km/h; the landing fix then becomes the new base.
			if(speedInKMPH <= 50f && distanceSum <= 3000f && distanceSum > 0f) {
				PlacerLogger.d("flightStatusChanged: SETTING to mFlightStatus=2");
				flightStatus = 2;            			
				result = true;
				setFlightStatusExtra(currLoc, 2);
				PlacerLogger.d("flightStatusChanged: changing lastLocationForFlights");
				lastLocationForFlights =  new Location(currLoc);
			}
		} else {
			PlacerLogger.e("flightStatusChanged: ERROR. mFlightStatus = "+flightStatus+ ", SETTING to mFlightStatus=0");
			flightStatus = 0;
		}
		return result;
	}
	
	/**
	 * The first reset comes after more than 15 minutes without a network fix. After that, resets
	 * repeat every 30 minutes from lastResetTime until a network fix in onLocation sets
	 * resetRequestCounter back to 0. heartbeat carries the same logic inline.
	 */
	private void checkNetworkHealth() {
		boolean shouldReset;
		shouldReset = false;
		if (resetRequestCounter == 0) { // we hven't sent a reset request
			// First reset is very fast
			if (System.currentTimeMillis() - lastNetworkLocationTime > 15*60*1000) { // 15min.
				PlacerLogger.e("Something is wrong. location is registered and locations doesnt seem to arrive");
				shouldReset = true;
				resetRequestCounter++;
				try {
					if (listener != null)
						listener.onMessage("Network locations dont arrive");
				} catch (Exception ex) {
					PlacerService.logException(ex);
				}
			}
		}else {
			// after a reset was already requested, we will reset every half an hour
			if (System.currentTimeMillis() - lastResetTime > 30*60*1000) {
				resetRequestCounter++;
				shouldReset = true;
				PlacerLogger.e("Something is wrong. locations didn't arriver after a long time. mResetRequestCounter="+resetRequestCounter);
			}
		}
				
		if (shouldReset) {
			// reset network provider - this is needed in case location events are suspended (request is pending but event didn't show up for several minutes)
			PlacerReceiver.unregisterNetwork(context);
			restartNetworkLocations();
		}
	}
	
	/**
	 * Package-private so CellSignalListener can call it. Moving lastNetworkLocationTime to now as
	 * well restarts the 15-minute no-fix clock, so the reset itself does not count as another
	 * failure at once.
	 */
	final void restartNetworkLocations() {
		lastResetTime = System.currentTimeMillis();
		lastNetworkLocationTime = lastResetTime;
		PlacerReceiver.refreshLocationRequest(context); 
	}
	
	
	private void stopNetworkLocations() {
		PlacerReceiver.unregisterNetwork(context);
	}
	
	/**
	 * Same reset that onLocation performs for network fixes.
	 */
	private void resetNetworkCounters() {
		lastNetworkLocationTime = System.currentTimeMillis();
		resetRequestCounter = 0;
	}
	
	
	/**
	 * Fixes received since the last heartbeat or turn-off check; any value above 0 makes heartbeat
	 * turn network updates off. A duplicate-time fix is subtracted again.
	 */
	private int locationCount = 0;
	
	/**
	 * Time the last signal check was requested or a strong reading arrived; it drives both the
	 * 5-minute recheck interval and the 30-minute timeout.
	 */
	private long cellSignalRequestTimestamp = -1;
	/**
	 * Saved with the state so init can re-request a check that was in flight.
	 */
	boolean cellSignalCheckPending = false;
	
	/**
	 * The order decides the outcome. More than 2 hours without any fix wins. In static mode only
	 * wifi and cell changes count, and the 7-minute rule applies only with neither wifi nor an
	 * active SIM. Outside static mode, 3 minutes without a fix turns updates on. For example,
	 * static on the same wifi as on entry, 10 minutes since a fix: false.
	 */
	private boolean shouldTurnOnNetworkLocations() {
		boolean result = false;
		String debugString = "";
		long timeDelta = System.currentTimeMillis() - lastLocationTime;
		debugString = "not enoug time passed from last location. delta=" + timeDelta;
		
		if (timeDelta > FORCE_NETWORK_LOCATION_MS) {
			result = true;
			debugString = "TURN_ON_NETWORK_LOCATION_TOLERANCE_FORCE passed";
		} else if (inStaticMode) {
			// if static mode then turn wifi locations for check...
			String currentWiFi = DeviceUtils.getWifiSsid(context);
			if (TextUtils.isEmpty(lastWifiNetwork)) { // we were not connected to any wifi		
				if (!TextUtils.isEmpty(currentWiFi)) { // we are now connected to some wifi
					lastWifiNetwork = currentWiFi;
					result = true;
					debugString = "now connected to wifi";
				}else if (DeviceUtils.hasActiveSim(context)) {
					// check if cell tower has not been changed;  
					// if it did, give it a break for 30 minutes otherwise turn signal strength check once
					if (cellSignalTimeout > 0 && 
							System.currentTimeMillis() - cellSignalRequestTimestamp > 30*60*1000) {
						// Reached when a strong reading set cellSignalTimeout and more than 30
						// minutes have passed since the last request or reading.
						result = true;
						debugString = "cell signal detection timeout";
					}else if(TextUtils.isEmpty(lastCellTower) || lastCellTower.equals(DeviceUtils.getCellId(context))){
						// same cell tower
						result = false;
						// An empty recorded tower also lands in this branch; the tower is recorded
						// and updates are turned on once.
						if (TextUtils.isEmpty(lastCellTower)) // Fixing null lastCellTower
						{
							lastCellTower = DeviceUtils.getCellId(context);
							result = true;
							debugString = "no wifi - MAXIMUM_TIME_WITHOUT_LOCATION_WHILE_STATIC passed";
						} else if (System.currentTimeMillis() - cellSignalRequestTimestamp > CELL_SIGNAL_CHECK_INTERVAL_MS) { // we haven't checked this signal'strength for too long
							// Same tower and more than 5 minutes since the last request: ask for
							// the signal strength instead; the callback may restart network
							// updates later, so this returns false.
							debugString = "same cell tower. going to check stregth";
							cellSignalRequestTimestamp = System.currentTimeMillis();
							DeviceUtils.requestSignalStrength(context, cellListener); // check the cell signal strength
							cellSignalCheckPending = true;
						} else {
							debugString = "same cell tower. skipping signal strength check. mCellSignalRequestTimestamp="+cellSignalRequestTimestamp;
						}
					} else { // different cell tower
						result = true;
						debugString = "cell tower has changed";
						lastCellTower = DeviceUtils.getCellId(context);
					}
				} else if (timeDelta > MAX_TIME_WITHOUT_LOCATION_WHILE_STATIC_MS) {
					debugString = "no wifi - MAXIMUM_TIME_WITHOUT_LOCATION_WHILE_STATIC passed";
					result = true;
				}
			} else { // we were connected to some wifi network
				// A null current SSID does not equal the saved name, so it counts as a change.
				if (lastWifiNetwork.equals(currentWiFi)) { // and still are
					result = false; 
					debugString = "Same wifi network";
				} else { // wifi has changed (might be null), so we turn on locations
					result = true;
					lastWifiNetwork = currentWiFi;
					debugString = "wifi changed";
				}
			}
		}
		else if(timeDelta > MAX_TIME_WITHOUT_LOCATION_WHILE_DYNAMIC_MS){ // 3 minutes
			result = true;
			debugString = "we are not static and MAXIMUM_TIME_WITHOUT_LOCATION_WHILE_DYNAMIC has passed";
		}
		PlacerLogger.d("shouldTurnOnNetworkLocations() delta=" + timeDelta + " Ret value will be:"+result+ " Becuse  " + debugString);
		return result;
	}
	
	
	/**
	 * Returns true if any fix arrived since the previous call and resets the count, so two calls
	 * in a row give true, then false.
	 */
	private boolean shouldTurnOffNetworkLocations() {
		boolean result = false;        
		if (locationCount > 0) {
			result = true;
			locationCount = 0;
		}
		PlacerLogger.d("shouldTurnOffNetworkLocations() mLocationCount=" + locationCount + " ret=" + result);
		return result;		
	}
			
	/**
	 * The inline exit in onLocation also clears staticModePersisted and saves the state.
	 */
	private void exitStaticMode() {
		PlacerLogger.d("Exiting static mode");
		inStaticMode = false;
		locationCount = 0;
		WifiMonitorHandler.getLastHandledTime();
		networkRequestId = null;
	}
	
	private boolean isStaticTimeoutExpired() {
		// 60*1000 is one minute after entering static mode.
		if (inStaticMode && staticEnterTimestamp > 0 && System.currentTimeMillis() - staticEnterTimestamp  > 60*1000) {
			return true;
		}
		return false;
	}
	

	
	/**
	 * Returns LOCATION_IGNORED for a dropped fix, LOCATION_STORED for a kept one, and
	 * LOCATION_REPORTED when a flight starts or ends with this fix; own-GPS fixes return STORED
	 * without filtering. The fix's provider and extras are changed in place and a kept fix is
	 * pushed into the buffer. origTimestamp is only written into the debug extras.
	 */
	public final int onLocation(String action, Location currLoc, long origTimestamp) {
		// Set for every action, own GPS fixes included, so heartbeat measures silence from here.
		lastLocationTime = System.currentTimeMillis();
		PlacerLogger.d("onLocation() enter. Lat=" + currLoc.getLatitude() + " Lon=" + currLoc.getLongitude() + " Accuracy=" + currLoc.getAccuracy() + " provider=" + currLoc.getProvider());
		if (currLoc.hasSpeed())
		{
			PlacerLogger.d("onLocation() speed="+ currLoc.getSpeed());
		}
		// Counted before filtering; a duplicate-time fix is subtracted again below.
		locationCount++;
		int result = LocationResult.LOCATION_IGNORED;
		
		// mark fused locations that carry a speed with the request that produced them
		String currProvider = currLoc.getProvider();
		// Fused fixes that carry a speed get a gps-fused-* provider naming the request, which
		// makes shouldRunGpsForProvider treat them as GPS; other passive fixes get a -passive
		// suffix, which the stale-fix check in checkFlightStatusChanged looks for.
		if (currLoc.getSpeed() > 0 && currProvider.contains("fused")) {
			if (action.equals("com.talsanix.action.LOCATION_CHANGE_OWN_GPS")) {
				currLoc.setProvider("gps-fused-own-request");
			}else if(action.equals("com.talsanix.action.LOCATION_CHANGE")){
				currLoc.setProvider("gps-fused-network-request");
			}else if(action.equals("com.talsanix.action.LOCATION_CHANGE_PASSIVE")){
				currLoc.setProvider("gps-fused-passive");
			}
		}else if(action.equals("com.talsanix.action.LOCATION_CHANGE_PASSIVE")){
			currLoc.setProvider(currLoc.getProvider() + "-passive");			
		}
			
		
		// resetting network locations counters and timers
		if(action.equals("com.talsanix.action.LOCATION_CHANGE")) {
			lastNetworkLocationTime = System.currentTimeMillis();
			resetRequestCounter = 0;
		}
		
		// Own GPS fixes skip the buffer entirely; in static mode they are only tagged static.
		if (action.equals("com.talsanix.action.LOCATION_CHANGE_OWN_GPS")) {
			PlacerLogger.d("onLocation() will store the GPS location and skip all tracking profile logic");
			if (inStaticMode) { 
				markStaticLocation(currLoc);				
			}
			return LocationResult.LOCATION_STORED;
		}
						
		
		Location lastLocation = null;
		if (locationsBuffer.size() == 0) {
			lastLocation = null;
		} else {
			lastLocation = locationsBuffer.peekFirst();
		}
		
		boolean keepLocation = true;
		boolean isNearAllLocations; 
		boolean isNearAnyLocation;
		String debugString = "";
		long timeDiff = Long.MAX_VALUE;
		float distance = 0.0f;
		int prevFlightStatus = flightStatus;
		
		// The first fix is kept with no filters and no tolerance tagging.
		if (lastLocation ==  null) {
			debugString = "first location";
			isNearAllLocations = true;
			isNearAnyLocation = true;
		} else if (lastTimestamp == currLoc.getTime()) {			
			keepLocation = false;
			locationCount--;
			isNearAllLocations = true;
			isNearAnyLocation = true;
			debugString = "duplicate location timestamp";
		}  else {
			isNearAllLocations = true;
			isNearAnyLocation = true;
			
			lastTimestamp = currLoc.getTime();
			timeDiff = (currLoc.getTime() - lastLocation.getTime()); 
			distance = (lastLocation.distanceTo(currLoc));
			
			// The checks run in order and the first match decides. A fix with worse accuracy
			// within a minute is dropped. A flight change, more than 3 km, more than 200 m after 3
			// minutes, more than 4 minutes, or accuracy better by more than 10% keeps the fix.
			// Anything else is dropped, and missing accuracy on either fix keeps it.
			if(!lastLocation.hasAccuracy() || !currLoc.hasAccuracy())
			{
				debugString = "Locations don't have accuracy";
			}else
			// Detect and teh location is "close in time" to last one and the accuracy is similiar or worst 
			if( timeDiff < 60*1000 && currLoc.getAccuracy()*0.90 > lastLocation.getAccuracy())   { 
				// For example, previous accuracy 50 m and new 60 m within a minute: 60*0.9 = 54 >
				// 50, so the fix is dropped.
				keepLocation = false;
				debugString = "Discarded (Less than minute and similiar accuracy) ";
				
			}else if(flightDetectionEnabled && checkFlightStatusChanged(currLoc)) {
				debugString = "Flight status changed. mFlightStatus="+flightStatus;            		
				
			} else if( distance > 3000) { // 3000m == 3km
				debugString = "big distance between locations";
			} else if ( distance > 200 &&  timeDiff > 3*60*1000) { // 200m, 3 minutes
				debugString = "big distance between locations";
			} else if ( timeDiff > 4*60*1000) { // over 4 minutes without location
				debugString = "more than 4 minutes between locations";
			}else if (currLoc.getAccuracy() < lastLocation.getAccuracy()*0.90 ){ // This location has much better resolution => keep it 
				debugString = "better accuracy";
			}else{
				keepLocation = false;
				debugString = "location was filtered by classic filters";
			}
		}	
		
		if(!keepLocation) {
			PlacerLogger.d("onLocation() discarded location: " + debugString);
		}               
		
		if(keepLocation && lastLocation != null) 
		{
			// Tolerance is 1.25 times the accuracy, clamped to 75..3000: 20 m gives 75, 100 m
			// gives 125, and 4,000 m gives 3,000.
			setStaticTolerance(currLoc, Math.min(Math.max(Math.round(currLoc.getAccuracy() * 1.25), 75L), 3000L));
			if (locationsBuffer.size()>0) {
				boolean removeAllFromNow = false;
				List<Location> removedLocations = new ArrayList<Location>(locationsBuffer.size());
				List<Location> nearLocations = new ArrayList<Location>(locationsBuffer.size());
				List<Location> removeFromNowOn = new ArrayList<Location>(locationsBuffer.size());
				// Once one buffered fix is out of tolerance, it and every older fix after it go to
				// removeFromNowOn, even those within tolerance. For example, buffer [A near, B
				// far, C near] loses B and C and keeps A.
				for (int i = 0; i < locationsBuffer.size(); i++) {
					Location currLocation = locationsBuffer.get(i);
					boolean isWithinTolerance =  isWithinTolerance(currLoc,currLocation);
					if (isWithinTolerance) {
						nearLocations.add(currLocation);
					} else {
						removedLocations.add(currLocation); 
						if (!removeAllFromNow) {
							PlacerLogger.d("removeAllFromNow is now true. i=" + i); 
							removeAllFromNow = true;
						}
					}
					if (removeAllFromNow) { // clear the whole buffer till the end, after first failure to meet tolerance
						removeFromNowOn.add(currLocation);                		
					}
				}
				isNearAllLocations = removedLocations.size() == 0;
				isNearAnyLocation = nearLocations.size() > 0;
				if (isNearAllLocations) {
					// the location is within tolerance of every buffered location
					if (inStaticMode && isNearAllLocations) {
						// In static mode a fix near every buffered fix is dropped, unless more
						// than 2 hours passed since the previous fix or its accuracy is better by
						// more than 10%.
						if (timeDiff > 120* 60 * 1000) { // if the propper timeDiff exceeds 2 hours - just send the ping and we'll carryon to other locations
							keepLocation = true;
							debugString = "ping after 2 hours";
						}else if (currLoc.getAccuracy() < lastLocation.getAccuracy()*0.90){ // This location has much better resolution => keep it 
							keepLocation = true;
							debugString = "better accuracy";
						}else {
							keepLocation = false;
							debugString = "static mode, location thrown";
						}
					}
					
					// Oldest buffered fix to this one. For example, 3 buffered fixes with the
					// oldest 15 minutes earlier pass the 14-minute span and enter static mode.
					long timeSinceFirstLocation = currLoc.getTime() - locationsBuffer.peekLast().getTime();
					PlacerLogger.d("onLocation() timeSinceFirstLocation=" + timeSinceFirstLocation + " ms");
					PlacerLogger.d("onLocation() mIsInStaticMode=" + inStaticMode + ", mLocationsBuffer.size=" + locationsBuffer.size());
					// user has stopped, we will try the android static mode                             
					if (!inStaticMode
							&& locationsBuffer.size() >= 3
							&& timeSinceFirstLocation > BUFFER_SPAN_MS) {                                    
						enterStaticMode(currLoc);
						result = LocationResult.LOCATION_STORED;
					} 
				}  else if (removeFromNowOn.isEmpty()==false) { // clear the buffer from the first far location on
					// Leaving static mode here also clears staticModePersisted and saves the
					// state, so a reload does not bring static mode back.
					boolean bres = locationsBuffer.removeAll(removeFromNowOn);
					PlacerLogger.d("cleared " + removeFromNowOn.size() + " locations from buffer "+bres);
					if (inStaticMode) { // moved away from the static area
						PlacerLogger.d("Exiting static mode");
						inStaticMode = false;
						staticModePersisted = false;
						PersistentData.putStringPref(context, TOGGLER_STATE_KEY, LocationGsonBuilder.getGson().toJson(this));
						locationCount = 0;
						WifiMonitorHandler.getLastHandledTime();
						networkRequestId = null;
					}						                		
				}
			}else {
				isNearAnyLocation = true;
				isNearAllLocations = true;				
			}			
		}
		
		if(keepLocation) {
			String extrasDebugString = "mLocationCount=" + locationCount + ", OrigTime=" + origTimestamp;
			Bundle params = currLoc.getExtras();
			if (params == null) {
				params = new Bundle();
			}
			params.putString("debug_string", extrasDebugString);
			currLoc.setExtras(params);
			
			// Pushed after the tolerance pass, so the new fix is never compared with itself.
			locationsBuffer.push(currLoc);
			
			// Drops the oldest fixes while more than 4 remain and they span more than 14 minutes;
			// the four newest are kept however old they are.
			while (locationsBuffer.size() > 4 && locationsBuffer.peekFirst().getTime() - locationsBuffer.peekLast().getTime() > MAX_TIME_WITHOUT_LOCATION_WHILE_STATIC_MS*2 ) { // 14min buffer
				locationsBuffer.removeLast();
				PlacerLogger.d("Removing location from buffer");			
			}
			
			// After enterStaticMode above, inStaticMode is already true, so the entering fix is
			// marked here as well and becomes the flight base again.
			if (inStaticMode) {
				markStaticLocation(currLoc); // mark the location (in its extras object) as static
			}
			if (result == LocationResult.LOCATION_IGNORED) { // a kept location is at least stored
				if (result == LocationResult.LOCATION_IGNORED) {
					result = LocationResult.LOCATION_STORED;
				}
			}		
			
			// Checking if we just changed to flight mode.	
			if (flightStatus == 2 && prevFlightStatus == 1 ) {
				result = LocationResult.LOCATION_REPORTED;
				flightStatus = 0;
				PlacerLogger.d("onLocation: setting mFlightStatus=0, after it was 2");
				PlacerLogger.d("onLocation: storing location and reporting to server");            		
			} else if (flightStatus == 1 && prevFlightStatus == 0) {
				result = LocationResult.LOCATION_REPORTED;
				PlacerLogger.d("onLocation: storing location and reporting to server. mid air.");            		
			} 
		}         
		
		PlacerLogger.d("onLocation: keepLocation="+keepLocation+" reason: "+ debugString + 
				"; distnace = "+ distance + 
				"; BufferSize="+locationsBuffer.size() + " isNearAnyLocation=" + isNearAnyLocation + " isNearAllLocation=" + isNearAllLocations);
		return result; 		
	}

	/**
	 * Turns network updates off, resets them or turns them on, ends GPS requests older than 60
	 * seconds, and returns true once: on the first call more than a minute after entering static
	 * mode.
	 */
	public final boolean heartbeat() {
		PlacerLogger.d("LocationToggler: heartbeat");
		boolean isNetworkRegistered = PlacerReceiver.isNetworkUpdatesActive();
		if (isNetworkRegistered) {
			PlacerLogger.d("LocationToggler: heartbeat: isNetworkProviderRegistered TRUE");
			boolean shouldTurnOff = false;
			// Any fix since the previous heartbeat, counted in onLocation, shows the updates
			// worked, so they are turned off.
			if (locationCount > 0) {
				shouldTurnOff = true;
				locationCount = 0;
			}
			PlacerLogger.d("shouldTurnOffNetworkLocations() mLocationCount=" + locationCount + " ret=" + shouldTurnOff);

			if (shouldTurnOff) // first, if we've got a new location, we will turn off the network locations...
			{
				PlacerReceiver.unregisterNetwork(context);
			} else {
				// locations are registered but didn't show up
				boolean shouldReset = false;
				// Same reset rule as checkNetworkHealth: 15 minutes for the first reset, then
				// every 30 minutes.
				if (resetRequestCounter == 0) {
					long timeSinceLastLocation = System.currentTimeMillis()
							- lastNetworkLocationTime;
					if (timeSinceLastLocation > 15 * 60 * 1000) // 15min.
					{
						PlacerLogger
								.e("Something is wrong. location is registered and locations doesnt seem to arrive");
						shouldReset = true;
						resetRequestCounter++;
						try {
							if (listener != null)
								listener.onMessage("Network locations dont arrive");
						} catch (Exception ex) {
							PlacerService.logException(ex);
						}
					}
				} else {
					// after a reset was already requested, we will reset every half an hour
					if (System.currentTimeMillis() - lastResetTime > 30 * 60 * 1000) {
						resetRequestCounter++;
						shouldReset = true;
						PlacerLogger
								.e("Something is wrong. locations didn't arriver after a long time. mResetRequestCounter="
										+ resetRequestCounter);
					}
				}
				if (shouldReset) {
					// reset network provider - this is needed in case location
					// events are suspended (request is pending but event
					// didn't show up for several minutes)
					PlacerReceiver.unregisterNetwork(context);
					restartNetworkLocations();
				}
			}
					
		} else { // network is not yed registered
			PlacerLogger.d("LocationToggler: heartbeat: isNetworkProviderRegisetred FALSE");
			// Same decision as shouldTurnOnNetworkLocations, except an empty lastCellTower is
			// handled before the cell ids are compared.
			boolean shouldTunOn = false;
			String debugString = "";
			long timeDelta = System.currentTimeMillis() - lastLocationTime;
			debugString = "not enoug time passed from last location. delta=" + timeDelta;

			if (timeDelta > FORCE_NETWORK_LOCATION_MS) {
				shouldTunOn = true;
				debugString = "TURN_ON_NETWORK_LOCATION_TOLERANCE_FORCE passed";
			} else if (inStaticMode) {
				// if static mode then turn wifi locations for check...
				String currentWiFi = DeviceUtils.getWifiSsid(context);
				if (TextUtils.isEmpty(lastWifiNetwork)) { // we were not connected to any wifi
					if (!TextUtils.isEmpty(currentWiFi)) { // we are now connected to some wifi
						lastWifiNetwork = currentWiFi;
						shouldTunOn = true;
						debugString = "now connected to wifi";
					} else if (DeviceUtils.hasActiveSim(context)) {
						// check if cell tower has not been changed;
						// if it did, give it a break for 30 minutes otherwise
						// turn signal strength check once
						if (cellSignalTimeout > 0
								&& System.currentTimeMillis()
										- cellSignalRequestTimestamp > 30 * 60 * 1000) {
							shouldTunOn = true;
							debugString = "cell signal detection timeout";
						} else if (TextUtils.isEmpty(lastCellTower)) {
							shouldTunOn = true;
							debugString = "no wifi - MAXIMUM_TIME_WITHOUT_LOCATION_WHILE_STATIC passed";
							lastCellTower = DeviceUtils.getCellId(context);
						} else if (lastCellTower.equals(DeviceUtils.getCellId(context))) {
							// same cell tower
							shouldTunOn = false;
							if (System.currentTimeMillis()
									- cellSignalRequestTimestamp > CELL_SIGNAL_CHECK_INTERVAL_MS) { // we haven't checked this signal strength for too long
								debugString = "same cell tower. going to check stregth";
								cellSignalRequestTimestamp = System
										.currentTimeMillis();
								DeviceUtils.requestSignalStrength(context,
										cellListener); // check the cell signal strength
								cellSignalCheckPending = true;
							} else {
								debugString = "same cell tower. skipping signal strength check. mCellSignalRequestTimestamp="
										+ cellSignalRequestTimestamp;
							}
						} else { // different cell tower
							shouldTunOn = true;
							debugString = "cell tower has changed";
							lastCellTower = DeviceUtils.getCellId(context);
						}
					} else if (timeDelta > MAX_TIME_WITHOUT_LOCATION_WHILE_STATIC_MS) {
						debugString = "no wifi - MAXIMUM_TIME_WITHOUT_LOCATION_WHILE_STATIC passed";
						shouldTunOn = true;
					}
				} else { // we were connected to some wifi network
					if (lastWifiNetwork.equals(currentWiFi)) { // and still are
						shouldTunOn = false;
						debugString = "Same wifi network";
					} else { // wifi has changed (might be null), so we turn on locations
						shouldTunOn = true;
						lastWifiNetwork = currentWiFi;
						debugString = "wifi changed";
					}
				}
			} else if (timeDelta > MAX_TIME_WITHOUT_LOCATION_WHILE_DYNAMIC_MS) { // 3 minutes
				shouldTunOn = true;
				debugString = "we are not static and MAXIMUM_TIME_WITHOUT_LOCATION_WHILE_DYNAMIC has passed";
			}

			PlacerLogger.d("shouldTurnOnNetworkLocations() delta=" + timeDelta
					+ " Ret value will be:" + shouldTunOn + " Becuse  "
					+ debugString);

			if (shouldTunOn) {
				// restartNetworkLocations also moves lastNetworkLocationTime, so the 15-minute
				// health clock starts from this request.
				restartNetworkLocations();
			}
		}

		// Always check if we should cancel gps request 
		if (gpsRequestTimestamp > 0) {
			if (System.currentTimeMillis() - gpsRequestTimestamp >= 60000) {
				PlacerReceiver.cancelGpsRequests(context);
				gpsRequestTimestamp = -1;
			}
		}
		boolean shouldUpdateStaticStatus = false;
		if (isStaticTimeoutExpired()) {
			shouldUpdateStaticStatus = true;
			// Clearing staticEnterTimestamp makes the true result happen only once per static
			// entry.
			staticEnterTimestamp = -1;
		}
		
		return shouldUpdateStaticStatus;
	}

	/**
	 * Returns the live buffer, not a copy, so changes made by callers affect later filtering.
	 */
	public final LinkedList<Location> getLocationsBuffer() {
		return locationsBuffer;
	}

}
