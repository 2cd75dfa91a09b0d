/*
 * Receives a string request's outcome: the body or an error, each with its tag.
 */
package com.brivetor.mac.util.http;

public interface StringCallback {
    void onSuccess(String url, String response, String tag);
    void onError(String url, String error, String tag);
}
