package app.net.tcp;

/**
 * Told by a TcpConnection when its transfer has ended (end of stream, an error or a refused
 * answer). A task that waits on the transfer ends its wait in cancel().
 */
public interface ConnectionListener {
    default void onTransferEnd() {
        cancel();
    }

    default void cancel() {
    }

    default void onConnected() {
    }
}
