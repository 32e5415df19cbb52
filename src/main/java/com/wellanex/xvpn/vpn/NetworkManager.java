/*
 * Runs blocking HTTP GET requests and hands their response bodies back as strings. The callback
 * form of GET queues the blocking form on a lazily created shared thread pool and calls the
 * callback on that pool thread, not on the main thread. Any failure, including a non-success
 * status or an exception, ends as an empty string, so callers cannot tell an empty body from a
 * failed request.
 */
package com.wellanex.xvpn.vpn;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkManager {
    public interface Result {
        void success(Boolean granted);
    }

    public interface GetCallback {
        void response(String result);
    }

    private static final String TAG = "vApp";
    /**
     * Created on first use by initExecutorService; volatile so the double-checked null test sees a
     * fully built pool.
     */
    private static volatile ExecutorService mExecutorService;

    /**
     * Returns at once; the callback runs later on a pool thread, or never if the pool drops the
     * task.
     */
    public static void GET(String uri, GetCallback callback) {
        performOnThread(() -> {
            String result = NetworkManager.GET(uri);
            callback.response(result);
        });
    }

    /**
     * Blocks the calling thread until the response arrives, and builds a new client for each call.
     */
    public static String GET(String uri) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(uri).get().build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful() && response.body() != null) {
                String result = response.body().string();
                Log.i(TAG, "Network request:" + uri + " => success:" + result);
                return result;
            } else {
                Log.i(TAG, "Network request:" + uri + " => failure");
            }
        } catch (Exception e) {
            Log.i(TAG, "Network request:" + uri + " => exception:" + e);
        }
        // Reached on a non-success status, a missing body or any exception.
        return "";
    }

    private static void performOnThread(final Runnable runnable) {
        initExecutorService();
        mExecutorService.execute(runnable);
    }

    /**
     * Core size is 4 and the maximum is four times the processor count, so 4 processors give 16
     * threads. Once 128 tasks are queued and all threads are busy, DiscardPolicy drops new tasks
     * silently.
     */
    private static void initExecutorService() {
        if (mExecutorService == null) {
            synchronized (NetworkManager.class) {
                if (mExecutorService == null) {
                    int coreThreadCount = Runtime.getRuntime().availableProcessors() * 2;
                    mExecutorService = new ThreadPoolExecutor(
                            4,
                            coreThreadCount * 2,
                            30,
                            TimeUnit.SECONDS,
                            new ArrayBlockingQueue<>(128),
                            Executors.defaultThreadFactory(),
                            new ThreadPoolExecutor.DiscardPolicy());
                }
            }
        }
    }
}
