/*
 * Converts a Shadowsocks share link into a nested map that holds a whole proxy configuration. The
 * sections are log level, the routing from VPNParser.GetRouting, a stats policy, local HTTP and
 * SOCKS inbounds, proxy, direct and block outbounds, and DNS. The static fields set the log level
 * and the local inbound switches and ports, and are read on each call, so they must be set before
 * parsing. The remark, address and port are also stored at the top level of the returned map, next
 * to the configuration sections.
 */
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
     * Read on each parseSS call. These fields are separate from the same-named fields in
     * VPNParserTrojan, so changing one class does not affect the other.
     */
    static boolean __http_enable__ = true;
    static int __http_proxy_port__ = 10809;
    static boolean __socks_5_enable__ = true;
    static int __socks_proxy_port__ = 10808;
    static String __log_level__ = "error";

    static Map<String, Object> parseSS(String link) throws Exception {
        // trim also removes a trailing carriage return, so a line cut from a subscription with
        // CRLF endings still parses.
        link = link.replace('\n', ' ').trim();
        // strip the scheme ("ss://" or "shadowsocks://")
        link = link.substring(link.indexOf("://") + 3);
        // With "@", only the text before it is Base64, in either alphabet, and parts[1] keeps the
        // "#remark". Without it, everything before "#" is Base64, and a link lacking "#" throws
        // ArrayIndexOutOfBoundsException.
        if (link.contains("@")) {
            String[] parts = link.split("@");
            // Only parts[0] and parts[1] are kept, so text after a second "@" is dropped. The
            // decoded bytes become a String in the platform default charset.
            String userInfo = new String(Base64.decode(parts[0].replace('-', '+').replace('_', '/'), Base64.NO_WRAP));
            link = userInfo + "@" + parts[1];
        } else {
            String[] parts = link.split("#");
            String userInfo = new String(Base64.decode(parts[0], Base64.NO_WRAP));
            link = userInfo + "#" + parts[1];
        }

        String[] fields = link.split("#");
        // A missing or empty remark leaves one field and an extra "#" leaves three; both cases
        // return null.
        if (fields.length != 2) {
            return null;
        }
        String remark = fields[1];
        fields = fields[0].split("@");

        if (fields.length != 2) {
            return null;
        }

        String[] methodAndPassword = fields[0].split(":");
        String[] addressAndPort = fields[1].split(":");

        if (methodAndPassword.length != 2 || addressAndPort.length != 2) {
            return null;
        }
        String addr = addressAndPort[0];
        int port = Integer.parseInt(addressAndPort[1]);
        String method = methodAndPassword[0];
        String password = methodAndPassword[1];

        HashMap<String, Object> config = new HashMap<>();

        {
            // log
            HashMap<String, Object> log = new HashMap<>();
            config.put("log", log);
            log.put("loglevel", __log_level__);
        }

        // The map GetRouting returns is embedded as is, so the routing reflects VPNParser state at
        // the moment of this call. That call also stores new static lists when a router is set.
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
                    // Sniffing with http and tls as destOverride is set on the SOCKS inbound only.
                    // The HTTP inbound has no sniffing block.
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

            // The proxy outbound is added first, so it sits at index 0, ahead of direct and block.
            // Its tag "proxy" is the outboundTag the routing rules name.
            List<Object> outbounds = new ArrayList<>();
            config.put("outbounds", outbounds);

            HashMap<String, Object> proxy = new HashMap<>();
            proxy.put("protocol", "shadowsocks");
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
                server.put("level", 8);
                server.put("password", password);
                server.put("method", method);
                server.put("ota", false);
            }
            {
                //streamSettings
                HashMap<String, Object> streamSettings = new HashMap<>();
                proxy.put("streamSettings", streamSettings);

                // Plain TCP with an empty security string and a "none" header. No TLS settings are
                // written for this protocol.
                streamSettings.put("security", "");
                streamSettings.put("network", "tcp");

                {
                    //tcpSettings
                    HashMap<String, Object> tcpSettings = new HashMap<>();
                    streamSettings.put("tcpSettings", tcpSettings);
                    {
                        HashMap<String, Object> header = new HashMap<>();
                        header.put("type", "none");
                        tcpSettings.put("header", header);

                    }
                }
            }
            {
                // The "direct" and "block" tags match the other outboundTag values that GetRouting
                // emits.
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
                ArrayList<String> servers = new ArrayList<>();
                // A fixed resolver list and one static hosts entry mapping a domain to another.
                // Neither depends on the link.
                Collections.addAll(servers, "1.1.1.1", "1.0.0.1", "8.8.4.4", "8.8.8.8");

                dns.put("servers", servers);
                HashMap<String, Object> hosts = new HashMap<>();
                dns.put("hosts", hosts);
                hosts.put("domain:googleapis.cn", "googleapis.com");
            }
        }

        // The remark is URL-decoded only after the whole config is built. A malformed percent
        // escape still throws IllegalArgumentException, and parse() then returns null.
        config.put("remark", URLDecoder.decode(remark, "utf-8"));
        config.put("address", addr);
        config.put("port", port);

        return config;
    }

}
