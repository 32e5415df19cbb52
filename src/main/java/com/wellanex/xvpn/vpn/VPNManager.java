/*
 * Controls the tunnel from the app side as a process-wide singleton and talks to the VPN service
 * by broadcasts. setApplicationContext must be called first; it registers a receiver for "vpn_app"
 * broadcasts and asks the service for its current status, and every other public method returns
 * false or does nothing until it has run. Outgoing "vpn_service" broadcasts carry an integer
 * action, with 1 to stop, 2 to query status, 3 to ping and 4 to fetch statistics. Replies come
 * back with action 0 for status, 3 for ping and 4 for statistics. currentStatus and currentURI
 * mirror the service's reports and decide whether start, stop, URI changes, statistics and ping
 * are allowed.
 */
package com.wellanex.xvpn.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VPNManager {
    public static final String ApplicationPackageName = "com.belnerel.x.bossvpn_example";

    private static final String TAG = "vApp";

    /**
     * Volatile so the double-checked creation in sharedManager publishes a complete instance.
     */
    private static volatile VPNManager g_instance = null;

    private Callback callback;
    /**
     * Pending statistics requests, keyed by the callback's hashCode that was sent to the service;
     * each entry is removed when its reply arrives.
     */
    private HashMap<Integer, VPNStatisticsCallback> mCallbacks;

    private Context applicationContext = null;

    private boolean isGlobalMode = false;
    private int currentStatus = Callback.K_IDEL;
    private String currentURI = "";
    private String router;
    private Handler uiHander;

    /**
     * The main-looper handler is attached inside the lock, so every caller sees an instance whose
     * handler is already set.
     */
    public static VPNManager sharedManager() {
        if (g_instance == null) {
            synchronized (VPNManager.class) {
                if (g_instance == null) {
                    g_instance = new VPNManager();
                    g_instance.uiHander = new Handler(Looper.getMainLooper());
                }
            }
        }
        return g_instance;
    }

    public void setVPNConectionStatusCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Only the first context is kept; later calls return at once, so the receiver is registered
     * only once.
     */
    public void setApplicationContext(Context context) {
        if (this.applicationContext != null) {
            return;
        }

        this.applicationContext = context;
        this.mCallbacks = new HashMap<>();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // The action code chooses how the reply is handled; codes other than 0, 3 and 4
                // are ignored.
                int action = bundle.getInt("action");
                if (action == 0) {
                    int status = bundle.getInt("status");
                    String uri = bundle.getString("uri");
                    // Replaces the current URI with the one the service reports, which can be
                    // null.
                    currentURI = uri;

                    invokeCallback(status);
                    Log.i(TAG, "currentStatus:"+currentStatus+" uri:"+uri);
                } else if(action == 3) {
                    int rtt = bundle.getInt("rtt");
                    String uri = bundle.getString("uri");

                    // Delivered with rtt in the first argument and the service-supplied URI in the
                    // second.
                    sharedManager().invokePingCallback(rtt, uri);
                } else if(action == 4) {
                    int hash = bundle.getInt("hash");
                    long downloadLink = bundle.getLong("downloadlink");
                    long uploadLink = bundle.getLong("uploadlink");
                    long mDownloadLink = bundle.getLong("mdownloadlink");
                    long mUploadLink = bundle.getLong("muploadlink");
                    VPNStatisticsCallback callback = mCallbacks.get(hash);
                    if (callback != null) {
                        callback.onStatisticsResponse(downloadLink, uploadLink, mDownloadLink, mUploadLink);
                    }
                    // Removed whether or not a callback was found, so each request hash gets at
                    // most one answer.
                    mCallbacks.remove(hash);
                }
            }
        };
        IntentFilter filter = new IntentFilter("vpn_app");
        // On API 33 and later the receiver is registered as not exported, so only this app's own
        // broadcasts can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        // Asks the service for its status so that currentStatus matches a tunnel that may already
        // be running.
        getConnectionStatus();
    }

    private void getConnectionStatus() {
        Intent intent = new Intent();
        intent.setAction("vpn_service")
                .setPackage(ApplicationPackageName)
                .putExtra("action", 2);
        applicationContext.sendBroadcast(intent);
    }

    /**
     * Returns true with no change when the mode is unchanged. Otherwise it stores the new mode
     * and, if a URI is known, restarts the tunnel through changeURL so that the new mode takes
     * effect. changeURL returns false unless the tunnel is connected.
     */
    public boolean setGlobalMode(boolean mode) {
        if (applicationContext == null) {
            return false;
        }

        if (isGlobalMode == mode) {
            return true;
        }

        isGlobalMode = mode;
        if (Utils.isEmpty(currentURI)) {
            return false;
        }

        return changeURL(currentURI);
    }

    public String getCurrentURI() {
        return currentURI;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Records the status before notifying the listener, so the listener reads the new value from
     * getCurrentStatus.
     */
    private void invokeCallback(int status) {
        this.currentStatus = status;
        if (callback != null) {
            callback.connectionStatusDidChange(status);
        }
    }

    private void invokePingCallback(int rtt, String uri) {
        if (callback != null) {
            callback.onPingResponse(rtt, uri);
        }
    }

    /**
     * Returns false when no context is set or when VPNParser cannot parse the URI. Returns true,
     * without doing anything, when the tunnel is already connected or connecting. Otherwise it
     * reports K_Connecting and starts XVPNService with the URI, the global-mode flag and any
     * router configuration.
     */
    public boolean startTunnel(String uri) {
        if (applicationContext == null) {
            return false;
        }

        Map<String, Object> parsered = VPNParser.parse(uri);
        if (parsered == null) {
            return false;
        }

        if (this.currentStatus == Callback.K_Connected ||
            this.currentStatus == Callback.K_Connecting) {
            return true;
        }
        Intent intent = new Intent(applicationContext, XVPNService.class);
        intent.putExtra("uri",uri);
        intent.putExtra("isGlobalMode", isGlobalMode);
        if (this.router != null) {
            intent.putExtra("router", this.router);
        }

        // Reported before the service starts, so a second call made in the meantime takes the
        // early return.
        invokeCallback(Callback.K_Connecting);

        // From API 26 on, a background app must use startForegroundService to start a service.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            applicationContext.startForegroundService(intent);
        } else {
            applicationContext.startService(intent);
        }
        // Set after the service is started, so a later stop or mode change targets this URI.
        this.currentURI = uri;

        return true;
    }

    /**
     * Does nothing if no URI has been recorded. With async false it reports K_Disconnecting right
     * away; with async true the status is left to the service's later report.
     */
    public boolean stopTunnel(boolean async) {
        if (applicationContext == null) {
            return false;
        }

        if(Utils.isEmpty(currentURI)) {
            return false;
        }

        if (!async) {
            invokeCallback(Callback.K_Disconnecting);
        }
        Intent intent = new Intent();
        intent.setAction("vpn_service")
                .setPackage(ApplicationPackageName)
                .putExtra("action", 1);
        applicationContext.sendBroadcast(intent);

        return true;
    }

    /**
     * Succeeds only while connected. It stops the tunnel and starts it again with the new URI
     * after 500 ms on the main thread; the delay gives the stop broadcast time to take effect
     * first.
     */
    public boolean changeURL(String uri) {
        if (applicationContext == null || Utils.isEmpty(uri)) {
            return false;
        }

        if (currentStatus != Callback.K_Connected) {
            return false;
        }

        stopTunnel(true);
        // The service reports the stop later: until then the tunnel is going down, so that the
        // start below does not take it for still connected.
        currentStatus = Callback.K_Disconnecting;

        uiHander.postDelayed(() -> startTunnel(uri), 500);

        return true;
    }

    public void setRouterConfiguration(String conf) {
        this.router = conf;
    }

    static {
        // The native methods below are bound from this library when the class loads.
        System.loadLibrary("main");
    }
    private static native void N_Setup();
    private static native String N_Ping(String address, int port, int type);

    /**
     * Separate from NetworkManager's pool, but built under the same NetworkManager.class lock.
     */
    private static volatile ExecutorService mExecutorService;

    private static void performOnThread(final Runnable runnable) {
        initExecutorService();
        mExecutorService.execute(runnable);
    }

    private static void initExecutorService() {
        if (mExecutorService == null) {
            // Core size is four times the processor count and the maximum is eight times, so 4
            // processors give 16 and 32 threads. When the 128-slot queue is full, new ping tasks
            // are dropped silently.
            synchronized (NetworkManager.class) {
                if (mExecutorService == null) {
                    int coreThreadCount = Runtime.getRuntime().availableProcessors() * 2;
                    mExecutorService = new ThreadPoolExecutor(
                            coreThreadCount * 2,
                            coreThreadCount * 4,
                            30,
                            TimeUnit.SECONDS,
                            new ArrayBlockingQueue<>(128),
                            Executors.defaultThreadFactory(),
                            new ThreadPoolExecutor.DiscardPolicy());
                }
            }
        }
    }

    public interface VPNStatisticsCallback {
        void onStatisticsResponse(long downloadLink, long uploadLink, long mDownloadLink, long mUploadLink);
    }

    public interface VPNCallback {
        void onPingResonse(int rtt, String uri);
    }

    /**
     * Does nothing unless connected. The reply arrives later through the action 4 branch of the
     * receiver.
     */
    public void getStatistics(VPNStatisticsCallback statisticsCallback) {
        if (currentStatus != Callback.K_Connected) {
            return;
        }
        // Two callbacks with equal hashCode share one map slot, so the later registration replaces
        // the earlier one.
        mCallbacks.put(statisticsCallback.hashCode(), statisticsCallback);
        Intent intent = new Intent();
        intent.setAction("vpn_service")
                .setPackage(ApplicationPackageName)
                .putExtra("action", 4)
                .putExtra("hash", statisticsCallback.hashCode());
        applicationContext.sendBroadcast(intent);
    }

    /**
     * While connected, sends all URIs to the service in one broadcast, and results return as
     * action 3 replies. Otherwise it pings each parsable URI directly through native code on the
     * pool. Each result goes through the listener's onPingResponse on the main thread, and URIs
     * that fail to parse are skipped.
     */
    public static void ping(List<String> uris, int rttType) {
        if(VPNManager.sharedManager().currentStatus == Callback.K_Connected) {
            Intent intent = new Intent();
            String[] uriArray = new String[uris.size()];
            for(int i = 0;i < uris.size(); i++) {
                uriArray[i] = uris.get(i);
            }
            intent.setAction("vpn_service")
                    .setPackage(ApplicationPackageName)
                    .putExtra("action", 3)
                    .putExtra("uris", uriArray)
                    .putExtra("type", rttType);
            VPNManager.sharedManager().applicationContext.sendBroadcast(intent);

        } else {
            for(int i = 0; i < uris.size(); i++) {
                final String uri = uris.get(i);
                Map<String, Object> map = VPNParser.parse(uri);
                if (map == null) {
                    continue;
                }
                final String address = (String)map.get("address");
                final int port = (int)map.get("port");

                performOnThread(
                        () -> {
                            // The native result string is parsed as an integer before it is handed
                            // to the main thread.
                            int ms = Integer.parseInt(N_Ping(address, port, 0));
                            VPNManager.sharedManager().uiHander.post(
                                    () -> VPNManager.sharedManager().invokePingCallback(ms, uri)
                            );
                        }
                );
            }
        }
    }

    /**
     * Pings from this process whatever the tunnel state, one pool task per parsable URI, and
     * reports each result to the given callback on the main thread.
     */
    public static void pingInTunnel(String[] uris, int rttType, VPNCallback callback) {
        for(int i = 0; i < uris.length; i++) {
            final String uri = uris[i];
            Map<String, Object> map = VPNParser.parse(uri);
            if (map == null) {
                continue;
            }
            final String address = (String)map.get("address");
            final int port = (int)map.get("port");

            performOnThread(
                    () -> {
                        int ms = Integer.parseInt(N_Ping(address, port, 0));
                        VPNManager.sharedManager().uiHander.post(
                                () -> {
                                    callback.onPingResonse(ms, uri);
                                }
                        );
                    }
            );
        }
    }
}
