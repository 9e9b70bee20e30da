/*
 * Stand-in for the store's WebSocket server, which is not part of this project: a Java-WebSocket
 * server on 127.0.0.1 at a free port. It records the Auth header of each connection and the
 * reason of each close, sends texts to its clients, and drops them as a failing server would.
 */
package zap.estore.merchantapp;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class StoreServerStub extends WebSocketServer {
    public final List<String> authTokens = new CopyOnWriteArrayList<>();
    public final List<String> closeReasons = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private StoreServerStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static StoreServerStub begin() throws InterruptedException {
        return begin(0);
    }

    /**
     * Starts a server on the given port, or on a free one for 0.
     */
    public static StoreServerStub begin(int port) throws InterruptedException {
        StoreServerStub server = new StoreServerStub(port);
        server.setReuseAddr(true);
        server.start();
        server.started.await();
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /**
     * Closes every connection at once, with no close handshake, as a server that fails does.
     */
    public void dropClients() {
        for (WebSocket client : getConnections()) {
            client.closeConnection(CloseFrame.ABNORMAL_CLOSE, "server failure");
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        authTokens.add(handshake.getFieldValue("Auth"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        closeReasons.add(reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
