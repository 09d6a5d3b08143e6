package com.syvono.server.common;

import lombok.Data;

/**
 * Stand-in for the company framework's endpoint answer (the framework cannot be had): a code, a
 * message and the data, written as JSON.
 */
@Data
public class McR {

    private int code;
    private String message;
    private Object data;

    public static McR success() {
        return success(null);
    }

    public static McR success(Object data) {
        McR r = new McR();
        r.code = 200;
        r.message = "success";
        r.data = data;
        return r;
    }
}
