package com.syvono.service.dingtalk;

import com.alibaba.fastjson.JSONObject;
import com.syvono.server.dingtalk.DDStore;
import com.syvono.utils.UtilMap;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the company framework's DingTalk contacts client (DingTalk cannot be had),
 * answering from DDStore's local data.
 */
@Service
public class DDClient_Contacts {

    /** {userId, leaveTime} of each employee who left on or after from, all pages. */
    public List<Map<String, String>> getLeaveEmployeeRecords(String accessToken, Date from, Map paging) {
        LocalDate fromDate = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        List<Map<String, String>> records = new ArrayList<>();
        for (JSONObject employee : DDStore.employees()) {
            if (DDStore.left(employee) && !LocalDate.parse(employee.getString("leaveTime").substring(0, 10)).isBefore(fromDate)) {
                records.add(UtilMap.map("userId, leaveTime", employee.getString("userid"), employee.getString("leaveTime")));
            }
        }
        return records;
    }
}
