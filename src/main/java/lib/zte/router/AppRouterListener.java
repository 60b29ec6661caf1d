package lib.zte.router;

/**
 * What the app tells the router SDK about its state and its devices.
 */
public interface AppRouterListener {

    boolean onLocalDevice(String oid);

    void keepAlive(String oid);

    void onRefreshDevice(String oid);

    boolean isRunBack();
}
