/*
 * Holds the outcome of a request: a status code plus either a parsed payload model or a raw body
 * string, with an error message that can be set afterwards.
 */
package com.c.a.courses;

public class Response 
{
    private int statusCode;
    private String rawBody, errorMessage;
    private Payload model;

    public Response(final Payload model, final int statusCode) {
        this.model = model;
        this.statusCode = statusCode;
    }

    public Response(final String rawBody, final int statusCode) {
        this.rawBody = rawBody;
        this.statusCode = statusCode;
    }
    
    public void setErrorMessage(String aErrorMessage) {
        errorMessage = aErrorMessage;
    }

    public boolean isError() {
        // Status 0 is not an error; any other code outside 200 to 299 is, so 404 is an error and
        // 204 is not.
        return (statusCode != 0 && (statusCode < 200 || statusCode >= 300));
    }

    public int getStatusCode() {
        return statusCode;
    }
    
    public String getRawBody() {
        return rawBody;
    }

    public Payload getModel() {
        return model;
    }

    public boolean hasModel() {
        // True only when the status is not an error and a model was supplied; a response built
        // from a raw body has a null model.
        return (!isError() && getModel() != null);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
