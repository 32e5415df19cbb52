/*
 * Tests parser and Utils calls directly, without the plug-in in between. The parser's routing
 * state is static and survives between tests, so clearRouting nulls it before each one. The tests
 * cover subscription decoding, how router rules and geo rules are ordered in normal and global
 * mode, and device lookups such as DNS servers with and without an active network.
 */
package com.wellanex.xvpn.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The library calls the app's own code makes, and the routing rules every parser embeds. */
@RunWith(RobolectricTestRunner.class)
public class VPNParserTest {
    private static final String SS = "ss://YWVzLTI1Ni1nY206c2VjcmV0@127.0.0.1:8388#ss";
    private static final String TROJAN = "trojan://secret@127.0.0.1:10443?type=tcp#trojan";
    private static final String VLESS = "vless://b831381d@127.0.0.1:10444?type=tcp#vless";
    /**
     * Gives only ps, add, port and id, so every other VMess field takes its default.
     */
    private static final String VMESS = "vmess://" + Base64.encodeToString(
            "{\"ps\":\"vmess\",\"add\":\"127.0.0.1\",\"port\":10445,\"id\":\"b831381d\"}".getBytes(), Base64.NO_WRAP);

    @Before
    public void resetRouting() {
        clearRouting();
    }

    /**
     * Nulls the router and all six domain and IP lists.
     */
    static void clearRouting() {
        VPNParser.__router__ = null;
        VPNParser.__proxyDomainList__ = VPNParser.__directDomainList__ = VPNParser.__blockDomainList__ = null;
        VPNParser.__proxyIPList__ = VPNParser.__directIPList__ = VPNParser.__blockIPList__ = null;
    }

    private static List<String> remarks(List<Map<String, Object>> configs) {
        List<String> remarks = new ArrayList<>();
        for (Map<String, Object> config : configs) {
            remarks.add(config == null ? null : (String) config.get("remark"));
        }
        return remarks;
    }

    private static String block(String... lines) {
        // Joins with CRLF; Base64.DEFAULT also breaks the output into lines, so decoding must cope
        // with both.
        return Base64.encodeToString(String.join("\r\n", lines).getBytes(), Base64.DEFAULT);
    }

    @Test
    public void subscriptionGivesOneConfigPerGoodLine() {
        // Order is kept; the broken vless link and the empty line are dropped.
        assertEquals(List.of("vmess", "ss", "trojan", "vless"),
                remarks(VPNParser.parseSubscription(block(VMESS, SS, "vless://broken", TROJAN, "", VLESS))));
        // A single plain link, not Base64, also yields one config.
        assertEquals(List.of("trojan"), remarks(VPNParser.parseSubscription(TROJAN)));
        // Only the first line is checked before the batch is read.
        assertNull(VPNParser.parseSubscription(block("# comment", SS)));
    }

    @Test
    public void routingPutsRouterRulesBeforeTheGeoRules() throws Exception {
        VPNParser.setGlobalEnable(false);
        // One rule per method, listed as proxy, direct, block.
        VPNParser.__router__ = "[{\"type\":\"ip\",\"method\":\"proxy\",\"content\":\"10.0.0.0/8\"},"
                + "{\"type\":\"domain\",\"method\":\"direct\",\"content\":\"localhost\"},"
                + "{\"type\":\"ip\",\"method\":\"block\",\"content\":\"192.0.2.0/24\"}]";
        Map<String, Object> routing = VPNParser.GetRouting();
        // Non-global mode resolves IPs for unmatched domains.
        assertEquals("IPIfNonMatch", routing.get("domainStrategy"));
        List<String> rules = new ArrayList<>();
        for (Map<String, Object> rule : (List<Map<String, Object>>) routing.get("rules")) {
            rule.remove("type");
            rules.add(new JSONObject(rule).toString());
        }
        // The type field is removed before comparing; router rules come out as direct, block,
        // proxy whatever their input order, then the four geo rules. JSONObject escapes '/' as
        // "\/".
        assertEquals(List.of(
                "{\"domain\":[\"localhost\"],\"outboundTag\":\"direct\"}",
                "{\"ip\":[\"192.0.2.0\\/24\"],\"outboundTag\":\"block\"}",
                "{\"ip\":[\"10.0.0.0\\/8\"],\"outboundTag\":\"proxy\"}",
                "{\"domain\":[\"geosite:cn\"],\"outboundTag\":\"direct\"}",
                "{\"ip\":[\"geoip:private\"],\"outboundTag\":\"direct\"}",
                "{\"ip\":[\"geoip:cn\"],\"outboundTag\":\"direct\"}",
                "{\"domain\":[\"geosite:geolocation-!cn\"],\"outboundTag\":\"proxy\"}"), rules);

        // A broken router keeps the last rules; global mode leaves only the catch-all behind them.
        VPNParser.__router__ = "[broken";
        VPNParser.setGlobalEnable(true);
        routing = VPNParser.GetRouting();
        // Global mode uses AsIs and keeps four rules, the last matching ports 0-65535.
        assertEquals("AsIs", routing.get("domainStrategy"));
        List<Map<String, Object>> global = (List<Map<String, Object>>) routing.get("rules");
        assertEquals(4, global.size());
        assertEquals("0-65535", global.get(3).get("port"));
    }

    @Test
    public void utilsReadTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // The limit -1 keeps empty trailing fields, so the count is 4 even when the last ones are
        // empty.
        assertEquals(4, Utils.UUID(context).split("\\|\\|", -1).length);
        assertEquals(true, Utils.isYouTuBe("com.google.android.youtube"));
        assertEquals(false, Utils.isLiveMe("com.google.android.youtube"));

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setDnsServers(List.of(InetAddress.getLoopbackAddress()));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        // The network's own server comes first, followed by four fixed public resolvers.
        assertArrayEquals(new String[]{"127.0.0.1", "1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4"},
                Utils.getDnsServers(context));
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertArrayEquals(new String[]{"1.1.1.1"}, Utils.getDnsServers(context));
    }
}
