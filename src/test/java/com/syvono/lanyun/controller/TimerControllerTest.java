/*
 * Drives endpoints under /yidaservice through MockMvc and checks what they write back into seeded
 * form instances. Each test seeds records with seed, which returns an instance id. It then calls
 * one or more endpoints and reads the results back with instance (formData plus modifiedTime) or
 * records (the stored entries of a form), comparing field values or the JSON reply. Dates are
 * taken relative to LocalDate.now(), so the expectations hold whichever day the suite runs. Counts
 * such as the two aging records, and the slice of new letters, assume each test starts with only
 * the records it seeds itself.
 */
package com.syvono.lanyun.controller;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.lanyun.JobTest;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class TimerControllerTest extends JobTest {

    /**
     * Each form id is used both to seed and to read back, so changing a value here moves both
     * sides of a test together.
     */
    static final String PROJECT = "FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC";
    static final String MATERIAL = "FORM-38649DA9003B48F4A7DC476122E4D6C1JNKU";
    static final String AGING_SOURCE = "FORM-6603375ED27B4D059CBB919C2BEFA44BZVOL";
    static final String AGING = "FORM-EC785A5AB2B9432C892062823EB7C62A9NTL";
    static final String LETTER = "FORM-738D89FEC34740EC92B08BF6D7B9470DEQY6";

    /**
     * Seeds three projects: one with a row for the month before last, one whose only row is last
     * month, and one with status "已结束". For the first project the expected numbers trace as
     * follows. Row 1 takes the earlier row's 200 into numberField_lrru2tnz. Both
     * numberField_lryopn7o and numberField_m1hhyqiv become 230, which is 200 + 10 + 20.
     * numberField_lutjev0u rises from 1000 to 1200.
     */
    @Test
    void updateYuedudingeCarriesTheMonthBeforeLastOrTheInitialReceivable() throws Exception {
        // First day of last month; the earlier row uses the month before that, so the two rows are
        // always one calendar month apart.
        LocalDate last = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        String carried = seed(PROJECT, map("selectField_lrn2oy4a", "进行中", "numberField_lutjev0u", 1000, "tableField_lrru2tnq", List.of(
                map("dateField_lrru2tnr", ms(last.minusMonths(1)), "numberField_lrru2tnz", 200),
                map("dateField_lrru2tnr", ms(last), "numberField_lrru2tnz", 0, "numberField_lrru2tns", 500, "numberField_lrru2to0", 10, "numberField_lrru2to1", 20))));
        String initial = seed(PROJECT, map("selectField_lrn2oy4a", "进行中", "tableField_lrru2tnq", List.of(
                map("dateField_lrru2tnr", ms(last), "numberField_lrru2tnz", 0, "numberField_lrru2tns", 500))));
        String closed = seed(PROJECT, map("selectField_lrn2oy4a", "已结束", "tableField_lrru2tnq", List.of(
                map("dateField_lrru2tnr", ms(last), "numberField_lrru2tnz", 0, "numberField_lrru2tns", 500))));

        mvc.perform(get("/yidaservice/updateYuedudinge")).andExpect(status().isOk());

        JSONObject data = instance(PROJECT, carried).getJSONObject("formData");
        JSONObject row = data.getJSONArray("tableField_lrru2tnq").getJSONObject(1);
        assertEquals(200, row.getIntValue("numberField_lrru2tnz"));
        assertEquals(230, row.getIntValue("numberField_lryopn7o"));
        assertEquals(230, row.getIntValue("numberField_m1hhyqiv"));
        assertEquals(1200, data.getIntValue("numberField_lutjev0u"));
        // Without an earlier row, numberField_lutjev0u ends at 500, the same as that project's own
        // numberField_lrru2tns.
        assertEquals(500, instance(PROJECT, initial).getJSONObject("formData").getIntValue("numberField_lutjev0u"));
        // The project with status "已结束" is skipped: the field is never written, not even as zero.
        assertFalse(instance(PROJECT, closed).getJSONObject("formData").containsKey("numberField_lutjev0u"));
    }

    /**
     * P1 and P3 have entries ten days back, which lies outside both the current calendar week and
     * any seven-day window. P2 has one stamped now. Only the in-progress P1 should end with
     * numberField_m230rjg5 set to 1. P2 has an entry and P3 has status "已结束".
     */
    @Test
    void projectUnshippedFlagsInProgressProjectsWithoutAnEntryThisWeek() throws Exception {
        long now = System.currentTimeMillis();
        seed(MATERIAL, map("textField_ltxutdfi", "P1", "numberField_lu24bwd0", "3", "dateField_lvvthng6", ms(LocalDate.now().minusDays(10))));
        seed(MATERIAL, map("textField_ltxutdfi", "P2", "numberField_lu24bwd0", "2", "dateField_lvvthng6", now));
        seed(MATERIAL, map("textField_ltxutdfi", "P3", "numberField_lu24bwd0", "1", "dateField_lvvthng6", ms(LocalDate.now().minusDays(10))));
        String missing = seed(PROJECT, map("textField_ltxrn8h1", "P1", "selectField_lrn2oy4a", "进行中"));
        String entered = seed(PROJECT, map("textField_ltxrn8h1", "P2", "selectField_lrn2oy4a", "进行中"));
        String closed = seed(PROJECT, map("textField_ltxrn8h1", "P3", "selectField_lrn2oy4a", "已结束"));

        mvc.perform(post("/yidaservice/projectUnshipped")).andExpect(jsonPath("$.code").value(200));

        assertEquals(1, instance(PROJECT, missing).getJSONObject("formData").getIntValue("numberField_m230rjg5"));
        // getIntValue yields 0 for a missing key, so 0 here also covers a flag that was never
        // written.
        assertEquals(0, instance(PROJECT, entered).getJSONObject("formData").getIntValue("numberField_m230rjg5"));
        assertEquals(0, instance(PROJECT, closed).getJSONObject("formData").getIntValue("numberField_m230rjg5"));
    }

    /**
     * Same setup with no entry in the current week at all, and with the flags seeded to the
     * opposite values. The in-progress project must move from 0 to 1 and the closed one from 1
     * back to 0, so the endpoint both sets and clears the flag.
     */
    @Test
    void projectUnshippedFlagsEveryInProgressProjectInAWeekWithoutEntries() throws Exception {
        seed(MATERIAL, map("textField_ltxutdfi", "P1", "numberField_lu24bwd0", "3", "dateField_lvvthng6", ms(LocalDate.now().minusDays(10))));
        seed(MATERIAL, map("textField_ltxutdfi", "P3", "numberField_lu24bwd0", "1", "dateField_lvvthng6", ms(LocalDate.now().minusDays(10))));
        String missing = seed(PROJECT, map("textField_ltxrn8h1", "P1", "selectField_lrn2oy4a", "进行中", "numberField_m230rjg5", 0));
        String closed = seed(PROJECT, map("textField_ltxrn8h1", "P3", "selectField_lrn2oy4a", "已结束", "numberField_m230rjg5", 1));

        mvc.perform(post("/yidaservice/projectUnshipped")).andExpect(jsonPath("$.code").value(200));

        assertEquals(1, instance(PROJECT, missing).getJSONObject("formData").getIntValue("numberField_m230rjg5"));
        assertEquals(0, instance(PROJECT, closed).getJSONObject("formData").getIntValue("numberField_m230rjg5"));
    }

    /**
     * Seeds a purchase order with three detail rows and reads the generated workbook back. The
     * association field is JSON-encoded twice, so the stored value is a JSON string whose content
     * is the JSON array holding title and instanceId.
     */
    @Test
    void exportExeclFillsThePurchaseOrderTemplate() throws Exception {
        // Address stored as a JSON string; its regionText entries carry zh_CN names that the sheet
        // is expected to join with "/".
        String address = JSON.toJSONString(map("address", "一号路", "regionText", List.of(map("zh_CN", "浙江省"), map("zh_CN", "杭州市"))));
        // The second detail row has an empty price and no address; the cell and totals checks
        // further down depend on both.
        String id = seed("FORM-61F329A9DFFE4CF0BBEC0FDC34C42C03QJKQ", map(
                "associationFormField_lr26l3he_id", JSON.toJSONString(JSON.toJSONString(List.of(map("title", "一号项目点", "instanceId", "FINST-P")))),
                "tableField_ltxyt76f", List.of(
                        map("textField_lu2gzzab", "张三", "textField_lu2gzzac", "13800000000", "numberField_ltxyt75z", "2", "numberField_ltxyt764", "10.5", "addressField_m1mxnnno", address),
                        map("textField_lu2gzzab", "李四", "textField_lu2gzzac", "13900000000", "numberField_ltxyt75z", "3", "numberField_ltxyt764", ""),
                        map("textField_lu2gzzab", "王五", "textField_lu2gzzac", "13700000000", "numberField_ltxyt75z", "1", "numberField_ltxyt764", "1",
                                "addressField_m1mxnnno", address.replace("杭州市", "宁波市"))),
                "textareaField_note", "加急, 分两次送", "textField_lr26y1io", "甲公司", "textField_lz2fk0wc", "CG-2026-007",
                "dateField_lr26l3h2", ms(LocalDate.of(2026, 12, 1))));

        MockHttpServletResponse response = mvc.perform(post("/yidaservice/exportExecl").contentType(MediaType.APPLICATION_JSON).content("{\"formInstId\":\"" + id + "\"}"))
                .andExpect(status().isOk()).andReturn().getResponse();

        // The header is URL-decoded before the check. The two quotes before the name match the
        // filename* form of Content-Disposition, where a charset and an empty language tag precede
        // the encoded name. The name joins company, order code and a fixed suffix.
        assertTrue(URLDecoder.decode(response.getHeader("Content-Disposition"), StandardCharsets.UTF_8).endsWith("''甲公司CG-2026-007采购订单.xlsx"));
        // headRowNumber(0) makes EasyExcel return every row as data, so index 0 is the sheet's
        // first row; each row is a map from column index to cell text.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).sheet().headRowNumber(0).doReadSync();
        assertEquals("一号项目点", rows.get(0).get(0));
        // Row 1 holds company, order code and the date rendered as yyyy-MM-dd, in columns 1, 3 and
        // 5.
        assertEquals(List.of("甲公司", "CG-2026-007", "2026-12-01"), List.of(rows.get(1).get(1), rows.get(1).get(3), rows.get(1).get(5)));
        // List.copyOf rejects nulls and the comparison relies on values() following column order.
        // Together they pin row 3 to exactly these five filled cells: running number, name and
        // phone joined by a space, region path, quantity and price.
        assertEquals(List.of("1", "张三 13800000000", "浙江省/杭州市", "2", "10.5"), List.copyOf(rows.get(3).values()));
        // A row without an address leaves column 2 empty, which is read back as null;
        // Arrays.asList is used because List.of would refuse the null.
        assertEquals(Arrays.asList("李四 13900000000", null), Arrays.asList(rows.get(4).get(1), rows.get(4).get(2)));
        assertEquals(List.of("王五 13700000000", "浙江省/宁波市"), List.of(rows.get(5).get(1), rows.get(5).get(2)));
        // Totals row: 6 = 2 + 3 + 1 for the quantities, and 11.5 = 10.5 + 1 for the prices, with
        // the empty price of the second row adding nothing.
        assertEquals(List.of("6", "11.5"), List.of(rows.get(6).get(3), rows.get(6).get(4)));
        // The notes block follows directly after the totals row.
        assertTrue(rows.get(7).get(0).startsWith("一、订单说明"));
    }

    /**
     * The first call has no firstCost and stores nowCost 150 into numberField_m0xizy3q. The second
     * call passes firstCost together with nowCost 300 and must leave the stored 150 unchanged. The
     * second call has no status check, so only the final field value decides the test.
     */
    @Test
    void materialConsumptionStoresTheFirstCostOnce() throws Exception {
        String id = seed("FORM-DAILY-MATERIAL", map("numberField_m0xizy3q", 0));

        mvc.perform(post("/yidaservice/materialConsumption").param("formInstId", id).param("nowCost", "150")).andExpect(status().isOk());
        mvc.perform(post("/yidaservice/materialConsumption").param("formInstId", id).param("firstCost", "150").param("nowCost", "300"));

        assertEquals(150, instance("FORM-DAILY-MATERIAL", id).getJSONObject("formData").getIntValue("numberField_m0xizy3q"));
    }

    /**
     * Only the project row whose textField_luh0k82j matches the date parameter changes:
     * numberField_lrru2tnv drops to 1000 − 150 = 850 and numberField_ludujw4f rises to 200 + 150 =
     * 350. The 2026-12 row keeps 1000. The process instance also receives the 150 in
     * numberField_m0xizy3q.
     */
    @Test
    void materialProjectMovesTheCostFromRemainingToUsed() throws Exception {
        String project = seed(PROJECT, map("textField_ltxrn8h1", "P1", "tableField_lrru2tnq", List.of(
                map("textField_luh0k82j", "2026-11", "numberField_lrru2tnv", 1000, "numberField_ludujw4f", 200),
                map("textField_luh0k82j", "2026-12", "numberField_lrru2tnv", 1000, "numberField_ludujw4f", 200))));
        String process = seed("FORM-DAILY-MATERIAL", map("numberField_m0xizy3q", 0));

        mvc.perform(post("/yidaservice/materialProject").param("projectCode", "P1").param("date", "2026-11")
                .param("nowCost", "150").param("formInstId", process)).andExpect(status().isOk());

        List<Object> rows = instance(PROJECT, project).getJSONObject("formData").getJSONArray("tableField_lrru2tnq");
        assertEquals(List.of(850, 350), List.of(((JSONObject) rows.get(0)).getIntValue("numberField_lrru2tnv"), ((JSONObject) rows.get(0)).getIntValue("numberField_ludujw4f")));
        assertEquals(1000, ((JSONObject) rows.get(1)).getIntValue("numberField_lrru2tnv"));
        assertEquals(150, instance("FORM-DAILY-MATERIAL", process).getJSONObject("formData").getIntValue("numberField_m0xizy3q"));
    }

    /**
     * Seeds one settings record for 公司A, whose table has one row marked "是" and one marked "否",
     * plus five aging records. Letters are expected only for 客户A and 客户B. The 客户C record carries
     * "是" and amount 0. The 公司Z record's 70 does not reach 客户A's total, which is 600 + 250 = 850.
     */
    @Test
    void sendReminderLetterStartsTheLettersOfSyncAgingScheduleTypeOne() throws Exception {
        seed("FORM-B1425F3ECC294B858B267A806CB5AEDEFTND", map("textField_lrintpap", "公司A", "textField_m4qrp33v", "应收账款", "tableField_luq9ph7m", List.of(
                map("radioField_m4s770ep", "否", "textField_lrpq6es0", "X", "textField_lrpq6es1", "Y"),
                map("radioField_m4s770ep", "是", "textField_lrpq6es0", "1122", "textField_lrpq6es1", "客户往来"))));
        seed(AGING, map("selectField_lvituew9", "正常", "radioField_m4qrz687", "否", "selectField_lvc9x4vo", "公司A", "selectField_lvdojfui", "客户A", "numberField_m4qrz685", 600, "textField_lvdnme0u", "保洁"));
        seed(AGING, map("selectField_lvituew9", "正常", "radioField_m4qrz687", "否", "selectField_lvc9x4vo", "公司A", "selectField_lvdojfui", "客户A", "numberField_m4qrz685", 250, "textField_lvdnme0u", "绿化"));
        seed(AGING, map("selectField_lvituew9", "正常", "radioField_m4qrz687", "否", "selectField_lvc9x4vo", "公司A", "selectField_lvdojfui", "客户B", "numberField_m4qrz685", 100));
        seed(AGING, map("selectField_lvituew9", "正常", "radioField_m4qrz687", "是", "selectField_lvc9x4vo", "公司A", "selectField_lvdojfui", "客户C", "numberField_m4qrz685", 0));
        seed(AGING, map("selectField_lvituew9", "正常", "radioField_m4qrz687", "否", "selectField_lvc9x4vo", "公司Z", "selectField_lvdojfui", "客户A", "numberField_m4qrz685", 70));

        // The type 1 sync runs first and its letters are captured. The endpoint then adds its own
        // letters on top, so the slice of new entries starts at the size captured before the call.
        mvc.perform(post("/yidaservice/syncAgingSchedule").contentType(MediaType.APPLICATION_JSON).content("{\"type\":\"1\"}"));
        List<JSONObject> byTypeOne = records(LETTER);
        mvc.perform(get("/yidaservice/sendReminderLetter")).andExpect(status().isOk());
        List<JSONObject> byEndpoint = records(LETTER).subList(byTypeOne.size(), records(LETTER).size());

        // List equality requires the endpoint to produce the same letters, with the same fields,
        // in the same order as the type 1 sync.
        assertEquals(byTypeOne, byEndpoint);
        // toMap throws on a duplicate key, so this also checks that each customer gets a single
        // letter.
        Map<String, JSONObject> letters = byEndpoint.stream().collect(Collectors.toMap(l -> l.getString("textField_m06ij3z8"), l -> l));
        assertEquals(List.of("客户A", "客户B"), letters.keySet().stream().sorted().collect(Collectors.toList()));
        JSONObject letter = letters.get("客户A");
        assertEquals(850, letter.getIntValue("numberField_m06lmogz"));
        // The key joins company, customer and total with underscores, the total printed as a
        // double (850.0).
        assertEquals("公司A_客户A_850.0", letter.getString("textField_m4qxo07x"));
        // Only the settings row marked "是" supplies these values; "X" and "Y" from the other row
        // must not appear.
        assertEquals(List.of("应收账款", "1122", "客户往来"), List.of(letter.getString("textField_m06ij3zs"), letter.getString("textField_m06ij3zt"), letter.getString("textField_m06ij3zu")));
        List<Object> rows = letter.getJSONArray("tableField_m06ij3zd");
        // Detail rows are numbered from 1 and keep the seeding order, so the second row is the 250
        // record with "绿化".
        assertEquals(List.of(1, 2), rows.stream().map(r -> ((JSONObject) r).getIntValue("textField_m06ij3ze")).collect(Collectors.toList()));
        assertEquals("绿化", ((JSONObject) rows.get(1)).getString("textField_m06ij3zf"));
    }

    /**
     * With type "实例ID" only the named instance is written. With type "表单ID" every instance of the
     * named form is written, while other forms stay untouched. The form data itself must stay
     * unchanged.
     */
    @Test
    void freshVersionTouchesOneInstanceOrAWholeForm() throws Exception {
        String one = seed("FORM-A", map("textField_x", "1"));
        String other = seed("FORM-A", map("textField_x", "2"));
        String elsewhere = seed("FORM-B", map("textField_x", "3"));

        mvc.perform(post("/yidaservice/freshVersion").contentType(MediaType.APPLICATION_JSON).content("{\"type\":\"实例ID\",\"id\":\"" + one + "\"}"))
                .andExpect(jsonPath("$.code").value(200));
        // Seeded instances start with modifiedTime 0, as the untouched ones show, so any nonzero
        // value means the endpoint wrote this instance.
        assertNotEquals(0, instance("FORM-A", one).getLongValue("modifiedTime"));
        assertEquals(0, instance("FORM-A", other).getLongValue("modifiedTime"));

        // No expectation on this reply; the checks after it decide the outcome.
        mvc.perform(post("/yidaservice/freshVersion").contentType(MediaType.APPLICATION_JSON).content("{\"type\":\"表单ID\",\"id\":\"FORM-A\"}"));
        assertNotEquals(0, instance("FORM-A", other).getLongValue("modifiedTime"));
        assertEquals(0, instance("FORM-B", elsewhere).getLongValue("modifiedTime"));
        assertEquals("1", instance("FORM-A", one).getJSONObject("formData").getString("textField_x"));
    }

    /**
     * testSelectIsSupply is queried before and after. This shows updateIsSupply switching
     * radioField_m38dy26d from "否" to "是", and the query for the same project code flipping from
     * false to true.
     */
    @Test
    void updateIsSupplyTurnsTestSelectIsSupplyTrue() throws Exception {
        String id = seed(PROJECT, map("textField_lrr3rg6h", "XM01", "radioField_m38dy26d", "否"));
        mvc.perform(post("/yidaservice/testSelectIsSupply").param("projectCode", "XM01")).andExpect(jsonPath("$.success").value(false));

        mvc.perform(post("/yidaservice/updateIsSupply").contentType(MediaType.APPLICATION_JSON).content("{\"formInstId\":\"" + id + "\"}"))
                .andExpect(status().isOk());

        assertEquals("是", instance(PROJECT, id).getJSONObject("formData").getString("radioField_m38dy26d"));
        mvc.perform(post("/yidaservice/testSelectIsSupply").param("projectCode", "XM01")).andExpect(jsonPath("$.success").value(true));
    }

    /**
     * Two records share XM01 and one of them lacks radioField_m38dy26d entirely. A missing value
     * counts as not supplied, so XM01 answers false, while XM02, whose only record has "是",
     * answers true.
     */
    @Test
    void selectIsSupplyIsFalseWhileAnyPointIsNotSupplied() throws Exception {
        seed(PROJECT, map("textField_lrr3rg6h", "XM01", "radioField_m38dy26d", "是"));
        seed(PROJECT, map("textField_lrr3rg6h", "XM01"));
        seed(PROJECT, map("textField_lrr3rg6h", "XM02", "radioField_m38dy26d", "是"));

        // content().json compares leniently, so extra fields in the reply do not affect the
        // result.
        mvc.perform(post("/yidaservice/selectIsSupply").param("projectCode", "XM01")).andExpect(content().json("{\"success\":false}"));
        mvc.perform(post("/yidaservice/selectIsSupply").param("projectCode", "XM02")).andExpect(content().json("{\"success\":true}"));
    }

    /**
     * The range runs from seven days back to one second after now, so P2's entry stamped now lies
     * inside even if the end bound is exclusive. P1 has no entry in range, and both its 40-day-old
     * records come back. P2 is left out, and so is P3, whose only record has quantity "0".
     */
    @Test
    void checkoutStatusAnswersTheMaterialsOfPointsWithoutAnEntryInTheRange() throws Exception {
        long in = System.currentTimeMillis();
        long out = ms(LocalDate.now().minusDays(40));
        seed(MATERIAL, map("textField_ltxutdfi", "P1", "numberField_lu24bwd0", "2", "dateField_lvvthng6", out));
        seed(MATERIAL, map("textField_ltxutdfi", "P1", "numberField_lu24bwd0", "1", "dateField_lvvthng6", out));
        seed(MATERIAL, map("textField_ltxutdfi", "P2", "numberField_lu24bwd0", "1", "dateField_lvvthng6", in));
        seed(MATERIAL, map("textField_ltxutdfi", "P3", "numberField_lu24bwd0", "0", "dateField_lvvthng6", out));
        seed(PROJECT, map("textField_ltxrn8h1", "P1", "selectField_lrn2oy4a", "进行中"));
        seed(PROJECT, map("textField_ltxrn8h1", "P2", "selectField_lrn2oy4a", "进行中"));
        seed(PROJECT, map("textField_ltxrn8h1", "P3", "selectField_lrn2oy4a", "进行中"));

        mvc.perform(post("/yidaservice/checkoutStatus").contentType(MediaType.APPLICATION_JSON)
                        .content(JSON.toJSONString(map("startDate", ms(LocalDate.now().minusDays(7)), "endDate", in + 1000))))
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].textField_ltxutdfi").value("P1"))
                .andExpect(jsonPath("$.data[1].textField_ltxutdfi").value("P1"));
    }

    /**
     * Four price records are seeded. For C1 in region 东 there is a "临时采购" at 50 and a "常规" at 110,
     * and a "常规" at 999 sits in 西. The expected row prices show that 110 is chosen for C1, and 20
     * for C2, whose only record is "临时采购".
     */
    @Test
    void updateDailyPriceRepricesRowsAndTotals() throws Exception {
        String prices = "FORM-84AFCA01E1C24216BD46DC13FB3A82D4B4ZB";
        seed(prices, map("textField_ltxqbvzu", "C1", "selectField_ltxy8wyr", "启用", "selectField_ltxqfrj8", "东", "textField_ludp2v7i", "临时采购", "numberField_ltxqbvzz", 50, "numberField_ltxqbw00", 10));
        seed(prices, map("textField_ltxqbvzu", "C1", "selectField_ltxy8wyr", "启用", "selectField_ltxqfrj8", "东", "textField_ludp2v7i", "常规", "numberField_ltxqbvzz", 110, "numberField_ltxqbw00", 10));
        seed(prices, map("textField_ltxqbvzu", "C1", "selectField_ltxy8wyr", "启用", "selectField_ltxqfrj8", "西", "textField_ludp2v7i", "常规", "numberField_ltxqbvzz", 999, "numberField_ltxqbw00", 10));
        seed(prices, map("textField_ltxqbvzu", "C2", "selectField_ltxy8wyr", "启用", "selectField_ltxqfrj8", "东", "textField_ludp2v7i", "临时采购", "numberField_ltxqbvzz", 20, "numberField_ltxqbw00", 0));
        String id = seed("FORM-DAILY-PRICE", map("selectField_lrn2oy4b", "东", "tableField_lr383i4g", List.of(
                map("textField_lr383i4h", "C1", "numberField_lvaft823", 2),
                map("textField_lr383i4h", "C2", "numberField_lvaft823", 3))));

        mvc.perform(post("/yidaservice/updateDailyPrice").param("formInstId", id)).andExpect(status().isOk());

        JSONObject data = instance("FORM-DAILY-PRICE", id).getJSONObject("formData");
        // 280.00 = 110 × 2 + 20 × 3.
        assertEquals("280.00", data.getString("numberField_lwk4dwfe"));
        // 308.00 equals 280 × 1.1.
        assertEquals("308.00", data.getString("numberField_lr383i48"));
        JSONObject regular = data.getJSONArray("tableField_lr383i4g").getJSONObject(0);
        // Expected values for the C1 row: 220 = 110 × 2 printed with eight decimals, 121.00 = 110
        // × 1.1, 242.00 = 121 × 2 and 100.00 = 110 / 1.1. The label is built from the region, the
        // price without decimals and the price type.
        assertEquals(List.of("110.0", "220.00000000", "121.00", "242.00", "100.00", "东区 ￥110 常规"), List.of(regular.getString("numberField_ludokwa6"),
                regular.getString("numberField_lxd0y351"), regular.getString("numberField_lrzu5n7d"), regular.getString("numberField_ludokwa9"),
                regular.getString("numberField_lv1qokdj"), regular.getString("selectField_lv4tq48o")));
        // C2 takes its only record's price, 20.
        assertEquals("20.0", data.getJSONArray("tableField_lr383i4g").getJSONObject(1).getString("numberField_ludokwa6"));
    }

    /**
     * Source rows U1 and U2 become separate aging records keyed by textField_m5297e3q. U1 has a
     * second date and a material association; U2 has neither. U2 must therefore carry the
     * main-form customer but no textField_m25j5gyh or textField_m5aes96o, so values set for U1 do
     * not carry over to the next row.
     */
    @Test
    void syncAgingScheduleTypeZeroStartsEachRowFromTheMainFieldsAlone() throws Exception {
        LocalDate first = LocalDate.now().minusMonths(2).withDayOfMonth(1);
        seed(AGING_SOURCE, map("selectField_lvc9x4vn", "大业主", "textField_lvdosccc", "客户A", "tableField_lvc9x4vt", List.of(
                map("dateField_lw5uybgq", ms(first), "numberField_lvd8pp2y", 500, "numberField_lvg084lb", 500, "textField_lvdojfup", "U1",
                        "dateField_m0f55roc", ms(first.plusDays(5)), "associationFormField_lvynhq7p_id", JSON.toJSONString(JSON.toJSONString(List.of(map("title", "物料A"))))),
                map("dateField_lw5uybgq", ms(first), "numberField_lvd8pp2y", 300, "textField_lvdojfup", "U2"))));

        mvc.perform(post("/yidaservice/syncAgingSchedule").contentType(MediaType.APPLICATION_JSON).content("{\"type\":\"0\"}"));

        Map<String, JSONObject> rows = records(AGING).stream().collect(Collectors.toMap(r -> r.getString("textField_m5297e3q"), r -> r));
        // first is day 1, so five days later stays in the same month and substring(0, 7) gives its
        // yyyy-MM.
        assertEquals(List.of(first.plusDays(5).toString().substring(0, 7), "物料A"), List.of(rows.get("U1").getString("textField_m25j5gyh"), rows.get("U1").getString("textField_m5aes96o")));
        assertEquals(List.of("客户A", false, false), List.of(rows.get("U2").getString("textField_lvdosccc"),
                rows.get("U2").containsKey("textField_m25j5gyh"), rows.get("U2").containsKey("textField_m5aes96o")));
    }

    /**
     * Running type 0 twice must update records rather than duplicate them. Only two records
     * result, and U3, the row without a date, yields none. Remaining amounts are 1000 − 400 = 600
     * with "否" for U1, and 500 − 500 = 0 with "是" for U2.
     */
    @Test
    void syncAgingScheduleTypeZeroUpsertsRemainingAmounts() throws Exception {
        LocalDate first = LocalDate.now().minusMonths(2).withDayOfMonth(1);
        seed(AGING_SOURCE, map("selectField_lvc9x4vn", "大业主", "textField_lvdosccc", "客户A", "selectField_lvc9x4vo", "公司A",
                "selectField_lvdojfui", "客户A", "selectField_lvituew9", "正常", "tableField_lvc9x4vt", List.of(
                        map("dateField_lw5uybgq", ms(first), "numberField_lvd8pp2y", 1000, "numberField_lvg084lb", 400, "textField_lvdojfup", "U1", "textField_lvd8pp2t", "保洁"),
                        map("dateField_lw5uybgq", ms(first.plusMonths(1)), "numberField_lvd8pp2y", 500, "numberField_lvg084lb", 500, "textField_lvdojfup", "U2"),
                        map("numberField_lvd8pp2y", 70, "textField_lvdojfup", "U3"))));

        for (int i = 0; i < 2; i++) {
            mvc.perform(post("/yidaservice/syncAgingSchedule").contentType(MediaType.APPLICATION_JSON).content("{\"type\":\"0\"}"))
                    .andExpect(jsonPath("$.code").value(200));
        }

        Map<String, JSONObject> rows = records(AGING).stream().collect(Collectors.toMap(r -> r.getString("textField_m5297e3q"), r -> r));
        assertEquals(2, records(AGING).size());
        assertEquals(600, rows.get("U1").getIntValue("numberField_m4qrz685"));
        assertEquals("否", rows.get("U1").getString("radioField_m4qrz687"));
        // textField_m25j5gxv holds the yyyy-MM of the row's date.
        assertEquals(first.toString().substring(0, 7), rows.get("U1").getString("textField_m25j5gxv"));
        // textField_lvd8pp2t from the source row lands in textField_lvdnme0u.
        assertEquals("保洁", rows.get("U1").getString("textField_lvdnme0u"));
        assertEquals(0, rows.get("U2").getIntValue("numberField_m4qrz685"));
        assertEquals("是", rows.get("U2").getString("radioField_m4qrz687"));
        // Main-form fields such as the company are copied onto each row's record.
        assertEquals("公司A", rows.get("U2").getString("selectField_lvc9x4vo"));
    }
}
