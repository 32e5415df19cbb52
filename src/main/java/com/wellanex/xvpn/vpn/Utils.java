/*
 * Static helpers for the VPN layer: empty-string checks, exact package-name matches, a combined
 * device identifier, the package list used for per-app routing, and the DNS server list for the
 * tunnel. The identifier helpers each ask an Android system service for one value and replace null
 * with an empty string, so the combined identifier always has four fields separated by "||", even
 * when some are blank. getDnsServers puts the active network's servers first and fixed public
 * resolvers after them.
 */
package com.wellanex.xvpn.vpn;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Treats null and zero length alike, so callers need no separate null check.
     */
    public static boolean isEmpty(String uri) {
        return uri == null || uri.length() == 0;
    }

    /**
     * Only exact, case-sensitive matches count, and a null argument throws, because equals is
     * called on it.
     */
    public static boolean isLiveMe(String pakageName) {
        return pakageName.equals("com.plusme.live")
                || pakageName.equals("com.cmcm.live")
                || pakageName.equals("com.europe.live")
                || pakageName.equals("com.highlive.live")
                || pakageName.equals("com.alive.android");
    }

    public static boolean isYouTuBe(String pakageName) {
        return pakageName.equals("com.google.android.youtube");
    }

    public static boolean isGoogleCamera(String pakageName) {
        return pakageName.equals("com.google.android.GoogleCamera");
    }

    public static boolean isGoogleChrome(String pakageName) {
        return pakageName.equals("com.android.chrome");
    }

    public static boolean isKuaiShou(String pakageName) {
        return pakageName.equals("com.smile.gifmaker");
    }

    /**
     * 获取设备标识：imei||android id||wlan mac||bluetooth mac
     */
    public static String UUID(Context context){
        // The fields always appear in the same order, so a field missing from "a||b||||d" can be
        // identified by its position.
        return getImei(context)+"||"+getAndroidId(context)+"||"+getWlanId(context)+"||"+getBlueTooth();
    }

    /**
     * imei：机器单一标识
     */
    private static String getImei(Context context){

        // getDeviceId throws a SecurityException if the caller lacks phone-state permission, and
        // the exception is not caught here.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        if (imei == null) {
            return "";
        }
        return imei;
    }

    /**
     * android id
     */
    private static String getAndroidId(Context context){
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (id == null) {
            return "";
        }
        return id;
    }

    /**
     * wlan mac
     */
    private static String getWlanId(Context context) {
        // Reads the MAC address from the current Wi-Fi connection info.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = wifi.getConnectionInfo().getMacAddress();
        if (mac == null) {
            return "";
        }
        return mac;
    }

    /**
     * blue tooth mac
     */
    private static String getBlueTooth(){
        // Calls getAddress directly on the default adapter, without first checking whether the
        // device has one.
        BluetoothAdapter blueTooth = BluetoothAdapter.getDefaultAdapter();
        String blueToothMacAddr = blueTooth.getAddress();
        if (blueToothMacAddr == null) {
            return "";
        }
        return blueToothMacAddr ;
    }

    /**
     * A fresh list is built on every call, so callers may change it without affecting later calls.
     */
    static List<String> getAllowedApplications() {
        List<String> allowList = new ArrayList<>();
        allowList.add("com.ss.android.ugc.aweme");
        allowList.add("com.zhiliaoapp.musically");
        allowList.add("com.tencent.mm");
        allowList.add("com.tencent.mobileqq");
        allowList.add("com.whatsapp");
        allowList.add("com.whatsapp.w4b");
        allowList.add("com.smile.gifmaker");
        allowList.add("com.plusme.live");
        allowList.add("com.cmcm.live");
        allowList.add("com.europe.live");
        allowList.add("com.highlive.live");
        allowList.add("com.alive.android");
        allowList.add("com.mingin.xhs");
        allowList.add("org.telegram.messenger.web");
        allowList.add("com.xingin.xhs");
        allowList.add("com.ss.android.lark");
        allowList.add("com.facebook.katana");
        allowList.add("com.twitter.android");
        allowList.add("com.ss.android.ugc.trill");

        return allowList;
    }

    /**
     * Puts the active network's resolvers first and the four fixed resolvers after them, so the
     * system servers stay preferred. For example, two link servers give an array of six entries:
     * the two link servers at indices 0 and 1, then the fixed ones at indices 2 to 5.
     */
    public static String[] getDnsServers(Context context) {
        ConnectivityManager cmm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmm != null) {
            Network activeNetwork = cmm.getActiveNetwork();
            if (activeNetwork != null) {
                List<InetAddress> list = cmm.getLinkProperties(activeNetwork).getDnsServers();
                // Sized for the link servers plus exactly four fixed entries, which fill the
                // remaining slots.
                String[] dnsServers = new String[list.size() + 4];
                int index = 0;
                for (InetAddress inetAddress : list) {
                    dnsServers[index++] = inetAddress.getHostAddress();
                }
                String[] base = {
                        "1.1.1.1", "1.0.0.1",
                        "8.8.8.8", "8.8.4.4"
                };

                // index is now the count of link servers, so the fixed entries start right after
                // them.
                for (int i = 0; i < base.length; i++) {
                    dnsServers[index + i] = base[i];
                }
                return dnsServers;
            }
        }

        // Used when there is no connectivity service or no active network.
        return new String[]{"1.1.1.1"};
    }
}
