package com.syvono.server.aliwork;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the company framework's Yida search condition (the framework cannot be had); a
 * list of them, as JSON, is a search condition.
 */
@Data
@AllArgsConstructor
public class YDSearch {

    public enum Type {
        TEXT_FIELD
    }

    public enum Operator {
        EQ
    }

    private String key;
    private Object value;
    private String label;
    private Type type;
    private Operator operator;
}
