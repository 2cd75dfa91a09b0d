/*
 * Sends GET requests through one static Volley queue and reports results to the callbacks given at
 * construction. requestString delivers text to the StringCallback, and requestBytes delivers raw
 * bytes through ByteRequest to the ByteCallback, each along with the caller's url and tag.
 * Whichever internal sender runs first creates the queue, using a HurlStack for bytes or Volley's
 * default stack for strings, and later calls reuse it. Volley delivers the callbacks on the main
 * thread.
 */
package com.brivetor.mac.util.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class RequestSender {

    /**
     * One queue, with its dispatcher threads, serves every request of the app.
     */
    private static RequestQueue requestQueue;

    /**
     * byteCallback stays null with the two-argument constructor, so requestBytes needs the
     * three-argument one.
     */
    private StringCallback stringCallback;
    private ByteCallback byteCallback;

    /**
     * Kept only to create the shared queue on first use.
     */
    private Context context;

    public RequestSender(Context context, StringCallback stringCallback) {
        this.context = context;
        this.stringCallback = stringCallback;
    }

    public RequestSender(Context context, StringCallback stringCallback, ByteCallback byteCallback) {
        this.context = context;
        this.stringCallback = stringCallback;
        this.byteCallback = byteCallback;
    }

    /**
     * INTERNAL BYTES REQUEST
     */
    private void sendBytesRequest(int method, final String url, final Map<String, String> headers, final String tag) {
        if (requestQueue == null) {
            // Only the first creation counts; if the string path built the queue first, byte
            // requests also run on its default stack.
            requestQueue = Volley.newRequestQueue(context, new HurlStack());
        }

        // The constructor receives null for headers because getParams is overridden below to
        // return the caller's map instead.
        ByteRequest request = new ByteRequest(method, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        byteCallback.onSuccess(url, response, tag);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // ByteCallback.onError has no tag parameter, so failed byte requests can
                        // be told apart only by URL.
                        byteCallback.onError(url, error.getMessage());
                    }
                }, null) {
            @Override
            protected Map<String, String> getParams() {
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * INTERNAL STRING REQUEST
     */
    private void sendStringRequest(final String url, int method, final Map<String, String> headers, final String tag) {
        // Instantiate the RequestQueue once.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        stringCallback.onSuccess(url, response, tag);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stringCallback.onError(url, error.getMessage(), tag);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }


    /**
     * REQUEST STRING
     */
    public void requestString(String url, Map<String, String> headers, String tag) {
        // The tag passes through untouched, so one callback can route the replies of several
        // requests.
        sendStringRequest(url, Request.Method.GET, headers, tag);
    }

    /**
     * REQUEST BYTES
     */
    public void requestBytes(String url, Map<String, String> headers, String tag) {
        sendBytesRequest(Request.Method.GET, url, headers, tag);
    }

}
