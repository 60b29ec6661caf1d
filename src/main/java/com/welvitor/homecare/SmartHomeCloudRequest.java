package com.welvitor.homecare;

import java.util.Map;

import lib.zte.homecare.znative.ZTELib;

/**
 * Builds a cloud url for the app's own HTTP clients: the given url with the session's query
 * (access token, client id, locale, time) and the caller's parameters.
 */
public class SmartHomeCloudRequest {
    public static String getUrl(String url, Map<String, String> params) {
        return url + "?" + ZTELib.getInstence().getLandingQuery(params);
    }
}
