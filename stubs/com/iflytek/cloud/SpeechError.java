/* Stand-in for the face-verification service's SDK: an error code and its description. */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public static final int NO_ENROLLED_FACE = 1;
    public static final int UNKNOWN_GROUP = 2;
    public static final int UNKNOWN_MEMBER = 3;
    public static final int NO_IMAGE_DATA = 4;

    private final int errorCode;

    public SpeechError(int errorCode) {
        super("错误代码:" + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPlainDescription(boolean withCode) {
        String text;
        switch (errorCode) {
            case NO_ENROLLED_FACE:
                text = "该用户未注册人脸";
                break;
            case UNKNOWN_GROUP:
                text = "群组不存在";
                break;
            case UNKNOWN_MEMBER:
                text = "该用户不在群组中";
                break;
            default:
                text = "服务错误";
        }
        return withCode ? text + "(错误码:" + errorCode + ")" : text;
    }
}
