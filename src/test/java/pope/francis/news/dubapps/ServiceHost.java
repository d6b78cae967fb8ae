package pope.francis.news.dubapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * Plays Android's part for services under Robolectric, which only records their starts: it runs
 * each service that the app starts or binds, one instance per class, as the system would.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    /** The local broadcasts of those actions, in the order they are received. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    /** Delivers the pending service starts and main-thread work until none is left. */
    void run() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            controller(intent).withIntent(intent).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs until the condition holds, for ten seconds at most. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (run(); !condition.getAsBoolean(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Ends every service, as the end of the process would, and stops recording. */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        ShadowLooper.idleMainLooper();
    }

    <T extends Service> T bind(Class<T> service) {
        Intent intent = new Intent(app, service);
        ServiceBinder<?> binder = (ServiceBinder<?>) controller(intent).get().onBind(intent);
        return service.cast(binder.serviceRef.get());
    }

    <T extends Service> T get(Class<T> service) {
        return service.cast(controller(new Intent(app, service)).get());
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller;
    }
}
