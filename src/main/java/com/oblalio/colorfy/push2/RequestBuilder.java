package com.oblalio.colorfy.push2;

import java.util.HashMap;

/**
 * Builds a PushRequest: a JSON body, or form fields (the default when no JSON body is given).
 */
public class RequestBuilder {
    private BodyType bodyType = BodyType.FORM_URLENCODED;
    private final HashMap<String, String> params = new HashMap<>();

    RequestBuilder() {
    }

    public RequestBuilder json(String body) {
        bodyType = BodyType.JSON;
        params.put("json", body);
        return this;
    }

    public RequestBuilder field(String name, String value) {
        params.put(name, value);
        return this;
    }

    public PushRequest build() {
        PushRequest request = new PushRequest(bodyType);
        request.params.putAll(params);
        return request;
    }
}
