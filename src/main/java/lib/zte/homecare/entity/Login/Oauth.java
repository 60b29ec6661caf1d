/*
 * Fields are named as the JSON keys; expires_in is a long, in OAuth a lifetime in seconds.
 */
package lib.zte.homecare.entity.Login;

/**
 * The /oauth/token result.
 */
public class Oauth {
    public String access_token;
    public String refresh_token;
    public String token_type;
    public long expires_in;
    public String scope;
}
