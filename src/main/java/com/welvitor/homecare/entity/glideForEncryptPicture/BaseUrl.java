/*
 * Wraps an image URL so that Glide fetches the full URL but matches models by the text before the
 * first "?". equals and hashCode compare only that base, so changing the query does not create a
 * new model.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

/**
 * 用于从模型对象中获取 baseUrl（不带参数的 URL）
 */
public class BaseUrl {
    private final String fullUrl;  // 完整的 URL（带参数）
    private final String baseUrl; // 基础 URL（不带参数）

    public BaseUrl(String fullUrl) {
        this.fullUrl = fullUrl;
        // 提取基础URL（不带参数）
        if(fullUrl!=null && fullUrl.contains("?")) {
            this.baseUrl = fullUrl.substring(0, fullUrl.indexOf("?"));
        }else{
            this.baseUrl = fullUrl;
        }
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public int hashCode() {
        return baseUrl.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseUrl)) return false;
        BaseUrl baseUrl = (BaseUrl) o;
        return this.baseUrl.equals(baseUrl.baseUrl);
    }
}
