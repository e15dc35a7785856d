/*
 * Callback contract through which a ResponseData result is handed to its receiver.
 */
package com.ixlalix.common;

public interface ResponseCallback {
    void onReceive(ResponseData responseData);
}
