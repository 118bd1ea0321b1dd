package com.ralnoren.android;

import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.billing.IabHelper;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for each test but keeps the static fields, so the
 * once-per-process singletons are cleared first, as a new process would have them.
 */
public class TestGuideApplication extends GuideApplication {

    @Override
    public void onCreate() {
        try {
            // The old facade's request queue is stopped, so its threads cannot deliver into the
            // next test.
            clearFacade(ApiFacade.class);
            clearFacade(ApiUserFacade.class);
            // The device id cache is cleared too, so it is not carried over from the earlier test.
            staticField(ApplicationProperties.class, "deviceUUIDCached").set(null, null);
            // The old Picasso keeps the previous test's Application, which is no longer the
            // running one.
            staticField(Picasso.class, "singleton").set(null, null);
            AdsFacade.setAdsAreEnabled(true);
            // Every test starts with ads on, no billing and no owned SKU. A test changes these
            // only after onCreate.
            Settings.setBillingAvailable(false);
            IabHelper.setOwnedSkuForTest(null);
            IabHelper.setServiceAvailableForTest(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Android creates the libraries' manifest providers before the Application; Robolectric
        // does not, and Picasso takes its context from its provider.
        new PicassoProvider().attachInfo(this, null);
        // Called after the clearing and the provider attach, so the app builds fresh singletons
        // with this Application.
        super.onCreate();
    }

    private static void clearFacade(Class<?> facade) throws ReflectiveOperationException {
        Field instance = staticField(facade, "instance");
        Object old = instance.get(null);
        // On the first test in the process nothing was created yet, so there is no queue to stop.
        if (old != null) {
            Field queue = facade.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(old)).stop();
        }
        instance.set(null, null);
        // Cleared with the instance, so the next getInstance cannot pair with the last test's
        // context.
        staticField(facade, "applicationContext").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
