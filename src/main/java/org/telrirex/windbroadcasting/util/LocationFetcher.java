package org.telrirex.windbroadcasting.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.telrirex.windbroadcasting.util.LogUtil.LogModule;

/**
 * Lazily created singleton. It holds one callback at a time, and each fetchLocation replaces it.
 */
public final class LocationFetcher {
    
    private LocationManager locationManager;
    private Context context;
    private LocationCallback callback;

    public interface LocationCallback {
        void onUnavailable();

        /**
         * Called with the rounded coordinates of a single location update.
         */
        void onLocation(Double latitude, Double longitude);
    }

    /**
     * Holder idiom: class initialisation builds the instance once, on first access.
     */
    private static class InstanceHolder {
        private static final LocationFetcher instance = new LocationFetcher();
    }

    private LocationFetcher() {
        context = AppHelper.getContext();
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }
    
    /**
     * Multiplies by the remote-config factor, rounds to the nearest whole number, and divides
     * back.
     */
    private double roundCoordinate(double value) {
        return Math.round(RemoteConfigKeys.locationRound * value)
                / RemoteConfigKeys.locationRound;
    }
    
    public static void retryFetch() {
        if (InstanceHolder.instance.callback != null) {
            InstanceHolder.instance.requestLocation();
        }
    }

    /**
     * Returns true when a report was started, not when it succeeded. The id is recorded as sent
     * only in the success callback, so a failed report is retried the next time the same id
     * resolves.
     */
    public static boolean reportCoordinates(Double latitude, Double longitude) {
        boolean send = false;
        final String locationId = InstanceHolder.instance.resolveLocationId(latitude, longitude);
        if (locationId != null) {
            String countryCode = null;
            // Ids built from coordinates always contain ":". An id without one is the bare country
            // code from getCountryIso, and only then is a country code sent.
            if (!locationId.contains(":")) {
                countryCode = locationId;
            }
            FcmServerClient.reportAddress(
                    latitude, longitude, countryCode, new FcmServerClient.ReportCallback() {
                        @Override
                        public void onComplete() {
                            AppHelper.setLocationSent(locationId);
                        }
                    });
            send = true;
        }
        return send;
    }
    
