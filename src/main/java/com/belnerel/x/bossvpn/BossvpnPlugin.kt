/*
 * Connects a Flutter method channel named "bossvpn" to the VPNManager singleton. onMethodCall
 * dispatches each Dart call by name to VPNManager, VPNParser or NetworkManager and answers through
 * its Result. At engine attach the plugin registers itself as the manager's status callback, so
 * state changes and ping replies go back to Dart through channel.invokeMethod. "connect" and
 * "setupVPNManager" first pass the permission check, which may open the system VPN consent screen
 * and answer only when that screen returns.
 */
package com.belnerel.x.bossvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.wellanex.xvpn.vpn.Callback
import com.wellanex.xvpn.vpn.NetworkManager
import com.wellanex.xvpn.vpn.VPNManager
import com.wellanex.xvpn.vpn.VPNParser
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.nio.charset.Charset

class BossvpnPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, Callback {
    private lateinit var channel : MethodChannel
    private lateinit var applicationContext: Context
    /**
     * Holds the latest binding from attach or reattach; the detach callbacks leave it unchanged.
     * Any call that needs the activity must come after onAttachedToActivity, since reading this
     * lateinit earlier throws.
     */
    private lateinit var activityBinding: ActivityPluginBinding

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bossvpn")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
        VPNManager.sharedManager().setApplicationContext(applicationContext)
        // With this plugin as the callback, connectionStatusDidChange and onPingResponse below
        // become the path from the manager to Dart.
        VPNManager.sharedManager().setVPNConectionStatusCallback(
            this
        )
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /** Asks for VPN permission if needed and reports whether it was granted. */
    private fun GuardPrivilege(callback: NetworkManager.Result) {
        // VpnService.prepare returns null when the app already has VPN consent, and otherwise
        // returns the Intent for the consent dialog.
        val intent: Intent? = VpnService.prepare(activityBinding.activity.applicationContext);
        if (intent != null) {
            // The listener is declared first as a nullable var so that the lambda can refer to
            // itself and unregister after its first result.
            var listener: PluginRegistry.ActivityResultListener? = null
            listener = PluginRegistry.ActivityResultListener { requestCode, resultCode, _ ->
                callback.success(requestCode == 0 && resultCode == Activity.RESULT_OK)
                // Removing the listener stops later activity results from calling a callback that
                // has already answered.
                listener?.let {
                    activityBinding.removeActivityResultListener(it)
                }
                // Returning true marks the result as handled, whatever its request code.
                true
            }
            activityBinding.addActivityResultListener(listener)
            // Request code 0 here is the value the listener checks before treating RESULT_OK as a
            // grant.
            activityBinding.activity.startActivityForResult(intent, 0)
        } else {
            callback.success(true)
        }
    }

