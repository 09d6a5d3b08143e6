package com.syvono.lanyun.service;

import java.util.List;
import java.util.Map;

/**
 * Both calls take a corp id and an access token from the caller. Paging is the caller's job.
 */
public interface DingTalkService {

    /**
     * 获取所有用户id
     *
     * @param corpId
     * @param accessToken
     * @param pageNo
     * @param pageSize
     * @return
     */
    Map getAllUserIdInfo(String corpId, String accessToken, Number pageNo, Number pageSize);

    /**
     * 获取钉钉用户信息
     *
     * @param corpId
     * @param accessToken
     * @param userId
     * @return
     */
    List<Map> getDDUserInfoById(String corpId, String accessToken, Number userId);
}
