package com.wellanex.xvpn.vpn;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPNParserVless {
    /**
     * A VLESS link has the Trojan link's shape, id@host:port?params#remark, with the user id in
     * place of the password. VPNParserTrojan reads it, and its proxy outbound then becomes a VLESS
     * one.
     */
    static Map<String, Object> parseVLESS(String link) throws Exception {
        link = link.replace('\n', ' ').trim();
        link = link.substring(8);

        Map<String, Object> config = VPNParserTrojan.parseTrojan("trojan://" + link);
        if (config == null) {
            return null;
        }
        String encryption = "none";
        String flow = "";
        for (String param : link.substring(link.indexOf('?') + 1, link.indexOf('#')).split("&")) {
            String[] pp = param.split("=");
            if (pp[0].equals("encryption")) {
                encryption = pp[1];
            } else if (pp[0].equals("flow")) {
                flow = pp[1];
            }
        }
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", link.substring(0, link.indexOf('@')));
        user.put("encryption", encryption);
        user.put("flow", flow);
        setProxyUser(config, "vless", user);
        return config;
    }

    /**
     * Makes the proxy outbound, which stays the first, speak the protocol to the config's address
     * and port as the one user given, at level 8. Returns the outbound.
     */
    static Map<String, Object> setProxyUser(Map<String, Object> config, String protocol,
                                            Map<String, Object> user) {
        Map<String, Object> proxy = (Map<String, Object>) ((List<Object>) config.get("outbounds")).get(0);
        proxy.put("protocol", protocol);
        user.put("level", 8);

        HashMap<String, Object> vnext = new HashMap<>();
        vnext.put("address", config.get("address"));
        vnext.put("port", config.get("port"));
        vnext.put("users", Collections.singletonList(user));

        HashMap<String, Object> settings = new HashMap<>();
        settings.put("vnext", Collections.singletonList(vnext));
        proxy.put("settings", settings);
        return proxy;
    }
}
