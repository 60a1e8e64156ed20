// Replacement for Fast Android Networking's ANResponse: the result or the error of a synchronous request.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse {

    private final Object result;
    private final ANError error;

    ANResponse(Object result, ANError error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Object getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }
}
