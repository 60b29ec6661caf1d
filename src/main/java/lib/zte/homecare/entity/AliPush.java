package lib.zte.homecare.entity;

/**
 * The set-pushtoken result: the push account and token the message centre registered.
 */
public class AliPush {
    public String pushaccount;
    public String pushtoken;
    public boolean acceptpush;
}
