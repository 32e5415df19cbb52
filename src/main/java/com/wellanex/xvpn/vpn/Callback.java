/*
 * Status codes and listener methods through which VPNManager reports tunnel connection state and
 * ping round-trip results.
 */
package com.wellanex.xvpn.vpn;

public interface Callback {
    int K_IDEL = 0;
    int K_Connecting = 1;
    int K_Connected = 2;
    int K_Disconnecting = 3;
    int K_Disconnected = 4;

    void connectionStatusDidChange(int status);

    void onPingResponse(int rtt, String uri);
}
