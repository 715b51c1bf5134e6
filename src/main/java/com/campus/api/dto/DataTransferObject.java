package com.campus.api.dto;

/**
 * An object that renders itself as a JSON request body.
 */
public interface DataTransferObject {

    /** The JSON text to send, or null when there is nothing to send. */
    String serialize();
}
