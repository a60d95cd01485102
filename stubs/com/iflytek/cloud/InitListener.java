/* Stand-in for the face-verification service's SDK: told when a verifier is ready. */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
