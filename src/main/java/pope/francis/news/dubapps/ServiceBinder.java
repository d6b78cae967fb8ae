/*
 * Puts a service behind a weak reference inside a Binder, so a client holding the binder does not
 * keep the service object alive; every get() may return null.
 */
package pope.francis.news.dubapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients. The reference can yield null once the service is
 * gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
