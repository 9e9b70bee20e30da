/*
 * Stand-in for React Native's JS side, which needs the Hermes engine and cannot run here. It does
 * what React Native and the app's JS would do: SoLoader's test mode in place of the engine, a
 * ReactApplicationContext resumed with a plain activity, as React Native resumes its host activity,
 * and the calls that JS makes on the module that the app's own ReactInstanceManager lists.
 */
package zap.estore.merchantapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class JsSide {
    public final MainApplication app;
    public final WSConnectivityModule module;
    /**
     * What startService resolved, or "unresolved".
     */
    public Object started = "unresolved";

    public JsSide() {
        SoLoader.setInTestMode();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        setNetwork(true);
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        module = findModule(context);
    }

    private WSConnectivityModule findModule(ReactApplicationContext context) {
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            // React Native's own packages are TurboReactPackages, which create no modules this way.
            if (reactPackage instanceof TurboReactPackage) {
                continue;
            }
            for (NativeModule nativeModule : reactPackage.createNativeModules(context)) {
                if (WSConnectivityModule.REACT_CLASS.equals(nativeModule.getName())) {
                    return (WSConnectivityModule) nativeModule;
                }
            }
        }
        throw new IllegalStateException("No package lists " + WSConnectivityModule.REACT_CLASS);
    }

    /**
     * Calls startService, then creates and starts the service that it asked for, as Android would,
     * and runs the main looper until the service has seen the current network.
     */
    public WSConnectivityService startService() throws InterruptedException {
        module.startService(new PromiseImpl(args -> started = args[0], args -> { }));
        WSConnectivityService service = Robolectric.buildService(WSConnectivityService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowLog.getLogsForTag(WSConnectivityService.TAG).stream()
                    .anyMatch(log -> log.msg.startsWith("Connectivity:"));
        });
        return service;
    }

    /**
     * What getConnectionStatus resolves.
     */
    public Object status() {
        Object[] resolved = {"unresolved"};
        module.getConnectionStatus(new PromiseImpl(args -> resolved[0] = args[0], args -> { }));
        return resolved[0];
    }

    /**
     * Sets the device's active network, with the type name that ReactiveNetwork compares.
     */
    public void setNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Waits up to ten seconds for a condition that another thread makes true.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
        }
    }
}
