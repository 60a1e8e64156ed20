// Replacement for Fast Android Networking's ANError: a failed request (its HTTP status or its cause).
package com.androidnetworking.error;

/**
 * This stub has no error code, error body or error detail fields, unlike the library's ANError.
 */
public class ANError extends Exception {

    public ANError(String detail) {
        super(detail);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
