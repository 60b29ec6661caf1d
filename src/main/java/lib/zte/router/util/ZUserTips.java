package lib.zte.router.util;

/**
 * A message for the user, sent to the UI handler when a router callback fails.
 */
public class ZUserTips {

    public String tips;

    public ZUserTips(String tips) {
        this.tips = tips;
    }

    @Override
    public String toString() {
        return tips;
    }
}
