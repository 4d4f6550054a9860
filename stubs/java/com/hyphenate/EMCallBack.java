/*
 * Stand-in for the Hyphenate chat SDK's EMCallBack (cloud IM service, not available here): the
 * callback of the SDK's asynchronous calls (login, logout).
 */
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
