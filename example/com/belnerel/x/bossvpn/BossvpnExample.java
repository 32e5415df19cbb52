/*
 * Plays both the Flutter side and Android for the plug-in under Robolectric, either from a file of
 * calls or from tests that drive it directly. It is the plug-in's BinaryMessenger: the plug-in
 * registers its handler through setMessageHandler, call() dispatches method calls to the "bossvpn"
 * handler and prints each reply, and send() records the calls meant for Dart in the dart list.
 * After each call, step() drains the main looper, answers any VPN permission dialog as the
 * permission field says, starts the services that were requested and destroys those that stopped
 * themselves. attach() must run first, because step() reads the activity and call() needs the
 * registered handler.
 */
package com.belnerel.x.bossvpn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.wellanex.xvpn.vpn.VPNManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import tun.ShadowVpnServiceBuilder;

/**
 * The example: plays the Flutter app and Android for BossvpnPlugin under Robolectric, on a file of
 * calls (see README.md):
 * mvn -q test -Dtest=BossvpnExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class BossvpnExample implements BinaryMessenger {
    /**
     * Completes the reply future when the plug-in answers notImplemented, so callers can compare
     * the result with equals.
     */
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    /** The calls the plug-in made to Dart, in order. */
    public final List<MethodCall> dart = new CopyOnWriteArrayList<>();
    /**
     * Handlers keyed by channel name; call() only looks up "bossvpn", and a missing handler raises
     * a NullPointerException, which call() turns into an error reply.
     */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /**
     * Services started by step(), kept in start order until they stop themselves.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Discards output by default, so tests that build this host directly print nothing; only run()
     * switches it to standard output.
     */
    private PrintStream out = new PrintStream(OutputStream.nullOutputStream());
    /**
     * Both set by attach(); step() dereferences the activity, so nothing may step before attach().
     */
    private Activity activity;
    private ActivityPluginBinding binding;
    /** How the VPN permission dialog is answered: grant, refuse; or held, when no dialog comes. */
    private String permission = "grant";

    /**
     * Entry point for a calls file named by the system property "calls"; blank lines and lines
     * starting with # are skipped, and every other line is echoed with "> " before it runs.
     */
    @Test
    public void run() throws Exception {
        out = System.out;
        // Robolectric reports every broadcast on standard error; the run prints its own lines.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        attach();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                out.println("> " + line);
                line(line.trim());
            }
        }
    }

    /** Attaches the plug-in to the engine and to an activity, on a network with a DNS server. */
    public BossvpnExample attach() throws Exception {
        // Gives the active network a single DNS server, the loopback address, so code that reads
        // the link properties finds one.
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setDnsServers(Collections.singletonList(InetAddress.getLoopbackAddress()));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);

        // setup() takes the activity through create, start and resume, so it can start activities
        // for results such as the permission dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        binding = new ActivityPluginBinding(activity);
        BossvpnPlugin plugin = new BossvpnPlugin();
        // Passing this as the messenger routes the plug-in's channel registration into handlers
        // and its calls to Dart into send().
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(application, this));
        plugin.onAttachedToActivity(binding);
        // Runs whatever attaching queued on the looper before the first call arrives.
        step();
        return this;
    }

    /** One line of a calls file: a host line, a library call Class.method, or a method call. */
    public void line(String line) throws Exception {
        // Splits into at most two parts, the command word and the rest kept verbatim, so "tun a b"
        // gives "tun" and "a b".
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : null;
        if (parts[0].equals("wait")) {
            // The condition is never true, so this waits the full time in 10 ms steps; "wait 35"
            // runs at waited 0, 10, 20 and 30, which is 40 ms.
            until(() -> false, Long.parseLong(rest));
        } else if (parts[0].equals("permission")) {
            permission(rest);
        } else if (parts[0].equals("tun")) {
            // Writes the rest of the line as UTF-8 bytes into the file descriptor of
            // ShadowVpnServiceBuilder.peer.
            new FileOutputStream(ShadowVpnServiceBuilder.peer.getFileDescriptor()).write(rest.getBytes(UTF_8));
        } else if (parts[0].contains(".")) {
            String[] name = parts[0].split("\\.");
            // "Class.method" names a class in com.wellanex.xvpn.vpn; every public method with that
            // name, inherited ones included, is invoked and printed in turn.
            for (Method method : Class.forName("com.wellanex.xvpn.vpn." + name[0]).getMethods()) {
                if (method.getName().equals(name[1])) {
                    // Only the first parameter is filled: the application when it is a Context,
                    // otherwise the raw rest of the line, which is null when the line has no rest.
                    Object[] args = method.getParameterCount() == 0 ? new Object[0]
                            : new Object[]{method.getParameterTypes()[0] == Context.class ? application : rest};
                    // Static methods get no target; every instance method runs on
                    // VPNManager.sharedManager(), whatever class the line names.
                    Object target = Modifier.isStatic(method.getModifiers()) ? null : VPNManager.sharedManager();
                    // JSONObject.wrap renders maps and lists as JSON, and a void or null result
                    // prints as null.
                    out.println("= " + parts[0] + ": " + JSONObject.wrap(method.invoke(target, args)));
                }
            }
        } else {
            // Any other word is a method call; the rest is read as one JSON value and converted by
            // value(), and no rest means null arguments.
            call(parts[0], rest == null ? null : value(new JSONTokener(rest).nextValue()));
        }
    }

    /**
     * "held" makes VpnService.prepare return null, meaning consent is already given and no dialog
     * is needed; any other answer makes it return an Intent, which step() answers.
     */
    public void permission(String answer) {
        permission = answer;
        ShadowVpnService.setPrepareResult(answer.equals("held") ? null : new Intent());
    }

    /** Sends a method call to the plug-in; the future holds its reply, NOT_IMPLEMENTED or an error. */
    public CompletableFuture<Object> call(String method, Object arguments) {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        // Each callback checks the thread, prints the reply and completes the future; an error
        // completes it exceptionally, so get() throws.
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                onMainThread();
                out.println("< " + method + ": " + JSONObject.wrap(result));
                reply.complete(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onMainThread();
                out.println("< " + method + ": error " + errorCode + " " + errorMessage);
                reply.completeExceptionally(new IllegalStateException(errorCode + " " + errorMessage));
            }

            @Override
            public void notImplemented() {
                onMainThread();
                out.println("< " + method + ": notImplemented");
                reply.complete(NOT_IMPLEMENTED);
            }
        };
        // As Flutter does, an exception in the handler becomes an error reply.
        try {
            handlers.get("bossvpn").onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.toString(), null);
        }
        // Replies the plug-in posts to the main looper arrive here; replies from background
        // threads need until().
        step();
        return reply;
    }

    /** As in Flutter, a reply off the main thread throws. */
    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Reply off the main thread: " + Thread.currentThread());
        }
    }

    /** Lets time pass, in steps of 10 ms of both real and looper time, until done or ms are over. */
    public boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        // Each pass both sleeps 10 ms of real time, for background threads, and advances the
        // looper clock by 10 ms, for delayed posts, then steps.
        for (long waited = 0; !done.getAsBoolean() && waited < ms; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            step();
        }
        // Checks once more, so a condition met on the last pass still counts as done.
        return done.getAsBoolean();
    }

    /** Does Android's part until nothing is left: the main looper, the dialog, and services. */
    private void step() {
        boolean busy = true;
        // Repeats until a whole pass finds no dialog, no newly started service and no self-stopped
        // service, because handling any of them can queue more work.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // Taking the started activity consumes it, so each dialog is answered once.
            ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
            if (dialog != null) {
                boolean granted = permission.equals("grant");
                // After a grant, prepare stops asking, as Android remembers consent; a refusal
                // stays in force and every later dialog is refused too.
                if (granted) {
                    permission("held");
                }
                binding.onActivityResult(dialog.requestCode,
                        granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                busy = true;
            }
            // Also consumed on read; each start request builds a new service controller.
            Intent start = shadowOf(application).getNextStartedService();
            if (start != null) {
                try {
                    Class<? extends Service> service =
                            Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
                    // Creates the service and delivers the start intent with flags 0 and a startId
                    // equal to the number of services already running, so the first one gets 0.
                    services.add(Robolectric.buildService(service, start).create().startCommand(0, services.size()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            for (Iterator<ServiceController<? extends Service>> it = services.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                // isStoppedBySelf turns true after stopSelf(); destroy() then runs the service's
                // onDestroy().
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    it.remove();
                    busy = true;
                }
            }
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Calls to Dart are printed and appended; the copy-on-write list lets tests iterate it
        // while it is appended to.
        out.println("dart " + call.method + " " + JSONObject.wrap(call.arguments));
        dart.add(call);
    }

    /** A JSON value as Flutter's codec hands it over: Map, List, Integer, Boolean, String or null. */
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
