// Stand-in for the VPN core engine that XVPNService runs: it checks the config, logs it, reads the
// packets that apps write into the TUN and counts them as traffic of the proxy outbound. It
// forwards nothing.
package engine;

import android.util.Log;

import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CoreEngine {
    private static final String TAG = "CoreEngine";

    private final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private volatile boolean running;
    private Thread reader;

    /** Starts on the config (JSON with "outbounds") and the TUN's descriptor; throws on a bad config. */
    public void start(String config, FileDescriptor tun) throws Exception {
        new JSONObject(config).getJSONArray("outbounds");
        Log.i(TAG, config);
        running = true;
        FileInputStream in = new FileInputStream(tun);
        reader = new Thread(() -> {
            byte[] packet = new byte[65536];
            try {
                while (running) {
                    // Polled, so that stop() ends the loop without closing the service's descriptor.
                    if (in.available() > 0) {
                        count("proxy", "uplink", in.read(packet));
                    } else {
                        Thread.sleep(10);
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.i(TAG, "TUN read ended: " + e);
            }
        }, "core-tun");
        reader.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        reader.join();
    }

    /** The bytes that went through the outbound with the tag, "uplink" or "downlink". */
    public long queryStats(String tag, String direction) {
        AtomicLong counter = counters.get(tag + ">>>" + direction);
        return counter == null ? 0 : counter.get();
    }

    private void count(String tag, String direction, int bytes) {
        counters.computeIfAbsent(tag + ">>>" + direction, key -> new AtomicLong()).addAndGet(bytes);
    }
}
