package id.pritafen.bethariasonata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the part of the system for the tests: it delivers started services to one instance per
 * class (IntentService work runs on the test thread, in order), connects bindings of AudioService
 * and AudioCacheService, gives every media source a length, and runs the main looper until the app has nothing left to do.
 */
final class Device
{
    final Application app;
    final ShadowApplication shadow;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private int startId;

    Device(Application app)
    {
        this.app = app;
        // Receivers of earlier tests' screens stay in the library's singleton: start without them.
        try
        {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        this.shadow = shadowOf(app);
        // Every data source plays as a 10 s track that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        bindable(AudioService.class, "id.pritafen.bethariasonata.audio.action.START");
        bindable(AudioService.class, "id.pritafen.bethariasonata.audio.action.PLAY");
        bindable(AudioCacheService.class, "id.pritafen.bethariasonata.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String action)
    {
        Intent intent = new Intent(action, null, app, type);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null)
        {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Delivers every started service and idles the main looper until nothing more happens. */
    Device run() throws Exception
    {
        for (int round = 0; round < 200; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null)
            {
                return this;
            }
            deliver(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Runs the app until the condition holds: background tasks and threads get time too. */
    Device runUntil(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            run();
            if (condition.call())
            {
                return this;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    void deliver(Intent intent) throws Exception
    {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = service(type.asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService)
        {
            // The request waits on the service's worker looper: let it finish before going on.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        }
    }

    /** Long-presses the view as the user does; the context menu's entries are the list's items. */
    static android.widget.ListView openContextMenu(android.view.View view)
    {
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
    }

    /** Taps the entry of an open context menu that has the given title. */
    static void choose(android.widget.ListView menu, String title)
    {
        for (int i = 0; i < menu.getCount(); i++)
        {
            if (title.equals(String.valueOf(menu.getItemAtPosition(i))))
            {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no \"" + title + "\" in the context menu");
    }
}
