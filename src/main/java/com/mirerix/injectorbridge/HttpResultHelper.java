package com.mirerix.injectorbridge;

/**
 * The outcome of a call to the key server: HTTP status (or a negative code when the call could
 * not be made), its message and the body received.
 */
public class HttpResultHelper {

    private int statusCode;
    private String message = "";
    private String responseString = "";

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    /** Takes the status, message and body of another result. */
    void copy(HttpResultHelper other) {
        statusCode = other.statusCode;
        message = other.message;
        responseString = other.responseString;
    }
}
