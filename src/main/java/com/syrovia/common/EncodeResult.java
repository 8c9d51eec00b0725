package com.syrovia.common;

/**
 * What an encoder's prepare() made of the caller's text: the content that is then encoded.
 */
public class EncodeResult {
    public final String content;

    public EncodeResult(String content) {
        this.content = content;
    }
}
