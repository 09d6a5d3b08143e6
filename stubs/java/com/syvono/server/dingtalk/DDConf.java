package com.syvono.server.dingtalk;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the company framework's DingTalk settings (the framework cannot be had): the
 * dingtalk.* settings.
 */
@Data
@Component
@ConfigurationProperties(prefix = "dingtalk")
public class DDConf {

    private String appKey;
    private String appSecret;
    private Long agentId;
}
