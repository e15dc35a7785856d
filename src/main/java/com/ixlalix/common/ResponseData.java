/*
 * Holder with final fields pairing an IdError result code with an optional response object, the
 * value passed to ResponseCallback.onReceive.
 */
package com.ixlalix.common;

import com.ixlalix.IdError;

public class ResponseData {
    protected final IdError result;
    protected final Object response;

    public ResponseData(IdError result) {
        // Result-only form, so the response payload stays null.
        this(result, null);
    }

    public ResponseData(IdError result, Object response) {
        this.result = result;
        this.response = response;
    }

    public IdError getResult() {
        return result;
    }

    public Object getResponse() {
        return response;
    }

    @Override
    public String toString() {
        // String concatenation renders a null payload as the text null.
        return result.toString() + " : " + response;
    }
}
