/*
 * Interface whose only content is two constant action strings: login and signup.
 */
package lib.zte.homecare.okhttp;

public interface ChallengeAction {

    String Login = "login";
    String SignUP = "signup";

}
