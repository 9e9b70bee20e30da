/*
 * Keeps one WebSocket open from a foreground service, driven by events on the default EventBus: a
 * connect event replaces the socket, a disconnect event clears the saved URL and token and closes
 * it, and a status request resolves its Promise with the current status. Socket listener callbacks
 * set connectionStatus and emit CONNECTION_UPDATE to JavaScript when a React context exists. An
 * unintended close or a failed connect schedules a reconnect after COUNTDOWN seconds, and a
 * network-connected signal can retry sooner; both go through reconnect. Closes the service starts
 * itself carry INTENTIONAL_DISCONNECTION as their reason, so they are not treated as failures.
 */
package zap.estore.merchantapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.github.pwittchen.reactivenetwork.library.rx2.ConnectivityPredicate;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WSConnectivityService extends Service {

    /**
     * Milliseconds between pings; PING_TIMEOUT is the same, so onConnected sets a read timeout of
     * 10000 + 10000 = 20000 ms.
     */
    public static final Integer PING_INTERVAL = 10000;
    public static final Integer PING_TIMEOUT = PING_INTERVAL;
    public static final String TAG = "WSConnectivityService";
    public static final String CONNECTION_UPDATE = "CONNECTION_UPDATE"; // EVENT KEY
    public static final String CHANNEL_ID = "WSConnectivityServiceChannel";
    public static final String INTENTIONAL_DISCONNECTION = "INTENTIONAL_DISCONNECTION";
    /**
     * Seconds, since mkReconnectCountdown passes it with TimeUnit.SECONDS.
     */
    public static final Integer COUNTDOWN = 600; // 10 mins
    /**
     * Set when reconnect starts a socket and cleared by every updateConnectionStatus call, so the
     * timer and the network listener cannot both start a reconnect before the first result comes
     * back.
     */
    private Boolean onGoingReconnection = false;


    /**
     * Null before the first socket event and after cleanUpWs; reconnect only acts on Disconnected,
     * so null means no automatic retry.
     */
    public ConnectionStatus connectionStatus;

    /**
     * Saved so reconnect can build a new socket when ws is null; forceDisconnect clears both.
     */
    private String currentUrl;
    private String currentAuthToken;
    private WebSocket ws;
    /**
     * The pending reconnect countdown. It is replaced by each new countdown and disposed on
     * Connected and in onDestroy.
     */
    private Disposable timer;
    private Disposable networkDisposable;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = createNotificationChannel();
        // A service started through startForegroundService must call startForeground soon after
        // starting, or the system stops it.
        startForeground(1, notification);

        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here delivers any sticky connect or status event that was posted before the
        // service existed.
        Log.d(TAG, "WSC Start Service");

        // START Event Listening
        EventBus.getDefault().register(this);

        // Attach Network Detection Listener
        attachNetworkListener();
    }

    @Override
    public synchronized void onDestroy() {
        Log.d(TAG, "Start WSC Destroy Service.");

        // STOP Event Listening
        EventBus.getDefault().unregister(this);

        // dispose of Disposables, and close the socket on purpose so that nothing reconnects
        safelyDispose(networkDisposable, timer);
        // The timer is disposed first because updateConnectionStatus(null) in cleanUpWs does not
        // cancel it, and a pending countdown would otherwise still fire after destroy.
        cleanUpWs();
        super.onDestroy();

        Log.d("TAG", "End WSC Destroy Service.");
    }

    /**
     * POSTING runs on the poster's thread, here the React Native bridge thread, or on the main
     * thread when the sticky event waited for the service to register. Socket callbacks come on the
     * library's threads, so the methods that change the socket, status or timer hold the service.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public synchronized void connectWithAuth(WSServiceEvents.WSConnectAuth wsca) {
        // Removed so a service created later does not reconnect with this URL and token again.
        EventBus.getDefault().removeStickyEvent(wsca);
        try {
            // Sets the status to null and closes the old socket with the intentional reason, so
            // its onDisconnected does not schedule a reconnect.
            cleanUpWs();

            ws = mkWebSocket(wsca.url, wsca.authToken);

            // Save URL, AUTH
            currentUrl = wsca.url;
            currentAuthToken = wsca.authToken;
            // Returns at once; the result arrives in onConnected or onConnectError. If
            // createSocket throws, ws stays null, and the previous URL and token stay saved
            // because they are assigned after it.
            ws.connectAsynchronously();
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public synchronized void forceDisconnect(WSServiceEvents.WSDisconnect wsd) {
        Log.d(TAG, "forceDisconnect:" + wsd.reason);
        // reset all connection values; startService can still be invoked
        currentUrl = null;
        currentAuthToken = null;
        cleanUpWs();
    }

    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public synchronized void getConnectionStatus(WSServiceEvents.WSGetConnectionStatus cs) {
        EventBus.getDefault().removeStickyEvent(cs);
        // Resolves with "Connected", "Disconnected", or null when no status has been set yet or a
        // cleanup has just run.
        cs.promise.resolve(toJsConnectionStatus(connectionStatus));
    }

    // Listener attaches to WebSocket event-trigger
    public WebSocket mkWebSocket(String url, String authToken) throws IOException {
        // The token goes in an "Auth" header, and the library sends pings every PING_INTERVAL ms
        // on its own.
        return new WebSocketFactory()
                .createSocket(url)
                .addHeader("Auth", authToken)
                .setPingInterval(PING_INTERVAL)
                .addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception {
                        Log.d(TAG, "onTextMessage:" + text);
                    }

                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        super.onConnected(websocket, headers);

                        // getPingInterval returns a long, so it is cast. A read that waits 20000
                        // ms with no data, not even a pong, throws and ends the connection.
                        int soTimeout = (int) (websocket.getPingInterval() + PING_TIMEOUT);
                        websocket.getSocket().setSoTimeout(soTimeout);

                        // Connected also cancels any pending countdown and clears the reconnect
                        // flag.
                        updateConnectionStatus(ConnectionStatus.Connected);
                        Log.d(TAG, "onConnected");
                    }

                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);

                        // No client close frame when the writing side failed before one was queued.
                        String closeReason = clientCloseFrame != null ? clientCloseFrame.getCloseReason() : null;
                        // A null reason fails the equals check, so it counts as unintended.
                        Log.d(TAG, "onDisconnected: isIntentionaDisconnection " + INTENTIONAL_DISCONNECTION.equals(closeReason));
                        Log.d(TAG, "onDisconnected clientclosereason:" + closeReason);

                        // If only forceclose was not intentional. An intentional close comes from a
                        // socket that cleanUpWs has let go, and may end after the next one connects.
                        if (!INTENTIONAL_DISCONNECTION.equals(closeReason)) {
                            // Update Connection Status
                            updateConnectionStatus(ConnectionStatus.Disconnected);
                            // Reconnect after 10 mins
                            mkReconnectCountdown();
                        }
                    }

                    @Override
                    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                        super.onConnectError(websocket, exception);
                        // Reconnect after 10 mins
                        mkReconnectCountdown();

                        updateConnectionStatus(ConnectionStatus.Disconnected);
                        Log.d(TAG, "onConnectError");
                    }

                    @Override
                    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
                        super.onFrameError(websocket, cause, frame);
                        Log.d(TAG, "onFrameError: " + cause.toString());
                    }

                    @Override
                    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                        super.onError(websocket, cause);
                        Log.d(TAG, "onError:" + cause.toString());
                    }

                    @Override
                    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPongFrame(websocket, frame);
                        Log.d(TAG, "onPongFrame:" + frame.getPayloadText());
                    }
                });

    }

    /**
     * Channels exist only from API 26 on; creating a channel again with the same id and values
     * does nothing.
     */
    private Notification createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "WebSocket Connection",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Called from socket callbacks on library threads and from cleanUpWs with null, so every call,
     * including null, clears the reconnect flag.
     */
    private synchronized void updateConnectionStatus(ConnectionStatus status) {
        connectionStatus = status;
        // Flag any ongoing reconnection to be done
        onGoingReconnection = false;

        // if connected, remove any reconnect schedule
        if (status == ConnectionStatus.Connected) {
            if (timer != null) {
                safelyDispose(timer);
            }
        }

        // Send Event
        ReactContext ctx = getReactContext();
        // With no React context, or with MainActivity not running, JavaScript misses this update
        // but can still ask through getConnectionStatus.
        if (ctx != null && MainActivity.isRunning()) {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(CONNECTION_UPDATE, toJsConnectionStatus(status));
        }
    }

    /**
     * Skips null and already disposed entries, so fields that were never assigned can be passed.
     */
    private void safelyDispose(Disposable... disposables) {

        for (Disposable subscription : disposables) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    private void attachNetworkListener() {
        // Connectivity is observed on the io scheduler and delivered on the main thread; only
        // CONNECTED states get through. An exception thrown by reconnect escapes into this
        // subscription.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(ConnectivityPredicate.hasState(NetworkInfo.State.CONNECTED))
                .subscribe(connectivity -> {
                    // If connected but socket not connected then try to reconnect
                    if (connectionStatus == ConnectionStatus.Disconnected) {
                        reconnect();
                    }
                    Log.d(TAG, "Connectivity:" + connectivity.toString() + connectivity.state() + connectivity.typeName());
                });
    }

    private boolean isConnectedToNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) getReactContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Disposes any earlier countdown so that only one is pending; the new one fires on the main
     * thread after COUNTDOWN seconds.
     */
    private synchronized void mkReconnectCountdown() {
        if (timer != null) {
            safelyDispose(timer);
        }

        timer = Completable
                .timer(COUNTDOWN, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Log.d(TAG, "Time to try reconnecting...");
                    // Try reconnect
                    reconnect();
                });

    }

    /**
     * For example, after an unintended close the status is Disconnected and the flag is false, so
     * the flag is set and the existing socket is recreated, because a socket from this library
     * connects only once.
     */
    private synchronized void reconnect() throws IOException {
        if (connectionStatus == ConnectionStatus.Disconnected && !onGoingReconnection) {
            onGoingReconnection = true;
            Log.d(TAG, "Reconnecting...");
            if (ws != null) {
                ws = ws.recreate();
                ws.connectAsynchronously();
            } else if (currentUrl != null && currentAuthToken != null) {
                ws = mkWebSocket(currentUrl, currentAuthToken);
                ws.connectAsynchronously();
            } else {
                // No socket will report back to clear the flag, so it is cleared here.
                onGoingReconnection = false;
                Log.d(TAG, "Did not push through with reconnection");
            }
        }
    }

    /**
     * Not synchronized itself; every caller shown (onDestroy, connectWithAuth, forceDisconnect)
     * already holds the service lock. The null status is emitted to JavaScript.
     */
    private void cleanUpWs() {
        updateConnectionStatus(null);
        if (ws != null) {
            ws.disconnect(INTENTIONAL_DISCONNECTION);
            ws = null;
        }
    }

    /**
     * Null while the React instance has not been created, which updateConnectionStatus checks for.
     */
    public ReactContext getReactContext() {
        return ((MainApplication) this.getApplication())
                .getReactNativeHost()
                .getReactInstanceManager()
                .getCurrentReactContext();
    }

    public String toJsConnectionStatus(ConnectionStatus status) {
        return status != null ? status.toString() : null;
    }

    /**
     * The names go to JavaScript as strings, so renaming a value changes what JavaScript receives.
     */
    private enum ConnectionStatus {
        Connected,
        Disconnected
    }
}
