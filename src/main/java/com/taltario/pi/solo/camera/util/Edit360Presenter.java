package com.taltario.pi.solo.camera.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import io.reactivex.Single;

/**
 * Where the phone is: the place names of its last known location, and that location as EXIF GPS
 * values.
 */
public class Edit360Presenter {
    private static final Edit360Presenter INSTANCE = new Edit360Presenter();

    private Location lastLocation;

    public static Edit360Presenter getInstance() {
        return INSTANCE;
    }

    public Single<String> getLocality(Context context) {
        return Single.fromCallable(() -> lookUpAddress(context).getLocality());
    }

    public Single<String> getCountry(Context context) {
        return Single.fromCallable(() -> lookUpAddress(context).getCountryName());
    }

    /**
     * The location the last place-name lookup used, or null before any.
     */
    @Nullable
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Degrees, minutes and seconds of the absolute value in EXIF rational form, "d/1,m/1,s/1000".
     */
    public static String toGpsCoordinate(double value) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        abs = (abs - degrees) * 60;
        int minutes = (int) abs;
        int millis = (int) Math.round((abs - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + millis + "/1000";
    }

    public static String latitudeRef(double latitude) {
        return latitude < 0 ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0 ? "W" : "E";
    }

    /**
     * The newest last known location of any provider, reverse geocoded. Fails without a location
     * (or without the location permission) and without an address for it.
     */
    private Address lookUpAddress(Context context) throws IOException {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best == null) {
            throw new IOException("No known location");
        }
        lastLocation = best;
        List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
        if (addresses == null || addresses.isEmpty()) {
            throw new IOException("No address for " + best);
        }
        return addresses.get(0);
    }
}
