/*
 * Relays approval events between a workflow service and a form service. doApprove picks a target
 * form and field mapping by approval type and calls syncYD. syncYD fetches the process instance
 * through ddClient_workflow, turns its component values into form data keyed by target component
 * ids, and starts a new form instance through ydClient. approved and terminate forward a decision
 * or a revocation back to the workflow service, each getting an access token first and returning
 * McR.success() unless an exception escapes.
 */
package com.syvono.lanyun.controller;

import com.alibaba.fastjson.JSON;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McR;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Workflow;
import com.syvono.utils.UtilDateTime;
import com.syvono.utils.UtilMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.map.HashedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("oa")
public class TLYController {

    private static final Logger log = LoggerFactory.getLogger(TLYController.class);

    @Autowired
    private DDClient ddClient;
    @Autowired
    private YDClient ydClient;
    @Autowired
    private DDClient_Workflow ddClient_workflow;

    /**
     * Each branch builds a map from source field name to target component id, plus a column map
     * for types with a detail table. The type strings are exclusive, so at most one branch runs;
     * an unrecognised or null type syncs nothing and still returns success.
     */
    @PostMapping("do-approve")
    public McR doApprove(String processInstanceId, String type){
        log.info("推送审批, {} {}", type, processInstanceId);
        if("出差".equals(type)){
            Map<String, String> compsId_main = UtilMap.map("出差类型, 预算, 出差天数, 出差事由, 出差备注",
                    "textField_lygo4abp, numberField_lygo9owt, numberField_lygo4abs, textareaField_lygo9owv, textareaField_lygo9ox1");
            Map<String, String> compsId_itinerary = UtilMap.map("交通工具, 单程往返, 出发城市, 目的城市, 开始时间, 结束时间, 时长",
                    "textField_lygo9oww, textField_lygo9owx, textField_lygo9owy, textField_lygo9owz, textField_lygvu31i, textField_lygvu31j, numberField_lygo9ox0");
            // The tableField_ prefix is what makes syncYD treat this entry as a detail table
            // rather than a plain field.
            compsId_main.put("出差明细", "tableField_lygo9owu");
            syncYD(processInstanceId, "FORM-210DA087671044F8A5CD72F0E9E89060SZ8Q", compsId_main, compsId_itinerary, "itinerary");
        }
        if("加班".equals(type)){
            Map<String, String> compsId_main = UtilMap.map("加班人, 加班类型, 开始时间, 结束时间, 时长, 甲方付费, 加班原因",
                    "employeeField_lygnp948, textField_lygnetwa, textField_lygwcloa, textField_lygwclob, numberField_lygnetwe, textField_lygnetwf, textareaField_lygnetwg");
            Map<String, String> compsId_itinerary = UtilMap.map("加班时间, overtimeDuration",
                    "textField_lygwclo8, numberField_lygnetwd");
            compsId_main.put("明细", "tableField_lygnetwc");
            syncYD(processInstanceId, "FORM-B33388047A42479BB6387F9E0B453588EZ4P", compsId_main, compsId_itinerary, "everyDayDuration");
        }
        if("请假".equals(type)){
            // The single DDHolidayField key holds five target ids joined by " / "; syncYD splits
            // them and fills them in order from the leave component's value list.
            Map<String, String> compsId_main = UtilMap.map("DDHolidayField, 请假事由, 代班人",
                    "textField_lyh0xukm / textField_lyh0xukn / numberField_lygo4abs / radioField_lyh0xuko / textField_lygo4abp, textareaField_lygo4abt, employeeField_lygo4abu");
            // No tableField_ entry is added here, so syncYD never reads the null column map or the
            // empty sub-table alias.
            syncYD(processInstanceId, "FORM-FB29F35DF0A04DC2A5F2860E9593C9C6XCMT", compsId_main, null, "");
        }
        if("调班".equals(type)){
            Map<String, String> compsId_main = UtilMap.map("申请类型, 原班次名称, 原考勤时间, 新班次考勤时间, 新班次有效时长, 处理状态",
                    "selectField_lygnsggb, textField_lygnsgg6, textField_lygnsgg7, textField_lygnsgg8, textField_lygnsgg9, selectField_lygnsgga");
            syncYD(processInstanceId, "FORM-777EB143B87D45F2ACB228A024290E1A9GSF", compsId_main, null, "");
        }

        return McR.success();
    }

