package com.talsanix.client;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.SDK_STATE;
import com.talsanix.client.entities.VenueInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the main class of the PlacerSDK, intended for application developers' use.
 *
 */
public class Placer {
   /**
    * this code will be returned to MainActvity.onRequestPermissionsResult
    */
   public static  int PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE = 914537;
   /**
    * One client per process; null means inactive, and then the query methods return null and
    * sendPlaceUpdate returns true.
    */
   private static PlacerClient mAgent;
   private static com.android.pvolley.toolbox.p reporter = null;

   public static String getVersion() {
      return "PlacerSDK 2.3.4.6";
   }

   /**
    * Starts the SDK event monitoring and processing
    *
    * @param context the application's context.
    */
   public static void activate(Context context) {
      activateWithKey(context, null);
   }

   /**
    * Starts the SDK event monitoring and processing<br>
    * <p>
    * The SDK will be activated if is wasn't already.
    * The received configuration is not used.
    *
    * @param context       The Application's context.
    * @param configuration The configuration (ignored)
    */
   public static void activate(Context context, MonitorConfiguration configuration) {
      activateWithKey(context, null);
   }

   /**
    * Starts the SDK event monitoring and processing<br>
    *
    * @param context The application's context
    * @param userId  A string that identifies the specific application's user
    */
   public static void activateWithKey(Context context, String userId) {
      // The state is stored before the client is built, so isActive reports true even below
      // Gingerbread, where no client is created. A later call keeps the existing client and does
      // not apply its userId.
      updateState(context, SDK_STATE.ACTIVE);
      //noinspection ConstantConditions
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && mAgent == null)
         mAgent = new PlacerClient(context, userId);
   }

   private static void checkAgent() {
      if (mAgent == null)
         android.util.Log.e("PlacerSDK", "Placer isn't active !!!!!!!!!");
   }

   /**
    * Stops the SDK event monitoring and processing<br>
    *
    * @param context the application's context.
    */
   public static void deactivate(Context context) {
      // The stored state changes even when no client exists.
      updateState(context, SDK_STATE.DEACTIVATED);
      if (mAgent != null) {
         mAgent.shutdown();
         mAgent = null;
      }
   }

   /**
    * Freezes the SDK event monitoring and processing by stopping the service<br>
    * <p>
    * <b>The SDK should be activated back to its working state.</b>
    *
    * @param context the application's context.
    */
   public static void freeze(Context context) {
      // Only the stored state and the running service change; mAgent is kept, so the query methods
      // still reach it.
      updateState(context, SDK_STATE.PAUSED);

      Intent intent = new Intent(context, PlacerService.class);
      context.stopService(intent);
   }

   public static List<VenueInfo> getAlternativeVenues(String venueId) {
      checkAgent();
      return mAgent != null ? mAgent.queryVenues(venueId) : null;
   }

   /**
    * Activates without a user id when no client exists, so on Gingerbread and above the client is
    * created before it is returned.
    */
   public static IPlacerDebug getDebugApi(Context context) {
      if (mAgent == null) {
         PlacerLogger.e("Placer.getDebugApi() was called when agent was null");
         activate(context);
      }
      return mAgent;
   }

   /**
    * Retrieves a list of events for all places in a requested time range
    *
    * @param startDate The start date
    * @param endDate   The end date
    * @return list of events
    */
   public static List<Event> getEvents(Date startDate, Date endDate) {
      checkAgent();
      return mAgent != null ? mAgent.queryEvents(null, startDate, endDate) : null;
   }

   /**
    * Retrieves a list of events for a given place in a requested time range
    *
    * @param placeId   The PlaceID from {@link com.talsanix.client.entities.Place}
    * @param startDate The start date
    * @param endDate   The end date
    * @return list of events
    */
   public static List<Event> getEventsForPlace(String placeId, Date startDate, Date endDate) {
      checkAgent();
      return mAgent != null ? mAgent.queryEvents(placeId, startDate, endDate) : null;
   }

   /**
    * Asks the app for the missing runtime permissions.
    *
    * Note: this method is only for Android M and above, it has no effect on lower versions.
    */
   public static void showRuntimePermissionsDialog(Activity exposedActivity) {
      // The runtime permission request API exists only on M and above; below it nothing is asked.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         String[] permissionsToRequest = getListOfMissingRuntimePermissions(exposedActivity);
         if (permissionsToRequest.length > 0) {
            exposedActivity.requestPermissions(permissionsToRequest, PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE);
         }
      }
   }

   /**
    * Returns an array of missing runtime permissions
    *
    * Only monitors that require and have runtime permissions are verified.
    */
   public static String[] getListOfMissingRuntimePermissions(Activity exposedActivity) {
      // Below M the result is an empty array, never null.
      String permissionsToRequest[] = new String[0];
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // we update permissions for ALL monitors, regardless of active/inactive status..
         MonitorConfiguration config = DeviceUtils.loadConfigFromAssets(exposedActivity.getApplication());
         // The lookup below relies on these two calls filling the monitors without runtime
         // permissions in config.
         ManifestVerifier.disableMonitorsWithoutPermissions(exposedActivity.getApplication(), config);
         ManifestVerifier.enableMonitorsWithGrantedPermissions(exposedActivity.getApplication(), config);
         // A set, so a permission needed by several monitors is asked for once.
         Set<String> candidatePermissions = new HashSet<String>();
         // fill in missing permissions && extract full monitor names
         Set<String> disabledMonitors = config.getMonitorsWithoutRTPermissions();
         PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: MonitorsWithoutRTPermissions: " + disabledMonitors.size());
         if (disabledMonitors != null && !disabledMonitors.isEmpty()) {
            for (String monitorName : disabledMonitors) {
               PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: disabled monitor: " + monitorName);
               MonitorType monitorType = MonitorType.parseName(monitorName);
               String[] requiredPermissions = monitorType.getPermissions();
               if (requiredPermissions != null) {
                  for (String requiredPermission : requiredPermissions) {
                     PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: missing permission: " + requiredPermission);
                     candidatePermissions.add(requiredPermission);
                  }
               }
            } // for
         }
         // verify debug mode
         if (PlacerLogger.isOn()) {
            // With logging on, storage write access is asked for too.
            candidatePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
         }
         // remove granted permissions
         ArrayList<String> finalPermissions = new ArrayList<>();
         for (String permissionCandidate : candidatePermissions) {
            // Permissions already granted are dropped, so an empty result means there is nothing
            // to ask.
            if (exposedActivity.checkCallingOrSelfPermission(permissionCandidate) != PackageManager.PERMISSION_GRANTED) {
               finalPermissions.add(permissionCandidate);
               PlacerLogger.d("PlacerSDK", "Placer.getListOfMissingRuntimePermissions: will ask for: " + permissionCandidate);
            }
         }
         permissionsToRequest = (finalPermissions.toArray(new String[finalPermissions.size()]));
      }
      PlacerLogger.d("PlacerSDK", "Placer.getListOfMissingRuntimePermissions: total missing: " + permissionsToRequest.length);
      return permissionsToRequest;
   }

   /**
    * Retrieves a list of places which have ever been visited.
    *
    * @param startDate The start date
    * @param endDate   The end date
    * @return list of {@link com.talsanix.client.entities.Place}
    */
   public static List<Place> getPlaces(Date startDate, Date endDate) {
      checkAgent();
      return mAgent != null ? mAgent.queryPlaces(startDate, endDate) : null;
   }

   /**
    * Should be called by the app whenever it's interested in notifying its (optional) GUI component
    */
   public static void notifyUserViewData() {
      // ensure that the service is running
      checkAgent();
      if (mAgent != null) {
         mAgent.startPlacerService();
      }
   }

   /**
    * Requests a refresh of the service notification.
    */
   public static void refreshNotification(Context context) {
      PlacerService.requestRefreshNotification(context);
   }

   public static boolean sendPlaceUpdate(Place place) {
      checkAgent();
      // Returns true when no client is active.
      return mAgent != null ? mAgent.savePlace(place) : true;
   }

   /**
    * Sends information about a specific user
    * @param userInfo the user information
    */
   public static void sendUserInfo(Map<String, String> userInfo) {
      checkAgent();
      if (mAgent != null) mAgent.sendData(userInfo);
   }

   public static void setUserId(String userId) {
      checkAgent();
      if (mAgent != null) mAgent.setAppKey(userId);
   }

   public static void startInteractiveMode() {
      checkAgent();
      PlacerLogger.d("Placer.startInteractiveMode enter");
      if (mAgent != null) {
         mAgent.startInteractive();
      }
   }

   public static void stopInteractiveMode() {
      checkAgent();
      PlacerLogger.d("Placer.stopInteractiveMode enter");
      if (mAgent != null) {
         mAgent.stopInteractive();
      }
   }

   private static void updateState(Context context, SDK_STATE state) {
      // Stored by ordinal: reordering SDK_STATE constants changes the meaning of values already
      // saved.
      PersistentData.putIntPref(context, "sdk_state", state.ordinal());
   }

   public static boolean isActive(Context context)
   {
      // With nothing stored, the DEACTIVATED default makes both isActive and isPaused false.
      return PersistentData.getIntPref(context, "sdk_state", SDK_STATE.DEACTIVATED.ordinal()) == SDK_STATE.ACTIVE.ordinal();
   }

   public static boolean isPaused(Context context)
   {
      return PersistentData.getIntPref(context, "sdk_state", SDK_STATE.DEACTIVATED.ordinal()) == SDK_STATE.PAUSED.ordinal();
   }
}
