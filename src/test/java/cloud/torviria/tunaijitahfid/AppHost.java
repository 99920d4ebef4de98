/*
 * Runs the app under Robolectric for the tests. launch builds an activity through resume and then
 * runs the host. runUntil calls step repeatedly: step drains the main looper, delivers queued
 * start intents to one cached instance per service class, skipping those BindRecorder saw as
 * binds, and idles each IntentService's worker looper. prepare runs first on each entry point; on
 * a new Application it resets the service map and several static fields of the app, and it
 * installs the MediaPlayer info provider. serve keeps one loopback HttpServer for the JVM.
 */
package cloud.torviria.tunaijitahfid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.Menu;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's host under Robolectric, for the launcher and the tests. Robolectric records
 * startService but runs no service by itself, so the host does that part: it creates each
 * started service once, delivers its start intents and lets IntentServices work through their
 * queue, which run on their own threads. Bound services are created and bound by Robolectric itself
 * (robolectric.bindRealServices); the host delivers start intents to those same instances.
 * Every MediaPlayer data source gets a media info, standing in for the device's decoder.
 */
public final class AppHost {
  /**
   * Keyed by class name; each started service is created once and reused for later start intents.
   */
  private static final Map<String, Service> services = new HashMap<>();
  private static Application application;
  /**
   * Start ids keep increasing across all services and are never reset, not even for a new
   * Application.
   */
  private static int startId;
  private static HttpServer server;

  static {
    // Set in the static initializer, so it holds once AppHost is loaded, before launch or runUntil
    // can start anything.
    System.setProperty("robolectric.bindRealServices", "true");
  }

  private AppHost() {
  }

  /**
   * Robolectric records a bind as a started service too; this shadow (named in
   * robolectric.properties) remembers each bound intent so that the host does not deliver it
   * to onStartCommand, as a device would not.
   */
  @Implements(className = ShadowContextImpl.CLASS_NAME)
  public static class BindRecorder extends ShadowContextImpl {
    /**
     * IdentityHashMap matches the same Intent object, not an equal one; the count lets one intent
     * object be bound several times.
     */
    private static final Map<Intent, Integer> bound = new IdentityHashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
      synchronized (bound) {
        // Counts the bind and then delegates, so Robolectric still records and performs it.
        bound.merge(intent, 1, Integer::sum);
      }
      return super.bindService(intent, connection, flags);
    }

