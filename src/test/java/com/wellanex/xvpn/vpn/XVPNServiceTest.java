/*
 * Drives the VPN service end to end through the plug-in's method channel and checks three things:
 * the state notifications the host recorded as sent to Dart, the plug-in's replies, and the engine
 * config that CoreEngine logs when it starts. Before each test, routing is cleared and a plug-in
 * is attached to a new manager with the VPN permission granted. Most tests first call connect(),
 * which waits until the shared VPNManager reports connected. Later assertions read
 * VPNManager.sharedManager() directly, so they depend on that singleton's state.
 */
package com.wellanex.xvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belnerel.x.bossvpn.BossvpnExample;
import com.belnerel.x.bossvpn.BossvpnPluginTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.flutter.plugin.common.MethodCall;

/** The jobs that run through the tunnel: XVPNService started and driven by the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class XVPNServiceTest {
    /**
     * The tests tell the two links apart only by the outbound they put in the engine config:
     * "shadowsocks" for this one, "trojan" for the next.
     */
    private static final String SS = "ss://YWVzLTI1Ni1nY206c2VjcmV0@127.0.0.1:8388#Local%20SS";
    private static final String TROJAN = "trojan://secret@127.0.0.1:10443?type=tcp#Local%20Trojan";

    private BossvpnExample host;

    @Before
    public void attach() throws Exception {
        // VPNManager is a shared singleton, so routing set by an earlier test would otherwise
        // reach this test's engine config.
        VPNParserTest.clearRouting();
        host = BossvpnPluginTest.attachToNewManager();
        // With the permission granted, connect does not stop at the consent step;
        // connectStaysPutOnABadLinkOrARefusal switches it to "refuse".
        host.permission("held");
    }

    /**
     * Keeps, in order, only the state argument of stateDidChangeNotification calls, so other calls
     * such as onPingResponse do not disturb the expected lists.
     */
    private List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (MethodCall call : host.dart) {
            if (call.method.equals("stateDidChangeNotification")) {
                states.add(((Map<String, Object>) call.arguments).get("state"));
            }
        }
        return states;
    }

    /**
     * Fails unless the handler answered before host.call returned, so it suits only methods that
     * reply at once; getStatistics replies later and is polled instead.
     */
    private Object reply(String method, Object arguments) throws Exception {
        CompletableFuture<Object> reply = host.call(method, arguments);
        assertTrue(method + " answered", reply.isDone());
        return reply.get();
    }

    private void connect(String uri) throws Exception {
        assertEquals(true, reply("connect", Collections.singletonMap("uri", uri)));
        // A true reply comes before the tunnel is up, so this polls the manager's status for up to
        // 2000 ms.
        assertTrue(host.until(() -> VPNManager.sharedManager().getCurrentStatus() == Callback.K_Connected, 2000));
    }

    /** The config the engine runs, as it logged it at its start. */
    private static String engineConfig() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CoreEngine");
        // Takes the newest entry, so after a reconnect it is the config of the latest start; with
        // no entry, get(-1) throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void connectGoesThroughConnectingToConnected() throws Exception {
        connect(SS);
        assertEquals(List.of(1, 2), states());
        assertEquals(SS, host.call("currentURL", null).get());
        assertEquals(2, host.call("currentState", null).get());
        assertTrue(engineConfig().contains("\"shadowsocks\""));
    }

    @Test
    public void connectStaysPutOnABadLinkOrARefusal() throws Exception {
        assertEquals(false, reply("connect", Collections.singletonMap("uri", "ftp://127.0.0.1")));
        host.permission("refuse");
        assertEquals(false, reply("connect", Collections.singletonMap("uri", SS)));
        // The condition never holds, so this only waits 100 ms, giving a late notification time to
        // arrive before the empty list is checked.
        host.until(() -> false, 100);
        assertEquals(List.of(), states());
        assertEquals(0, host.call("currentState", null).get());
    }

    @Test
    public void disconnectStopsTheTunnel() throws Exception {
        connect(SS);
        assertEquals(true, reply("disconnect", null));
        assertEquals(List.of(1, 2, 3, 4), states());
        assertEquals(4, host.call("currentState", null).get());
    }

    @Test
    public void changeURLReconnectsToTheNewLink() throws Exception {
        // First with a service that has not yet reported the stop when the new link is due: none runs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("vpn_app")
                .putExtra("action", 0).putExtra("status", Callback.K_Connected).putExtra("uri", SS));
        host.until(() -> false, 10);
        assertEquals(true, reply("changeURL", Collections.singletonMap("uri", TROJAN)));
        host.until(() -> false, 600);
        assertEquals(TROJAN, VPNManager.sharedManager().getCurrentURI());
        assertTrue(engineConfig().contains("\"trojan\""));

        assertEquals(true, reply("changeURL", Collections.singletonMap("uri", SS)));
        host.until(() -> false, 600);
        // Traced: 2 comes from the faked report, then 1, 2 for the switch to TROJAN, where the old
        // service never reported a stop. The switch back from a running tunnel then gives 4, 1, 2.
        assertEquals(List.of(2, 1, 2, 4, 1, 2), states());
        assertEquals(SS, VPNManager.sharedManager().getCurrentURI());
        assertTrue(engineConfig().contains("\"shadowsocks\""));
    }

    @Test
    public void globalModeReconnectsWithoutGeoRules() throws Exception {
        connect(SS);
        // Default routing adds geo rules; global mode must remove every geoip and geosite entry.
        assertTrue(engineConfig().contains("geoip:cn"));
        assertEquals(true, reply("setGlobalMode", Collections.singletonMap("globalMode", true)));
        host.until(() -> false, 600);
        assertEquals(List.of(1, 2, 4, 1, 2), states());
        assertFalse(engineConfig().contains("geoip"));
        assertFalse(engineConfig().contains("geosite"));
    }

    @Test
    public void routerRulesReachTheEngine() throws Exception {
        VPNManager.sharedManager().setRouterConfiguration(
                "[{\"type\":\"domain\",\"method\":\"block\",\"content\":\"ads.localhost\"}]");
        connect(SS);
        // The match is on the exact JSON text, so it depends on the key order of the generated
        // rule.
        assertTrue(engineConfig().contains("{\"domain\":[\"ads.localhost\"],\"type\":\"field\",\"outboundTag\":\"block\"}"));
    }

    @Test
    public void pingsGoThroughTheServiceWhileConnected() throws Exception {
        connect(SS);
        // Port 0 picks a free port, so the second link points at a socket that is actually
        // listening; the ftp link must produce no response.
        try (ServerSocket open = new ServerSocket(0)) {
            String up = "trojan://secret@127.0.0.1:" + open.getLocalPort() + "?type=tcp#up";
            assertNull(reply("pings", Map.of("pings", List.of("ftp://127.0.0.1", up), "type", 0)));
            assertTrue(host.until(() -> host.dart.get(host.dart.size() - 1).method.equals("onPingResponse"), 5000));
            Map<String, Object> ping = (Map<String, Object>) host.dart.get(host.dart.size() - 1).arguments;
            assertEquals(up, ping.get("uri"));
            assertTrue((int) ping.get("rtt") >= 0);
        }
        boolean asked = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // getIntExtra defaults to 0, so broadcasts without an action extra never match.
            asked |= intent.getAction().equals("vpn_service") && intent.getIntExtra("action", 0) == 3;
        }
        assertTrue("asked the service", asked);
    }

    @Test
    public void statisticsCountWhatAppsWriteIntoTheTun() throws Exception {
        connect(SS);
        host.line("tun hello");
        host.until(() -> false, 500);
        CompletableFuture<Object> reply = host.call("getStatistics", null);
        // getStatistics does not answer at once, so its future is polled rather than passed
        // through reply().
        assertTrue(host.until(reply::isDone, 2000));
        // The uplink count of 5 is the length of "hello"; nothing comes back through the engine,
        // so both download counts stay 0.
        assertEquals(Map.of("downloadlink", 0L, "uploadlink", 5L, "mdownloadlink", 0L, "muploadlink", 0L), reply.get());
    }
}
