package lib.zte.router.util;

/**
 * A failure in a router callback that carries a message for the user.
 */
public class ZException extends Exception {

    public ZUserTips userTips;

    public ZException(String message) {
        super(message);
        userTips = new ZUserTips(message);
    }

    public ZUserTips getUserTips() {
        return userTips;
    }
}
