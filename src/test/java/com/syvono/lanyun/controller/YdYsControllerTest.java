/*
 * Checks the budget import at /yd/saveYsDataByFile and the scheduled BudgetUploadTask against a
 * small workbook served by a local HttpServer. Before each test, serveSheet writes the sheet into
 * memory and publishes it on a free port; stopServer shuts it down afterwards, so url is only
 * valid inside one test. assertDepartmentBudget and assertProjectBudget check the two import
 * outcomes. The task test reuses both to show that one waiting record drives both imports.
 */
package com.syvono.lanyun.controller;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.syvono.lanyun.JobTest;
import com.syvono.lanyun.schedule.BudgetUploadTask;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Budget imports of a sheet served over HTTP: three header rows, then code, name, type and twelve months.
 */
class YdYsControllerTest extends JobTest {

    static final String BUDGET = "FORM-DCBC92CE004244569BC22A759FB7D2853GEA";
    static final String PROJECT = "FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC";
    /**
     * Current year as text; expected month keys are built from it, so they match whichever year
     * the suite runs in.
     */
    final String year = String.valueOf(LocalDate.now().getYear());
    /**
     * Created fresh in serveSheet for every test and stopped in stopServer.
     */
    HttpServer server;
    String url;

    @BeforeEach
    void serveSheet() throws Exception {
        // The data rows exercise the parser with a thousands separator ("1,000"), a dash, a zero,
        // an empty cell and a row with an empty code.
        List<List<Object>> rows = new ArrayList<>();
        rows.add(List.of("预算表"));
        rows.add(List.of("科目编码", "科目名称", "类型", "一月", "二月"));
        rows.add(List.of("元"));
        rows.add(row("6001", "收入-服务-保洁", "收入", "1,000", "-"));
        rows.add(row("5001", "成本-人工", "人工成本", "200", "300"));
        rows.add(row("5002", "成本-材料", "材料费", "100", "0"));
        rows.add(row("", "杂项", "其他", "5", ""));
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        EasyExcel.write(sheet).sheet("预算").doWrite(rows);
        // Port 0 lets the system pick a free port; url reads the real one back after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/budget.xlsx", exchange -> {
            // The declared length is the exact byte count of the sheet, so the client receives a
            // fixed-length body.
            exchange.sendResponseHeaders(200, sheet.size());
            exchange.getResponseBody().write(sheet.toByteArray());
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/budget.xlsx";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Pads each row to fifteen cells, three leading columns plus twelve months: the five given
     * values are followed by ten blanks for months three to twelve.
     */
    private static List<Object> row(String code, String name, String type, String january, String february) {
        List<Object> row = new ArrayList<>(Arrays.asList(code, name, type, january, february));
        for (int i = 2; i < 12; i++) {
            row.add("");
        }
        return row;
    }

    private ResultActions importSheet(Map<String, Object> param) throws Exception {
        return mvc.perform(post("/yd/saveYsDataByFile").contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(param)));
    }

    /**
     * Epoch milliseconds, as a string, of midnight on the first of the month in the current year
     * at UTC+8; project rows are seeded and compared in this form.
     */
    private static String month(int month) {
        return String.valueOf(LocalDate.of(LocalDate.now().getYear(), month, 1).atStartOfDay().toInstant(ZoneOffset.of("+8")).toEpochMilli());
    }

    @Test
    void saveYsDataByFileWritesMonthlyYearlyAndTotalBudgets() throws Exception {
        String budget = seed(BUDGET, map("selectField_m5f4hrlq", "导入中"));

        importSheet(map("url", url, "type", "部门A", "yearStr", year, "year", "1764518400000", "importType", "部门", "formInstanceId", budget))
                .andExpect(jsonPath("$.code").value(200));

        assertDepartmentBudget(budget);
    }

    /**
     * Monthly entries exist only for real numbers: 6001 has no February, since its cell is "-",
     * while 5002 keeps its February "0", and the empty-code row is ignored. Yearly totals are
     * 1000, 200 + 300 = 500 and 100, and the single overall total is 1000 + 500 + 100 = 1600. The
     * budget record ends with "导入成功" and counters 3, 5 and 5, matching three yearly and five
     * monthly entries.
     */
    private void assertDepartmentBudget(String budget) throws Exception {
        Map<String, String> months = records("FORM-9009F2638CD44FED8FF3065B44C78433WH6V").stream()
                .collect(Collectors.toMap(r -> r.getString("textField_lrni7snh") + "@" + r.getString("textField_lw7sg8hq"), r -> r.getString("numberField_lozfr2gg")));
        assertEquals(Map.of("6001@" + year + "-01", "1000", "5001@" + year + "-01", "200", "5001@" + year + "-02", "300",
                "5002@" + year + "-01", "100", "5002@" + year + "-02", "0"), months);
        Map<String, String> years = records("FORM-59B17AE6684D4ADBB550671CA20A3562V5C8").stream()
                .collect(Collectors.toMap(r -> r.getString("textField_lrni7snh"), r -> r.getString("numberField_kuv80spl")));
        assertEquals(Map.of("6001", "1000", "5001", "500", "5002", "100"), years);
        assertEquals("收入", records("FORM-59B17AE6684D4ADBB550671CA20A3562V5C8").get(0).getString("selectField_lw7rawmr"));
        assertEquals(List.of("1600"), records("FORM-E0894D05F7124ABE9A633A4580EBBEDEJIJL").stream().map(r -> r.getString("numberField_kuv80spl")).collect(Collectors.toList()));
        JSONObject state = instance(BUDGET, budget).getJSONObject("formData");
        assertEquals(List.of("导入成功", 3, 5, 5), List.of(state.getString("selectField_m5f4hrlq"), state.getIntValue("numberField_m5g2gy0t"),
                state.getIntValue("numberField_m5g2gy0u"), state.getIntValue("numberField_m5g2gy0v")));
    }

