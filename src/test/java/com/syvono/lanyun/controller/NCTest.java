/*
 * Tests the NC pulls, which sum the previous month's ledger entries into Yida forms. It also tests
 * testNC, which combines the ledger with Yida project, date and flag records into
 * lanyun_project_analysis_copy1. Each test opens its own JdbcTemplate on the NC database,
 * truncates the ledger and lookup tables, adds two account books and one subject, and clears the
 * copy table. Tests then insert entries with ledger, seed forms, post the endpoint and read the
 * forms or the table back. Two tests pin LocalDate.now through Mockito to fix which month counts
 * as the last.
 */
package com.syvono.lanyun.controller;

import com.alibaba.fastjson.JSONObject;
import com.syvono.lanyun.JobTest;
import com.syvono.lanyun.entity.SqlServerBean;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The NC pulls against the NC stand-in database.
 */
class NCTest extends JobTest {

    @Autowired
    SqlServerBean sqlServer;

    JdbcTemplate nc;
    /**
     * This is the month each pull is expected to fill: the one before today.
     */
    final LocalDate last = LocalDate.now().minusMonths(1);

    @BeforeEach
    void emptyLedger() {
        // The template is built per test from the bound settings because the NC database is
        // separate from the autowired jdbc.
        nc = new JdbcTemplate(new DriverManagerDataSource(sqlServer.getUrl(), sqlServer.getUsername(), sqlServer.getPassword()));
        nc.execute("TRUNCATE gl_detail, bd_accasoa, bd_account, org_accountingbook, gl_docfree1, org_dept, bd_project");
        // B1 entries count in the sums, while the B9 entry of 1000 never does, so the book decides
        // which entries are read.
        nc.update("INSERT INTO org_accountingbook VALUES ('B1', 'A01-0004', '一号账簿'), ('B9', 'Z99-0004', '外部账簿')");
        // Subject AS1 is named 科目一, the text that two of the pulls copy into their record.
        nc.update("INSERT INTO bd_accasoa VALUES ('AS1', 'AC1', '科目一', '科目一')");
        jdbc.update("DELETE FROM lanyun_project_analysis_copy1");
    }

