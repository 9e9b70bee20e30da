/*
 * Builds a fresh WSConnectivityModule for each React context it is given and contributes no view
 * managers. MainApplication lists it among its packages.
 */
package zap.estore.merchantapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands WSConnectivityModule to React Native, which exposes it to JS under its name.
 */
public class WSConnectivityPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the given context, so separate contexts never
        // share one instance.
        return Collections.singletonList(new WSConnectivityModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
