/*
 * Drives WSConnectivityService through its JS module under Robolectric against a local WebSocket
 * server. setUp starts the server, then the JS side, then the service, and waits until the service
 * has seen the network. tearDown disconnects before destroying the service, so no retry outlives a
 * test. Socket traffic runs on real threads and is polled for, while reconnect delays are virtual
 * main-looper time advanced by the tests.
 */
package zap.estore.merchantapp;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MINUTES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.facebook.react.bridge.PromiseImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WSConnectivityServiceTest {
    private StoreServerStub server;
    private JsSide js;
    private WSConnectivityService service;

    @Before
    public void setUp() throws Exception {
        server = StoreServerStub.begin();
        js = new JsSide();
        service = js.startService();
    }

    @After
    public void tearDown() throws Exception {
        js.module.disconnect("test over");
        service.onDestroy();
        server.stop(1000);
    }

    @Test
    public void startRunsInForegroundAndItsNotificationOpensMainActivity() {
        // started begins as "unresolved", so null here means startService resolved its promise
        // with null.
        assertNull(js.started);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's tap intent must target MainActivity, and the service must
        // have created its channel.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(js.app.getSystemService(NotificationManager.class)
                .getNotificationChannel(WSConnectivityService.CHANNEL_ID));
    }

    @Test
    public void statusIsNullBeforeAnyConnect() {
        // Null rather than "Disconnected", which appears only after a connection attempt fails or
        // drops.
        assertNull(js.status());
    }

    @Test
    public void connectSendsTheTokenAndReportsConnected() throws Exception {
        connect("token-1");
        assertEquals(Arrays.asList("token-1"), server.authTokens);
    }

    @Test
    public void connectWhileConnectedClosesTheOldSocketOnPurpose() throws Exception {
        connect("token-1");
        connect("token-2");
        JsSide.await(() -> server.closeReasons.size() == 1);
        assertEquals(WSConnectivityService.INTENTIONAL_DISCONNECTION, server.closeReasons.get(0));
        // Eleven virtual minutes passes the ten-minute countdown seen in
        // dropRetriesAfterTheCountdownOnly, so two connections prove the intentional close
        // scheduled no retry.
        ShadowLooper.idleMainLooper(11, MINUTES);
        assertConnections(2);
        assertEquals("Connected", js.status());
    }

    @Test
    public void disconnectClosesOnPurposeAndNothingRetries() throws Exception {
        connect("token-1");
        js.module.disconnect("logout");
        JsSide.await(() -> server.closeReasons.size() == 1);
        assertEquals(WSConnectivityService.INTENTIONAL_DISCONNECTION, server.closeReasons.get(0));
        ShadowLooper.idleMainLooper(11, MINUTES);
        assertConnections(1);
    }

    @Test
    public void dropRetriesAfterTheCountdownOnly() throws Exception {
        connect("token-1");
        // An abnormal close with no handshake, which the service treats as a drop and answers with
        // a countdown.
        server.dropClients();
        awaitCountdown();
        assertEquals("Disconnected", js.status());
        // Nine minutes in, the retry has not fired; one more minute, ten in all, makes it
        // reconnect with the same token.
        ShadowLooper.idleMainLooper(9, MINUTES);
        assertConnections(1);
        ShadowLooper.idleMainLooper(1, MINUTES);
        JsSide.await(() -> server.authTokens.size() == 2);
        assertEquals("token-1", server.authTokens.get(1));
        awaitStatus("Connected");
    }

    @Test
    public void failedConnectRetriesAfterTheCountdown() throws Exception {
        int port = server.getPort();
        // Stopping the server first makes the connect fail; it reopens on the same port, with
        // address reuse on, before the countdown ends.
        server.stop(1000);
        js.module.connect("ws://127.0.0.1:" + port, "token-1");
        awaitCountdown();
        assertEquals("Disconnected", js.status());
        server = StoreServerStub.begin(port);
        ShadowLooper.idleMainLooper(10, MINUTES);
        awaitStatus("Connected");
        assertEquals(Arrays.asList("token-1"), server.authTokens);
    }

    @Test
    public void networkReturnRetriesAtOnceOnlyWhenDisconnected() throws Exception {
        connect("token-1");
        // With a socket open, a lost-then-available network opens nothing new.
        networkReturns();
        assertConnections(1);

        server.dropClients();
        awaitCountdown();
        // Once disconnected, the network's return reconnects without advancing looper time, ahead
        // of the countdown.
        networkReturns();
        JsSide.await(() -> server.authTokens.size() == 2);
        awaitStatus("Connected");
    }

    @Test
    public void afterDestroyCallsOpenNothingAndWaitForTheNextService() throws Exception {
        // The service registers a network callback while running and onDestroy removes it, which
        // marks when the service is gone.
        JsSide.await(() -> !networkCallbacks().isEmpty());
        service.onDestroy();
        JsSide.await(() -> networkCallbacks().isEmpty());
        js.module.connect(server.url(), "token-1");
        Object[] status = {"unresolved"};
        // Neither call is answered while no service exists: the status stays unresolved and no
        // connection is made.
        js.module.getConnectionStatus(new PromiseImpl(args -> status[0] = args[0], args -> { }));
        assertConnections(0);

        service = js.startService();
        // The pending status call is answered with null once the next service starts, and that
        // service also carries out the earlier connect.
        assertNull(status[0]);
        JsSide.await(() -> server.authTokens.contains("token-1"));
        awaitStatus("Connected");
    }

    private void connect(String token) throws Exception {
        js.module.connect(server.url(), token);
        JsSide.await(() -> server.authTokens.contains(token));
        awaitStatus("Connected");
    }

    private void awaitStatus(String status) throws InterruptedException {
        JsSide.await(() -> Objects.equals(status, js.status()));
    }

    /**
     * Waits until the reconnect countdown is posted on the main looper, minutes ahead.
     */
    private void awaitCountdown() throws InterruptedException {
        // More than a minute ahead separates the countdown from work posted to run at once.
        JsSide.await(() -> shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 60000);
    }

    /**
     * A connection that was started has reached the server well within this wait.
     */
    private void assertConnections(int count) throws InterruptedException {
        // A fixed sleep rather than await, since it must also show that no extra connection
        // arrives.
        Thread.sleep(300);
        assertEquals(count, server.authTokens.size());
    }

    private Collection<ConnectivityManager.NetworkCallback> networkCallbacks() {
        return shadowOf((ConnectivityManager) js.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks();
    }

    private void networkReturns() throws InterruptedException {
        JsSide.await(() -> !networkCallbacks().isEmpty());
        // Each callback fires after the active network is set to match it, and the looper is idled
        // so the work it posts runs.
        js.setNetwork(false);
        networkCallbacks().forEach(callback -> callback.onLost(null));
        shadowOf(getMainLooper()).idle();
        js.setNetwork(true);
        networkCallbacks().forEach(callback -> callback.onAvailable(null));
        shadowOf(getMainLooper()).idle();
    }
}
