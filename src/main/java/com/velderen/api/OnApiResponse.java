/*
 * Receives each ApiCall result as a raw string, success or failure.
 */
package com.velderen.api;

public interface OnApiResponse {
    void onSuccess(String response);
    void onFailed(String error);
}
