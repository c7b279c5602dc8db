/*
 * Stand-in for xUtils 2's RequestParams: the form fields of a request body.
 */
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestParams {

    private final StringBuilder body = new StringBuilder();

    public void addBodyParameter(String name, String value) {
        try {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(name, "utf-8")).append('=').append(URLEncoder.encode(value, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The body as application/x-www-form-urlencoded.
     */
    public String formBody() {
        return body.toString();
    }
}
