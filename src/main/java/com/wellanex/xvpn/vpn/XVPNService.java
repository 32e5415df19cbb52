/*
 * Runs the tunnel for one link per start and reports on it by broadcast. onStartCommand posts the
 * foreground notification, sets the parser's global mode and router, parses the link, builds the
 * TUN interface, starts the engine on its descriptor and reports Connected; any failure falls
 * through to stopTunnel. stopTunnel stops the engine, closes the TUN interface, stops the service
 * and reports Disconnected. currentStatus and currentURI go out with every status report, and a
 * status request repeats them. The command receiver lives from onCreate to onDestroy.
 */
package com.wellanex.xvpn.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

import engine.CoreEngine;

/**
 * The VpnService that VPNManager starts. It runs the core engine on a TUN interface and talks to
 * the manager by broadcasts: it takes "vpn_service" commands and answers with "vpn_app" reports.
 */
public class XVPNService extends VpnService {
    private static final String TAG = "vApp";
    private static final String CHANNEL_ID = "vpn";

    /**
     * Set only after the engine starts, so it is non-null exactly while the tunnel runs; the stats
     * request checks this.
     */
    private CoreEngine core;
    private ParcelFileDescriptor tun;
    /**
     * Updated by every report, so a status request repeats the last one.
     */
    private int currentStatus = Callback.K_Disconnected;
    private String currentURI = "";

    /**
     * Integer actions: 1 stops, 2 repeats the status, 3 pings the given links, 4 returns traffic
     * counters; any other value, including a missing action read as 0, is ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int action = bundle.getInt("action");
            if (action == 1) {
                stopTunnel();
            } else if (action == 2) {
                report(currentStatus);
            } else if (action == 3) {
                // Each ping callback becomes its own action 3 broadcast carrying the rtt and uri.
                VPNManager.pingInTunnel(bundle.getStringArray("uris"), bundle.getInt("type"),
                        (rtt, uri) -> send(new Intent()
                                .putExtra("action", 3)
                                .putExtra("rtt", rtt)
                                .putExtra("uri", uri)));
            } else if (action == 4 && core != null) {
                // Echoes the request's hash with the downlink and uplink counters of the proxy and
                // direct outbounds.
                send(new Intent()
                        .putExtra("action", 4)
                        .putExtra("hash", bundle.getInt("hash"))
                        .putExtra("downloadlink", core.queryStats("proxy", "downlink"))
                        .putExtra("uploadlink", core.queryStats("proxy", "uplink"))
                        .putExtra("mdownloadlink", core.queryStats("direct", "downlink"))
                        .putExtra("muploadlink", core.queryStats("direct", "uplink")));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("vpn_service");
        // RECEIVER_NOT_EXPORTED keeps other apps from sending commands; the flag exists only from
        // API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification goes up before anything can fail, so even a failed start passes through
        // stopTunnel, which removes it.
        startForeground(1, notification());

        currentURI = intent.getStringExtra("uri");
        boolean isGlobalMode = intent.getBooleanExtra("isGlobalMode", false);
        // Parser state is static and set before parsing, so the parsed config embeds this start's
        // mode and router.
        VPNParser.setGlobalEnable(isGlobalMode);
        VPNParser.__router__ = intent.getStringExtra("router");
        try {
            Map<String, Object> config = VPNParser.parse(currentURI);
            if (config == null) {
                throw new IllegalArgumentException("Unparseable link");
            }
            Builder builder = new Builder()
                    .setSession((String) config.get("remark"))
                    .setMtu(1500)
                    .addAddress("10.10.10.2", 32)
                    .addRoute("0.0.0.0", 0);
            for (String dns : Utils.getDnsServers(this)) {
                builder.addDnsServer(dns);
            }
            // Outside global mode only the listed apps go through the tunnel, those installed.
            if (!isGlobalMode) {
                for (String app : Utils.getAllowedApplications()) {
                    try {
                        builder.addAllowedApplication(app);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i(TAG, "Not installed:" + app);
                    }
                }
            }
            // establish() returns null when the app is not prepared for VPN or consent was
            // revoked.
            tun = builder.establish();
            if (tun == null) {
                throw new IllegalStateException("TUN not established");
            }
            // The field is assigned only after start returns, so a throwing start leaves core null
            // and stopTunnel closes just the interface.
            CoreEngine engine = new CoreEngine();
            engine.start(new JSONObject(config).toString(), tun.getFileDescriptor());
            core = engine;
        } catch (Exception e) {
            Log.i(TAG, "Tunnel failed:" + currentURI + " " + e);
            stopTunnel();
            return START_NOT_STICKY;
        }
        // Connected is reported only when every step succeeded.
        report(Callback.K_Connected);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Re-creating a channel with an existing id does not add a second one, so each start can
        // call this.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("VPN")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build();
    }

    /**
     * Stops the engine before closing the descriptor it reads; failures are only logged, and the
     * fields are still cleared, the service stopped and Disconnected reported.
     */
    private void stopTunnel() {
        try {
            if (core != null) {
                core.stop();
            }
            if (tun != null) {
                tun.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Tunnel stop failed:" + e);
        }
        core = null;
        tun = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        report(Callback.K_Disconnected);
    }

    private void report(int status) {
        currentStatus = status;
        send(new Intent()
                .putExtra("action", 0)
                .putExtra("status", status)
                .putExtra("uri", currentURI));
    }

    private void send(Intent intent) {
        // setPackage limits delivery of the broadcast to that one package.
        intent.setAction("vpn_app").setPackage(VPNManager.ApplicationPackageName);
        sendBroadcast(intent);
    }
}
