package com.wellanex.xvpn.vpn;

import android.util.Base64;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPNParserShadowsocks {
    private static final String TAG = "vApp";

    /**
     * These settings belong to this class only. The Trojan parser keeps its own copies, so
     * changing a port here does not affect it.
     */
    static boolean __http_enable__ = true;
    static int __http_proxy_port__ = 10809;
    static boolean __socks_5_enable__ = true;
    static int __socks_proxy_port__ = 10808;
    static String __log_level__ = "error";

    static Map<String, Object> parseSS(String vless) throws Exception {
        vless = vless.replace('\n', ' ').trim();
        // strip the scheme ("ss://" or "shadowsocks://")
        vless = vless.substring(vless.indexOf("://") + 3);
        // With "@", only the text before it is Base64, in either alphabet, and sp[1] keeps the
        // "#remark". Without it, everything before "#" is Base64, and a link lacking "#" throws
        // ArrayIndexOutOfBoundsException.
        if (vless.contains("@")) {
            String[] sp = vless.split("@");
            String up = new String(Base64.decode(sp[0].replace('-', '+').replace('_', '/'), Base64.NO_WRAP));
            vless = up + "@" + sp[1];
        } else {
            String[] sp = vless.split("#");
            String up = new String(Base64.decode(sp[0], Base64.NO_WRAP));
            vless = up + "#" + sp[1];
        }

        String[] rr = vless.split("#");
        if (rr.length != 2) {
            return null;
        }
        String remark = rr[1];
        rr = rr[0].split("@");

        if (rr.length != 2) {
            return null;
        }

        // Exactly two colon parts are required, so a password containing ":" or a bare IPv6 host
        // gives null.
        String[] l1 = rr[0].split(":");
        String[] l2 = rr[1].split(":");

        if (l1.length != 2 || l2.length != 2) {
            return null;
        }
        String addr = l2[0];
        // A non-numeric port throws NumberFormatException, which parse() turns into null.
        int port = Integer.parseInt(l2[1]);
        String method = l1[0];
        String password = l1[1];

        HashMap<String, Object> config = new HashMap<>();

        {
            // log
            HashMap<String, Object> log = new HashMap<>();
            config.put("log", log);
            log.put("loglevel", __log_level__);
        }

        // Routing is built at parse time from the current router state. Later changes to that
        // state do not reach this map.
        config.put("routing", VPNParser.GetRouting());

        {
            //stats
            HashMap<String, Object> stats = new HashMap<>();
            config.put("stats", stats);
            // One Boolean object is shared by both counters.
            Object vv = true;
            HashMap<String, Object> policy = new HashMap<>();
            config.put("policy", policy);
            {
                //policy
                HashMap<String, Object> system = new HashMap<>();
                policy.put("system", system);

                system.put("statsOutboundUplink", vv);
                system.put("statsOutboundDownlink", vv);
            }
        }

        //inbounds
        List<Object> inbounds = new ArrayList<>();
        config.put("inbounds", inbounds);
        {
            if (__http_enable__) {
                HashMap<String, Object> httpInbound = new HashMap<>();
                inbounds.add(httpInbound);

                httpInbound.put("listen", "127.0.0.1");
                httpInbound.put("protocol", "http");
                {
                    HashMap<String, Object> settings = new HashMap<>();
                    httpInbound.put("settings", settings);
                    settings.put("userLevel", 8);
                }

                httpInbound.put("tag", "http");
                httpInbound.put("port", __http_proxy_port__);
            }
        }

        {
            if (__socks_5_enable__) {
                HashMap<String, Object> socksInbound = new HashMap<>();
                inbounds.add(socksInbound);
                socksInbound.put("listen", "127.0.0.1");
                socksInbound.put("protocol", "socks");

                {
                    HashMap<String, Object> settings = new HashMap<>();
                    settings.put("auth", "noauth");
                    settings.put("udp", true);
                    socksInbound.put("settings", settings);
                }

                socksInbound.put("tag", "socks");
                socksInbound.put("port", __socks_proxy_port__);
                {
                    HashMap<String, Object> sniffing = new HashMap<>();
                    socksInbound.put("sniffing", sniffing);
                    sniffing.put("enabled", true);

                    List<Object> tt = new ArrayList<>();
                    sniffing.put("destOverride", tt);
                    tt.add("http");
                    tt.add("tls");
                }
            }
        }

        {

            List<Object> outbounds = new ArrayList<>();
            config.put("outbounds", outbounds);

            HashMap<String, Object> proxy = new HashMap<>();
            proxy.put("protocol", "shadowsocks");
            // The tags "proxy", "direct" and "block" must match the outboundTag values written by
            // GetRouting.
            proxy.put("tag", "proxy");
            outbounds.add(proxy);
            {
                HashMap<String, Object> settings = new HashMap<>();
                proxy.put("settings", settings);

                List<Object> servers = new ArrayList<>();
                settings.put("servers", servers);

                HashMap<String, Object> vnext = new HashMap<>();
                servers.add(vnext);

                vnext.put("address", addr);
                vnext.put("port", port);
                vnext.put("level", 8);
                vnext.put("password", password);
                vnext.put("method", method);
                vnext.put("ota", false);
            }
            {
                //streamSettings
                HashMap<String, Object> streamSettings = new HashMap<>();
                proxy.put("streamSettings", streamSettings);

                streamSettings.put("security", "");
                streamSettings.put("network", "tcp");

                {
                    //tcpSettings
                    HashMap<String, Object> vv = new HashMap<>();
                    streamSettings.put("tcpSettings", vv);
                    {
                        HashMap<String, Object> header = new HashMap<>();
                        header.put("type", "none");
                        vv.put("header", header);

                    }
                }
            }
            {
                HashMap<String, Object> direct = new HashMap<>();
                outbounds.add(direct);
                direct.put("tag", "direct");
                direct.put("protocol", "freedom");
            }
            {
                HashMap<String, Object> block = new HashMap<>();
                outbounds.add(block);
                block.put("tag", "block");
                block.put("protocol", "blackhole");
                {
                    HashMap<String, Object> settings = new HashMap<>();
                    block.put("settings", settings);

                    HashMap<String, Object> response = new HashMap<>();
                    response.put("type", "http");
                    settings.put("response", response);
                }
            }
        }
        {
            HashMap<String, Object> dns = new HashMap<>();
            config.put("dns", dns);
            {
                ArrayList<String> servs = new ArrayList<>();
                Collections.addAll(servs, "1.1.1.1", "1.0.0.1", "8.8.4.4", "8.8.8.8");

                dns.put("servers", servs);
                HashMap<String, Object> xx = new HashMap<>();
                dns.put("hosts", xx);
                xx.put("domain:googleapis.cn", "googleapis.com");
            }
        }

        // The remark is URL-decoded, so "+" becomes a space and a malformed % escape throws. The
        // address and port are also copied to the top level, beside the engine config.
        config.put("remark", URLDecoder.decode(remark, "utf-8"));
        config.put("address", addr);
        config.put("port", port);

        return config;
    }

}
