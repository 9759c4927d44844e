/*
 * Helpers that start the real app under Robolectric and drive it. launch binds the media browser
 * services and starts the launcher activity. waitFor and settle advance the main looper's clock in
 * 20 ms steps while sleeping in real time, so background threads get time to finish. touch sends a
 * tap to the middle of a view, and texts collects the visible text on screen.
 */
package com.obnomex.baseapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its user would: the launcher activity named in the manifest, the main looper
 * (and its clock, for animations and delayed work) turned while the app's background work
 * (server calls, loading, downloads) goes on.
 */
public class AppRunner {

    /** Starts the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        bindMediaBrowserServices(app);
        // The launch intent names the activity with the launcher category; its class is loaded by
        // name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start, resume and becoming visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, launch).setup();
        return controller.get();
    }

    /** Starts the app as launch() does and waits up to 30 s for its kiosk; fails the test without it. */
    public static MainActivity launchToKiosk() throws Exception {
        MainActivity activity = launch();
        // Waits up to 30000 ms for the current fragment to be the kiosk.
        if (!waitFor(() -> activity.getCurrentFragment() instanceof KioskFragment, 30000)) {
            throw new AssertionError("the kiosk is not shown");
        }
        return activity;
    }

    /**
     * Robolectric binds a service with a null binder unless told otherwise; Android would bind the
     * app's media browser services (named in the manifest) for real, so they are created and
     * their binders handed to bindService.
     */
    @SuppressWarnings("unchecked")
    private static void bindMediaBrowserServices(Application app) throws ReflectiveOperationException {
        // The action of the MediaBrowserService interface, restricted to the app's own package.
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(browse, 0)) {
            ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            // Each service is built and created through Robolectric, and its onBind gives the
            // binder.
            Service service = Robolectric.buildService(cls, new Intent(browse).setComponent(name)).create().get();
            IBinder binder = service.onBind(new Intent(browse).setComponent(name));
            // After this, bindService to that component receives the real binder instead of null.
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
    }

    /** Touches the screen at the middle of the view, as a finger does, and lets the app act on it. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the same point, in window coordinates. For example, a view at
            // (100, 200) sized 80×40 is hit at (140, 220). The root view dispatches the event, so
            // normal hit testing routes it.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        // Runs the click handlers that the up event posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline uses wall-clock time, while each round moves the looper clock 20 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // A last idle and check, so a condition met just at the timeout still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Turns the main looper until the texts on the screen stay the same for quietMillis. */
    public static void settle(Activity activity, long quietMillis, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<String> last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<String> now = texts(activity.getWindow().getDecorView());
            // On the first round last is null, so the clock always restarts there.
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince >= quietMillis) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the TextViews that are shown, in view-tree order. */
    public static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false if the view or any ancestor is hidden, so the whole subtree is skipped.
        if (!v.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
