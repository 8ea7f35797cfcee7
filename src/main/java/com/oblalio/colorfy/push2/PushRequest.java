/*
 * Request body for PushManager: either form parameters or one JSON string kept in params under
 * "json". Each getter throws IllegalStateException when the body type does not match, so callers
 * must check getBodyType first.
 */
package com.oblalio.colorfy.push2;

import java.util.HashMap;

public class PushRequest {
	private BodyType bodyType;
	HashMap<String, String> params = new HashMap<>();
	
	PushRequest(BodyType bodyType) {
		this.bodyType = bodyType;
	}
	
	public static RequestBuilder builder() {
		return new RequestBuilder();
    }

	BodyType getBodyType() {
		return bodyType;
	}
	
	HashMap<String, String> getParams() {
		if (bodyType != BodyType.FORM_URLENCODED) {
			throw new IllegalStateException("Asking invalid data type");
		}
		return params;
	}
	
	String getJsonBody() {
		if (bodyType != BodyType.JSON) {
			throw new IllegalStateException("Asking invalid data type");
		}
		return params.get("json");
	}

}
