package org.galdanor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A PluginCall as the web layer's message makes it, sent through the running Bridge; it keeps
 * what the plugin resolves (a result, or each event for a listener) or the rejection.
 */
public class TestCall extends PluginCall {
    public final List<JSObject> results = new CopyOnWriteArrayList<>();
    public volatile String error;
    public volatile String code;

    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

    public TestCall(String plugin, String method, JSObject data) {
        super(null, plugin, String.valueOf(CALLBACK_IDS.incrementAndGet()), method, data);
    }

    public static TestCall send(Bridge bridge, String plugin, String method, JSObject data) {
        TestCall call = new TestCall(plugin, method, data);
        bridge.callPluginMethod(plugin, method, call);
        return call;
    }

    /** Runs the main looper until the call has settled, for at most ten seconds. */
    public TestCall await() {
        runMainLooperUntil(() -> error != null || !results.isEmpty());
        return this;
    }

    /** Runs the main looper, letting background work go on, until done or ten seconds have passed. */
    public static void runMainLooperUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public JSObject result() {
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    @Override
    public void resolve(JSObject data) {
        results.add(data);
    }

    @Override
    public void resolve() {
        resolve(new JSObject());
    }

    @Override
    public void reject(String msg, String code, Exception ex, JSObject data) {
        this.code = code;
        this.error = msg;
    }

    @Override
    public void errorCallback(String msg) {
        this.error = msg;
    }
}
