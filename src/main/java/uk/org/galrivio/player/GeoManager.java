package uk.org.galrivio.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.ScheduleUpdateEvent;
import uk.org.galrivio.xmds.StatusUpdateDispatcher;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class GeoManager implements LocationListener {
    private LocationManager locationManager;
    private Context context;
    private static Location lastLocation;
    private static boolean available;

    public GeoManager(Context context) {
        this.context = context;
    }

    public void startUpdates() {

        // Check we have availability for location
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            available = false;
            return;
        }

        // We do have availability, create a location manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Get a fix immediately from the last known network location
        // Get a fix from the network provider as soon as possible
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // To check against
                            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                            if (isBetterLocation(location, lastLocation)) {
                                lastLocation = location;
                                sendLocation();
                            }

                        } catch (Exception e) {
                        }
                    }
                });

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this);
            } catch (SecurityException e) {
            }
        }

        // We also want GPS enabled,
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, this);
            } catch (SecurityException e) {
            }
        }
    }

    public void stopUpdates() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    public static boolean isAvailable() {
        return available;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;

        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            sendLocation();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        try {
            locationManager.requestLocationUpdates(provider, 60000, 100, this);
        }
        catch (SecurityException e) {
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private void sendLocation() {
        available = true;

        try {
            // Construct a JSON Object
            JSONObject object = new JSONObject();

            object.put("latitude", lastLocation.getLatitude());
            object.put("longitude", lastLocation.getLongitude());

            // Send the object to the StatusUpdateDispatcher
            XmdsTaskManager.submitXmdsMessage(new StatusUpdateDispatcher(context, object));
        }
        catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "XFA:GeoManager", e.getMessage()));
        }

        // Announce the new location
        EventBus.getDefault().post(new ScheduleUpdateEvent());
    }

    private boolean isBetterLocation(Location location, Location currentBestLocation) {

        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "XFA:GeoManager", "New Location: Lat = " + location.getLatitude() + ", Long = " + location.getLongitude() + ", Provider = " + location.getProvider() + ", Altitude = " + location.getAltitude() + ", Accuracy = " + location.getAccuracy() + ", Bearing = " + location.getBearing() + ", Speed = " + location.getSpeed()));

        if (currentBestLocation == null) {
            // Always true
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer)
            return true;

            // If the new location is more than two minutes older, it must be worse
        else if (isSignificantlyOlder)
            return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
