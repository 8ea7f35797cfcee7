package com.oblalio.colorfy.push2;

/**
 * How a PushRequest's body is sent.
 */
public enum BodyType {
    JSON,
    FORM_URLENCODED
}
