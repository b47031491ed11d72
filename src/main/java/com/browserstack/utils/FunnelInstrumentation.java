package com.browserstack.utils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class FunnelInstrumentation {

    /** An HTTP client that goes through the proxy of the settings (proxyHost, proxyPort), or direct when none is set. */
    public static OkHttpClient getHttpClient(Map<String, Object> proxySettings) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS);
        if (proxySettings != null && proxySettings.get("proxyHost") != null) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    proxySettings.get("proxyHost").toString(), Integer.parseInt(proxySettings.get("proxyPort").toString()))));
        }
        return builder.build();
    }
}
