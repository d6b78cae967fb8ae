/*
 * Each start recorded by the application is delivered to one cached instance per service class, in
 * order, with a start id that rises across all services. On its first use, service() binds the
 * class; if the binder is a ServiceBinder, it keeps that bind and uses the instance behind it.
 * Otherwise it unbinds and builds the service with a Robolectric controller. The bind intents it
 * issues itself are skipped when they show up among the starts. destroy() is meant to run once at
 * the end, ending every bind and controller and unregistering the receivers of record().
 */
package pope.francis.news.dubapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for services under Robolectric, which binds services itself
 * (robolectric.bindRealServices) but only records their starts: it delivers each start to the one
 * instance of its service, the bound one where the service has a binder, as the system would.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; filled only by service(), never cleared.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    private final List<ServiceConnection> connections = new ArrayList<>();
    /**
     * List.remove compares with equals, which Intent does not override, so only the very intent
     * object passed to bindService is skipped, and only once.
     */
    private final List<Intent> ownBinds = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Incremented before use, so the first delivered start gets id 1.
     */
    private int startId;

    /** The local broadcasts of those actions, in the order they are received. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying DEFAULT still matches; an intent with no categories matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        // The list fills as broadcasts arrive; asynchronous local sends arrive only while the main
        // looper is idled, as run() does.
        return received;
    }

    /** Delivers the pending service starts and main-thread work until none is left. */
    void run() {
        // Idling first lets posted main-thread work make its startService calls before the queue
        // is read.
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!ownBinds.remove(intent)) {
                // A start may cause further starts; they are picked up by later rounds because the
                // looper is idled after each delivery.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** Runs until the condition holds, for ten seconds at most. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // run() comes before every check; the ten-second deadline is wall clock time, and the
        // sleep gives background threads such as HTTP requests time to finish.
        for (run(); !condition.getAsBoolean(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Ends every service, as the end of the process would, and stops recording. */
    void destroy() {
        for (ServiceConnection connection : connections) {
            // Bound services end by being unbound, created ones by their controller.
            app.unbindService(connection);
        }
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The running instance of the service, as a client that binds it gets it. */
    <T extends Service> T bind(Class<T> service) {
        // Creates the instance on first call, like a start would, but without calling
        // onStartCommand.
        return service.cast(service(service.getName()));
    }

    /** The one instance of the service: bound, and kept bound, where it has a binder, else created. */
    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            // An array so the callback can hand the binder out of the anonymous class.
            final IBinder[] bound = new IBinder[1];
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName component, IBinder binder) {
                    bound[0] = binder;
                }

                @Override
                public void onServiceDisconnected(ComponentName component) {
                }
            };
            Intent intent = new Intent().setClassName(app, name);
            // Recorded before bindService, so run() can recognise this intent among the starts.
            ownBinds.add(intent);
            app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            // Idling lets the connection callback be delivered before the binder is read.
            ShadowLooper.idleMainLooper();
            if (bound[0] instanceof ServiceBinder) {
                connections.add(connection);
                // Starts then reach the instance the binder's serviceRef holds, the same one that
                // bound clients use.
                service = (Service) ((ServiceBinder<?>) bound[0]).serviceRef.get();
            } else {
                app.unbindService(connection);
                ShadowLooper.idleMainLooper();
                try {
                    ServiceController<? extends Service> controller =
                            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    controllers.add(controller);
                    service = controller.get();
                } catch (ClassNotFoundException e) {
                    // A name that cannot be loaded fails the test.
                    throw new AssertionError(e);
                }
            }
            services.put(name, service);
        }
        return service;
    }
}