    /**
     * Consumes one recorded bind per call: with a count of 2 the first call leaves 1 and returns
     * true, the second removes it and returns true, and a third returns false.
     */
    static boolean wasBound(Intent intent) {
      synchronized (bound) {
        Integer count = bound.remove(intent);
        if (count != null && count > 1) bound.put(intent, count - 1);
        return count != null;
      }
    }
  }

  public static <T extends Activity> T launch(Class<T> cls) {
    return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
  }

  @SuppressWarnings("unchecked")
  public static <T extends Activity> T launch(Intent intent) {
    prepare();
    Class<T> cls;
    try {
      // The class comes from the intent's component, so the intent must be explicit; an unknown
      // class becomes IllegalArgumentException.
      cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
    // The whole visible lifecycle runs before runHost, so services started in onCreate or onResume
    // are delivered before launch returns.
    T activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().visible().get();
    runHost();
    return activity;
  }

  /** Runs the main looper and the app's services until nothing is left to do. */
  public static void runHost() {
    // The condition never holds and the timeout is 0, so this returns once three steps in a row
    // did no work.
    runUntil(() -> false, 0);
  }

  /**
   * Runs the host until the condition holds, or until it has been quiet with the time elapsed
   * (background threads such as downloads get that long). Returns the condition.
   */
  public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
    prepare();
    // Example: with a timeout of 5000 and a host that goes quiet after 1 s, polling goes on every
    // 20 ms until 5 s have passed, giving background threads time to post work; any busy step
    // resets the quiet count.
    long end = System.currentTimeMillis() + timeoutMillis;
    int quiet = 0;
    while (true) {
      boolean busy = step();
      // The condition is checked after every step, so it can succeed while the host is still busy.
      if (condition.getAsBoolean()) return true;
      quiet = busy ? 0 : quiet + 1;
      if (quiet >= 3 && System.currentTimeMillis() >= end) return false;
      if (!busy) sleep();
    }
  }

  private static boolean step() {
    // busy is sampled before idle, since idle empties the queue.
    boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    // Drains every recorded start; an intent recorded by a bind is skipped so the bound instance
    // does not receive onStartCommand for it.
    while ((intent = shadowOf(application).getNextStartedService()) != null) {
      if (BindRecorder.wasBound(intent)) continue;
      Service service = serviceFor(intent.getComponent());
      // Intents with no component, or naming an unknown class, are dropped without error.
      if (service != null) {
        service.onStartCommand(intent, 0, ++startId);
        busy = true;
      }
    }
    for (Service service : new ArrayList<>(services.values())) {
      if (service instanceof IntentService) {
        // The worker looper is read from IntentService's private mServiceLooper field; a service
        // whose looper is null or idle is skipped.
        Looper looper = field(IntentService.class, service, "mServiceLooper");
        if (looper != null && !shadowOf(looper).isIdle()) {
          shadowOf(looper).idle();
          busy = true;
        }
      }
    }
    return busy;
  }

  /** The activity's options menu as the framework builds and prepares it before showing it. */
  public static Menu optionsMenu(Activity activity) {
    // RoboMenu takes the place of the framework menu; prepare runs after create, so visibility set
    // in onPrepareOptionsMenu shows in the result.
    Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  /** Records, in order, every local broadcast of the given actions (category DEFAULT). */
  public static List<Intent> listen(String... actions) {
    // Each call registers a new receiver that stays for the application's lifetime; the returned
    // list fills only as the main looper delivers broadcasts.
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(action);
    // Senders must add CATEGORY_DEFAULT, as SetRingtoneService does, or the filter does not match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    final List<Intent> heard = new ArrayList<>();
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent);
      }
    }, filter);
    return heard;
  }

  @SuppressWarnings("unchecked")
  public static <T extends Service> T service(Class<T> cls) {
    Service service = services.get(cls.getName());
    // Falls back to the instance Robolectric bound, so a bound-only service is found too; null
    // when neither exists.
    return service != null ? (T) service : (T) boundService(cls.getName());
  }

  public static String serve(String path, String contentType, byte[] body) {
    return serve(path, contentType, body, 200);
  }

  /** Adds a file to a local HTTP server on 127.0.0.1 and returns its URL. */
  public static synchronized String serve(String path, String contentType, byte[] body, int status) {
    try {
      if (server == null) {
        // Port 0 picks a free port; the server is created once and serves every later path.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    String context = path.startsWith("/") ? path : "/" + path;
    try {
      // Serving a path again replaces its handler; removeContext throws IllegalArgumentException
      // for a path not served yet.
      server.removeContext(context);
    } catch (IllegalArgumentException ignored) {
      // not served yet
    }
    server.createContext(context, exchange -> {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      // For HttpServer, -1 means no body follows, while 0 would mean chunked encoding, so an empty
      // body needs -1.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    return "http://127.0.0.1:" + server.getAddress().getPort() + context;
  }

  private static void prepare() {
    Application app = RuntimeEnvironment.getApplication();
    // An identity check: a different Application object means a new test, so the statics below are
    // reset.
    if (app != application) {
      // A new application is a new process: the app's static state starts empty again.
      application = app;
      services.clear();
      clearStatic(AudioCacheService.class, "cacheMaps");
      clearStatic(AudioService.class, "runningService");
      clearStatic(Podcast26294_PlaylistManager.class, "sharedPlaylist");
      clearStatic(Podcast26295_PlaylistManager.class, "currentPlaylist");
    }
    // Every data source reports a duration of 10000 ms and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
  }

  private static Service serviceFor(ComponentName component) {
    if (component == null) return null;
    Service service = services.get(component.getClassName());
    // A bound instance is used rather than a new one, so start intents reach the same object the
    // binding uses.
    if (service == null) service = boundService(component.getClassName());
    if (service == null) {
      try {
        Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
        // Only created here; onStartCommand is delivered by step.
        service = Robolectric.buildService(cls).create().get();
      } catch (ClassNotFoundException e) {
        return null;
      }
    }
    // Stored even when found as bound, so later lookups skip the reflection.
    services.put(component.getClassName(), service);
    return service;
  }

  /** The instance Robolectric created for a bound service, if any. */
  private static Service boundService(String className) {
    // Reaches ShadowInstrumentation's private realBoundServices and its records map by reflection;
    // a missing field fails with IllegalStateException from field.
    ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    Object realBound = field(ShadowInstrumentation.class, instrumentation, "realBoundServices");
    if (realBound == null) return null;
    Map<ComponentName, Object> records = field(realBound.getClass(), realBound, "records");
    for (Map.Entry<ComponentName, Object> entry : records.entrySet()) {
      if (entry.getKey().getClassName().equals(className)) {
        return field(entry.getValue().getClass(), entry.getValue(), "service");
      }
    }
    return null;
  }

  private static void clearStatic(Class<?> cls, String name) {
    try {
      Field field = cls.getDeclaredField(name);
      field.setAccessible(true);
      // Sets the static field to null; a missing field fails the test with IllegalStateException.
      field.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Class<?> cls, Object target, String name) {
    try {
      Field field = cls.getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void sleep() {
    try {
      // A 20 ms pause between quiet steps lets other threads progress without a busy spin.
      Thread.sleep(20);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