    /** Tries standard Base64 first, then URL-safe Base64. */
    private fun tryDecodeBase64(str: String): String? {
        // The standard alphabet rejects '-' and '_', so such input falls through to the URL-safe
        // decode. Null is returned only when both decodes throw, and the decoded bytes are read as
        // UTF-8.
        try {
            val data = Base64.decode(str, Base64.NO_WRAP)
            return String(data, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            Log.i("vApp", "Parse base64 standard failed $e")
        }
        try {
            val data = Base64.decode(str, Base64.URL_SAFE or Base64.NO_WRAP)
            return String(data, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            Log.i("vApp", "Parse base64 url safe failed $e")
        }
        return null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "connect") {
            val arguments = call.arguments as Map<*, *>
            val txt = arguments["uri"] as String
            GuardPrivilege(object : NetworkManager.Result {
                override fun success(res: Boolean) {
                    // Because && short-circuits, startTunnel runs only when permission was
                    // granted; a denial answers false without touching the tunnel.
                    result.success(res && VPNManager.sharedManager().startTunnel(txt))
                }
            })
        } else if (call.method == "disconnect") {
            result.success(VPNManager.sharedManager().stopTunnel(false))
        } else if (call.method == "changeURL") {
            val arguments = call.arguments as Map<*, *>
            val txt = arguments["uri"] as String
            result.success(VPNManager.sharedManager().changeURL(txt))
        } else if (call.method == "setGlobalMode") {
            val arguments = call.arguments as Map<*, *>
            val mode = arguments["globalMode"] as Boolean
            result.success(VPNManager.sharedManager().setGlobalMode(mode))
        } else if (call.method == "pings") {
            val map = call.arguments as Map<*, *>
            val arr = map["pings"] as List<String>
            val numberOfRuns = map["type"] as Int
            // Ping results are not returned by this call. Each one arrives later through
            // onPingResponse, so the reply is null right away.
            VPNManager.ping(arr, numberOfRuns)
            result.success(null)
        } else if (call.method == "parseURI") {
            val arguments = call.arguments as Map<*, *>
            val txt = arguments["uri"] as String
            // A text starting with "http" (https too) is fetched as a subscription whose body is a
            // Base64 list with one URI per line. Any other text is parsed as a single proxy URI.
            if (txt.startsWith("http")) {
                // The body arrives on a background thread, and Flutter takes replies on the main
                // thread only.
                NetworkManager.GET(txt) {
                    val uris = tryDecodeBase64(it)
                    if (uris == null) {
                        Handler(Looper.getMainLooper()).post { result.success(null) }
                    } else {
                        val proxyList = ArrayList<Any>()
                        // Lines that VPNParser returns null for are dropped. For example, a body
                        // decoding to three lines with one unparsable line gives two maps, each
                        // with its source line as "uri" and "rtt" 0.
                        uris.split("\n").forEach { line ->
                            val proxy = VPNParser.parse(line)
                            proxy?.let {
                                it["uri"] = line
                                it["rtt"] = 0
                                proxyList.add(it)
                            }
                        }
                        Handler(Looper.getMainLooper()).post { result.success(proxyList) }
                    }
                }
            } else {
                // This branch answers on the calling thread, and it answers null when the URI does
                // not parse.
                val proxy = VPNParser.parse(txt)
                proxy?.let {
                    it["rtt"] = 0
                    it["uri"] = txt
                    result.success(it)
                } ?: result.success(null)
            }
        } else if (call.method == "currentURL") {
            result.success(VPNManager.sharedManager().currentURI)
        } else if (call.method == "currentState") {
            result.success(VPNManager.sharedManager().currentStatus)
        } else if (call.method == "setupVPNManager") {
            GuardPrivilege(object : NetworkManager.Result {
                override fun success(res: Boolean) {
                    result.success(res)
                }
            })
        } else if (call.method == "getStatistics") {
            // The reply is sent inside this callback, so Dart waits until the manager delivers the
            // four counters.
            VPNManager.sharedManager().getStatistics {downloadlink, uploadlink, mdownloadlink, muploadlink ->
                val res = mutableMapOf<String, Any>()
                res["downloadlink"] = downloadlink
                res["uploadlink"] = uploadlink
                res["mdownloadlink"] = mdownloadlink
                res["muploadlink"] = muploadlink
                result.success(res)
            }
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromActivity() {

    }

    override fun onDetachedFromEngine(
        binding: FlutterPlugin.FlutterPluginBinding
    ) {

        channel.setMethodCallHandler(null)
    }

    override fun connectionStatusDidChange(status: Int) {
        val res = mutableMapOf<String, Any>()
        // The state sent is read from the manager at the time of the call, not taken from the
        // status argument.
        res["state"] = VPNManager.sharedManager().currentStatus
        channel.invokeMethod("stateDidChangeNotification", res)
    }

    override fun onPingResponse(rtt: Int, uri: String) {
        val res: MutableMap<String, Any> = mutableMapOf()
        res["uri"] = uri
        res["rtt"] = rtt
        // One message is sent per ping reply, keyed by uri so that Dart can match it to an entry
        // from parseURI, whose rtt starts at 0.
        channel.invokeMethod("onPingResponse", res)
    }
}
