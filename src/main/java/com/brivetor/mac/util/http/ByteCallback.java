/*
 * Receives a byte request's outcome: the raw body and tag, or an error.
 */
package com.brivetor.mac.util.http;

public interface ByteCallback {
    void onSuccess(String url, byte[] response, String tag);
    void onError(String url, String error);
}
