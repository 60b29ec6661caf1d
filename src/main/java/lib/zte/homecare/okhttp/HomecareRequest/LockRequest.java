package lib.zte.homecare.okhttp.HomecareRequest;

/**
 * Door-lock calls; the app sends none yet, it only reaches the shared instance.
 */
public class LockRequest extends BaseRequest {
    public static LockRequest lockRequest;

    public static LockRequest getInstence() {
        if (lockRequest == null) {
            lockRequest = new LockRequest();
        }
        return lockRequest;
    }
}
