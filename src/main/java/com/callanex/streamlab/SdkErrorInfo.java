package com.callanex.streamlab;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Fields of one SDK error report; ERROR_CODES lists the known error type names.
 */
public final class SdkErrorInfo {
    public static final HashSet<String> ERROR_CODES = new HashSet<>(Arrays.asList(
            "INVALID_PLAYER_STATE", "LOAD_FAILED", "LOAD_CANCELLED", "INVALID_REQUEST",
            "ERROR", "INVALID_COMMAND", "INVALID_PARAMS", "INVALID_MEDIA_SESSION_ID",
            "SKIP_LIMIT_REACHED", "NOT_SUPPORTED", "LANGUAGE_NOT_SUPPORTED", "END_OF_QUEUE",
            "DUPLICATE_REQUEST_ID", "VIDEO_DEVICE_REQUIRED", "PREMIUM_ACCOUNT_REQUIRED",
            "APP_ERROR", "AUTHENTICATION_EXPIRED", "CONCURRENT_STREAM_LIMIT",
            "PARENTAL_CONTROL_RESTRICTED", "CONTENT_FILTERED", "NOT_AVAILABLE_IN_REGION",
            "CONTENT_ALREADY_PLAYING", "GENERIC_LOAD_ERROR"));
    public Integer requestStatus;
    public Integer appHint;
    public Integer receiverCode;
    public String errorType = "未收到";
    public String errorReason = "未提供";

    public final String describe() {
        // Null codes print placeholder text instead of "null". The result spans two lines: status
        // and hint first, then code, type and reason.
        return "SDK请求状态=" + (requestStatus == null ? "尚未返回" : requestStatus) + " / 应用提示=" + (appHint == null ? "无" : appHint) + "\n接收端详细码=" + (receiverCode == null ? "未提供" : receiverCode) + " / 类型=" + errorType + " / 原因=" + errorReason;
    }
}
