/*
 * Wraps two DingTalk smart-HR endpoints. Each method posts a JSON body through DDR.doPost, with
 * the access token as a query parameter, and returns the response's result cast to the type its
 * caller expects.
 */
package com.syvono.lanyun.service.impl;

import com.syvono.lanyun.service.DingTalkService;
import com.syvono.server.dingtalk.DDR;
import com.syvono.utils.UtilMap;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DingTalkServiceImpl implements DingTalkService {
	@Override
	public Map getAllUserIdInfo(String access_token,String status_list,Number offset,Number size) {
		Map param = UtilMap.map("access_token",access_token);
		// The comma-separated key list pairs in order with the array, so status_list, offset and
		// size go into the body as given.
		Map body = UtilMap.map("status_list, offset, size",new Object[] {status_list,offset,size});
		return (Map) DDR.doPost("https://oapi.dingtalk.com/topapi/smartwork/hrm/employee/queryonjob",null,param,body).getResult();
	}

	@Override
	public List<Map> getDDUserInfoById(String access_token,String userId,Number appAgentId) {
		Map param = UtilMap.map("access_token",access_token);
		Map body = UtilMap.map("userid_list, agentid",new Object[] {userId,appAgentId} );

		return (List) DDR.doPost("https://oapi.dingtalk.com/topapi/smartwork/hrm/employee/v2/list",null,param,body).getResult();
	}
}
