package com.ralnoren.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnoren.android.api.ApiFacade;

import guide.api.GuideApiServer;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Runs the API replacement (stubs/api) in-process on a free port for each test and points the
 * app's requests at it through ApiFacade.API_BASE_URL_PROPERTY.
 */
public class ApiServerRule extends ExternalResource {

    private GuideApiServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port. baseUrl() then carries the port actually bound.
        server = new GuideApiServer(0);
        // before() runs ahead of each test, so every request the test makes goes to this server.
        System.setProperty(ApiFacade.API_BASE_URL_PROPERTY, server.baseUrl());
    }

    @Override
    protected void after() {
        // Cleared before stopping, so nothing after the test is pointed at a closed port.
        System.clearProperty(ApiFacade.API_BASE_URL_PROPERTY);
        server.stop();
    }

    public GuideApiServer server() {
        return server;
    }

    /**
     * Runs the main looper (where Volley delivers) until the condition holds; fails after about 10 s.
     * Counts rounds rather than reading the clock, which Robolectric may hold still.
     */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms sleep give about 10 s, plus the time spent idling and checking.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A real sleep, so the server's and Volley's own threads can answer between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on to fail rather than returning as if the
                // condition held.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Condition not met in time");
    }
}
