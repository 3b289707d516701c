/*
 * Turns each GPS location update into a GGA and an RMC NMEA sentence and writes them to the
 * Bluetooth link through BTService.write. It also tells the handler when fixes begin and when the
 * GPS provider is switched off. start() must run before any update arrives, since it sets the link
 * that onLocationChanged writes to. Updates are delivered on the main looper, so the callbacks run
 * on the main thread. nmea() and its helpers only format text and are package-visible for tests.
 */
package com.lorlerix.gps2bt2.Services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorlerix.gps2bt2.Constants;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Feeds the phone's GPS fixes to the Bluetooth link as NMEA 0183 sentences ($GPGGA and $GPRMC),
 * the way a Bluetooth GPS receiver sends them.
 */
public class GPSManager implements LocationListener {
    /**
     * A knot is 1852 m per hour, so m/s times 3600/1852 gives knots: 11.52 m/s becomes about
     * 22.39, printed as 22.4.
     */
    private static final double KNOTS_PER_METRE_PER_SECOND = 3600.0 / 1852.0;

    private final Handler mHandler;
    private LocationManager mLocationManager;
    private BTService mBTService;
    /**
     * True once a fix has been sent since start() or since the provider was last disabled; it
     * limits MESSAGE_GOT_FIX to one per such run.
     */
    private boolean hasFix;

    public GPSManager(Handler handler) {
        mHandler = handler;
    }

    public void start(Context context, BTService btService) {
        mBTService = btService;
        hasFix = false;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // At most one update per 1000 ms and no minimum distance, so fixes keep coming while
            // the phone stands still.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // no location permission: the device stays connected without positions
        }
    }

    public void stop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mBTService.write(nmea(location).getBytes(StandardCharsets.US_ASCII));
        // Every fix is written to the link, but the handler hears only about the first one.
        if (!hasFix) {
            hasFix = true;
            mHandler.obtainMessage(Constants.MESSAGE_GOT_FIX).sendToTarget();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Clearing hasFix lets the next fix send MESSAGE_GOT_FIX again.
        hasFix = false;
        mHandler.obtainMessage(Constants.MESSAGE_LOST_FIX).sendToTarget();
    }

    // Abstract before Android 11, so implemented here for the older releases minSdk allows.
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The GGA and RMC sentences for one fix, each closed by its checksum and CRLF.
     */
    static String nmea(Location location) {
        // The fix time is in milliseconds since the epoch; reading it in a UTC calendar gives the
        // UTC fields NMEA expects.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(location.getTime());
        // The last field is hundredths of a second: 450 ms gives 45.
        String time = String.format(Locale.US, "%02d%02d%02d.%02d", utc.get(Calendar.HOUR_OF_DAY),
                utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), utc.get(Calendar.MILLISECOND) / 10);
        // ddmmyy with a two-digit year; Calendar months start at 0, hence the +1.
        String date = String.format(Locale.US, "%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100);
        String position = coordinate(location.getLatitude(), 2, 'N', 'S') + ","
                + coordinate(location.getLongitude(), 3, 'E', 'W');
        // The satellite count is used only when the provider put it in the extras; otherwise the
        // GGA field stays empty. A count of 7 prints as 07.
        String satellites = location.getExtras() != null && location.getExtras().containsKey("satellites")
                ? String.format(Locale.US, "%02d", location.getExtras().getInt("satellites")) : "";

        // GGA carries fix quality 1, satellites, an empty HDOP, the altitude in metres and empty
        // geoid and differential fields. RMC carries status A, speed in knots, course in degrees,
        // the date and an empty magnetic variation.
        return sentence(String.format(Locale.US, "GPGGA,%s,%s,1,%s,,%.1f,M,,M,,", time, position,
                satellites, location.getAltitude()))
                + sentence(String.format(Locale.US, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,", time, position,
                location.getSpeed() * KNOTS_PER_METRE_PER_SECOND, location.getBearing(), date));
    }

    /**
     * Degrees and decimal minutes (ddmm.mmmm or dddmm.mmmm), then the hemisphere.
     */
    private static String coordinate(double value, int degreeDigits, char positive, char negative) {
        // The sign goes into the hemisphere letter, so only the absolute value is formatted. For
        // example, 48.1173 gives 48 degrees and 0.1173 × 60 = 7.038 minutes, written 4807.0380,N;
        // -5.25 with three degree digits gives 00515.0000,W.
        double abs = Math.abs(value);
        int degrees = (int) abs;
        // Width 7 pads minutes below 10 to two integer digits, as in 07.0380.
        return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f,%c", degrees, (abs - degrees) * 60,
                value < 0 ? negative : positive);
    }

    private static String sentence(String body) {
        int checksum = 0;
        // The checksum is the XOR of every character between $ and *, which is why it is taken
        // over the body before the $ is added; it is written as two upper-case hex digits.
        for (char c : body.toCharArray()) {
            checksum ^= c;
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, checksum);
    }
}
