/*
 * Tests the plug-in's tunnel-free calls through BossvpnExample, much as the Dart app would make
 * them. Each test attaches a fresh host to a freshly reset manager, sends calls through reply(),
 * which waits up to 5 s for the answer, and checks the replies and the calls sent to Dart. The
 * link constants point at loopback for every scheme; the subscription test serves them from a
 * local HTTP server that stopServer shuts down after the test.
 */
package com.belnerel.x.bossvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.wellanex.xvpn.vpn.VPNManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.flutter.plugin.common.MethodCall;

/** The plug-in's calls that need no tunnel, as the Dart app makes them. */
@RunWith(RobolectricTestRunner.class)
public class BossvpnPluginTest {
    /**
     * The user part is standard Base64 without line breaks, and the remark "Local%20SS" is
     * expected back as "Local SS".
     */
    static final String SS = "ss://" + Base64.encodeToString("aes-256-gcm:secret".getBytes(), Base64.NO_WRAP)
            + "@127.0.0.1:8388#Local%20SS";
    /**
     * The path %2Fws is expected back as /ws and the remark "Local+Trojan" as "Local Trojan".
     */
    static final String TROJAN = "trojan://secret@127.0.0.1:10443?security=tls&type=ws&path=%2Fws&host=localhost"
            + "&sni=localhost#Local+Trojan";
    static final String VLESS = "vless://b831381d-6324@127.0.0.1:10444?type=tcp&flow=xtls-rprx-vision#Local%20VLESS";
    /**
     * The port is a JSON string here, yet parseURI is expected to give the integer 10445.
     */
    static final String VMESS = "vmess://" + Base64.encodeToString(("{\"v\":\"2\",\"ps\":\"Local VMess\","
            + "\"add\":\"127.0.0.1\",\"port\":\"10445\",\"id\":\"b831381d-6324\",\"aid\":\"0\",\"net\":\"ws\","
            + "\"host\":\"localhost\",\"path\":\"/ws\",\"tls\":\"tls\"}").getBytes(), Base64.NO_WRAP);

    private BossvpnExample host;
    private HttpServer server;

    @Before
    public void attach() throws Exception {
        host = attachToNewManager();
    }

