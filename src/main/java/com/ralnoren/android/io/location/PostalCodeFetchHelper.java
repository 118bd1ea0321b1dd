package com.ralnoren.android.io.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.broadcast.LocationsModel;
import com.ralnoren.android.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Finds a postal code from one GPS fix, falling back to the last known fix after five seconds.
 */
public class PostalCodeFetchHelper {

  private LocationManager locationManager;
  private Activity activity;

  private final AtomicBoolean gotLocationResponse = new AtomicBoolean();
  private boolean isGpsEnabled;

  private PostalCodeResponse responseListener;

  private LocationListener locationListener;

  public PostalCodeFetchHelper(Activity activity) {
    this.activity = activity;
    locationManager = (LocationManager)
        activity.getSystemService(Context.LOCATION_SERVICE);

    // GPS state is read once here; enabling GPS later needs a new helper.
    isGpsEnabled = locationManager != null
          && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // Set before the lookup so the five-second fallback does not report a second result; a
        // fix after the fallback has answered is ignored.
        if (!gotLocationResponse.compareAndSet(false, true)) {
          return;
        }

        // A single fix is enough, so updates stop right away.
        stopLocationUpdates();

        // Try to get results
        getResultsForLocation(location);
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onProviderDisabled(String provider) {
      }
    };

  }

  /**
   * Looks up the user's postal code from the GPS location and reports it to the listener
   */
  public void findUserPostalCode(final PostalCodeResponse responseListener) {
    // The listener is required because every outcome, including failures, is reported through it.
    if (null == responseListener) {
      throw new IllegalArgumentException("PostalCodeResponse listener required");
    }

    this.responseListener = responseListener;

    if (!isGpsEnabled) {
      Logger.w("GPS not enabled");
      responseListener.gpsNotEnabled();
      return;
    }
    // Either fine or coarse permission passes this check, though updates are requested from the
    // GPS provider.
    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
      Logger.w("Attempted to start PostalCodeFetchHelper without giving permission");
      responseListener.needsLocationPermissions();
      return;
    }

    // Set boolean for response
    gotLocationResponse.set(false);

    // Request location updates
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener);

    // After 5 seconds without a location update, fall back to the last known location
    ScheduledExecutorService fallback = Executors.newScheduledThreadPool(1);
    fallback
        .schedule(new Runnable() {
          @Override public void run() {
            // This runs on a pool thread; the flag is claimed atomically, so only one of this and
            // the location callback goes on.
            if (gotLocationResponse.compareAndSet(false, true)) {
              try {
                Location location = locationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER
                );
                if (null != location) {
                  // A single answer is enough, so updates stop here too.
                  stopLocationUpdates();
                  getResultsForLocation(location);
                  return;
                }
              } catch (SecurityException e) {
                // Normally we would never get here as we check if we have permission to access
                // the location above
              }
              // Reached when there is no last known fix or the permission was refused.
              stopLocationUpdates();
              responseListener.onNoResults();
            }
          }
        }, 5, TimeUnit.SECONDS);
    // The scheduled fallback still runs; the pool's thread ends after it.
    fallback.shutdown();
  }

  public void stopLocationUpdates() {
    try {
      if (null != locationManager) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          Logger.w("Attempted to removeUpdates without giving permission");
          return;
        }
        locationManager.removeUpdates(locationListener);
      }
    } catch (Exception e) {
      // Do nothing.
    }
  }

  private void getResultsForLocation(Location location) {
    ApiFacade.getInstance().location
        .getLocationsModel(
            location,
            new Response.Listener<LocationsModel>() {
              @Override public void onResponse(LocationsModel response) {
                // Only the first location in the response is reported.
                if (null != response && response.locations.size() > 0) {
                  responseListener.onComplete(response.locations.get(0));
                  return;
                }
                responseListener.onNoResults();
              }
            },
            new Response.ErrorListener() {
              @Override public void onErrorResponse(VolleyError error) {
                responseListener.onNoResults();
              }
            }
        );
  }

  public interface PostalCodeResponse {
    /**
     * Fired when a location was found
     */
    void onComplete(LocationsModel.Location location);
    /**
     * Fired when no results were found
     */
    void onNoResults();
    /**
     * Fired when gps is not enabled
     */
    void gpsNotEnabled();
    /**
     * Fired when location permissions are missing
     */
    void needsLocationPermissions();
  }
}
