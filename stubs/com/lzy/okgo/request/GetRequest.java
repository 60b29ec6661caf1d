// Stand-in for OkGo's GetRequest (com.lzy.net:okgo, not served): a GET of one url on OkHttp.
package com.lzy.okgo.request;

import okhttp3.Request;

public class GetRequest<T> {
    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Request build() {
        return new Request.Builder().url(url).get().build();
    }
}
