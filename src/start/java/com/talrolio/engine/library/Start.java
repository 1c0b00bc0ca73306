/*
 * Runs the whole program once under Robolectric. It registers a billing service for the Play
 * Store's bind intent, starts the activity and drives its renderer by hand. The renderer goes
 * through surface creation, a resize and three frames, then the activity is taken down in life
 * order.
 */
package com.talrolio.engine.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The program's start on Robolectric, the Android host here: the launcher starts libActivity,
// which runs through its life while this plays the GL driver's part. Run it with the README's
// start command; the engine stand-in's lines are printed on stdout.
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The service is registered before the activity starts, so any bind made during start already
     * resolves to it.
     */
    @Test
    public void run() {
        // Google Play's billing service, as a phone's store app serves it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new BillingServiceStandIn());

        ActivityController<libActivity> controller = RunningEngine.start();
        EngineGLRenderer renderer = controller.get().getSurfaceView().GetRenderer();
        // The GL callbacks run on this thread with null GL objects, so they must come in a
        // device's order: creation, then a size, then frames.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        for (int frame = 0; frame < 3; frame++) renderer.onDrawFrame(null);
        // Pause, stop and destroy must follow each other in this order; destroy is where the
        // engine is told it is done.
        controller.pause().stop().destroy();
    }
}
