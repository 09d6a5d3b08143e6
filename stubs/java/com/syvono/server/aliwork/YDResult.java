package com.syvono.server.aliwork;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the company framework's Yida query answer (the framework cannot be had): the
 * matching instances, or one instance's form data.
 */
@Data
@AllArgsConstructor
public class YDResult {

    private List<Map> data;
    private Map formData;
}