    private boolean hasPermission(String permission) {
        return (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean fetchLocation(LocationCallback callback) {
        InstanceHolder.instance.callback = callback;
        return InstanceHolder.instance.requestLocation();
    }

    /**
     * Builds "lat:lng:CC/admin/subAdmin/locality", or "lat:lng:NO_GEO" when geocoding gives
     * nothing, e.g. "1.5:2.5:NO_GEO". Without coordinates it falls back to the country ISO code.
     * Returns null when there is no id or the id is unchanged since the last one sent.
     */
    private String resolveLocationId(Double latitude, Double longitude) {
        String locationId = null;
        if (latitude != null && longitude != null) {
            locationId = Double.toString(latitude) + ":" + Double.toString(longitude) + ":";
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Geocoder.getFromLocation is synchronous and may wait on network I/O.
                List<Address> addresses =
                        geocoder.getFromLocation(latitude.doubleValue(), longitude.doubleValue(), 1);
                if (addresses.size() >= 1 && addresses.get(0).getCountryCode() != null) {
                    String isoCountryCode = addresses.get(0).getCountryCode().toUpperCase();
                    String adminArea = addresses.get(0).getAdminArea();
                    String subAdminArea = addresses.get(0).getSubAdminArea();
                    String locality = addresses.get(0).getLocality();
                    locationId += isoCountryCode
                            + "/" + AppHelper.nullToEmpty(adminArea)
                            + "/" + AppHelper.nullToEmpty(subAdminArea)
                            + "/" + AppHelper.nullToEmpty(locality);
                    // The country code is cached whenever geocoding yields one, even if the id is
                    // later skipped as unchanged.
                    AppHelper.setCountryCode(isoCountryCode);
                } else {
                    locationId += "NO_GEO";
                    LogUtil.warning("LocationMgr", LogModule.LM_GPS, "geo fail: " + locationId);
                }
            } catch (IOException ex) {
                locationId += "NO_GEO";
                LogUtil.warning(
                        "LocationMgr", LogModule.LM_GPS, "geo fail: " + locationId + "\n"
                                + AppHelper.stackTraceToString(ex));
            }
        } else {
            locationId = AppHelper.getCountryIso();
            AppHelper.setCountryCode(locationId);
        }
        String locationIdToReport = null;
        if (locationId != null) {
            if (!AppHelper.isLocationUnchanged(locationId)) {
                locationIdToReport = locationId;
            }
            LogUtil.debug("LocationMgr", LogModule.LM_GPS, "location id: " + locationId
                    + " / " + ((locationIdToReport == null) ? "skip" : "send"));
        } else {
            LogUtil.debug("LocationMgr", LogModule.LM_GPS, "location null");
        }
        return locationIdToReport;
    }

    public static boolean isLocationAvailable() {
        boolean hasLocationProvider;
        // getting network status
        boolean isNetworkEnabled =
                InstanceHolder.instance.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // getting GPS status
        boolean isGpsEnabled =
                InstanceHolder.instance.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean hasCoarsePermission = InstanceHolder.instance.hasPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasFinePermission = InstanceHolder.instance.hasPermission(
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The network provider counts only with coarse permission, and GPS only with fine
        // permission.
        if ((hasCoarsePermission && isNetworkEnabled) || (hasFinePermission && isGpsEnabled)) {
            hasLocationProvider = true;
        } else {
            hasLocationProvider = false;
        }
        return hasLocationProvider;
    }

    // Returns true only when no usable provider was found and onUnavailable was reported.
    private boolean requestLocation() {
        boolean unavailableReported = false;
        try {
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Raw coordinates are saved as floats. Only the values passed to the callback
                    // are rounded.
                    AppHelper.setSavedLatitude((float)location.getLatitude());
                    AppHelper.setSavedLongitude((float)location.getLongitude());
                    callback.onLocation(
                            roundCoordinate(location.getLatitude()),
                            roundCoordinate(location.getLongitude()));
                }

                @Override
                public void onProviderDisabled(String provider) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    LogUtil.debug("LocationMgr", "Status changed:" + status);
                }
            };

            boolean hasNetwork = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
            boolean hasGps = locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
            boolean networkPermitted, networkEnabled, gpsPermitted, gpsEnabled;
            // On Marshmallow and later runtime permissions are checked and providers are treated
            // as enabled, but a network provider switched off while a permitted GPS is on is
            // passed over for GPS. Earlier, permissions are granted at install, so only the
            // enabled state is checked.
            if (AppHelper.isMarshmallowOrLater()) {
                networkPermitted = hasNetwork && hasPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                gpsPermitted = hasGps && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                networkEnabled = !gpsPermitted || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                gpsEnabled = true;
            } else {
                networkPermitted = gpsPermitted = true;
                networkEnabled = hasNetwork && locationManager.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER);
                gpsEnabled = hasGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            if (networkEnabled && networkPermitted) {
                LogUtil.debug("LocationMgr", "fetchLocation: Network");
                // A single update with a null looper delivers the callback on the calling thread's
                // looper. The network provider is preferred over GPS.
                locationManager.requestSingleUpdate(
                        LocationManager.NETWORK_PROVIDER, locationListener, null);
            } else if (gpsEnabled && gpsPermitted) {
                LogUtil.debug("LocationMgr", "fetchLocation: Gps");
                locationManager.requestSingleUpdate(
                        LocationManager.GPS_PROVIDER, locationListener, null);
            } else if (hasNetwork || hasGps) {
                callback.onUnavailable();
                unavailableReported = true;
            }
        } catch (SecurityException ex) {
            LogUtil.warning(
                    "LocationMgr", LogModule.LM_GPS, AppHelper.stackTraceToString(ex));
        }

        return unavailableReported;
    }
}
