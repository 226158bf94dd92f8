/* Stand-in for Fast Android Networking's request error: the HTTP status, the body and what failed. */
package com.androidnetworking.error;

public class ANError extends Exception {

    private final String errorBody;
    private final String errorDetail;
    private final int errorCode;

    public ANError(String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
