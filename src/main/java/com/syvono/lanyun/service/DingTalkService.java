package com.syvono.lanyun.service;

import java.util.List;
import java.util.Map;

/**
 * Both calls take an access token from the caller. Paging is the caller's job.
 */
public interface DingTalkService {

    /**
     * 获取所有用户id
     *
     * @param accessToken
     * @param statusList
     * @param offset
     * @param size
     * @return
     */
    Map getAllUserIdInfo(String accessToken, String statusList, Number offset, Number size);

    /**
     * 获取钉钉用户信息
     *
     * @param accessToken
     * @param userId
     * @param agentId
     * @return
     */
    List<Map> getDDUserInfoById(String accessToken, String userId, Number agentId);
}