    /**
     * Credentials for the access-token calls in syncYD, approved and terminate; test uses the
     * no-argument getAccessToken instead.
     */
    final String APP_KEY = "YOUR_APP_KEY";
    final String APP_SECRET = "YOUR_APP_SECRET";

    final String APP_TYPE = "YOUR_APP_TYPE";
    final String SYSTEM_TOKEN = "YOUR_SYSTEM_TOKEN";

    /**
     * Requires the process data to contain formComponentValues and a non-empty tasks list, because
     * both are dereferenced without checks. A failure in the fetch or in parsing propagates to the
     * caller, and no form is started.
     */
    public void syncYD(String processInstanceId, String formUuid, Map<String,String> compsId_main, Map<String,String> compsId_itinerary, String compId_sub_oa){
        String token = ddClient.getAccessToken(APP_KEY, APP_SECRET);
        Map processData = ddClient_workflow.getProcessInstanceId(token, processInstanceId);

        List<Map> formComponentValues = (List<Map>) processData.get("formComponentValues");
        String userId = String.valueOf(processData.get("originatorUserId"));
        // createTime is parsed to minute precision with the pattern below and stored in the date
        // component as the long returned by getTime().
        long cDate = UtilDateTime.parse(UtilMap.getString(processData, "createTime"), "yyyy-MM-dd'T'HH:mm").getTime();

        // These base fields are set for every type: the originator id and the originator
        // department, each wrapped in a one-element list, then the creation time and the
        // businessId.
        Map formData = UtilMap.map("employeeField_ltxqs53k, departmentSelectField_lu20ayky, dateField_ltxqs53j, textField_lygnetw9",
                Arrays.asList(userId), Arrays.asList(processData.get("originatorDeptId")), cDate, UtilMap.getString(processData, "businessId"));
        for (String name : compsId_main.keySet()) {
            String compId = compsId_main.get(name);
            // Every tableField_ entry reads the same source component, the one whose bizAlias
            // equals compId_sub_oa. If no such component exists, the key is left out of formData.
            if(compId.startsWith("tableField_")){
                List<Map> details = new ArrayList<>();
                Optional optional = formComponentValues.stream()
                        .filter(item -> compId_sub_oa.equals(item.get("bizAlias")))
                        .findAny();
                if(optional.isPresent() == false){
                    continue;
                }
                String schedule = UtilMap.getString((Map)optional.get(), "value");
                // The component value is a JSON array of rows, and each row holds a rowValue list
                // of cells.
                List<Map> itineraryList = (List<Map>) JSON.parse(schedule);
                for (Map itinerary : itineraryList) {
                    List<Map> rowValue = (List<Map>) itinerary.get("rowValue");
                    Map map = new HashedMap();
                    // Each column is matched by bizAlias or label and stored under its target id,
                    // or as null when no cell matches. For overtime, a cell with bizAlias
                    // "overtimeDuration" becomes numberField_lygnetwd in that row's map.
                    for (String subName : compsId_itinerary.keySet()) {
                        log.info("子表字段, {}", subName);
                        map.put(compsId_itinerary.get(subName), rowValue.stream()
                                .filter(item -> subName.equals(item.get("bizAlias")) || subName.equals(item.get("label")))
                                .findAny().map(item -> item.get("value")).orElse(null));
                    }
                    details.add(map);
                }
                formData.put(compId, details);
            } else {
                log.info("主表字段, {}", name);
                // Leave data is found by componentType rather than by name. Its value is a JSON
                // list whose entries pair with the split ids by position, so entry 0 goes to
                // textField_lyh0xukm and entry 4 to textField_lygo4abp. The list must hold at
                // least as many entries as there are ids, or get(i) throws.
                if ("DDHolidayField".equals(name)) {
                    Optional optional = formComponentValues.stream()
                            .filter(item -> "DDHolidayField".equals(item.get("componentType")))
                            .findAny();
                    if (optional.isPresent()) {
                        String[] ids = compId.split(" / ");
                        List vas = (List)JSON.parse(UtilMap.getString((Map)optional.get(), "value"));
                        for (int i = 0; i < ids.length; i++) {
                            formData.put(ids[i], vas.get(i));
                        }
                    }
                } else {
                    // Plain fields are matched by name. findAny().get() throws when the name is
                    // absent, and that or any cast error is caught, so the field is logged as
                    // missing and left out instead of aborting the sync.
                    try {
                        Map formComp = (Map) formComponentValues.stream()
                                .filter(item -> name.equals(item.get("name")))
                                .findAny().get();
                        Object value = formComp.get("value");
                        // Contact fields are replaced by the list of emplId values parsed from
                        // extValue, so the target receives employee ids instead of the raw value.
                        if ("InnerContactField".equals(formComp.get("componentType")) && formComp.containsKey("value")) {
                            List<Map> empInfos = (List<Map>) JSON.parse(String.valueOf(formComp.get("extValue")));
                            List<String> emplsId = new ArrayList<>();
                            for (Map empInfo : empInfos) {
                                emplsId.add(String.valueOf(empInfo.get("emplId")));
                            }
                            value = emplsId;
                        }
                        formData.put(compId, value);
                    }catch (Exception e){
                        log.info("缺失字段：{}", name);
                    }
                }
            }
        }


        // Only the first task is recorded, as its taskId and userId; an empty tasks list throws
        // here before the form is started.
        List<Map> tasks = UtilMap.getList(processData, "tasks");
        formData.put("textField_lygvvyd9", tasks.get(0).get("taskId"));
        formData.put("textField_lygvvyda", tasks.get(0).get("userId"));
        formData.put("textField_lyh4y3th", processInstanceId);
        formData.put("selectField_lyo1uao4", "否");
        formData.put("selectField_lyo1zprd", "是");

        log.info("审批数据, {}", JSON.toJSONString(formData));
        // The start operation is submitted with the originator's userId.
        ydClient.operateData(YDParam.builder()
                .appType(APP_TYPE)
                .systemToken(SYSTEM_TOKEN)
                .formUuid(formUuid)
                .formDataJson(JSON.toJSONString(formData))
                .userId(userId)
                .build(), YDConf.FORM_OPERATION.start);
    }

