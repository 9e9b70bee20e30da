package zap.estore.merchantapp;

import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.greenrobot.eventbus.EventBus;

public class WSConnectivityModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "WSConnectivityModule";
    private static ReactApplicationContext reactContext;

    WSConnectivityModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    void startService(Promise promise) {
        Intent serviceIntent = new Intent(getCurrentActivity(), WSConnectivityService.class);

        // From Android O a background app must use startForegroundService; the service then has to
        // call startForeground promptly, which it does in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getCurrentActivity().startForegroundService(serviceIntent);
        } else {
            getCurrentActivity().startService(serviceIntent);
        }
        promise.resolve(null);
    }

    /*
     * Connect with Authentication Token Service
     */
    @ReactMethod
    void connect(String url, String authToken) {
        // EventBus delivers this synchronously to the service, which closes any existing socket
        // before opening one to the new URL. Sticky, so a service that registers later still gets it.
        EventBus.getDefault().postSticky(new WSServiceEvents.WSConnectAuth(url, authToken));
    }

    /*
     * Ask the service to close the WebSocket.
     */
    @ReactMethod
    void disconnect(String reason) {
        // A connect that no service has taken yet is dropped too.
        EventBus.getDefault().removeStickyEvent(WSServiceEvents.WSConnectAuth.class);
        EventBus.getDefault().post(new WSServiceEvents.WSDisconnect(reason));
    }

    /*
     * Get the latest WS Connectivity
     */
    @ReactMethod
    void getConnectionStatus(Promise promise) {
        // The service resolves the promise with "Connected", "Disconnected" or null.
        EventBus.getDefault().postSticky(new WSServiceEvents.WSGetConnectionStatus(promise));
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
