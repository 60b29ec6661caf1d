package lib.zte.homecare.entity.DevData.Router;

import java.io.Serializable;

/**
 * How the app reaches a router: the access key (the LAN cookie) it authenticates with.
 */
public class RouterConnector implements Serializable {
    public String acckey;

    public String getAcckey() {
        return acckey;
    }

    public void setAcckey(String acckey) {
        this.acckey = acckey;
    }
}
