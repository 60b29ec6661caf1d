/*
 * Gathers static accessors for nine request classes from the homecare okhttp library, so callers
 * reach camera, capability, cloud, discovery, lock, message, Ossx, push and router requests
 * through one class. Each method keeps no state and just returns what that class's getInstence()
 * returns. Any sharing or lifetime of the returned objects is decided by the request classes
 * themselves, not here.
 */
package com.dalvaNor;

import lib.zte.homecare.okhttp.HomecareRequest.CameraRequest;
import lib.zte.homecare.okhttp.HomecareRequest.CapabilityRequest;
import lib.zte.homecare.okhttp.HomecareRequest.CloudRequest;
import lib.zte.homecare.okhttp.HomecareRequest.Discoveryrequest;
import lib.zte.homecare.okhttp.HomecareRequest.LockRequest;
import lib.zte.homecare.okhttp.HomecareRequest.MessageRequest;
import lib.zte.homecare.okhttp.HomecareRequest.OssxRequest;
import lib.zte.homecare.okhttp.HomecareRequest.PushRequest;
import lib.zte.homecare.okhttp.HomecareRequest.RouterRequest;

public class HttpAdapterManger {

    public static CameraRequest getCameraRequest() {
        return CameraRequest.getInstence();
    }

    public static CapabilityRequest getCapabilityRequest() {
        return CapabilityRequest.getInstence();
    }

    public static CloudRequest getCloudRequest() {
        return CloudRequest.getInstence();
    }

    /**
     * The type keeps its lowercase "request" in Discoveryrequest, while this accessor is spelled
     * getDiscoveryRequest.
     */
    public static Discoveryrequest getDiscoveryRequest() {
        return Discoveryrequest.getInstence();
    }

    public static LockRequest getLockRequest() {
        return LockRequest.getInstence();
    }

    public static MessageRequest getMessageRequest() {
        return MessageRequest.getInstence();
    }

    public static OssxRequest getOssxRequest() {
        return OssxRequest.getInstence();
    }

    public static PushRequest getPushRequest() {
        return PushRequest.getInstence();
    }

    public static RouterRequest getRouterRequest() {
        return RouterRequest.getInstence();
    }

}
