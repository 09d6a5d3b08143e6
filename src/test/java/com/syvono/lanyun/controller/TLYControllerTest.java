/*
 * Tests the /oa endpoints against the DingTalk file. do-approve turns a process instance of a
 * given type into a Yida form record. approved and terminate change a task or a process in the
 * file. test counts instances and prints the result. Each test writes processes built by process
 * from field and table components, calls the endpoint and reads the Yida or DingTalk file back.
 * approve holds the checks shared by every do-approve record, and OutputCaptureExtension lets the
 * last test read standard output.
 */
package com.syvono.lanyun.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.lanyun.JobTest;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@ExtendWith(OutputCaptureExtension.class)
class TLYControllerTest extends JobTest {

    private static Map<String, Object> process(String code, String status, String createTime, List<Map<String, Object>> components) {
        // Every process gets originator u1 in department 100, business id B001 and one RUNNING
        // task t1 for u9, the values that approve checks.
        return map("processCode", code, "status", status, "createTime", createTime, "originatorUserId", "u1", "originatorDeptId", 100,
                "businessId", "B001", "formComponentValues", components, "tasks", List.of(map("taskId", "t1", "userId", "u9", "status", "RUNNING")));
    }

    private static Map<String, Object> field(String name, Object value) {
        return map("name", name, "value", value);
    }

    private static Map<String, Object> table(String bizAlias, List<List<Object>> rows) {
        // A table's value is a JSON string of {rowValue: [...]} objects, so it is text that has to
        // be parsed a second time.
        Object value = rows.stream().map(row -> map("rowValue", row)).collect(java.util.stream.Collectors.toList());
        return map("componentType", "TableField", "bizAlias", bizAlias, "value", JSON.toJSONString(value));
    }

    private JSONObject approve(String id, String type, String form) throws Exception {
        // The form's first record is taken as the new one, which holds because the Yida file
        // starts empty in each test.
        mvc.perform(post("/oa/do-approve").param("processInstanceId", id).param("type", type)).andExpect(jsonPath("$.code").value(200));
        JSONObject instance = (JSONObject) yida().getJSONArray(form).get(0);
        assertEquals("u1", instance.getString("userId"));
        JSONObject data = instance.getJSONObject("formData");
        assertEquals(List.of("u1"), data.getJSONArray("employeeField_ltxqs53k"));
        // Four text fields take the task id, the task's user, the process id and the business id,
        // in that order.
        assertEquals(List.of("t1", "u9", id, "B001"), List.of(data.getString("textField_lygvvyd9"), data.getString("textField_lygvvyda"),
                data.getString("textField_lyh4y3th"), data.getString("textField_lygnetw9")));
        return data;
    }

    @Test
    void doApproveStartsATripWithItsItinerary() throws Exception {
        // One full itinerary row, with 单程往返 keyed by bizAlias and the other cells by label, and
        // one row that holds only the vehicle.
        dingtalk(map("processes", map("p-trip", process("PROC-TRIP", "RUNNING", "2026-12-10T09:30Z", List.of(
                field("出差类型", "培训"), field("出差天数", "2"), field("出差事由", "参会"),
                table("itinerary", List.of(List.of(map("label", "交通工具", "value", "火车"), map("bizAlias", "单程往返", "value", "往返"),
                        map("label", "出发城市", "value", "杭州"), map("label", "目的城市", "value", "上海"), map("label", "开始时间", "value", "2026-12-11"),
                        map("label", "结束时间", "value", "2026-12-12"), map("label", "时长", "value", "2")),
                        List.of(map("label", "交通工具", "value", "飞机")))))))));

        JSONObject data = approve("p-trip", "出差", "FORM-210DA087671044F8A5CD72F0E9E89060SZ8Q");

        // The create time's clock value, though suffixed Z, is expected at the same clock value in
        // the system zone.
        assertEquals(LocalDateTime.of(2026, 12, 10, 9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), data.getLongValue("dateField_ltxqs53j"));
        assertEquals(List.of(100), data.getJSONArray("departmentSelectField_lu20ayky"));
        assertEquals(List.of("培训", "2", "参会"), List.of(data.getString("textField_lygo4abp"), data.getString("numberField_lygo4abs"), data.getString("textareaField_lygo9owv")));
        JSONObject row = data.getJSONArray("tableField_lygo9owu").getJSONObject(0);
        // Departure city and times are not checked. The row maps vehicle, trip kind, destination
        // and duration.
        assertEquals(List.of("火车", "往返", "上海", "2"), List.of(row.getString("textField_lygo9oww"), row.getString("textField_lygo9owx"),
                row.getString("textField_lygo9owz"), row.getString("numberField_lygo9ox0")));
        JSONObject partial = data.getJSONArray("tableField_lygo9owu").getJSONObject(1);
        assertEquals("飞机", partial.getString("textField_lygo9oww"));
        // A missing cell leaves its field out of the row rather than writing an empty value.
        assertFalse(partial.containsKey("numberField_lygo9ox0"));
    }

