/*
 * Turns share links and subscription payloads into proxy configuration maps, and builds the
 * routing section those maps embed. parse picks a per-protocol parser from the link's scheme
 * prefix. parseSubscription does one of three things: it fetches a remote list, handles a single
 * link, or Base64-decodes a multi-line list and runs parse on each line. The static router JSON
 * and the geo flags are state shared with the Shadowsocks and Trojan parsers. Those parsers call
 * GetRouting while building a config and embed the map it returns, so setGlobalEnable and writes
 * to __router__ must happen before parsing.
 */
package com.wellanex.xvpn.vpn;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNParser {
    private static final String TAG = "vApp";
    /**
     * When true, GetRouting sends geosite:cn domains direct. Together with the geoip flag, it also
     * decides the domainStrategy and whether the catch-all port rule is emitted.
     */
    static boolean __global_geoip_enable__ = false;
    static boolean __global_geosite_enable__ = false;
    /**
     * JSON array of objects with type, method and content strings, read by GetRouting. While it is
     * null, GetRouting keeps whatever lists an earlier call stored.
     */
    static String __router__ = null;
    // proxy direct block
    static List<String> __proxyDomainList__, __directDomainList__, __blockDomainList__;
    /**
     * These six lists stay null until GetRouting parses a valid __router__. They keep their last
     * values across later calls that have no router or an invalid one.
     */
    static List<String> __proxyIPList__, __directIPList__, __blockIPList__;

    /**
     * Passing true clears both geo flags, so GetRouting emits the 0-65535 port rule that sends all
     * traffic to the proxy. Passing false enables the geosite and geoip direct rules.
     */
    static void setGlobalEnable(boolean enabled) {
        __global_geosite_enable__ = !enabled;
        __global_geoip_enable__ = !enabled;
    }

    /**
     * Dispatches on the scheme prefix, which is case-sensitive. An unknown scheme returns null.
     * Any exception from a protocol parser (bad Base64, a non-numeric port, a bad percent escape)
     * is printed and also yields null.
     */
    public static Map<String, Object> parse(String link) {
        try {
            if (link.startsWith("vmess://")) {
                return VPNParserVmess.parseVMESS(link);
            } else if (link.startsWith("vless://")) {
                return VPNParserVless.parseVLESS(link);
            } else if (link.startsWith("ss://")||link.startsWith("shadowsocks://")) {
                return VPNParserShadowsocks.parseSS(link);
            } else if (link.startsWith("trojan://")) {
                return VPNParserTrojan.parseTrojan(link);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts a URL, a single share link or a Base64 block of links. A string starting with http
     * is fetched with NetworkManager.GET, and the body is decoded below. A single link returns a
     * one-element list holding whatever its parser returned, null included. If that parser throws,
     * the exception is printed and the link text itself falls through to the Base64 path.
     */
    public static List<Map<String, Object>> parseSubscription(String content) {
        if (content.startsWith("http")) {
            content = NetworkManager.GET(content);
        } else {
            try {
                if (content.startsWith("vmess://")) {
                    return Collections.singletonList(VPNParserVmess.parseVMESS(content));
                } else if (content.startsWith("vless://")) {
                    return Collections.singletonList(VPNParserVless.parseVLESS(content));
                } else if (content.startsWith("ss://")||content.startsWith("shadowsocks://")) {
                    return Collections.singletonList(VPNParserShadowsocks.parseSS(content));
                } else if (content.startsWith("trojan://")) {
                    return Collections.singletonList(VPNParserTrojan.parseTrojan(content));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached with a fetched body or with content that matched no scheme. Empty content
        // returns null before any decoding is tried.
        if (Utils.isEmpty(content)) {
            return null;
        }
        // An IllegalArgumentException from malformed Base64 is not caught here and reaches the
        // caller.
        byte[] data = Base64.decode(content, Base64.DEFAULT);
        if (data == null) {
            return null;
        }
        String[] lines = new String(data).split("\n");
        if (lines.length == 0) {
            return null;
        }
        boolean ok = false;
        // Only the first decoded line is checked, and only against bare prefixes without "://".
        // The remaining lines are not screened at this point.
        if (lines[0].startsWith("vmess") || lines[0].startsWith("vless") || lines[0].startsWith("ss")||lines[0].startsWith("trojan")) {
            ok = true;
        }
        if (!ok) {
            return null;
        }
        List<Map<String, Object>> results = new ArrayList<>();

        // Lines that parse rejects, such as blank lines or unknown schemes, are dropped. The
        // result can therefore be an empty list even though the first line passed the check.
        for (String line : lines) {
            Map<String, Object> vpn = parse(line);
            if (vpn != null) {
                results.add(vpn);
            }
        }
        return results;
    }

    public static HashMap<String, Object> GetRouting() {
        HashMap<String, Object> item = new HashMap<>();
        List<HashMap<String, Object>> rules = new ArrayList<>();

        if (__router__ != null) {
            try {
                // A missing key or a non-object entry throws JSONException. The new lists are
                // stored only after the loop finishes, so on any error the previous static lists
                // stay in place.
                JSONArray routers = new JSONArray(__router__);

                List<String> proxyDomainList = new ArrayList<>();
                List<String> directDomainList = new ArrayList<>();
                List<String> blockDomainList = new ArrayList<>();

                List<String> proxyIPList = new ArrayList<>();
                List<String> directIPList = new ArrayList<>();
                List<String> blockIPList = new ArrayList<>();

                for (int i = 0; i < routers.length(); i++) {
                    JSONObject router = routers.getJSONObject(i);
                    String type = router.getString("type");
                    String method = router.getString("method");
                    String content = router.getString("content");

                    if (type.equals("domain")) {
                        if (method.equals("proxy")) {
                            proxyDomainList.add(content);
                        } else if (method.equals("block")) {
                            blockDomainList.add(content);
                        } else {
                            directDomainList.add(content);
                        }
                    } else {
                        if (method.equals("proxy")) {
                            proxyIPList.add(content);
                        } else if (method.equals("block")) {
                            blockIPList.add(content);
                        } else {
                            directIPList.add(content);
                        }
                    }
                }
                __proxyDomainList__ = proxyDomainList;
                __directDomainList__ = directDomainList;
                __blockDomainList__ = blockDomainList;

                __proxyIPList__ = proxyIPList;
                __directIPList__ = directIPList;
                __blockIPList__ = blockIPList;
            } catch (JSONException e) {
                Log.i(TAG, "Router is invalid:" + __router__);
            }
        }
        // rule 0   proxy  domain
        if (__proxyDomainList__ != null && __proxyDomainList__.size() > 0) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);
            rule.put("type", "field");
            rule.put("domain", __proxyDomainList__);
            rule.put("outboundTag", "proxy");
        }
        // rule 1 direct  domain
        if (__directDomainList__ != null && __directDomainList__.size() > 0) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);
            rule.put("type", "field");
            rule.put("domain", __directDomainList__);
            rule.put("outboundTag", "direct");
        }
        // rule 2 block  domain
        if (__blockDomainList__ != null && __blockDomainList__.size() > 0) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);
            rule.put("type", "field");
            rule.put("domain", __blockDomainList__);
            rule.put("outboundTag", "block");
        }
        // rule 3 block  ip
        if (__blockIPList__ != null && __blockIPList__.size() > 0) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);
            rule.put("type", "field");
            rule.put("ip", __blockIPList__);
            rule.put("outboundTag", "block");
        }
        // rule 4 direct  ip
        if (__directIPList__ != null && __directIPList__.size() > 0) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);
            rule.put("type", "field");
            rule.put("ip", __directIPList__);
            rule.put("outboundTag", "direct");
        }
        // rule 5 proxy  ip
        if (__proxyIPList__ != null && __proxyIPList__.size() > 0) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);
            rule.put("type", "field");
            rule.put("ip", __proxyIPList__);
            rule.put("outboundTag", "proxy");
        }
        // rule 6 direct  geosite cn
        if (__global_geosite_enable__) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);

            rule.put("type", "field");
            rule.put("domain", new String[]{"geosite:cn"});
            rule.put("outboundTag", "direct");
        }

        // rule 7 direct geo private & cn
        if (__global_geoip_enable__) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);

            rule.put("type", "field");
            rule.put("ip", new String[]{"geoip:private"});
            rule.put("outboundTag", "direct");

            // geoip:cn gets a second, separate rule, so this flag contributes two entries.
            rule = new HashMap<>();
            rules.add(rule);
            rule.put("type", "field");
            rule.put("ip", new String[]{"geoip:cn"});
            rule.put("outboundTag", "direct");
        }
        // rule proxy
        if (__global_geoip_enable__ || __global_geosite_enable__) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);

            rule.put("type", "field");
            rule.put("domain", new String[]{"geosite:geolocation-!cn"});
            rule.put("outboundTag", "proxy");
        }

        // ports based proxy
        if (!__global_geoip_enable__ && !__global_geosite_enable__) {
            HashMap<String, Object> rule = new HashMap<>();
            rules.add(rule);
            rule.put("type", "field");
            rule.put("port", "0-65535");
            rule.put("outboundTag", "proxy");
        }
        if (!__global_geoip_enable__ && !__global_geosite_enable__) {
            item.put("domainStrategy", "AsIs");
        } else {
            item.put("domainStrategy", "IPIfNonMatch");
        }

        item.put("rules", rules);

        return item;
    }

}