    /**
     * The project already has a January row with numberField_ludujw4f 40 and an extra field
     * "keep". The import must merge into that row, keep the extra field, and append a February
     * row.
     */
    @Test
    void saveYsDataByFileMergesProjectMonthsAndRisk() throws Exception {
        String project = seed(PROJECT, map("textField_ltxrn8h1", "XM-1", "tableField_lrru2tnq", List.of(
                map("dateField_lrru2tnr", month(1), "numberField_ludujw4f", 40, "numberField_ludujw4i", 0, "textField_note", "keep"))));

        importSheet(map("url", url, "type", "XM-1", "yearStr", year, "year", "x", "importType", "项目点", "formInstanceId", "unused"))
                .andExpect(jsonPath("$.code").value(200));

        assertProjectBudget(project);
    }

    /**
     * January figures fit 1060.00 = 1000 × 1.06, 113.00 = 100 × 1.13 and 318.00 = 200 + 113 + 5.
     * They also fit 73.00 = 113 − 40, with the 40 taken from the seeded row; the 5 comes from the
     * row with an empty code. February is created with its date, its yyyy-MM text and 300 for
     * 5001, and 300.00 = 300 + 0 + 0.
     */
    private void assertProjectBudget(String project) throws Exception {
        List<Object> table = instance(PROJECT, project).getJSONObject("formData").getJSONArray("tableField_lrru2tnq");
        assertEquals(2, table.size());
        JSONObject january = (JSONObject) table.get(0);
        assertEquals(List.of("1060.00", "200", "113.00", "5", "0", "73.00", "0", "318.00", "keep"), List.of(january.getString("numberField_lrru2tns"),
                january.getString("numberField_lrru2tnt"), january.getString("numberField_lrru2tnu"), january.getString("numberField_lrru2tnx"),
                january.getString("numberField_lrru2tnw"), january.getString("numberField_lrru2tnv"), january.getString("numberField_ludre3z5"),
                january.getString("numberField_lrru2tny"), january.getString("textField_note")));
        JSONObject february = (JSONObject) table.get(1);
        assertEquals(List.of(month(2), year + "-02", "300", "0.00", "0", "300.00"), List.of(february.getString("dateField_lrru2tnr"), february.getString("textField_luh0k82j"),
                february.getString("numberField_lrru2tnt"), february.getString("numberField_lrru2tnv"), february.getString("numberField_ludujw4f"),
                february.getString("numberField_lrru2tny")));
    }

    /**
     * A blank year fails before anything is written: MockMvc rethrows the failure, its cause names
     * the missing key after a colon, and no monthly record exists afterwards.
     */
    @Test
    void saveYsDataByFileNamesAMissingKey() throws Exception {
        Exception error = assertThrows(Exception.class, () -> importSheet(map("url", url, "type", "部门A", "yearStr", year, "year", " ", "importType", "部门", "formInstanceId", "x")));
        assertTrue(error.getCause().getMessage().endsWith(": year"));
        assertEquals(List.of(), records("FORM-9009F2638CD44FED8FF3065B44C78433WH6V"));
    }

    /**
     * Three records wait on the form. One has a URL path with no handler on the server. One is
     * complete and drives both the department and the project import. One is already marked
     * "导入成功", and the task must not touch it, shown by its modifiedTime staying 0. The failing
     * download marks its record "导入失败", with a message starting "导入出错！".
     */
    @Test
    void budgetUploadTaskImportsWaitingRecordsBothWays() throws Exception {
        String project = seed(PROJECT, map("textField_ltxrn8h1", "XM-1", "tableField_lrru2tnq", List.of(
                map("dateField_lrru2tnr", month(1), "numberField_ludujw4f", 40, "numberField_ludujw4i", 0, "textField_note", "keep"))));
        // Replacing "budget" changes only the path, to one the server never registered, so the
        // download fails.
        String lost = seed(BUDGET, map("selectField_m5f4hrlq", "待导入", "selectField_m4cbvkth", "否", "textField_m4718ynv", url.replace("budget", "lost")));
        String budget = seed(BUDGET, map("selectField_m5f4hrlq", "待导入", "selectField_m4cbvkth", "是", "textField_m4718ynv", url,
                "textField_lw8vg19m", "部门A", "textField_lw7sg8ho", year, "dateField_lvxkipwr", "1764518400000", "textField_lrr3rg6h", "XM-1"));
        String done = seed(BUDGET, map("selectField_m5f4hrlq", "导入成功", "selectField_m4cbvkth", "是", "textField_m4718ynv", url));

        task(BudgetUploadTask.class).importWaitingBudgets();

        assertDepartmentBudget(budget);
        assertProjectBudget(project);
        JSONObject state = instance(BUDGET, budget).getJSONObject("formData");
        assertEquals(List.of("导入成功", "导入完成"), List.of(state.getString("selectField_m5f4hrlr"), state.getString("textField_m5f4hrlw")));
        assertEquals(0, instance(BUDGET, done).getLongValue("modifiedTime"));
        JSONObject failed = instance(BUDGET, lost).getJSONObject("formData");
        assertEquals(List.of("导入失败", "无需处理"), List.of(failed.getString("selectField_m5f4hrlq"), failed.getString("selectField_m5f4hrlr")));
        assertTrue(failed.getString("textField_m5f4hrlv").startsWith("导入出错！"));
    }
}
