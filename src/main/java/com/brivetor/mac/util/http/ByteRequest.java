/*
 * Volley request that hands the raw response body to a listener as bytes and keeps the last
 * response's headers in a public field. It supplies the given map as form parameters. Caching is
 * turned off in the constructor.
 */
package com.brivetor.mac.util.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private Map<String, String> headers;

    public Map<String, String> responseHeaders;

    public ByteRequest(int method, String url, Response.Listener<byte[]> listener,
                       Response.ErrorListener errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);

        setShouldCache(false);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Volley calls this on a worker thread before delivery, so responseHeaders is set by the
        // time the listener fires.
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        this.listener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map into the request body, which it sends only for POST and PUT.
        return headers;
    }
}