    private void ledger(String book, String account, LocalDate month, int credit, int debit) {
        // The year is written as text and the month zero-padded, e.g. March gives "03". Every row
        // uses AS1 and ASS1 as its second and fourth values.
        nc.update("INSERT INTO gl_detail VALUES (?, 'AS1', ?, 'ASS1', ?, ?, ?, ?, 0, 'N', 0, 0, 'N')",
                book, account, String.valueOf(month.getYear()), String.format("%02d", month.getMonthValue()), credit, debit);
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "testOne, 50010101, FORM-D7FAD41DA72041ED96431F4219F082B7DTNH, textField_m0dkzhwv, 科目一",
            "testTwo, 500114, FORM-EC67BCB875264EE9AE25C9D663568CAFCYU6, textField_m0dkzhwv, 科目一",
            "testThree, 500115, FORM-87BF51F1E54D4D73A987939613D07BD5ZZE9, textField_m0eudqp0, 大业主项目ID",
            "testFour, 66020301, FORM-5654B7C22E7546E9BBE7B4EF46DE08BAXZXU, textField_m0eudqp0, 部门"})
    void eachPullReplacesLastMonthsRecordsWithTheLedgerSums(String path, String account, String form, String field, String value) throws Exception {
        // Only the first two entries match book, account and month, so the expected sum is 100 +
        // 50 = 150. The B9 entry, the earlier-month entry and the other-account entry must be left
        // out.
        ledger("B1", account, last, 100, 0);
        ledger("B1", account, last, 50, 0);
        ledger("B9", account, last, 1000, 0);
        ledger("B1", account, last.minusMonths(1), 7, 0);
        ledger("B1", "999999", last, 3, 0);
        // The key is the first seven characters of the ISO date, i.e. year and month.
        String key = last.toString().substring(0, 7);
        // The target month's record holds 1 and must be replaced, while the other month's record
        // must stay as it is.
        seed(form, map("textField_m0dkzhwo", key, "numberField_m0dkzhx1", 1));
        seed(form, map("textField_m0dkzhwo", "2000-01", "numberField_m0dkzhx1", 2));

        mvc.perform(post("/yidaservice/" + path)).andExpect(status().isOk());

        // toMap throws on duplicate keys, so this also proves that a single record remains for the
        // month.
        Map<String, JSONObject> records = records(form).stream().collect(Collectors.toMap(r -> r.getString("textField_m0dkzhwo"), r -> r));
        assertEquals(List.of("2000-01", key), records.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of(150, value), List.of(records.get(key).getIntValue("numberField_m0dkzhx1"), records.get(key).getString(field)));
    }

    @Test
    void aPullTargetsTheMonthBeforeItsOwnRun() throws Exception {
        LocalDate now = LocalDate.now();
        LocalDate later = now.plusMonths(1);
        ledger("B1", "50010101", now, 40, 0);
        // CALLS_REAL_METHODS keeps every other LocalDate method real. The static mock applies only
        // to the test thread, on which MockMvc runs the request, and it ends when the try block
        // closes.
        try (MockedStatic<LocalDate> clock = Mockito.mockStatic(LocalDate.class, Mockito.CALLS_REAL_METHODS)) {
            clock.when(LocalDate::now).thenReturn(later);
            mvc.perform(post("/yidaservice/testOne")).andExpect(status().isOk());
        }

        List<JSONObject> records = records("FORM-D7FAD41DA72041ED96431F4219F082B7DTNH");
        assertEquals(1, records.size());
        // With the clock a month ahead, the pull reads the actual current month, where the entry
        // of 40 lies.
        assertEquals(now.toString().substring(0, 7), records.get(0).getString("textField_m0dkzhwo"));
    }

    @Test
    void testNCWritesTheProjectOperatingAnalysis() throws Exception {
        String month = last.toString().substring(0, 7);
        // These rows link the ledger entry through ASS1 to department D1 and to project PJ1, whose
        // code is P1.
        nc.update("INSERT INTO bd_account VALUES ('AC1', '50010101')");
        nc.update("INSERT INTO gl_docfree1 VALUES ('ASS1', 'D1', 'PJ1')");
        nc.update("INSERT INTO org_dept VALUES ('D1', 'D01', '一部')");
        nc.update("INSERT INTO bd_project VALUES ('PJ1', 'P1', '一号')");
        // The 30000 in ledger's last amount matches person_cost and cost_sum of 3.0, one
        // ten-thousandth of it.
        ledger("B1", "50010101", last, 0, 30000);
        // Only the first table row counts: the second lacks numberField_lryopn7o, and the third
        // lies in another month, so the total stays 106000.
        seed("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC", map("textField_ltxrn8h1", "P1", "textField_lrr3rg6i", "一号", "selectField_lrn2oy4a", "进行中",
                "tableField_lrru2tnq", List.of(map("textField_luh0k82j", month, "numberField_lrru2to2", 0, "numberField_lryopn7o", 106000),
                        map("textField_luh0k82j", month, "numberField_lrru2to2", 0),
                        map("textField_luh0k82j", "2000-01", "numberField_lrru2to2", 0, "numberField_lryopn7o", 999))));
        seed("FORM-7E47DA25341647ED9B17F3BC728AC3F7XRSZ", map("textField_lrnc4owh", "P1", "dateField_lr3cqz3x", ms(last), "dateField_lr3cqz3y", ms(last)));
        // Two records flagged 是 and one flagged 否 for 一号 match a person value of 2.0.
        seed("FORM-B8997C89645241F996FB7A53AAC393B08R96", map("radioField_m1zuxqf0", "是", "textField_lxmxtgkp", "一号"));
        seed("FORM-B8997C89645241F996FB7A53AAC393B08R96", map("radioField_m1zuxqf0", "是", "textField_lxmxtgkp", "一号"));
        seed("FORM-B8997C89645241F996FB7A53AAC393B08R96", map("radioField_m1zuxqf0", "否", "textField_lxmxtgkp", "一号"));

        mvc.perform(post("/yidaservice/testNC")).andExpect(status().isOk());

        Map<String, Object> row = jdbc.queryForMap("SELECT project_code, monthString, income + 0 income, person + 0 person, person_cost + 0 person_cost, cost_sum + 0 cost_sum, "
                + "gross_profit + 0 gross_profit, gross_margin + 0 gross_margin, `sum` + 0 total, profit_loss FROM lanyun_project_analysis_copy1");
        // The values fit 106000 read as 10.6 in ten-thousands. Income is 10.6 / 1.06 = 10.0, gross
        // profit is 10.6 − 3.0 = 7.6, and gross margin is 7.6 / 10.6 ≈ 0.716981.
        assertEquals(List.of("P1", month, 10.0, 2.0, 3.0, 3.0, 7.6, 0.716981, 106000.0, "盈利"), List.of(row.get("project_code"), row.get("monthString"),
                num(row, "income"), num(row, "person"), num(row, "person_cost"), num(row, "cost_sum"), num(row, "gross_profit"), num(row, "gross_margin"), num(row, "total"), row.get("profit_loss")));
    }

    @Test
    void testNCTakesTheManagementCostOfLastMonth() throws Exception {
        // Entries of 660301 are expected as overhead, and 600101 carries the 106000 entry inserted
        // below.
        nc.update("INSERT INTO bd_account VALUES ('AC1', '660301'), ('AC2', '600101')");
        nc.update("INSERT INTO bd_accasoa VALUES ('AS2', 'AC2', '科目二', '科目二')");
        nc.update("INSERT INTO gl_docfree1 VALUES ('ASS1', 'D1', 'PJ1')");
        nc.update("INSERT INTO bd_project VALUES ('PJ1', 'P1', '一号')");
        nc.update("INSERT INTO gl_detail VALUES ('B1', 'AS2', '600101', 'ASS1', '2026', '11', 0, 106000, 0, 'N', 0, 0, 'N')");
        // Only the 1000 entry lies in the month before the mocked day, so overhead is 1000 / 10000
        // = 0.1. The 500 entry, two months back, is ignored.
        ledger("B1", "660301", LocalDate.of(2026, 11, 1), 0, 1000);
        ledger("B1", "660301", LocalDate.of(2026, 10, 1), 0, 500);
        seed("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC", map("textField_ltxrn8h1", "P1", "textField_lrr3rg6i", "一号",
                "tableField_lrru2tnq", List.of(map("textField_luh0k82j", "2026-11", "numberField_lrru2to2", 0, "numberField_lryopn7o", 106000))));
        LocalDate december = LocalDate.of(2026, 12, 15);
        try (MockedStatic<LocalDate> clock = Mockito.mockStatic(LocalDate.class, Mockito.CALLS_REAL_METHODS)) {
            clock.when(LocalDate::now).thenReturn(december);
            mvc.perform(post("/yidaservice/testNC")).andExpect(status().isOk());
        }

        Map<String, Object> row = jdbc.queryForMap("SELECT overhead + 0 overhead, net_profit + 0 net_profit FROM lanyun_project_analysis_copy1");
        // A net profit of 10.5 matches 10.6 less the overhead of 0.1, since no person cost is set
        // up here.
        assertEquals(List.of(0.1, 10.5), List.of(num(row, "overhead"), num(row, "net_profit")));
    }

    private static double num(Map<String, Object> row, String column) {
        // Reading through Number lets the assertions compare doubles whatever numeric type the
        // driver returns.
        return ((Number) row.get(column)).doubleValue();
    }
}
