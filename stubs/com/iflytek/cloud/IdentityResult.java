/* Stand-in for the face-verification service's SDK: a result as JSON text. */
package com.iflytek.cloud;

public class IdentityResult {
    private final String resultString;

    IdentityResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
