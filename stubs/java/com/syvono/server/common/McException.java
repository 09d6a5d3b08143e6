package com.syvono.server.common;

import java.util.Map;

/**
 * Stand-in for the company framework's business exception (the framework cannot be had).
 */
public class McException extends RuntimeException {

    public McException(String message) {
        super(message);
    }

    /** Throws one naming the first key that is absent or blank. */
    public static void assertParamException_Null(Map param, String... keys) {
        for (String key : keys) {
            Object value = param.get(key);
            if (value == null || value.toString().trim().isEmpty()) {
                throw new McException("参数缺失: " + key);
            }
        }
    }
}
