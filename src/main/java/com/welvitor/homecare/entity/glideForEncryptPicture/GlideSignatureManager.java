/*
 * Persists one cache signature per URL through PreferencesUtils, under "signature_" plus the URL;
 * getSignature returns null when nothing is stored. Callers pass the full load URL, including any
 * query.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import android.content.Context;

import lib.zte.router.util.PreferencesUtils;

public class GlideSignatureManager {

    private static final String SIGNATURE_ = "signature_";

    public static String getSignature(Context context, String baseUrl) {
        return PreferencesUtils.getString(context, SIGNATURE_ + baseUrl, null);
    }

    public static void saveSignature(Context context, String baseUrl, String signature) {
        PreferencesUtils.putString(context, SIGNATURE_ + baseUrl, signature);
    }
}
