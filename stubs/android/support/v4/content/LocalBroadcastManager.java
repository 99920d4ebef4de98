// Stands in for the Android support library (support-core-utils): LocalBroadcastManager, with only
// the members the app calls. Broadcasts stay in the process: each is matched against the registered
// IntentFilters and delivered to the matching receivers on the main thread through a Handler.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration
    {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean registered = true;

        Registration(BroadcastReceiver receiver, IntentFilter filter)
        {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext)
    {
        this.appContext = appContext;
        this.mainHandler = new Handler(appContext.getMainLooper());
    }

    /** One manager per application. */
    public static LocalBroadcastManager getInstance(Context context)
    {
        synchronized (LocalBroadcastManager.class)
        {
            Context appContext = context.getApplicationContext();
            // A different application context replaces the manager and drops its registrations.
            // The support library keeps its first instance for the life of the process.
            if (instance == null || instance.appContext != appContext)
            {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        synchronized (registrations)
        {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Removes every registration of the receiver; broadcasts still queued for it are not delivered. */
    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        synchronized (registrations)
        {
            for (int i = registrations.size() - 1; i >= 0; i--)
            {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver)
                {
                    registration.registered = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /** Queues the intent for every receiver whose filter matches it; false when none matches. */
    public boolean sendBroadcast(final Intent intent)
    {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> targets = new ArrayList<>();
        synchronized (registrations)
        {
            for (Registration registration : registrations)
            {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0)
                {
                    targets.add(registration);
                }
            }
        }
        if (targets.isEmpty())
        {
            return false;
        }
        mainHandler.post(() -> {
            for (Registration registration : targets)
            {
                if (registration.registered)
                {
                    registration.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