    /**
     * Forwards result unchanged for the given task, passing an empty string and null for the last
     * two arguments.
     */
    @PostMapping("approved")
    public McR approved(String processInstanceId, String userId, String taskId, String result){
        log.info("审批回调, {} {}", processInstanceId, result);
        String accessToken = ddClient.getAccessToken(APP_KEY, APP_SECRET);
        ddClient_workflow.executeRunningApprove(accessToken, processInstanceId, userId, taskId, result, "", null);

        return McR.success();
    }


    /**
     * Always terminates with the flag true and the fixed reason text on behalf of userId.
     */
    @PostMapping("terminate")
    public McR terminate(String processInstanceId, String userId){
        log.info("删除/撤销, {} {}", processInstanceId, userId);
        String accessToken = ddClient.getAccessToken(APP_KEY, APP_SECRET);
        ddClient_workflow.terminateRunningApprove(accessToken, processInstanceId, true, "发起人撤销", userId);
        return McR.success();
    }

    /**
     * Fetches the ids of completed instances of one process within a fixed time window and only
     * logs their count; nothing is stored or returned.
     */
    @GetMapping("test")
    McR test(){
        long beginTime = UtilDateTime.parseDateTime("2024-06-01 00:00:00").getTime();
        long finishTime = UtilDateTime.parseDateTime("2024-07-17 00:00:00").getTime();
        Map extInfo = UtilMap.map(
                "statuses",Arrays.asList("COMPLETED")
        );
        List<String> dataList = ddClient_workflow.getInstanceIds_all(ddClient.getAccessToken(),"PROC-6E40CB5E-F2AE-4CE6-9864-F5C3848D0C7E", beginTime, finishTime, extInfo);
        log.info("xxxx, {}", dataList.size());
        return McR.success();
    }
}
