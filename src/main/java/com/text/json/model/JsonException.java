package com.text.json.model;

/**
 * Malformed JSON text or a missing or mistyped value.
 */
public class JsonException extends Exception {
    public JsonException(String message) {
        super(message);
    }

    public JsonException(Throwable cause) {
        // The cause's message is kept, so the org.json text shows in this exception.
        super(cause.getMessage(), cause);
    }
}
