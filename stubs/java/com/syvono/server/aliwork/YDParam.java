/*
 * Holds the request fields that the local Yida client reads through Lombok getters.
 */
package com.syvono.server.aliwork;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the company framework's Yida request parameters (the framework cannot be had).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class YDParam {

    private String appType;
    private String systemToken;
    private String userId;
    private String formUuid;
    private String formInstanceId;
    private String formInstId;
    private String processCode;
    private String formDataJson;
    private String updateFormDataJson;
    private String searchFieldJson;
    private String searchCondition;
    private String tableFieldId;
    private Integer pageSize;
    private Boolean useLatestVersion;
}
