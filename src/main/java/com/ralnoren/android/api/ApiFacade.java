/*
 * Holds one shared Volley request queue with a 12 MB disk cache. It exposes the broadcast,
 * program, channel, location, provider and series clients, each of which sends its requests
 * through that queue. init must be called with a Context before the first getInstance, because
 * building the singleton reads the cache directory from that context. Every request passes through
 * queue(), which sets one retry policy. cancelAll forwards to each client's cancelAll, and each
 * client cancels by its own tag.
 */
package com.ralnoren.android.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.ralnoren.android.util.FixedDiskBasedCache;

import java.io.File;

public class ApiFacade {

    public final ApiBroadcast broadcast;
    public final ApiProgram program;
    public final ApiChannel channel;
    public final ApiLocation location;
    public final ApiProvider provider;
    public final ApiSeries series;

    private RequestQueue requestQueue;
    private static ApiFacade instance;

    public static final String API_BASE_URL_PROPERTY = "api.base.url";
    // With the system property set, requests go to that base in place of the scheme and host; paths stay.
    public static final HurlStack.UrlRewriter URL_REWRITER = new HurlStack.UrlRewriter() {
        @Override
        public String rewriteUrl(String originalUrl) {
            String base = System.getProperty(API_BASE_URL_PROPERTY);
            return base == null ? originalUrl : base + originalUrl.replaceFirst("^[a-zA-Z]+://[^/]+", "");
        }
    };

    static final String URL_API_VERSION = "v2/";
    static final String URL_GOOGLE_API_ZIP_LOCATION = "https://maps.googleapis.com/maps/api/geocode/json?components=postal_code:%s&sensor=true";
    static final String URL_GOOGLE_API_LOCATIONS = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=true";
    static final String URL_PROGRAM_INFO = "https://swe.tv24.co/v5/meta/program/%s";
    static final String URL_SERIES_INFO = "https://swe.tv24.co/v2/meta/series/%s";
    static final String URL_BROADCASTS_SEARCH = "https://swe.tv24.co/v2/search/%s";
    static final String URL_BROADCASTS_PROGRAM = "https://swe.tv24.co/v2/broadcasts/program/%s/%s";
    static final String URL_BROADCASTS_SERIES = "https://swe.tv24.co/v2/broadcasts/series/%s/%s";
    static final String URL_BROADCASTS_FILTER = "https://swe.tv24.co/v4/broadcasts/filter/%s/%s/%s/%s/%s";
    static final String URL_BROADCASTS_CHANNEL = "https://swe.tv24.co/v2/broadcasts/channel/%s/%s/%s";
    static final String URL_BROADCASTS_OVERVIEW = "https://swe.tv24.co/v4/broadcasts/overview/%s/%s";
    static final String URL_CHANNELS_ALL = "https://swe.tv24.co/v4/providers/channels/%s";
    static final String URL_PROVIDERS = "https://swe.tv24.co/v4/providers/zip/%s";

    /**
     * The queue is created first so it already exists when each client is handed this facade.
     */
    private ApiFacade() {
        initRequestQueue();
        broadcast = new ApiBroadcast(this);
        program = new ApiProgram(this);
        channel = new ApiChannel(this);
        location = new ApiLocation(this);
        provider = new ApiProvider(this);
        series = new ApiSeries(this);
    }

    private static Context applicationContext;

    /**
     * Stores the context used for the cache directory. Calling this after the singleton exists
     * changes nothing, because the queue is built only in the constructor.
     */
    public static void init(Context context) {
        applicationContext = context;
    }

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static ApiFacade getInstance() {
        if (instance == null) {
            instance = new ApiFacade();
        }
        return instance;
    }

    private void initRequestQueue() {
        // Allocate 12MB for the Volley cache
        File cacheDir = new File(applicationContext.getCacheDir(), "volley");
        // 12 * 1024 * 1024 = 12,582,912 bytes is the disk cache's size limit.
        FixedDiskBasedCache cache = new FixedDiskBasedCache(cacheDir, 12 * 1024 * 1024);
        // Passing URL_REWRITER to HurlStack applies the base-URL override to every request this
        // queue sends.
        Network network = new BasicNetwork(new HurlStack(URL_REWRITER));
        requestQueue = new RequestQueue(cache, network);
        // Starting the queue here gets its dispatchers running, so requests added later are
        // processed without a separate start call.
        requestQueue.start();
    }

    public void queue(Request r) {
        // Overwrites any retry policy the caller set, so every request behaves the same. Each
        // attempt times out after 2500 ms, with up to 3 retries and a backoff multiplier of 1.0, so
        // the timeout does not grow. A policy counts its request's retries, so each gets its own.
        r.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 1.0f));
        requestQueue.add(r);
    }

    /**
     * Package-private so the client classes can cancel their tagged requests on the shared queue.
     */
    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void cancelAll() {
        broadcast.cancelAll();
        program.cancelAll();
        channel.cancelAll();
        location.cancelAll();
        provider.cancelAll();
        series.cancelAll();
    }

}
