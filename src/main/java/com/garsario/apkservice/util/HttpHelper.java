/*
 * Sends one form-encoded POST in UTF-8 and hands back the raw response, building a fresh client
 * and connection manager on every call.
 */
package com.garsario.apkservice.util;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class HttpHelper {

    // 以表单方式(UTF-8)提交参数，返回服务器的响应
    public static HttpResponse post(String url, List params) throws Exception {
        // 1000 * 10 = 10,000 ms to connect and 1000 * 20 = 20,000 ms waiting for data.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(1000 * 10).setSocketTimeout(1000 * 20)
                .build();
        HttpPost post = new HttpPost(url);
        post.setConfig(config);
        // params must hold NameValuePair items, as UrlEncodedFormEntity expects.
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        // An http-only connection manager: the default one builds SSLConnectionSocketFactory, whose
        // static init needs AllowAllHostnameVerifier.INSTANCE, a field Android's own copy lacks.
        Registry registry = RegistryBuilder.create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        // With only http registered, an https URL is rejected before any connection opens.
        return HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(registry))
                .build().execute(post);
    }
}
