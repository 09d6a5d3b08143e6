/*
 * Exercises the project analysis endpoints over lanyun_project_analysis and its copy table. The
 * grouped dashboards take paging, month, range, project and low-margin filters and end their data
 * with a total row. The type 2 sync turns Yida analysis records into table rows. updateAnalysis
 * overwrites one row from one Yida record. Each test empties both tables, inserts rows with row or
 * records with seed, posts JSON, and checks the JSON answer or queries the table.
 */
package com.syvono.lanyun.controller;

import com.alibaba.fastjson.JSON;
import com.syvono.lanyun.JobTest;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AnalysisTest extends JobTest {

    /**
     * The sync test reads its analysis records from this form and afterwards checks one of them
     * for its flag.
     */
    static final String ANALYSIS = "FORM-954C78969A864D95A1BC0CE9F69299E8VI38";
    /**
     * m1 precedes m2, so descending month order puts m2 first. Both values come from today's date
     * and change between runs.
     */
    final long m1 = ms(LocalDate.now().minusMonths(2).withDayOfMonth(1));
    final long m2 = ms(LocalDate.now().minusMonths(1).withDayOfMonth(1));

    @BeforeEach
    void emptyTables() {
        // Both tables are cleared because each dashboard reads one of them, and a leftover row
        // would change its counts.
        jdbc.update("DELETE FROM lanyun_project_analysis");
        jdbc.update("DELETE FROM lanyun_project_analysis_copy1");
    }

    private void row(String table, String project, long month, int income, int grossProfit, int netProfit) {
        // Each row gets format F1, customer system C1 and margins as fractions, e.g. 30 / 100 =
        // 0.3. Zero income stores 0 margins instead of dividing by zero.
        jdbc.update("INSERT INTO " + table + " (project_name, `month`, income, gross_profit, net_profit, gross_margin, net_margin, format, customer_system) VALUES (?, ?, ?, ?, ?, ?, ?, 'F1', 'C1')",
                project, month, income, grossProfit, netProfit, income == 0 ? 0 : grossProfit / (double) income, income == 0 ? 0 : netProfit / (double) income);
    }

    private ResultActions group(String path, Map<String, Object> body) throws Exception {
        // The body is posted as JSON under /yidaservice, and callers chain their jsonPath checks
        // on the returned actions.
        return mvc.perform(post("/yidaservice/" + path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    @Test
    void projectAnalysisGroupPagesMonthsAndAppendsTheTotal() throws Exception {
        // These rows span two months: m1 holds A and B with income 100 + 100 = 200, and m2 holds A
        // alone with income 50.
        row("lanyun_project_analysis", "A", m1, 100, 30, 10);
        row("lanyun_project_analysis", "B", m1, 100, 10, 2);
        row("lanyun_project_analysis", "A", m2, 50, 5, -5);

        // With num 2, the first page holds only the latest month m2 and then the total. The total
        // still covers all 250 of income, with gross margin (30 + 10 + 5) / 250 = 18.00%.
        // totalCount counts months, not rows.
        group("projectAnalysisGroup", map("page", 1, "num", 2))
                .andExpect(jsonPath("$.data.totalCount").value(2))
                .andExpect(jsonPath("$.data.data.length()").value(2))
                .andExpect(jsonPath("$.data.data[0].month").value(String.valueOf(m2)))
                .andExpect(jsonPath("$.data.data[1].month").value("总合计"))
                .andExpect(jsonPath("$.data.data[1].income").value(250))
                .andExpect(jsonPath("$.data.data[1].grossMargin").value("18.00%"))
                .andExpect(jsonPath("$.data.projects.length()").value(2))
                .andExpect(jsonPath("$.data.formats[0].format").value("F1"));
        // Page 2 continues with m1, whose A and B rows are summed to an income of 200.
        group("projectAnalysisGroup", map("page", 2, "num", 2))
                .andExpect(jsonPath("$.data.data[0].month").value(String.valueOf(m1)))
                .andExpect(jsonPath("$.data.data[0].income").value(200));
        // An endDate of m1 drops m2, leaving one month and a total of 200.
        group("projectAnalysisGroup", map("page", 1, "num", 3, "endDate", m1))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.data[1].income").value(200));
    }

    @Test
    void projectAnalysisGroupFiltersOneMonthOrADateRangeAndLowMargins() throws Exception {
        row("lanyun_project_analysis", "A", m1, 100, 30, 10);
        row("lanyun_project_analysis", "B", m1, 100, 10, 2);
        row("lanyun_project_analysis", "A", m2, 50, 5, -5);

        // A single month lists one entry per project, A first at 30 / 100 = 30.00%. A total
        // follows with a null project name and net margin (10 + 2) / 200 = 6.00%.
        group("projectAnalysisGroup", map("page", 1, "num", 11, "month", m1))
                .andExpect(jsonPath("$.data.totalCount").value(2))
                .andExpect(jsonPath("$.data.data.length()").value(3))
                .andExpect(jsonPath("$.data.data[0].grossMargin").value("30.00%"))
                .andExpect(jsonPath("$.data.data[2].projectName").value(nullValue()))
                .andExpect(jsonPath("$.data.data[2].income").value(200))
                .andExpect(jsonPath("$.data.data[2].netMargin").value("6.00%"));
        // The count of 2 covers A's rows in both m1 and m2. So when startDate is given, the open
        // range, not the month m2, decides which months are read.
        group("projectAnalysisGroup", map("page", 1, "num", 11, "month", m2, "startDate", m1, "project_name", "A"))
                .andExpect(jsonPath("$.data.totalCount").value(2));
        // low keeps only the lower-margin project of m1: B at 10% gross and 2% net, not A at 30%
        // and 10%.
        group("projectAnalysisGroup", map("page", 1, "num", 11, "month", m1, "low", 1))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.data[0].projectName").value("B"));
    }

    @Test
    void testProjectAnalysisGroupReadsTheCopyTable() throws Exception {
        // The copy-table row must appear and the 999 row of the main table must not, which shows
        // which table the test endpoint reads.
        row("lanyun_project_analysis_copy1", "A", m1, 100, 30, 10);
        row("lanyun_project_analysis", "B", m1, 999, 0, 0);

        group("testProjectAnalysisGroup", map("page", 1, "num", 11, "month", m1))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.data[0].projectName").value("A"))
                .andExpect(jsonPath("$.data.data[1].income").value(100));
    }

    @ParameterizedTest
    @CsvSource({"projectAnalysisGroup, lanyun_project_analysis", "testProjectAnalysisGroup, lanyun_project_analysis_copy1"})
    void eachDashboardAnswersAnEmptyTableAndAppliesBothBoundsPerMonth(String path, String table) throws Exception {
        // An empty table still answers with the total row alone and a totalCount of 0.
        group(path, map("page", 1, "num", 11))
                .andExpect(jsonPath("$.data.totalCount").value(0))
                .andExpect(jsonPath("$.data.data.length()").value(1))
                .andExpect(jsonPath("$.data.data[0].month").value("总合计"));

        row(table, "A", m1, 100, 30, 10);
        row(table, "A", m2, 50, 5, -5);

        // Equal start and end bounds keep m1 only, so the total equals m1's income of 100.
        group(path, map("page", 1, "num", 11, "startDate", m1, "endDate", m1))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.data[0].month").value(String.valueOf(m1)))
                .andExpect(jsonPath("$.data.data[1].income").value(100));
    }

    @Test
    void syncAgingScheduleTypeTwoReplacesTheMonthWithMarginsAndBands() throws Exception {
        // OLD shares month m1 with the synced records and must vanish. KEEP lies in m2 and must
        // survive.
        row("lanyun_project_analysis", "OLD", m1, 1, 1, 1);
        row("lanyun_project_analysis", "KEEP", m2, 1, 1, 1);
        // Expected results per record. A: 50 / 200 = 0.25 and 20 / 200 = 0.1, giving 盈利. B: zero
        // income gives margins 0 and 净利较低. C: net −10 gives 亏损. D: 5 / 100 = 0.05 gives 净利较低. E:
        // without textField_1yw4mx4, it keeps a null profit_loss.
        String profit = seed(ANALYSIS, analysis("A", 200, 50, 20, "x"));
        seed(ANALYSIS, analysis("B", 0, 10, 5, "x"));
        seed(ANALYSIS, analysis("C", 100, 10, -10, "x"));
        seed(ANALYSIS, analysis("D", 100, 10, 5, "x"));
        seed(ANALYSIS, analysis("E", 100, 10, 50, null));
        // This record is flagged 是 and must be skipped, so SYNCED never reaches the table.
        seed(ANALYSIS, map("radioField_m0dkcxod", "是", "textField_dliiyul", "SYNCED", "dateField_lcwv382", m1));

        group("syncAgingSchedule", map("type", "2")).andExpect(jsonPath("$.code").value(200));

        // Adding 0 yields numeric results, which are then read as Number and compared as doubles.
        // Ordering by name fixes the sequence asserted below.
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT project_name, gross_margin + 0 gross_margin, net_margin + 0 net_margin, profit_loss FROM lanyun_project_analysis ORDER BY project_name");
        assertEquals(List.of("A", "B", "C", "D", "E", "KEEP"), rows.stream().map(r -> r.get("project_name")).collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of(0.25, 0.1, "盈利"), List.of(((Number) rows.get(0).get("gross_margin")).doubleValue(), ((Number) rows.get(0).get("net_margin")).doubleValue(), rows.get(0).get("profit_loss")));
        assertEquals(List.of(0.0, 0.0, "净利较低"), List.of(((Number) rows.get(1).get("gross_margin")).doubleValue(), ((Number) rows.get(1).get("net_margin")).doubleValue(), rows.get(1).get("profit_loss")));
        assertEquals("亏损", rows.get(2).get("profit_loss"));
        assertEquals("净利较低", rows.get(3).get("profit_loss"));
        assertEquals(null, rows.get(4).get("profit_loss"));
        // After the sync, A's source record carries 是, the same flag that kept the SYNCED record
        // out of the table.
        assertEquals("是", instance(ANALYSIS, profit).getJSONObject("formData").getString("radioField_m0dkcxod"));
    }

    @Test
    void updateAnalysisStoresEmptyFieldsAsNull() throws Exception {
        row("lanyun_project_analysis", "A", m1, 100, 30, 10);
        // other_cost and notes get values first, so the update has something to clear.
        jdbc.update("UPDATE lanyun_project_analysis SET other_cost = 5, notes = 'old'");
        // The record supplies only project, month and income, and the other columns must be
        // cleared rather than left as they were.
        String id = seed("FORM-ANALYSIS-FLOW", map("textField_dliiyul", "A", "dateField_lcwv382", m1, "numberField_zjdki9k", 300));

        mvc.perform(post("/yidaservice/updateAnalysis").contentType(MediaType.APPLICATION_JSON).content("{\"formInstId\":\"" + id + "\"}"))
                .andExpect(status().isOk());

        // getInt reads income as 300, while getObject shows null for the two fields the record
        // lacked.
        assertEquals(Arrays.asList(300, null, null), jdbc.queryForObject("SELECT income, other_cost, notes FROM lanyun_project_analysis",
                (rs, i) -> Arrays.asList(rs.getInt("income"), rs.getObject("other_cost"), rs.getObject("notes"))));
    }

    /**
     * Builds an unflagged (否) record for month m1. textField_1yw4mx4 is added only when profitLoss
     * is non-null, so null leaves the field absent.
     */
    private Map<String, Object> analysis(String project, int income, int grossProfit, int netProfit, String profitLoss) {
        Map<String, Object> data = map("radioField_m0dkcxod", "否", "textField_dliiyul", project, "dateField_lcwv382", m1,
                "numberField_zjdki9k", income, "numberField_lz6mt3xq", grossProfit, "numberField_lz6mt3xr", netProfit);
        if (profitLoss != null) {
            data.put("textField_1yw4mx4", profitLoss);
        }
        return data;
    }

    @Test
    void updateAnalysisOverwritesTheRowOfTheProjectAndMonth() throws Exception {
        // Two rows of A in different months check that the update matches on month as well as
        // project.
        row("lanyun_project_analysis", "A", m1, 100, 30, 10);
        row("lanyun_project_analysis", "A", m2, 100, 30, 10);
        Map<String, Object> data = map("textField_dliiyul", "A", "dateField_lcwv382", m1, "dateField_ji5yfvf", "2026-01-01");
        // Every text field gets t and every number field 7, so that all mapped columns are
        // written. Income is then set to 300 to tell it apart.
        for (String field : List.of("textField_bheotm5", "textField_pa6o780", "textField_tpb3m2f", "textField_2adicsn", "textField_1yw4mx4", "textField_h2qx5nz", "textField_35paoph")) {
            data.put(field, "t");
        }
        for (String field : List.of("numberField_5wyyb42", "numberField_c4acnrg", "numberField_zjdki9k", "numberField_hg6jznm", "numberField_7ga9c5w", "numberField_c3cqsfv",
                "numberField_avaexyf", "numberField_gub2ul5", "numberField_hqiac12", "numberField_lz6mt3xq", "numberField_lz9n3fm9", "numberField_ln701sy",
                "numberField_fmhzxdr", "numberField_lz6mt3xr", "numberField_lz9n3fma")) {
            data.put(field, 7);
        }
        data.put("numberField_zjdki9k", 300);
        String id = seed("FORM-ANALYSIS-FLOW", data);

        mvc.perform(post("/yidaservice/updateAnalysis").contentType(MediaType.APPLICATION_JSON).content("{\"formInstId\":\"" + id + "\"}"))
                .andExpect(status().isOk());

        // Ordered by month, only the m1 row changes to 300, while the m2 row keeps 100.
        assertEquals(List.of(300, 100), jdbc.queryForList("SELECT income FROM lanyun_project_analysis ORDER BY `month`", Integer.class));
        // notes takes one of the t values, which shows that text fields reach the row.
        assertEquals("t", jdbc.queryForObject("SELECT notes FROM lanyun_project_analysis WHERE `month` = ?", String.class, m1));
    }
}
