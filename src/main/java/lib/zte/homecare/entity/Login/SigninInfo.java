/*
 * Serializable sign-in result with two nested serializable parts, the user and the server keys;
 * each getter returns its part, which stays null if the reply lacked it.
 */
package lib.zte.homecare.entity.Login;

import java.io.Serializable;

/**
 * The /api/signin result: the signed-in user and the per-user keys that sign message-center calls.
 */
public class SigninInfo implements Serializable {

    public User user;
    public Serverkeys serverkeys;

    public User getUser() {
        return user;
    }

    public Serverkeys getServerkeys() {
        return serverkeys;
    }

    public static class User implements Serializable {
        public String uid;
        /**
         * username has no getter, so it is read from the field directly.
         */
        public String username;

        public String getUid() {
            return uid;
        }
    }

    public static class Serverkeys implements Serializable {
        public String messagecenter;

        public String getMessagecenter() {
            return messagecenter;
        }
    }
}