    @Test
    void doApproveMapsOvertimeLeaveAndShiftChanges() throws Exception {
        // The overtime person comes from the emplId in extValue, not from the shown name. The
        // holiday value is a JSON array of start, end, length, unit and leave type.
        dingtalk(map("processes", map(
                "p-overtime", process("PROC-OT", "RUNNING", "2026-12-10T09:30Z", List.of(
                        map("name", "加班人", "componentType", "InnerContactField", "value", "张三", "extValue", JSON.toJSONString(List.of(map("emplId", "u2")))),
                        field("加班原因", "抢修"),
                        table("everyDayDuration", List.of(List.of(map("label", "加班时间", "value", "2026-12-09"), map("bizAlias", "overtimeDuration", "value", "3")))))),
                "p-leave", process("PROC-LEAVE", "RUNNING", "2026-12-10T09:30Z", List.of(
                        map("componentType", "DDHolidayField", "value", JSON.toJSONString(List.of("2026-12-01", "2026-12-02", 1, "day", "年假"))),
                        field("请假事由", "休息"))),
                "p-shift", process("PROC-SHIFT", "RUNNING", "2026-12-10T09:30Z", List.of(field("申请类型", "调班"), field("原班次名称", "早班"))))));

        JSONObject overtime = approve("p-overtime", "加班", "FORM-B33388047A42479BB6387F9E0B453588EZ4P");
        assertEquals(List.of("u2"), overtime.getJSONArray("employeeField_lygnp948"));
        assertEquals("抢修", overtime.getString("textareaField_lygnetwg"));
        assertEquals(List.of("2026-12-09", "3"), List.of(overtime.getJSONArray("tableField_lygnetwc").getJSONObject(0).getString("textField_lygwclo8"),
                overtime.getJSONArray("tableField_lygnetwc").getJSONObject(0).getString("numberField_lygnetwd")));

        JSONObject leave = approve("p-leave", "请假", "FORM-FB29F35DF0A04DC2A5F2860E9593C9C6XCMT");
        // The holiday array is spread over five fields in order, and its length of 1 comes back as
        // "1" through getString.
        assertEquals(List.of("2026-12-01", "2026-12-02", "1", "day", "年假", "休息"), List.of(leave.getString("textField_lyh0xukm"), leave.getString("textField_lyh0xukn"),
                leave.getString("numberField_lygo4abs"), leave.getString("radioField_lyh0xuko"), leave.getString("textField_lygo4abp"), leave.getString("textareaField_lygo4abt")));

        JSONObject shift = approve("p-shift", "调班", "FORM-777EB143B87D45F2ACB228A024290E1A9GSF");
        assertEquals(List.of("调班", "早班"), List.of(shift.getString("selectField_lygnsggb"), shift.getString("textField_lygnsgg6")));
    }

    @Test
    void approvedCompletesTheTaskWithItsResult() throws Exception {
        dingtalk(map("processes", map("p1", process("PROC-A", "RUNNING", "2026-12-10T09:30Z", List.of()))));

        // Completing task t1 with agree must store the result and mark the task COMPLETED in the
        // file.
        mvc.perform(post("/oa/approved").param("processInstanceId", "p1").param("userId", "u9").param("taskId", "t1").param("result", "agree"))
                .andExpect(jsonPath("$.code").value(200));

        JSONObject task = dingtalk().getJSONObject("processes").getJSONObject("p1").getJSONArray("tasks").getJSONObject(0);
        assertEquals(List.of("agree", "COMPLETED"), List.of(task.getString("result"), task.getString("status")));
    }

    @Test
    void terminateEndsTheProcess() throws Exception {
        dingtalk(map("processes", map("p1", process("PROC-A", "RUNNING", "2026-12-10T09:30Z", List.of()))));

        // Only the process status is expected to change, to TERMINATED.
        mvc.perform(post("/oa/terminate").param("processInstanceId", "p1").param("userId", "u1")).andExpect(jsonPath("$.code").value(200));

        assertEquals("TERMINATED", dingtalk().getJSONObject("processes").getJSONObject("p1").getString("status"));
    }

    @Test
    void testCountsTheCompletedInstancesOfItsRange(CapturedOutput output) throws Exception {
        String code = "PROC-6E40CB5E-F2AE-4CE6-9864-F5C3848D0C7E";
        // A count of 2 means a and b are included. c is still RUNNING, d lies in a later month,
        // and e has another process code.
        dingtalk(map("processes", map(
                "a", process(code, "COMPLETED", "2024-06-10T09:30Z", List.of()),
                "b", process(code, "COMPLETED", "2024-07-01T10:00Z", List.of()),
                "c", process(code, "RUNNING", "2024-06-11T09:30Z", List.of()),
                "d", process(code, "COMPLETED", "2024-08-01T09:30Z", List.of()),
                "e", process("PROC-OTHER", "COMPLETED", "2024-06-10T09:30Z", List.of()))));

        mvc.perform(get("/oa/test")).andExpect(jsonPath("$.code").value(200));

        // The service prints the count after xxxx, and the captured standard output is searched
        // for that line.
        assertTrue(output.getOut().contains("xxxx, 2"));
    }
}
