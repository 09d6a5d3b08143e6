package com.syvono.service.dingtalk;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the company framework's DingTalk sign-in (DingTalk cannot be had): a plain token
 * that nothing checks.
 */
@Service
public class DDClient {

    public String getAccessToken() {
        return "local-access-token";
    }

    public String getAccessToken(String appKey, String appSecret) {
        return getAccessToken();
    }
}
