/*
 * Example: the calls that the app's JS makes, run under Robolectric against the store-server
 * stand-in, one printed line a step. Not part of the test run; the README gives its command.
 */
package zap.estore.merchantapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JsSideExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StoreServerStub server = StoreServerStub.begin();
        JsSide js = new JsSide();

        WSConnectivityService service = js.startService();
        System.out.println("startService: WSConnectivityService started, foreground notification "
                + (shadowOf(service).getLastForegroundNotification() != null));

        String token = System.getProperty("authToken", "example-token");
        js.module.connect(server.url(), token);
        JsSide.await(() -> server.authTokens.size() == 1);
        System.out.println("connect: server " + server.url() + " saw Auth " + server.authTokens.get(0));
        JsSide.await(() -> "Connected".equals(js.status()));
        System.out.println("getConnectionStatus: " + js.status());

        server.broadcast("hello from the store");
        JsSide.await(() -> ShadowLog.getLogsForTag(WSConnectivityService.TAG).stream()
                .anyMatch(log -> log.msg.contains("hello from the store")));
        System.out.println("server sent a text: the service logged it");

        js.module.disconnect("example done");
        JsSide.await(() -> server.closeReasons.size() == 1);
        System.out.println("disconnect: server saw close reason " + server.closeReasons.get(0));
        System.out.println("getConnectionStatus: " + js.status());

        service.onDestroy();
        server.stop(1000);
    }
}
