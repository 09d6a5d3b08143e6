/*
 * Runs ScheduleTask's monthly jobs and SyncAssetsService's DingTalk syncs against seeded local
 * data, then checks the records they write. Each test seeds form instances with seed or DingTalk
 * employees with dingtalk, runs one job, and reads the target form back with records or instance
 * to compare the derived sums, counts and dates. Expected values are built from today and the
 * first of this month, so they move with the calendar; one test pins DateUtil.lastMonth to fix the
 * year boundary.
 */
package com.syvono.lanyun.schedule;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.syvono.lanyun.JobTest;
import com.syvono.lanyun.service.SyncAssetsService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ScheduleTaskTest extends JobTest {

    @Autowired
    SyncAssetsService syncAssetsService;

    final LocalDate today = LocalDate.now();
    /**
     * The first of the current month is the boundary most expected dates and month keys are built
     * from.
     */
    final LocalDate firstDay = today.withDayOfMonth(1);

    @Test
    void bigOwnerOutPutSumsThisYearUpToLastMonth() throws Exception {
        // The first seven characters of an ISO yyyy-MM-dd date give the yyyy-MM month keys that
        // tag the subtable rows.
        String last = firstDay.minusMonths(1).toString().substring(0, 7);
        String current = firstDay.toString().substring(0, 7);
        // Only last-month rows should count. The big owner's outputs are 100 and a blank, which
        // the expected 100 shows is read as zero, and 30 + 5 = 35, while the current-month rows of
        // 1000 stay out.
        seed("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC", map("selectField_lr25icd0", "大业主", "tableField_lrru2tnq", List.of(
                map("textField_luh0k82j", last, "numberField_lryopn7o", 100, "numberField_lrru2to2", 30),
                map("textField_luh0k82j", last, "numberField_lryopn7o", "", "numberField_lrru2to2", 5),
                map("textField_luh0k82j", current, "numberField_lryopn7o", 1000, "numberField_lrru2to2", 1000))));
        // The small owner's last-month 40 counts and its current-month 400 does not.
        seed("FORM-7E47DA25341647ED9B17F3BC728AC3F7XRSZ", map("selectField_lrnd0lxr", "小业主", "tableField_lr3dmdpk", List.of(
                map("textField_lr3dmdpl", last, "numberField_lr3dmdpn", 40),
                map("textField_lr3dmdpl", current, "numberField_lr3dmdpn", 400))));

        task(ScheduleTask.class).bigOwnerOutPut();

        List<JSONObject> out = records("FORM-9FC782C5FDD0449B8B711FB29F3E29567YSL");
        // Reads the output by position, so the big-owner record must be written before the
        // small-owner one.
        assertEquals(List.of("大业主", "小业主"), List.of(out.get(0).getString("selectField_lxoelnwa"), out.get(1).getString("selectField_lxoelnwa")));
        assertEquals(List.of(100, 35, 40), List.of(out.get(0).getIntValue("numberField_lxcutodd"),
                out.get(0).getIntValue("numberField_lxcutodf"), out.get(1).getIntValue("numberField_lxcutodf")));
        assertEquals(ms(firstDay), out.get(1).getLongValue("dateField_lxcutodb"));
    }

    @Test
    void bigOwnerOutPutOnTheFirstOfJanuarySumsThePreviousYear() throws Exception {
        // Simulates a run in January. With lastMonth pinned to December of last year, all of that
        // year counts (100 + 20 = 120 and 30 + 5 = 35), while the rows of the year before and the
        // year after, 1000 each, stay out.
        int year = today.getYear() - 1;
        seed("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC", map("selectField_lr25icd0", "大业主", "tableField_lrru2tnq", List.of(
                map("textField_luh0k82j", year + "-01", "numberField_lryopn7o", 100, "numberField_lrru2to2", 30),
                map("textField_luh0k82j", year + "-12", "numberField_lryopn7o", 20, "numberField_lrru2to2", 5),
                map("textField_luh0k82j", (year - 1) + "-12", "numberField_lryopn7o", 1000, "numberField_lrru2to2", 1000),
                map("textField_luh0k82j", (year + 1) + "-01", "numberField_lryopn7o", 1000, "numberField_lrru2to2", 1000))));
        DateTime december = DateUtil.parse(year + "-12-01");

        // CALLS_REAL_METHODS keeps every other DateUtil method real. Mockito's static mock holds
        // only on this thread and only until the try block closes, so the job must run inside it.
        try (MockedStatic<DateUtil> clock = Mockito.mockStatic(DateUtil.class, Mockito.CALLS_REAL_METHODS)) {
            clock.when(DateUtil::lastMonth).thenReturn(december);
            task(ScheduleTask.class).bigOwnerOutPut();
        }

        JSONObject out = records("FORM-9FC782C5FDD0449B8B711FB29F3E29567YSL").get(0);
        assertEquals(List.of(120, 35), List.of(out.getIntValue("numberField_lxcutodd"), out.getIntValue("numberField_lxcutodf")));
    }

    @Test
    void monthRiskMeritsStartsOneProcessPerRecordWithTheRenamedDetail() throws Exception {
        // The two source records, the first with two detail rows, must give two processes: one per
        // record, not one per row.
        String source = seed("FORM-0536AD7797894C94BCAC4BAC0BBBE86BUQE1", map("departmentSelectField_ls2tx0tf_id", "D1", "employeeField_ls2tx0tg_id", "E1",
                "textField_ls2upvtq", "风控一", "tableField_ls2tx0tl", List.of(map("textField_ls2tx0tn", "项目A", "numberField_ls2tx0to", 5), map("textField_ls2tx0tn", "项目B"))));
        seed("FORM-0536AD7797894C94BCAC4BAC0BBBE86BUQE1", map("departmentSelectField_ls2tx0tf_id", "D2", "employeeField_ls2tx0tg_id", "E2",
                "textField_ls2upvtq", "风控二", "tableField_ls2tx0tl", List.of(map("textField_ls2tx0tn", "项目C"))));

        task(ScheduleTask.class).monthRiskMerits();

        List<JSONObject> processes = records("FORM-A4B37CFEB8524947939C00523373532BT3TH");
        assertEquals(2, processes.size());
        JSONObject first = processes.get(0);
        // The department and employee ids are copied from the source record, and the third field
        // gets the fixed value yida_pub_account.
        assertEquals(List.of("D1", "E1", "yida_pub_account"), List.of(first.getString("departmentSelectField_ls2u8mbw"), first.getString("employeeField_ls2u8mbx"), first.getString("employeeField_ls1ky8c3")));
        // The expected date is the start of last month, computed with the real DateUtil at
        // assertion time.
        assertEquals(DateUtil.beginOfMonth(DateUtil.lastMonth()).getTime(), first.getLongValue("dateField_ls2u8mbv"));
        // Each detail row is copied with textField_ls2tx0tn moved to textField_ls2u8mc7, while
        // other keys such as numberField_ls2tx0to stay as they are.
        JSONObject row = first.getJSONArray("tableField_ls2u8mc6").getJSONObject(0);
        assertEquals("项目A", row.getString("textField_ls2u8mc7"));
        assertFalse(row.containsKey("textField_ls2tx0tn"));
        assertEquals(5, row.getIntValue("numberField_ls2tx0to"));
        // The association field points the process back at its source instance.
        assertEquals(source, first.getJSONArray("associationFormField_ls2u8mcb").getJSONObject(0).getString("instanceId"));
    }

    @Test
    void synAssetsItemWritesMonthsInUseAndTheirCost() throws Exception {
        String form = "FORM-49A0FBD20AD74EFA88CA1565CDAD40D1H5PW";
        // Started two months before the first of this month, this asset counts 3 months in use
        // (its start month through this one) and costs 3 × 50 = 150.
        String costed = seed(form, map("selectField_lty0oyvd", "正常", "dateField_lty0oyv9", ms(firstDay.minusMonths(2)), "numberField_lu2eb47d", 50));
        // Started this month with no unit cost, this asset has 1 month in use and a cost of 0.
        String free = seed(form, map("selectField_lty0oyvd", "正常", "dateField_lty0oyv9", ms(firstDay)));
        // The stopped (停用) asset is skipped, so its months field is never written.
        String stopped = seed(form, map("selectField_lty0oyvd", "停用", "dateField_lty0oyv9", ms(firstDay), "numberField_lu2eb47d", 50));

        task(ScheduleTask.class).synAssetsItem();

        JSONObject data = instance(form, costed).getJSONObject("formData");
        assertEquals(List.of(3, 150), List.of(data.getIntValue("numberField_lutjo2dt"), data.getIntValue("numberField_lty0oyv8")));
        assertEquals(List.of(1, 0), List.of(instance(form, free).getJSONObject("formData").getIntValue("numberField_lutjo2dt"),
                instance(form, free).getJSONObject("formData").getIntValue("numberField_lty0oyv8")));
        assertFalse(instance(form, stopped).getJSONObject("formData").containsKey("numberField_lutjo2dt"));
    }

    /**
     * A null joined leaves fields empty, so the employee has no confirmJoinTime.
     */
    private static Map<String, Object> employee(String id, int status, String joined) {
        return map("userid", id, "status", status, "fields", joined == null ? map() : map("sys00-confirmJoinTime", joined));
    }

    @Test
    void synDingUserNumberRecordsThisMonthsHiresWithTheHeadcountOfAllPages() throws Exception {
        List<Map<String, Object>> employees = new ArrayList<>();
        employees.add(employee("u0", 3, firstDay.toString()));
        employees.add(employee("u1", 2, firstDay.minusYears(1).toString()));
        // Adds u2 to u50, 49 staff with status 5, so that together with u0 and u1 the working
        // headcount is 51.
        for (int i = 2; i < 51; i++) {
            employees.add(employee("u" + i, 5, null));
        }
        // The probationer (status 1) and the leaver both joined this month, but neither is
        // recorded as a hire or counted in the 51. The leaver's leaveTime makes DDStore treat it
        // as gone.
        employees.add(employee("trial", 1, firstDay.toString()));
        Map<String, Object> leaver = employee("gone", 3, firstDay.toString());
        leaver.put("leaveTime", today.toString());
        employees.add(leaver);
        dingtalk(map("employees", employees));

        syncAssetsService.SynDingUserNumber();

        List<JSONObject> hires = records("FORM-C785CE8A85AF4EF79664775A60F3527FXUBX");
        assertEquals(1, hires.size());
        assertEquals(List.of("u0", 51, ms(firstDay)), List.of(hires.get(0).getString("employeeField_m0htvxav"), hires.get(0).getIntValue("textField_m0htvxal"),
                hires.get(0).getLongValue("dateField_m0htvxaw")));
    }

    @Test
    void synDingLeaveUserNumberRecordsThisMonthsLeaversOnly() throws Exception {
        Map<String, Object> now = employee("l1", -1, null);
        // A leaveTime with a time-of-day suffix must still count as leaving today.
        now.put("leaveTime", today + "T10:00:00Z");
        Map<String, Object> before = employee("l2", -1, null);
        // l2 left the day before this month began and w1 has not left, so only l1 is recorded.
        before.put("leaveTime", firstDay.minusDays(1).toString());
        dingtalk(map("employees", List.of(now, before, employee("w1", 3, null))));

        syncAssetsService.SynDingLeaveUserNumber();

        List<JSONObject> leavers = records("FORM-6F080FBEAF924FB8B4412010434966BE4DPF");
        assertEquals(1, leavers.size());
        assertEquals(List.of("l1", ms(today)), List.of(leavers.get(0).getString("employeeField_m0htvxav"), leavers.get(0).getLongValue("dateField_m0htvxaw")));
    }

    @Test
    void monthPersonnelTaskKeepsOneMonthRecordOfHiresLeaversAndHeadcount() throws Exception {
        Map<String, Object> hiredAndGone = employee("l1", -1, firstDay.toString());
        hiredAndGone.put("leaveTime", firstDay.toString());
        hiredAndGone.put("lastWorkDay", ms(firstDay));
        // goneBefore left before this month began, so it falls outside the month being counted.
        Map<String, Object> goneBefore = employee("l2", -1, firstDay.minusYears(1).toString());
        goneBefore.put("leaveTime", firstDay.minusDays(1).toString());
        goneBefore.put("lastWorkDay", ms(firstDay.minusDays(1)));
        dingtalk(map("employees", List.of(employee("w1", 3, firstDay.toString()), employee("w2", 2, firstDay.minusYears(1).toString()),
                employee("w3", -1, null), employee("trial", 1, firstDay.toString()), hiredAndGone, goneBefore)));

        // The second run must update the month's record, not add another one.
        task(ScheduleTask.class).monthPersonnelTask();
        task(ScheduleTask.class).monthPersonnelTask();

        List<JSONObject> months = records("FORM-4F7FB29798F442E783B1C77AF1E7D644FBI7");
        assertEquals(1, months.size());
        assertEquals(List.of(ms(firstDay), 1, 2, 3), List.of(months.get(0).getLongValue("dateField_lzhqum4c"), months.get(0).getIntValue("numberField_lzhqum4e"),
                months.get(0).getIntValue("numberField_lzhqum4f"), months.get(0).getIntValue("numberField_lzhqum4d")));
    }
}
