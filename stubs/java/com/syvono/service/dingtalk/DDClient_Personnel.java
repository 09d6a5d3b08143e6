package com.syvono.service.dingtalk;

import com.alibaba.fastjson.JSONObject;
import com.syvono.server.dingtalk.DDStore;
import com.syvono.utils.UtilMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the company framework's DingTalk HR client (DingTalk cannot be had), answering
 * from DDStore's local data.
 */
@Service
public class DDClient_Personnel {

    /**
     * accessToken is never used in this stub, which answers from DDStore's local data, whereas
     * DingTalk's HR API calls need a valid access token.
     */
    public List<String> getWorkingEmployeeIds(String accessToken, String statusList) {
        return DDStore.workingIds(statusList);
    }

    public List<String> getLeaveEmployeeIdList(String accessToken) {
        List<String> ids = new ArrayList<>();
        for (JSONObject employee : DDStore.employees()) {
            if (DDStore.left(employee)) {
                ids.add(employee.getString("userid"));
            }
        }
        return ids;
    }

    public List<Map> getEmployeeInfos(String accessToken, List<String> userIds, Long agentId, List<String> fieldCodes) {
        return DDStore.infos(userIds, fieldCodes);
    }

    /** {userId, lastWorkDay} in epoch milliseconds. */
    public List<Map> getLeaveEmployeeInfos(String accessToken, List<String> userIds) {
        List<Map> infos = new ArrayList<>();
        for (JSONObject employee : DDStore.employees()) {
            if (userIds.contains(employee.getString("userid"))) {
                infos.add(UtilMap.map("userId, lastWorkDay", employee.getString("userid"), employee.get("lastWorkDay")));
            }
        }
        return infos;
    }
}
