package lib.zte.homecare.net.cloud;

import lib.zte.homecare.entity.cloud.CloudAnswerSync;

/**
 * One RPC call to the cloud, run on the calling thread (onSync) or queued (onAsync).
 */
public interface CloudCall {
    CloudAnswerSync onSync();

    void onAsync(CloudRpcCallback callback);
}
