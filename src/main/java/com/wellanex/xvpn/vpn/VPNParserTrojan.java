/*
 * Converts a trojan share link into the same nested configuration map the Shadowsocks parser
 * builds, but with a trojan proxy outbound whose transport comes from the link's query. The link
 * is cut apart by successive splits on "@", "?", ":", "#" and "&". The query values fill local
 * settings that start with defaults. Those settings then shape the server entry and
 * streamSettings, where the network type adds an extra ws, kcp or quic block. Routing comes from
 * VPNParser.GetRouting, and this class's static fields set the log level and the local inbound
 * switches and ports.
 */
package com.wellanex.xvpn.vpn;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPNParserTrojan {
    private static final String TAG = "vApp";
    /**
     * Read on each parseTrojan call, and kept apart from the same-named fields in
     * VPNParserShadowsocks.
     */
    static boolean __http_enable__ = true;
    static int __http_proxy_port__ = 10809;
    static boolean __socks_5_enable__ = true;
    static int __socks_proxy_port__ = 10808;
    static String __log_level__ = "error";

    static Map<String, Object> parseTrojan(String link) throws Exception {
        link = link.replace('\n', ' ').trim();
        link = link.substring(9);

        String[] r1 = link.split("@");
        if (r1.length < 2) {
            return null;
        }
        // The password is taken raw, without URL decoding. Only r1[1] is used below, so text after
        // a second "@" is dropped.
        String password = r1[0];
        // A link without "?" gets an empty query before its remark. A bare "?" at the end gives
        // null because split drops trailing empty strings.
        if (!r1[1].contains("?")) {
            // For "host:443#Node" this gives "host:443?#Node". The query is then empty, splits
            // into one empty parameter, and that parameter matches no key below.
            r1[1] = r1[1].replaceFirst("#", "?#");
        }
        r1 = r1[1].split("\\?");
        if (r1.length < 2) {
            return null;
        }
        String[] r2 = r1[0].split(":");

        if (r2.length < 2) {
            return null;
        }
        String addr = r2[0];
        int port = Integer.parseInt(r2[1]);

        r2 = r1[1].split("#");
        if (r2.length < 2) {
            return null;
        }
        String remark = r2[1];
        r2 = r2[0].split("&");
        // Defaults when the query lacks the key: tcp network, tls security, empty flow and the
        // chacha20-poly1305 method. The quic and kcp values and path, host and sni stay null.
        String network = "tcp";
        String headerType = null;
        String security = "tls";
        String flow = "";

        String quicSecurity, key, seed;
        quicSecurity = key = null;
        seed = null;

        String method = "chacha20-poly1305";
        String path, host, sni;
        path = host = sni = null;

        // read the query parameters
        for (String param : r2) {
            // A parameter without "=" throws ArrayIndexOutOfBoundsException, so parse() returns
            // null. Values other than path, host and sni are not URL-decoded, unknown keys are
            // ignored, and a repeated key keeps its last value.
            String[] pp = param.split("=");
            // Text after a second "=" is lost, so "path=a=b" sets path to "a".
            if (pp[0].equals("type")) {
                network = pp[1];
            } else if (pp[0].equals("security")) {
                security = pp[1];
            } else if (pp[0].equals("flow")) {
                flow = pp[1];
            } else if (pp[0].equals("key")) {
                key = pp[1];
            } else if (pp[0].equals("quicSecurity")) {
                quicSecurity = pp[1];
            } else if (pp[0].equals("headerType")) {
                headerType = pp[1];
            } else if (pp[0].equals("seed")) {
                seed = pp[1];
            } else if (pp[0].equals("ota")) {
                Boolean.parseBoolean(pp[1]);
            } else if (pp[0].equals("method")) {
                method = pp[1];
            } else if (pp[0].equals("path")) {
                path = URLDecoder.decode(pp[1], "utf-8");
            } else if (pp[0].equals("host")) {
                host = URLDecoder.decode(pp[1], "utf-8");
            } else if (pp[0].equals("sni")) {
                sni = URLDecoder.decode(pp[1], "utf-8");
            }
        }

        HashMap<String, Object> config = new HashMap<>();

        {
            // log
            HashMap<String, Object> log = new HashMap<>();
            config.put("log", log);
            log.put("loglevel", __log_level__);
        }

        // GetRouting runs only after the link has fully parsed, so a link rejected above leaves
        // the routing state untouched.
        config.put("routing", VPNParser.GetRouting());
        {
            //stats
            HashMap<String, Object> stats = new HashMap<>();
            config.put("stats", stats);
            HashMap<String, Object> policy = new HashMap<>();
            config.put("policy", policy);
            {
                //policy
                HashMap<String, Object> system = new HashMap<>();
                policy.put("system", system);

                system.put("statsOutboundUplink", true);
                system.put("statsOutboundDownlink", true);
            }
        }

        //inbounds
        List<Object> inbounds = new ArrayList<>();
        config.put("inbounds", inbounds);
        {
            // Same inbounds as the Shadowsocks parser: loopback-only HTTP and SOCKS listeners,
            // each present only when its switch is on.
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

                    List<Object> destOverride = new ArrayList<>();
                    sniffing.put("destOverride", destOverride);
                    destOverride.add("http");
                    destOverride.add("tls");
                }
            }
        }

        {

            List<Object> outbounds = new ArrayList<>();
            config.put("outbounds", outbounds);

            // The proxy outbound is first in the list. Direct and block are appended later to the
            // same list, fetched back out of config.
            HashMap<String, Object> proxy = new HashMap<>();
            proxy.put("protocol", "trojan");
            proxy.put("tag", "proxy");
            outbounds.add(proxy);
            {
                HashMap<String, Object> settings = new HashMap<>();
                proxy.put("settings", settings);

                List<Object> servers = new ArrayList<>();
                settings.put("servers", servers);

                HashMap<String, Object> server = new HashMap<>();
                servers.add(server);

                server.put("address", addr);
                server.put("port", port);
                // flow and method come from the query or from their defaults. A flow absent from
                // the query is written as an empty string.
                server.put("flow", flow);
                server.put("level", 8);
                server.put("method", method);
                server.put("password", password);

            }
            {
                //streamSettings
                HashMap<String, Object> streamSettings = new HashMap<>();
                proxy.put("streamSettings", streamSettings);

                // security is the query value, tls by default. network selects the extra block in
                // the switch below.
                streamSettings.put("security", security);
                streamSettings.put("network", network);

                {
                    //tcpSettings
                    HashMap<String, Object> tcpSettings = new HashMap<>();
                    // tcpSettings with a "none" header is written for every network, not only tcp.
                    streamSettings.put("tcpSettings", tcpSettings);
                    {
                        HashMap<String, Object> header = new HashMap<>();
                        header.put("type", "none");
                        tcpSettings.put("header", header);

                    }
                }
                // tlsSettings is always added, whatever the security value. serverName starts as
                // the sni parameter, else the host address.
                HashMap<String, Object> tlsSettings = new HashMap<>();
                {
                    streamSettings.put("tlsSettings", tlsSettings);
                    tlsSettings.put("allowInsecure", false);
                    tlsSettings.put("serverName", sni == null ? addr : sni);
                }

                // Any network other than ws, kcp or quic, including the default tcp, adds no extra
                // settings block.
                switch (network) {
                    case "ws": {
                        HashMap<String, Object> ws = new HashMap<>();
                        streamSettings.put("wsSettings", ws);

                        // path and host are stored as null when the query lacks them.
                        ws.put("path", path);
                        {
                            HashMap<String, Object> headersObject = new HashMap<>();
                            ws.put("headers", headersObject);
                            headersObject.put("Host", host);
                        }

                        // For ws, serverName is the sni parameter alone, null when it is missing.
                        tlsSettings.put("serverName", sni);
                        break;
                    }
                    // kcp uses fixed tuning numbers. Only seed comes from the link, and it stays
                    // null when absent.
                    case "kcp": {
                        HashMap<String, Object> kcp = new HashMap<>();
                        streamSettings.put("kcpSettings", kcp);
                        kcp.put("congestion", false);
                        kcp.put("downlinkCapacity", 100);
                        kcp.put("mtu", 1350);
                        kcp.put("readBufferSize", 1);
                        kcp.put("seed", seed);
                        kcp.put("tti", 50);
                        kcp.put("uplinkCapacity", 12);
                        kcp.put("writeBufferSize", 1);
                        HashMap<String, Object> header = new HashMap<>();
                        kcp.put("header", header);
                        header.put("type", "none");
                        break;
                    }
                    // key, quicSecurity and headerType come straight from the query, each null
                    // when absent.
                    case "quic": {

                        HashMap<String, Object> quic = new HashMap<>();
                        streamSettings.put("quicSettings", quic);
                        HashMap<String, Object> header = new HashMap<>();

                        quic.put("key", key);
                        quic.put("security", quicSecurity);
                        quic.put("header", header);
                        header.put("type", headerType);

                        break;
                    }

                }
            }

        }
        {
            // The outbounds list made in the earlier block is fetched back from config, because
            // its local variable is out of scope here. Direct and block therefore follow the proxy
            // outbound.
            List<Object> outbounds = (List<Object>) config.get("outbounds");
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
            // Same fixed resolvers and hosts entry as the Shadowsocks parser, independent of the
            // link.
            HashMap<String, Object> dns = new HashMap<>();
            config.put("dns", dns);
            {
                ArrayList<String> servers = new ArrayList<>();
                Collections.addAll(servers, "1.1.1.1", "1.0.0.1", "8.8.4.4", "8.8.8.8");

                dns.put("servers", servers);
                HashMap<String, Object> hosts = new HashMap<>();
                dns.put("hosts", hosts);
                hosts.put("domain:googleapis.cn", "googleapis.com");
            }
        }

        // Here only the remark is URL-decoded. A bad percent escape throws
        // IllegalArgumentException, and parse() then returns null.
        config.put("remark", URLDecoder.decode(remark, "utf-8"));
        config.put("address", addr);
        config.put("port", port);

        return config;
    }
}
