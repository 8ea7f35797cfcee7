package com.oblalio.colorfy.push2;

/**
 * Outcome of one request, called on the pool thread that ran it.
 */
public interface PushCallback {

    /**
     * The expected status, with a response not marked corrupted (in ENABLE mode its signature
     * was checked, unless the response came from the HTTP cache).
     */
    void onSuccess(String body);

    /**
     * Any other status, or a response marked corrupted (description then starts with "Corrupted").
     */
    void onFailure(int code, String description, String body);

    /**
     * The request could not be made, e.g. a network error or a failed token request.
     */
    void onError(Exception e);

    /**
     * A GET skipped because its tag's cached state is still fresh.
     */
    void onCached();
}
