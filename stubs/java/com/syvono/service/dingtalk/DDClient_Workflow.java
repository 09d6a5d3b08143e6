package com.syvono.service.dingtalk;

import com.alibaba.fastjson.JSONObject;
import com.syvono.server.dingtalk.DDStore;
import com.syvono.utils.UtilDateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the company framework's DingTalk approval client (DingTalk cannot be had): the
 * processes of DDStore's local data; approvals and terminations are saved to it.
 */
@Service
public class DDClient_Workflow {

    public Map getProcessInstanceId(String accessToken, String processInstanceId) {
        return process(DDStore.load(), processInstanceId);
    }

    /** Records the result on the task and completes it. */
    public synchronized void executeRunningApprove(String accessToken, String processInstanceId, String userId, String taskId, String result, String remark, List attachments) {
        // The token, userId, remark and attachments go unused in this stub, which saves only
        // result and status to DDStore, whereas DingTalk's task-execution call uses them.
        JSONObject data = DDStore.load();
        JSONObject task = (JSONObject) process(data, processInstanceId).getJSONArray("tasks").stream()
                .filter(item -> String.valueOf(((Map) item).get("taskId")).equals(taskId))
                .findAny().orElseThrow(() -> new IllegalArgumentException("任务不存在: " + taskId));
        task.put("result", result);
        task.put("status", "COMPLETED");
        DDStore.save(data);
    }

    public synchronized void terminateRunningApprove(String accessToken, String processInstanceId, boolean isSystem, String remark, String userId) {
        // isSystem, remark and userId go unused here, though DingTalk's terminate call takes them.
        JSONObject data = DDStore.load();
        process(data, processInstanceId).put("status", "TERMINATED");
        DDStore.save(data);
    }

    /** Ids of the code's processes created in [from, to] whose status is in extInfo's statuses, if any. */
    public List<String> getInstanceIds_all(String accessToken, String processCode, long from, long to, Map extInfo) {
        List statuses = extInfo == null ? null : (List) extInfo.get("statuses");
        List<String> ids = new ArrayList<>();
        DDStore.load().getJSONObject("processes").forEach((id, value) -> {
            JSONObject process = (JSONObject) value;
            long created = UtilDateTime.parse(process.getString("createTime"), "yyyy-MM-dd'T'HH:mm").getTime();
            if (processCode.equals(process.getString("processCode")) && created >= from && created <= to
                    && (statuses == null || statuses.isEmpty() || statuses.contains(process.getString("status")))) {
                ids.add(id);
            }
        });
        return ids;
    }

    private static JSONObject process(JSONObject data, String processInstanceId) {
        JSONObject process = data.getJSONObject("processes").getJSONObject(processInstanceId);
        if (process == null) {
            throw new IllegalArgumentException("审批实例不存在: " + processInstanceId);
        }
        return process;
    }
}
