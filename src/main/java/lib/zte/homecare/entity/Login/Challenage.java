package lib.zte.homecare.entity.Login;

/**
 * The /api/challenge and /api/interrogate result: the salt and one-time challenge that
 * Utils.pwEncrypt mixes into the password.
 */
public class Challenage {
    public String salt;
    public String challenge;
}
