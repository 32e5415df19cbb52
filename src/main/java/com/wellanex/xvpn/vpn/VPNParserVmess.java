package com.wellanex.xvpn.vpn;

import android.util.Base64;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class VPNParserVmess {
    /**
     * The rest of a vmess:// link is Base64 of a JSON object (v, ps, add, port, id, aid, scy, net,
     * type, host, path, tls, sni). Its server, network and security make a link of the Trojan
     * shape for VPNParserTrojan to read, and the proxy outbound then becomes a VMess one, with the
     * ws path and Host header and the TLS server name from the object.
     */
    static Map<String, Object> parseVMESS(String link) throws Exception {
        link = link.replace('\n', ' ').trim();
        link = link.substring(8);

        JSONObject json = new JSONObject(new String(Base64.decode(link, Base64.DEFAULT), "utf-8"));
        String network = json.optString("net");
        String security = json.optString("tls");
        Map<String, Object> config = VPNParserTrojan.parseTrojan("trojan://" + json.getString("id")
                + "@" + json.getString("add") + ":" + json.getInt("port")
                + "?type=" + (network.isEmpty() ? "tcp" : network)
                + "&security=" + (security.isEmpty() ? "none" : security)
                + "#vmess");
        if (config == null) {
            return null;
        }
        config.put("remark", json.optString("ps"));

        HashMap<String, Object> user = new HashMap<>();
        user.put("id", json.getString("id"));
        user.put("alterId", json.optInt("aid"));
        user.put("security", json.optString("scy", "auto"));
        Map<String, Object> proxy = VPNParserVless.setProxyUser(config, "vmess", user);

        Map<String, Object> streamSettings = (Map<String, Object>) proxy.get("streamSettings");
        Map<String, Object> ws = (Map<String, Object>) streamSettings.get("wsSettings");
        if (ws != null) {
            ws.put("path", json.optString("path", "/"));
            ((Map<String, Object>) ws.get("headers")).put("Host", json.optString("host"));
        }
        String serverName = json.optString("sni");
        if (serverName.isEmpty()) {
            serverName = json.optString("host");
        }
        if (!serverName.isEmpty()) {
            ((Map<String, Object>) streamSettings.get("tlsSettings")).put("serverName", serverName);
        }
        return config;
    }
}
