/*
 * Three event payloads that WSConnectivityModule posts on the EventBus and WSConnectivityService
 * receives by type: a connect carrying a URL and token, a disconnect carrying a reason, and a
 * status request carrying the Promise it resolves.
 */
package zap.estore.merchantapp;

import com.facebook.react.bridge.Promise;

public final class WSServiceEvents {
    public static class WSConnectAuth {
        public final String authToken;
        public final String url;

        public WSConnectAuth(String url, String authToken) {
            this.authToken = authToken;
            this.url = url;
        }
    }

    public static class WSDisconnect {
        public final String reason;

        public WSDisconnect(String reason) {
            this.reason = reason;
        }
    }

    public static class WSGetConnectionStatus {
        public Promise promise;

        public WSGetConnectionStatus(Promise promise) {
            this.promise = promise;
        }
    }
}
