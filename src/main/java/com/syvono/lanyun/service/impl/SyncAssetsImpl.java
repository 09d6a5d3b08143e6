/*
 * Writes monthly figures into forms. SynAssetsItem recomputes months in use and accumulated cost
 * for each active asset. SynDingUserNumber pages through on-job DingTalk employees and records
 * those whose confirmed join date falls in the current month. SynDingLeaveUserNumber records each
 * leave entry fetched with the first day of the current month. Each method builds its own form
 * parameters and writes once per item; they share only the injected clients.
 */
package com.syvono.lanyun.service.impl;

import cn.hutool.core.date.DateBetween;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.syvono.lanyun.service.DingTalkService;
import com.syvono.lanyun.service.SyncAssetsService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.dingtalk.DDConf;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Contacts;
import com.syvono.utils.UtilDateTime;
import com.syvono.utils.UtilMap;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SyncAssetsImpl implements SyncAssetsService {

    @Autowired
    private YDClient ydClient;

    @Autowired
    private YDService ydService;

    @Autowired
    DingTalkService dingTalkService;

    @Autowired
    private DDClient ddClient;
    @Autowired
    private DDConf ddConf;

    @Autowired
    DDClient_Contacts ddClientContacts;

    @Override
    public void SynAssetsItem(){
        YDParam ydParam = YDParam.builder()
                .appType("APP_TYPE_PLACEHOLDER") // APP_UUID
                .systemToken("SYSTEM_TOKEN_PLACEHOLDER")
                .formUuid("FORM-49A0FBD20AD74EFA88CA1565CDAD40D1H5PW") // FORM_UUID
                .searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lty0oyvd","正常")))
                .build()
        ;
        ydParam.setPageSize(1);
        List<Map> dataList = ydService.queryFormData_all(ydParam);

        // With a null or empty result, nothing is updated.
        if (ObjectUtil.isNotNull(dataList) && dataList.size()>0){
            dataList.forEach(e->{
                // 使用月数
                if(ObjectUtil.isNotNull(e.get("dateField_lty0oyv9"))) {
                    // Months are counted from purchase to the start of this month, ignoring the
                    // day, plus one for the current month: bought mid-January and run in April
                    // gives 3 + 1 = 4.
                    long toMonth = DateUtil.beginOfMonth(new Date()).getTime(); //本月开始时间
                    long buyTime = Long.parseLong(e.get("dateField_lty0oyv9").toString());  //购买

                    DateBetween dateBetween = new DateBetween(DateUtil.date(buyTime), DateUtil.date(toMonth ));
                    long months = dateBetween.betweenMonth(true)+1;
                    double cost = 0;
                    // Without a value in numberField_lu2eb47d, the cost stays 0 whatever the
                    // months.
                    if(ObjectUtil.isNotNull(e.get("numberField_lu2eb47d"))){
                        cost =Double.parseDouble(e.get("numberField_lu2eb47d").toString());
                    }
                    // The written cost is that value times the months: 100 over 4 months gives
                    // 400.
                    cost =  cost*months;
                    // Updates the asset record in place by its instance id, overwriting both
                    // figures on each run.
                    ydClient.operateData(YDParam.builder()
                                    .appType("APP_TYPE_PLACEHOLDER")           // APP_UUID
                                    .systemToken("SYSTEM_TOKEN_PLACEHOLDER")      // SYSTEM_TOKEN
                                    .formInstanceId((String)e.get("formInstanceId"))
                                    .useLatestVersion(true)
                                    .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                            "numberField_lutjo2dt, numberField_lty0oyv8",months,cost
                                    )))
                                    .build()
                            , YDConf.FORM_OPERATION.update
                    );
                }
            });
        }
    }

    @Override
    public void SynDingUserNumber(){
        // Cursor paging starts at 0 with 50 per page and stops when a response has no next_cursor:
        // 120 employees take three calls returning 50, 50 and 20 ids.
        Number nextCursor = 0;
        List<String> allUserIds = new ArrayList<>();
        while (nextCursor != null) {
            Map userIds = dingTalkService.getAllUserIdInfo(ddClient.getAccessToken(),"2,3,5",nextCursor,50);
            List<String> userIdList = (List<String>) userIds.get("data_list");

            if (!userIdList.isEmpty()) {
                allUserIds.addAll(userIdList);
            }
            nextCursor = (Number) userIds.get("next_cursor");
        }

        LocalDate today = LocalDate.now();
        LocalDate firstDayOfMonth = today.withDayOfMonth(1);
        LocalDate lastDayOfMonth = today.withDayOfMonth(today.lengthOfMonth());

        log.info("在职人员数量："+allUserIds.size());
        if(allUserIds.size()>0){
            for (String strUserId : allUserIds) {
                    // 处理在本月有入职的员工信息
                Map hashMap = new HashMap();
                // One detail call per user, asking ddClient for the token each time; only the
                // first returned entry is read.
                List<Map> userinfo = dingTalkService.getDDUserInfoById(ddClient.getAccessToken(),strUserId, ddConf.getAgentId());

                List<Map> dataList = (List<Map>) userinfo.get(0).get("field_data_list");
                for (Map map : dataList) {
                    // Set on every field pass, so each record written carries the user id.
                    hashMap.put("employeeField_lwyn4q8k",strUserId);
                    if (map.get("field_code").equals("sys00-confirmJoinTime")) {
                        List<Map> mapList = (List<Map>) map.get("field_value_list");
                        if (!mapList.isEmpty() && mapList.get(0).containsKey("value")) {
                            Object valueObj = mapList.get(0).get("value");
                            LocalDate joinDate = null;
                            // A String value is parsed as yyyy-MM-dd; any other type leaves
                            // joinDate null, and nothing is written.
                            if (valueObj instanceof LocalDate) {
                                joinDate = (LocalDate) valueObj;
                            } else if (valueObj instanceof String) {
                                // 如果值是需要转换的字符串，可以在这里进行转换
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                                joinDate = LocalDate.parse((String) valueObj, formatter);
                            }

                            // 如果joinDate不为null且在本月
                            if (joinDate != null && !joinDate.isBefore(joinDate.with(firstDayOfMonth)) && !joinDate.isAfter(joinDate.with(lastDayOfMonth))) {
                                //当月
                                hashMap.put("dateField_m0htvxao", UtilDateTime.parse(String.valueOf(today),"yyyy-MM"));
                                //在职人数
                                hashMap.put("textField_m0htvxal", allUserIds.size());
                                //人员名称
                                hashMap.put("employeeField_m0htvxav", strUserId);
                                //入职日期
                                hashMap.put("dateField_m0htvxaw",  UtilDateTime.parse(String.valueOf(joinDate),"yyyy-MM-dd"));
                                // A create, not an update: each run adds a fresh record for every
                                // employee who joined this month.
                                ydClient.operateData(YDParam.builder()
                                                .appType("APP_TYPE_PLACEHOLDER")           // APP_UUID
                                                .systemToken("SYSTEM_TOKEN_PLACEHOLDER")      // SYSTEM_TOKEN
                                                .formUuid("FORM-C785CE8A85AF4EF79664775A60F3527FXUBX")
                                                .formDataJson(JSON.toJSONString(hashMap)).build()
                                        , YDConf.FORM_OPERATION.create);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void SynDingLeaveUserNumber(){
        Number nextToken = 0;
        LocalDate localDate = LocalDate.now();
        LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);

        // The first day of this month, at start of day in the system zone, is passed as the date
        // to getLeaveEmployeeRecords.
        Date date = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant()) ;

        // 获取离职人的id信息
        Map param = UtilMap.map("nextToken, maxResults",new Object[]{nextToken,50});
        List<Map<String,String>> mapList = ddClientContacts.getLeaveEmployeeRecords(ddClient.getAccessToken(),date,param);
        log.info("userIds："+mapList);

        // One map is reused for all records, but every key is overwritten before each write, so
        // each record carries only its own entry's values.
        Map hashMap = new HashMap();
        for(Map<String, String> record:mapList){
                //当月
                hashMap.put("dateField_m0htvxao", UtilDateTime.parse(String.valueOf(localDate),"yyyy-MM"));
                //人员名称
                hashMap.put("employeeField_m0htvxav", record.get("userId"));
                //离职日期
                hashMap.put("dateField_m0htvxaw",  UtilDateTime.parse(String.valueOf(record.get("leaveTime")),"yyyy-MM-dd"));
                // One new record per leave entry; leaveTime is read as yyyy-MM-dd text.
                ydClient.operateData(YDParam.builder()
                                .appType("APP_TYPE_PLACEHOLDER")           // APP_UUID
                                .systemToken("SYSTEM_TOKEN_PLACEHOLDER")      // SYSTEM_TOKEN
                                .formUuid("FORM-6F080FBEAF924FB8B4412010434966BE4DPF")
                                .formDataJson(JSON.toJSONString(hashMap)).build()
                        , YDConf.FORM_OPERATION.create);
            }

    }
}
