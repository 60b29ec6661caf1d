package lib.zte.homecare.entity.emc;

import java.io.Serializable;

/**
 * A push registration a system message was sent to.
 */
public class Pushtoken implements Serializable {
    public String pushtoken;
    public String osname;
}