    /** Robolectric keeps static state between the tests of a JVM: each test starts a new manager. */
    public static BossvpnExample attachToNewManager() throws Exception {
        // Sets the static field VPNManager.g_instance to null before attaching, so no manager
        // carries over from an earlier test.
        Field instance = VPNManager.class.getDeclaredField("g_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return new BossvpnExample().attach();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Object reply(String method, Object arguments) throws Exception {
        CompletableFuture<Object> reply = host.call(method, arguments);
        // Fails if no reply comes within 5000 ms; get() rethrows an error reply as an
        // ExecutionException.
        assertTrue(method + " answered", host.until(reply::isDone, 5000));
        return reply.get();
    }

    /**
     * The proxy is the first outbound of a parsed config.
     */
    private static Map<String, Object> proxy(Object config) {
        return (Map<String, Object>) ((List<Object>) ((Map<String, Object>) config).get("outbounds")).get(0);
    }

    @Test
    public void platformVersion() throws Exception {
        assertEquals("Android " + Build.VERSION.RELEASE, reply("getPlatformVersion", null));
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertEquals(BossvpnExample.NOT_IMPLEMENTED, reply("getVersion", null));
    }

    @Test
    public void setupAsksForPermissionOnlyWhenNotHeld() throws Exception {
        // "held" needs no dialog and answers true; "refuse" cancels the dialog and answers false;
        // "grant" accepts it and answers true.
        host.permission("held");
        assertEquals(true, reply("setupVPNManager", null));
        host.permission("refuse");
        assertEquals(false, reply("setupVPNManager", null));
        host.permission("grant");
        assertEquals(true, reply("setupVPNManager", null));
    }

    @Test
    public void parseURIReadsEachScheme() throws Exception {
        String[][] expected = {
                {SS, "shadowsocks", "8388", "Local SS"},
                {"ss://YWVzLTI1Ni1nY206cGFzcz8-@127.0.0.1:8388#URL-safe", "shadowsocks", "8388", "URL-safe"},
                {TROJAN, "trojan", "10443", "Local Trojan"},
                {"trojan://secret@127.0.0.1:10443#No+query", "trojan", "10443", "No query"},
                {VLESS, "vless", "10444", "Local VLESS"},
                {VMESS, "vmess", "10445", "Local VMess"},
        };
        for (String[] link : expected) {
            Map<String, Object> config = (Map<String, Object>) reply("parseURI", Collections.singletonMap("uri", link[0]));
            assertEquals(link[1], proxy(config).get("protocol"));
            assertEquals("127.0.0.1", config.get("address"));
            assertEquals(Integer.parseInt(link[2]), config.get("port"));
            assertEquals(link[3], config.get("remark"));
            // Each config carries its source link as uri and starts with an rtt of 0.
            assertEquals(link[0], config.get("uri"));
            assertEquals(0, config.get("rtt"));
        }
    }

    @Test
    public void parseURIReadsTheUsersAndTransports() throws Exception {
        Map<String, Object> server = (Map<String, Object>) ((List<Object>) ((Map<String, Object>)
                proxy(reply("parseURI", Collections.singletonMap("uri", TROJAN))).get("settings")).get("servers")).get(0);
        assertEquals("secret", server.get("password"));

        Map<String, Object> vnext = (Map<String, Object>) ((List<Object>) ((Map<String, Object>)
                proxy(reply("parseURI", Collections.singletonMap("uri", VLESS))).get("settings")).get("vnext")).get(0);
        Map<String, Object> user = (Map<String, Object>) ((List<Object>) vnext.get("users")).get(0);
        assertEquals("b831381d-6324", user.get("id"));
        assertEquals("none", user.get("encryption"));
        assertEquals("xtls-rprx-vision", user.get("flow"));

        // The Trojan link's parameters and the VMess object both give the ws path, Host and TLS server name.
        for (String link : new String[]{TROJAN, VMESS}) {
            Map<String, Object> stream = (Map<String, Object>) proxy(reply("parseURI",
                    Collections.singletonMap("uri", link))).get("streamSettings");
            Map<String, Object> ws = (Map<String, Object>) stream.get("wsSettings");
            assertEquals(link, "/ws", ws.get("path"));
            assertEquals(link, "localhost", ((Map<String, Object>) ws.get("headers")).get("Host"));
            assertEquals(link, "tls", stream.get("security"));
            assertEquals(link, "localhost", ((Map<String, Object>) stream.get("tlsSettings")).get("serverName"));
        }
    }

    @Test
    public void parseURIAnswersNullForBrokenLinks() throws Exception {
        for (String link : new String[]{"ftp://127.0.0.1", "vmess://bm90IGpzb24=", "vless://b831381d@127.0.0.1#x",
                "trojan://secret@127.0.0.1:1?type=tcp", "ss://YWVzOng=#x"}) {
            // Each of these links is expected to give a null reply rather than an error.
            assertNull(link, reply("parseURI", Collections.singletonMap("uri", link)));
        }
    }

    @Test
    public void parseURIFetchesASubscription() throws Exception {
        // Port 0 binds a free port; "/sub" serves Base64 of two links around a line that is not
        // one, and any other path serves text that is not Base64.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/sub")
                    ? Base64.encode((SS + "\nnot a link\n" + VMESS).getBytes(), Base64.DEFAULT)
                    : "!not base64!".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();

        List<Map<String, Object>> configs = (List<Map<String, Object>>) reply("parseURI",
                Collections.singletonMap("uri", url + "/sub"));
        // The line that is not a link is dropped, leaving two configs in subscription order.
        assertEquals(2, configs.size());
        assertEquals(SS, configs.get(0).get("uri"));
        assertEquals("vmess", proxy(configs.get(1)).get("protocol"));
        // A body that is not Base64 gives a null reply.
        assertNull(reply("parseURI", Collections.singletonMap("uri", url + "/other")));
    }

    @Test
    public void pingsAnswerEachLinkWhileDisconnected() throws Exception {
        int closed;
        // Binds a free port and closes it at once, so nothing listens there when the down link is
        // pinged.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try (ServerSocket open = new ServerSocket(0)) {
            String up = "trojan://secret@127.0.0.1:" + open.getLocalPort() + "?type=tcp#up";
            String down = "trojan://secret@127.0.0.1:" + closed + "?type=tcp#down";
            // A link that doesn't parse is passed over.
            assertNull(reply("pings", Map.of("pings", Arrays.asList("ftp://127.0.0.1", up, down), "type", 0)));
            assertTrue(host.until(() -> host.dart.size() == 2, 5000));
            for (MethodCall call : host.dart) {
                Map<String, Object> ping = (Map<String, Object>) call.arguments;
                assertEquals("onPingResponse", call.method);
                // The listening port must give an rtt of at least 0, and the closed one exactly
                // -1.
                assertTrue(ping.toString(), ping.get("uri").equals(up) ? (int) ping.get("rtt") >= 0 : (int) ping.get("rtt") == -1);
            }
        }
    }
}
