/*
 * Keeps one ServiceController per service class name, creating it on the first start intent and
 * dropping it on a stop, so a later start builds a fresh instance. step drains the started and
 * stopped queues that Robolectric records, then idles the main looper until no new start appears.
 * waitFor, open and answerVpnConsent all end in step, so whatever an action triggers has been
 * delivered when they return.
 */
package com.quatera.kantarph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, for the tests and the start command: it delivers
 * started and stopped services (one instance per service class, as on a device), answers
 * the VPN consent screen, runs the main looper and reads what a screen shows.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, matching the component of the intents the app sends.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every delivered start gets a new id, counted across all services.
     */
    private int startId = 0;

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                // Built with the first intent and created once; later starts reuse it, so onCreate
                // runs only once per instance.
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded fails the test at once.
                throw new IllegalStateException(e);
            }
        }
        return services.get(name);
    }

    /** Delivers what the app asked of the system, then runs what is due on the main looper. */
    public void step() {
        ShadowApplication system = shadowOf(app);
        do {
            for (Intent i; (i = system.getNextStartedService()) != null; ) {
                // In each pass starts go out before stops, so a start and a stop of the same
                // service queued together leave it destroyed.
                service(i).withIntent(i).startCommand(0, ++startId);
            }
            for (Intent i; (i = system.getNextStoppedService()) != null; ) {
                // Removed from the map, so the next start creates a new instance; a stop for a
                // service never started is ignored.
                ServiceController<? extends Service> stopped = services.remove(i.getComponent().getClassName());
                if (stopped != null) {
                    stopped.destroy();
                }
            }
            // Idling can run code that starts more services, so the loop repeats until none is
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
        } while (system.peekNextStartedService() != null);
    }

    /**
     * Steps until the condition holds, the clock moving 0.1 s a step; fails after five real seconds
     * (Instant, as System.nanoTime here follows the moved clock).
     */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        Instant deadline = Instant.now().plusSeconds(5);
        // The condition is checked after each step. Each failed check waits 10 ms of real time so
        // background threads such as network requests can progress, then moves the clock 100 ms,
        // so a delayed post such as the 1 s tick fires about every ten rounds.
        for (step(); !condition.getAsBoolean(); step()) {
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens the activity that from has started, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity open(Activity from) throws Exception {
        // Waits because the start may come from a callback that runs only after a network reply.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, as a launch would.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Delivers any services the new activity started while it was being set up.
        step();
        return activity;
    }

    /** Answers the VPN consent screen that activity asked for; consent given stays given. */
    public void answerVpnConsent(Activity activity, int result) {
        // Hands the pending consent intent back to the activity as its result, through
        // onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
        if (result == Activity.RESULT_OK) {
            // With the prepare result null, VpnService.prepare reports consent as already given,
            // so later checks skip the consent screen.
            ShadowVpnService.setPrepareResult(null);
        }
        step();
    }

    /** The texts a person sees: the shown views of the activity, then a dialog in front. */
    public static String screen(Activity activity) {
        // Starts with the activity's simple name, for example [LoginActivity].
        StringBuilder b = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
        texts(activity.getWindow().getDecorView(), b);
        // Only the latest dialog is read, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            b.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    private static void texts(View view, StringBuilder b) {
        // A hidden view hides its whole subtree, so returning here skips its children too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        // An empty text view with a hint shows the hint in brackets, for example [Pincode] for an
        // empty field.
        if (text.length() == 0 && view instanceof TextView && ((TextView) view).getHint() != null) {
            text = "[" + ((TextView) view).getHint() + "]";
        }
        if (text.length() > 0) {
            // Writes one line per view with text, in depth-first order, marked (disabled) when the
            // view is disabled.
            b.append(text).append(view.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }
}
