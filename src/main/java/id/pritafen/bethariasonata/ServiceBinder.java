package id.pritafen.bethariasonata;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients of a local service. It holds only a weak reference, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder
{
    final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<S>(service);
    }
}
