/*
 * Copies last month's general-ledger figures from a SQL Server database into records of several
 * low-code forms, and builds a monthly operating analysis per project that it inserts into a MySQL
 * table. Each ledger job first calls deleteMonthDate to remove the target form's records for the
 * period, then runs one SQL query and creates one form record per result row through ydClient.
 * getSupplierPay works per year and reads a stored procedure rather than a query.
 * getProjectOperate runs seven ledger queries, reads project, staff and small-owner data from the
 * forms, combines them into ten running sums per project, and writes one batched insert. The
 * methods share only the injected beans and the date formatter, and each opens and closes its own
 * connections.
 */
package com.syvono.lanyun.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.syvono.lanyun.entity.MySqlBean;
import com.syvono.lanyun.entity.SqlServerBean;
import com.syvono.lanyun.service.NCService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.utils.UtilDateTime;
import com.syvono.utils.UtilMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Each public method is a self-contained job that takes no arguments and
 * returns nothing, and gets its period from the current date.
 */
@Service
public class NCServiceImpl implements NCService {
    private static final Logger log = LoggerFactory.getLogger(NCServiceImpl.class);

    /**
     * Write side of the form service: creates a record per ledger row and, in deleteMonthDate,
     * deletes records by instance id.
     */
    @Autowired
    private YDClient ydClient;

    /**
     * Supplies URL, user and password for every SQL Server connection in this class. Each job
     * opens a fresh connection and closes it in its finally block.
     */
    @Autowired
    private SqlServerBean sqlBean;

    /**
     * Used only by getProjectOperate, whose analysis rows go into a MySQL table.
     */
    @Autowired
    private MySqlBean mySqlBean;

    /**
     * Read side of the form service: queryFormData_all fetches a form's records for a search, and
     * queryDetails fetches one record's subtable rows.
     */
    @Autowired
    private YDService ydService;

    /**
     * Used only by getSupplierPay to render the first day of a year, e.g. "2024-01-01".
     * DateTimeFormatter is immutable, so one instance can serve concurrent calls.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Rebuilds last month's credit totals per ledger account for ten account codes and writes one
     * record per account into the first form. Propagates any failure as a RuntimeException.
     */
    @Override
    public void getNcInfo() {
        // Example: a run on 2025-01-15 gives 2024-12-15, so year is 2024 and month is "12".
        // minusMonths clamps the day (a run on 2024-03-31 gives 2024-02-29), which does not matter
        // because only year and month are used.
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        int year = lastMonth.getYear();
        // Zero padding makes March "03", so the delete key reads "2024-03" and the SQL compares
        // the period against 03.
        String month = String.format("%02d", lastMonth.getMonthValue());

        // The delete runs before the try block. An exception from the form service here reaches
        // the caller directly, without the catch's wrapping and before any connection is opened.
        deleteMonthDate("FORM-D7FAD41DA72041ED96431F4219F082B7DTNH","textField_m0dkzhwo",String.valueOf(year),month);

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            // Loads the SQL Server JDBC driver class. If the driver is not on the classpath, this
            // throws ClassNotFoundException, which the catch below wraps.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

            // One new connection per call, with no pooling in this class. The finally block closes
            // it whether the loop finishes or throws.
            connection = DriverManager.getConnection(sqlBean.getUrl(), sqlBean.getUsername(), sqlBean.getPassword());
            statement = connection.createStatement();

            // Sums creditamount per account id and account name for a single period of a single
            // year. It covers ten account codes and the eight accounting books picked by code
            // through the subquery. Year and month are concatenated as bare literals, e.g.
            // "b.yearv = 2024 ... b.adjustperiod = 12".
            String sql = "SELECT b.adjustperiod AS adjustperiod, b.pk_accasoa AS pk_accasoa, a.name AS accasoa_name, SUM ( b.creditamount ) AS creditamount " +
                    "            FROM gl_detail b JOIN bd_accasoa a ON b.pk_accasoa = a.pk_accasoa WHERE  b.yearv = " + year + "\n " +
                    "AND b.adjustperiod = " + month +
                    "            AND b.accountcode IN ( '50010101', '500102', '500103', '500117', '500114', '500115', '500118', '500119', '500109', '500133' )" +
                    "            AND b.pk_accountingbook IN ( SELECT pk_accountingbook FROM org_accountingbook WHERE code IN ( 'A01-0004', 'A02-0004', 'A03-0004', 'A04-0004', 'A05-0004', 'A06-0004', 'A10-0004', 'A11-0004' ) ) " +
                    "            GROUP BY b.adjustperiod,  b.pk_accasoa, a.name";
            // One row per account that had entries in the period. With no rows the loop never
            // runs, and the form keeps no records for the month once the delete above has run.
            resultSet = statement.executeQuery(sql);

            // Each pass builds a fresh map, so no field values carry over from one created record
            // to the next.
            while (resultSet.next()) {

                Map<String,Object> hashMap = new HashMap<>();

                // The period is read from the row rather than taken from month. The stored key
                // therefore uses whatever text the column holds, e.g. 2024 + "-" + "12" gives
                // "2024-12".
                String period = resultSet.getString("adjustperiod");
                String yearMonth = year + "-" + period;

                // The date field and the text key are built from the same "yyyy-MM" string, so
                // both describe the same month.
                hashMap.put("dateField_m0dkzhwp",UtilDateTime.parse(yearMonth,"yyyy-MM"));
                // The key name must stay the same as the one passed to deleteMonthDate above, or
                // reruns will not find these records.
                hashMap.put("textField_m0dkzhwo",yearMonth);
                // Account id and name are stored as text. The sum is read with getBigDecimal,
                // which keeps the exact decimal value and returns null for an SQL NULL.
                hashMap.put("textField_m0dkzhwu",resultSet.getString("pk_accasoa"));
                hashMap.put("textField_m0dkzhwv",resultSet.getString("accasoa_name"));
                hashMap.put("numberField_m0dkzhx1",resultSet.getBigDecimal("creditamount"));

                // The log lines come before the create call. When an exception stops the loop, the
                // last logged row is therefore the one whose create failed.
                log.info("yearv：" + UtilDateTime.parse(yearMonth,"yyyy-MM"));
                log.info("periodv：" + resultSet.getString("pk_accasoa"));
                log.info("periodv：" + resultSet.getString("accasoa_name"));
                log.info("creditamount：" + resultSet.getBigDecimal("creditamount"));

                // One create call per grouped row. An exception stops the loop; records already
                // created stay, and the catch logs and rethrows.
                ydClient.operateData(YDParam.builder().appType("YOUR_APP_TYPE").systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-D7FAD41DA72041ED96431F4219F082B7DTNH")
                        .formDataJson(JSON.toJSONString(hashMap)).build(), YDConf.FORM_OPERATION.create);

            }
        }catch (Exception e){
            // Catches everything thrown in the try: SQL errors, failures from operateData, and
            // parse errors from UtilDateTime.
            log.info("数据库连接异常" + e.toString());
            e.printStackTrace();
            // The caller learns of the failure; the deleted month stays empty until a later run.
            throw new RuntimeException(e);
        }finally {
            // Closes in the reverse order of opening. The null checks cover early failures; for
            // example, if getConnection throws, all three are still null.
            try{
                if(resultSet!=null) resultSet.close();
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as getNcInfo, limited to accounts 500114 and 500115, and written to a second form.
     */
    @Override
    public void getNcCgInfo() {
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        int year = lastMonth.getYear();
        String month = String.format("%02d", lastMonth.getMonthValue());
        // Clears that form's records whose textField_m0dkzhwo matches last month, e.g. "2024-12",
        // so the creates below replace them.
        deleteMonthDate("FORM-EC67BCB875264EE9AE25C9D663568CAFCYU6","textField_m0dkzhwo",String.valueOf(year),month);
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

            connection = DriverManager.getConnection(sqlBean.getUrl(), sqlBean.getUsername(), sqlBean.getPassword());
            statement = connection.createStatement();

            // The query text is identical to the one in getNcCost; only the target form and the
            // stored fields differ.
            String sql = "SELECT b.adjustperiod AS adjustperiod, b.pk_accasoa AS pk_accasoa,a.name AS accasoa_name, SUM ( b.creditamount ) AS creditamount " +
                    "            FROM gl_detail b JOIN bd_accasoa a ON b.pk_accasoa = a.pk_accasoa WHERE b.yearv = " + year +
                    " AND b.adjustperiod = " + month +
                    "            AND b.accountcode IN ( '500114', '500115' )" +
                    "            AND b.pk_accountingbook IN ( SELECT pk_accountingbook FROM org_accountingbook WHERE code IN ( 'A01-0004', 'A02-0004', 'A03-0004', 'A04-0004', 'A05-0004', 'A06-0004', 'A10-0004', 'A11-0004' ))" +
                    "            GROUP BY b.adjustperiod,  b.pk_accasoa,  a.name";
            // One row per account of the two codes for the period.
            resultSet = statement.executeQuery(sql);

            while (resultSet.next()) {

                Map<String,Object> hashMap = new HashMap<>();

                String period = resultSet.getString("adjustperiod");
                String yearMonth = year + "-" + period;

                // Same field keys as in getNcInfo, in a different form, so the delete key and the
                // stored key stay aligned.
                hashMap.put("dateField_m0dkzhwp",UtilDateTime.parse(yearMonth,"yyyy-MM"));
                hashMap.put("textField_m0dkzhwo",yearMonth);
                hashMap.put("textField_m0dkzhwu",resultSet.getString("pk_accasoa"));
                hashMap.put("textField_m0dkzhwv",resultSet.getString("accasoa_name"));
                hashMap.put("numberField_m0dkzhx1",resultSet.getBigDecimal("creditamount"));

                log.info("yearv：" + UtilDateTime.parse(yearMonth,"yyyy-MM"));
                log.info("periodv：" + resultSet.getString("pk_accasoa"));
                log.info("periodv：" + resultSet.getString("accasoa_name"));
                log.info("creditamount：" + resultSet.getBigDecimal("creditamount"));

                // One create call per row. An exception ends the loop, and the rows already
                // created stay in the form.
                ydClient.operateData(YDParam.builder().appType("YOUR_APP_TYPE").systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-EC67BCB875264EE9AE25C9D663568CAFCYU6")
                        .formDataJson(JSON.toJSONString(hashMap)).build(), YDConf.FORM_OPERATION.create);

            }
        }catch (Exception e){
            // Logs and then rethrows, as in getNcInfo.
            log.info("数据库连接异常" + e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            try{
                if(resultSet!=null) resultSet.close();
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the same query as getNcCgInfo, writes to a third form, and adds two constant text
     * fields to every record.
     */
    @Override
    public void getNcCost() {
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        int year = lastMonth.getYear();
        String month = String.format("%02d", lastMonth.getMonthValue());
        // Deletes the month's records in the third form before reloading them.
        deleteMonthDate("FORM-87BF51F1E54D4D73A987939613D07BD5ZZE9","textField_m0dkzhwo",String.valueOf(year),month);
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

            connection = DriverManager.getConnection(sqlBean.getUrl(), sqlBean.getUsername(), sqlBean.getPassword());
            statement = connection.createStatement();

            // Two account codes, with year and month concatenated as bare literals as in the other
            // single-query jobs.
            String sql = "SELECT b.adjustperiod AS adjustperiod, b.pk_accasoa AS pk_accasoa,a.name AS accasoa_name, SUM ( b.creditamount ) AS creditamount " +
                    "            FROM gl_detail b JOIN bd_accasoa a ON b.pk_accasoa = a.pk_accasoa WHERE b.yearv = " + year +
                    " AND b.adjustperiod = " + month +
                    "            AND b.accountcode IN ( '500114', '500115' )" +
                    "            AND b.pk_accountingbook IN ( SELECT pk_accountingbook FROM org_accountingbook WHERE code IN ( 'A01-0004', 'A02-0004', 'A03-0004', 'A04-0004', 'A05-0004', 'A06-0004', 'A10-0004', 'A11-0004' ))" +
                    "            GROUP BY b.adjustperiod,  b.pk_accasoa,  a.name";
            resultSet = statement.executeQuery(sql);

            while (resultSet.next()) {

                Map<String,Object> hashMap = new HashMap<>();

                String period = resultSet.getString("adjustperiod");
                String yearMonth = year + "-" + period;

                hashMap.put("dateField_m0dkzhwp",UtilDateTime.parse(yearMonth,"yyyy-MM"));
                hashMap.put("textField_m0dkzhwo",yearMonth);
                hashMap.put("textField_m0dkzhwu",resultSet.getString("pk_accasoa"));
                hashMap.put("textField_m0dkzhwv",resultSet.getString("accasoa_name"));
                // These two values are fixed strings, not query results. Every record for every
                // account gets the same text.
                hashMap.put("textField_m0eudqp0","大业主项目ID");
                hashMap.put("textField_m0eudqp2","大业主项目名称");
                hashMap.put("numberField_m0dkzhx1",resultSet.getBigDecimal("creditamount"));

                log.info("yearv：" + UtilDateTime.parse(yearMonth,"yyyy-MM"));
                log.info("periodv：" + resultSet.getString("pk_accasoa"));
                log.info("periodv：" + resultSet.getString("accasoa_name"));
                log.info("creditamount：" + resultSet.getBigDecimal("creditamount"));

                // Creates the record in the third form; a failure stops the loop and goes to the
                // catch.
                ydClient.operateData(YDParam.builder().appType("YOUR_APP_TYPE").systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-87BF51F1E54D4D73A987939613D07BD5ZZE9")
                        .formDataJson(JSON.toJSONString(hashMap)).build(), YDConf.FORM_OPERATION.create);

            }
        }catch (Exception e){
            log.info("数据库连接异常" + e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            try{
                if(resultSet!=null) resultSet.close();
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads credit totals for account codes starting with 6602 plus three listed 6601 codes into a
     * fourth form.
     */
    @Override
    public void getNcCollection() {
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        int year = lastMonth.getYear();
        String month = String.format("%02d", lastMonth.getMonthValue());
        // Deletes that form's records for last month, e.g. "2024-03", before reloading them.
        deleteMonthDate("FORM-5654B7C22E7546E9BBE7B4EF46DE08BAXZXU","textField_m0dkzhwo",String.valueOf(year),month);
        // Prints the padded month, e.g. "03", to standard output.
        System.out.println(month);
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

            connection = DriverManager.getConnection(sqlBean.getUrl(), sqlBean.getUsername(), sqlBean.getPassword());
            statement = connection.createStatement();

            // Here the period is quoted, e.g. "b.adjustperiod = '03'". The LIKE '6602%' clause
            // matches any code beginning with 6602, such as 66020101, in addition to the three
            // explicit 6601 codes.
            String sql = "SELECT b.adjustperiod AS adjustperiod, b.pk_accasoa AS pk_accasoa,a.name AS accasoa_name, SUM ( b.creditamount ) AS creditamount " +
                    "            FROM gl_detail b JOIN bd_accasoa a ON b.pk_accasoa = a.pk_accasoa WHERE b.yearv = " + year +
                    " AND b.adjustperiod = '" + month + "'" +
                    "            AND (b.accountcode like '6602%' OR b.accountcode IN ('660101','660103','660104'))" +
                    "            AND b.pk_accountingbook IN ( SELECT pk_accountingbook FROM org_accountingbook WHERE code IN ( 'A01-0004', 'A02-0004', 'A03-0004', 'A04-0004', 'A05-0004', 'A06-0004', 'A10-0004', 'A11-0004' ))" +
                    "            GROUP BY b.adjustperiod,  b.pk_accasoa,  a.name";
            resultSet = statement.executeQuery(sql);

            while (resultSet.next()) {

                Map<String,Object> hashMap = new HashMap<>();

                String period = resultSet.getString("adjustperiod");
                String yearMonth = year + "-" + period;

                hashMap.put("dateField_m0dkzhwp",UtilDateTime.parse(yearMonth,"yyyy-MM"));
                hashMap.put("textField_m0dkzhwo",yearMonth);
                hashMap.put("textField_m0dkzhwu",resultSet.getString("pk_accasoa"));
                hashMap.put("textField_m0dkzhwv",resultSet.getString("accasoa_name"));
                // A fixed department label, written identically on every record.
                hashMap.put("textField_m0eudqp0","部门");
                hashMap.put("numberField_m0dkzhx1",resultSet.getBigDecimal("creditamount"));

                log.info("yearv：" + UtilDateTime.parse(yearMonth,"yyyy-MM"));
                log.info("periodv：" + resultSet.getString("pk_accasoa"));
                log.info("periodv：" + resultSet.getString("accasoa_name"));
                log.info("creditamount：" + resultSet.getBigDecimal("creditamount"));

                // One create per grouped account row in the fourth form.
                ydClient.operateData(YDParam.builder().appType("YOUR_APP_TYPE").systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-5654B7C22E7546E9BBE7B4EF46DE08BAXZXU")
                        .formDataJson(JSON.toJSONString(hashMap)).build(), YDConf.FORM_OPERATION.create);

            }
        }catch (Exception e){
            log.info("数据库连接异常" + e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            try{
                if(resultSet!=null) resultSet.close();
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the supplier payment form for a whole year: it deletes every record for that year
     * and reloads them from a stored procedure.
     */
    @Override
    public void getSupplierPay() {
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        int year = lastMonth.getYear();
        String month = String.format("%02d", lastMonth.getMonthValue());
        // A null month makes deleteMonthDate search by the year alone. Example: a run on
        // 2025-01-10 gives last month 2024-12, so it deletes records keyed "2024" and reloads from
        // 2024-01-01. From February on, the current year is refreshed instead.
        deleteMonthDate("FORM-09CDC75CDC6048379567EC87ED6CE7B6T8PP","textField_m0g4itw4",String.valueOf(year),null);

        // January 1 of the year derived from last month, formatted with the shared formatter as
        // "yyyy-MM-dd".
        LocalDate firstDayOfYear = LocalDate.of(year, 1, 1);
        String formattedBeginDate = firstDayOfYear.format(formatter);

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

            connection = DriverManager.getConnection(sqlBean.getUrl(), sqlBean.getUsername(), sqlBean.getPassword());
            statement = connection.createStatement();

            // Calls GetAccountDetails with IncrementFlag 0 and the quoted begin date. The loop
            // below reads the columns yearv, SupplierCode, SupplierName, BeginMoney, InvoiceMoney,
            // PayMoney, SumPayMoney and EstimationMoney by name, so the procedure must return them
            // under exactly those names.
            String sql = "EXECUTE GetAccountDetails " +
                    " @IncrementFlag = 0, " +
                    "@BeginDate ='"+ formattedBeginDate +"' " +
                    " ";
            // executeQuery requires the procedure to produce a result set. If it produces none,
            // JDBC throws SQLException, which the catch wraps.
            resultSet = statement.executeQuery(sql);

            // A 1-based row counter used only in the log line below.
            int count = 1;
            while (resultSet.next()) {
                log.info("第{}次",count);
                Map<String,Object> hashMap = new HashMap<>();

                // The year comes from the procedure's row, not from the year variable. It is
                // stored in textField_m0g4itw4, the field that the next run's delete searches on.
                String years = resultSet.getString("yearv");

                // The same year text is parsed with "yyyy" for the date field and stored as plain
                // text in the key field.
                hashMap.put("dateField_lzuyn2l8",UtilDateTime.parse(years,"yyyy"));
                hashMap.put("textField_m0g4itw4",years);
                hashMap.put("textField_m0g4itw6",resultSet.getString("SupplierCode"));
                hashMap.put("textField_m0g4itw5",resultSet.getString("SupplierName"));
                // Five money columns are read as BigDecimal. An SQL NULL becomes null in the map.
                hashMap.put("numberField_m0g4itw7",resultSet.getBigDecimal("BeginMoney"));
                hashMap.put("numberField_m0g4itw8",resultSet.getBigDecimal("InvoiceMoney"));
                hashMap.put("numberField_m0g4itw9",resultSet.getBigDecimal("PayMoney"));
                hashMap.put("numberField_m0g4itwb",resultSet.getBigDecimal("SumPayMoney"));
                hashMap.put("numberField_m0g4itwa",resultSet.getBigDecimal("EstimationMoney"));

                // One record per supplier row. A failure partway leaves the year's earlier rows
                // created and the rest missing.
                ydClient.operateData(YDParam.builder().appType("YOUR_APP_TYPE").systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-09CDC75CDC6048379567EC87ED6CE7B6T8PP")
                        .formDataJson(JSON.toJSONString(hashMap)).build(), YDConf.FORM_OPERATION.create);

                // Incremented after a successful create, so the logged number matches the row
                // position.
                count++;
            }
        }catch (Exception e){
            // Logs and rethrows as a RuntimeException, like the monthly jobs.
            log.info("数据库连接异常" + e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            try{
                if(resultSet!=null) resultSet.close();
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds last month's operating analysis per project. It runs seven ledger queries into
     * in-memory lists, reads the project form with its subtables, the staff form and the
     * small-owner form, then adds the matching figures for each project into ten sums. It binds 31
     * columns per project and inserts all projects in one MySQL batch. Nothing is deleted first,
     * so each run adds another set of rows for the month. Failures are logged and not rethrown.
     */
    @Override
    public void getProjectOperate() {
        // 获取上一个月的年份和月份
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        // Year and month come from last month, as in the other jobs; month is zero-padded, e.g.
        // "02".
        int year = lastMonth.getYear();
        String month = String.format("%02d", lastMonth.getMonthValue());

        // 获取上个月的总天数
        int daysInLastMonth = lastMonth.lengthOfMonth();

        // The month key used for the SQL filters, the subtable filter and the monthString column,
        // e.g. "2024-02". In a leap year daysInLastMonth is 29 for February.
        String yearAndMonth = year + "-" + month;

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        // Opened after the SQL Server connection. If it fails to open, statement is still null and
        // the finally block closes only the SQL Server connection.
        Connection mysqlCon = null;
        // A one-element holder because the statement is assigned after this declaration and then
        // used inside the lambdas below. A lambda can capture only effectively final locals, so a
        // plain reassigned local would not compile there.
        PreparedStatement[] ps = {null};
        try {
            // The MySQL connection relies on its driver being found by DriverManager; only the SQL
            // Server class is loaded explicitly.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

            connection = DriverManager.getConnection(sqlBean.getUrl(), sqlBean.getUsername(), sqlBean.getPassword());
            // Both connections stay open from the first query until the batch has run.
            mysqlCon = DriverManager.getConnection(mySqlBean.getUrl(), mySqlBean.getUsername(), mySqlBean.getPassword());
            // One Statement serves every SQL Server query below. Each executeQuery on it
            // implicitly closes the previous ResultSet, so each list is read completely before the
            // next query runs.
            statement = connection.createStatement();

            //人员费用计算
            String sql = "SELECT\n" +
                    "\tbd_project.project_code xmcode,\n" +
                    "\tbd_project.project_name xmname,\n" +
                    "\tgl_detail.yearv yearv,\n" +
                    "\tgl_detail.adjustperiod monthv,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localdebitamount ELSE 0 END ) JFFS,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localcreditamount ELSE 0 END ) DFFS \n" +
                    "FROM\n" +
                    "\tgl_detail gl_detail\n" +
                    "\tLEFT JOIN gl_docfree1 ON gl_detail.assid = gl_docfree1.assid\n" +
                    "\tLEFT JOIN org_dept ON gl_docfree1.f1 = org_dept.pk_dept\n" +
                    "\tLEFT JOIN bd_project ON gl_docfree1.f10 = bd_project.pk_project\n" +
                    "\tLEFT JOIN org_accountingbook ON gl_detail.pk_accountingbook = org_accountingbook.pk_accountingbook\n" +
                    "\tLEFT JOIN bd_accasoa ON gl_detail.pk_accasoa = bd_accasoa.pk_accasoa\n" +
                    "\tLEFT JOIN bd_account ON bd_accasoa.pk_account = bd_account.pk_account \n" +
                    "WHERE\n" +
                    "\tbd_account.CODE IN ( '50010101', '500103', '500102', '500117' ) \n" +
                    "\tAND gl_detail.yearv = '" + year + "' \n" +
                    "\tAND gl_detail.adjustperiod = '" + month + "' \n" +
                    "\tAND org_accountingbook.CODE IN ( 'A01-0004', 'A02-0004', 'A11-0004', 'A03-0004', 'A06-0004', 'A04-0004', 'A05-0004', 'A10-0004' ) \n" +
                    "\tAND gl_detail.discardflagv <> 'Y' \n" +
                    "\tAND gl_detail.dr = 0 \n" +
                    "\tAND gl_detail.voucherkindv <> 255 \n" +
                    "\tAND gl_detail.tempsaveflag <> 'Y' \n" +
                    "\tAND gl_detail.voucherkindv <> 5 \n" +
                    "\tAND ( gl_docfree1.F1 <> 'NN/A' OR gl_docfree1.F10 <> 'NN/A' ) \n" +
                    "\tAND 1 = 1 \n" +
                    "GROUP BY\n" +
                    "\tgl_detail.yearv,\n" +
                    "\tgl_detail.adjustperiod,\n" +
                    "\tbd_project.project_code,\n" +
                    "\tbd_project.project_name \n" +
                    "ORDER BY\n" +
                    "\txmcode ASC ";

            // Rows come ordered by project code. The matching below scans whole lists, so the
            // order does not affect the results.
            resultSet = statement.executeQuery(sql);

            // Holds xmcode, xmname and person_cost_compute per row. JFFS is kept as a string and
            // parsed with Double.parseDouble during matching; a null becomes 0.0 there.
            List<Map<String, Object>> personCostList = new ArrayList<>();
            while (resultSet.next()) {
                // 创建科目对象
                HashMap<String, Object> personCost = new HashMap<>();

                // 将每列数据添加到科目对象中
                personCost.put("xmcode", resultSet.getString("xmcode"));
                // Rows whose LEFT JOIN found no project have a null xmcode. code.equals(null) is
                // false, so these rows are never added to any project.
                personCost.put("xmname", resultSet.getString("xmname"));
                // Only JFFS, the debit sum, is kept; this feeds sum[1] and the person_cost column.
                personCost.put("person_cost_compute", resultSet.getString("JFFS"));

                personCostList.add(personCost);
            }
            // Logs only the number of grouped rows read.
            log.info("personCostList:{}", personCostList.size());

            // The same query shape for accounts 500114 and 500115. The result feeds sum[2] and the
            // material column.
            sql = "SELECT\n" +
                    "\tbd_project.project_code xmcode,\n" +
                    "\tbd_project.project_name xmname,\n" +
                    "\tgl_detail.yearv yearv,\n" +
                    "\tgl_detail.adjustperiod monthv,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localdebitamount ELSE 0 END ) JFFS,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localcreditamount ELSE 0 END ) DFFS \n" +
                    "FROM\n" +
                    "\tgl_detail gl_detail\n" +
                    "\tLEFT JOIN gl_docfree1 ON gl_detail.assid = gl_docfree1.assid\n" +
                    "\tLEFT JOIN org_dept ON gl_docfree1.f1 = org_dept.pk_dept\n" +
                    "\tLEFT JOIN bd_project ON gl_docfree1.f10 = bd_project.pk_project\n" +
                    "\tLEFT JOIN org_accountingbook ON gl_detail.pk_accountingbook = org_accountingbook.pk_accountingbook\n" +
                    "\tLEFT JOIN bd_accasoa ON gl_detail.pk_accasoa = bd_accasoa.pk_accasoa\n" +
                    "\tLEFT JOIN bd_account ON bd_accasoa.pk_account = bd_account.pk_account \n" +
                    "WHERE\n" +
                    "\tbd_account.CODE IN ( '500114','500115' ) \n" +
                    "\tAND gl_detail.yearv = '" + year + "' \n" +
                    "\tAND gl_detail.adjustperiod = '" + month + "' \n" +
                    "\tAND org_accountingbook.CODE IN ( 'A01-0004', 'A02-0004', 'A11-0004', 'A03-0004', 'A06-0004', 'A04-0004', 'A05-0004', 'A10-0004' ) \n" +
                    "\tAND gl_detail.discardflagv <> 'Y' \n" +
                    "\tAND gl_detail.dr = 0 \n" +
                    "\tAND gl_detail.voucherkindv <> 255 \n" +
                    "\tAND gl_detail.tempsaveflag <> 'Y' \n" +
                    "\tAND gl_detail.voucherkindv <> 5 \n" +
                    "\tAND ( gl_docfree1.F1 <> 'NN/A' OR gl_docfree1.F10 <> 'NN/A' ) \n" +
                    "\tAND 1 = 1 \n" +
                    "GROUP BY\n" +
                    "\tgl_detail.yearv,\n" +
                    "\tgl_detail.adjustperiod,\n" +
                    "\tbd_project.project_code,\n" +
                    "\tbd_project.project_name \n" +
                    "ORDER BY\n" +
                    "\txmcode ASC ";

            // The previous ResultSet is closed by this call, and personCostList is already
            // complete.
            resultSet = statement.executeQuery(sql);

            // Material rows, matched to projects by xmcode in the same way as the person cost
            // rows.
            List<Map<String, Object>> materialList = new ArrayList<>();
            while (resultSet.next()) {
                // 创建科目对象
                HashMap<String, Object> material = new HashMap<>();

                // 将每列数据添加到科目对象中
                material.put("xmcode", resultSet.getString("xmcode"));
                material.put("xmname", resultSet.getString("xmname"));
                // The debit sum as text, parsed during per-project matching.
                material.put("material_compute", resultSet.getString("JFFS"));
                materialList.add(material);
            }
            // Row count only.
            log.info("materialList:{}", materialList.size());



            // Accounts 500118 to 500121. The result feeds sum[9], which goes to folding_repair and
            // is subtracted in the other_cost column.
            sql = "SELECT\n" +
                    "\tbd_project.project_code xmcode,\n" +
                    "\tbd_project.project_name xmname,\n" +
                    "\tgl_detail.yearv yearv,\n" +
                    "\tgl_detail.adjustperiod monthv,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localdebitamount ELSE 0 END ) JFFS,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localcreditamount ELSE 0 END ) DFFS \n" +
                    "FROM\n" +
                    "\tgl_detail gl_detail\n" +
                    "\tLEFT JOIN gl_docfree1 ON gl_detail.assid = gl_docfree1.assid\n" +
                    "\tLEFT JOIN org_dept ON gl_docfree1.f1 = org_dept.pk_dept\n" +
                    "\tLEFT JOIN bd_project ON gl_docfree1.f10 = bd_project.pk_project\n" +
                    "\tLEFT JOIN org_accountingbook ON gl_detail.pk_accountingbook = org_accountingbook.pk_accountingbook\n" +
                    "\tLEFT JOIN bd_accasoa ON gl_detail.pk_accasoa = bd_accasoa.pk_accasoa\n" +
                    "\tLEFT JOIN bd_account ON bd_accasoa.pk_account = bd_account.pk_account \n" +
                    "WHERE\n" +
                    "\tbd_account.CODE IN ( '500118','500119','500120','500121' ) \n" +
                    "\tAND gl_detail.yearv = '" + year + "' \n" +
                    "\tAND gl_detail.adjustperiod = '" + month + "' \n" +
                    "\tAND org_accountingbook.CODE IN ( 'A01-0004', 'A02-0004', 'A11-0004', 'A03-0004', 'A06-0004', 'A04-0004', 'A05-0004', 'A10-0004' ) \n" +
                    "\tAND gl_detail.discardflagv <> 'Y' \n" +
                    "\tAND gl_detail.dr = 0 \n" +
                    "\tAND gl_detail.voucherkindv <> 255 \n" +
                    "\tAND gl_detail.tempsaveflag <> 'Y' \n" +
                    "\tAND gl_detail.voucherkindv <> 5 \n" +
                    "\tAND ( gl_docfree1.F1 <> 'NN/A' OR gl_docfree1.F10 <> 'NN/A' ) \n" +
                    "\tAND 1 = 1 \n" +
                    "GROUP BY\n" +
                    "\tgl_detail.yearv,\n" +
                    "\tgl_detail.adjustperiod,\n" +
                    "\tbd_project.project_code,\n" +
                    "\tbd_project.project_name \n" +
                    "ORDER BY\n" +
                    "\txmcode ASC ";

            // Replaces the material result set with the repair one.
            resultSet = statement.executeQuery(sql);

            // Repair rows keyed by project code, like the two lists before.
            List<Map<String, Object>> repairList = new ArrayList<>();
            while (resultSet.next()) {
                // 创建科目对象
                HashMap<String, Object> repair = new HashMap<>();

                // 将每列数据添加到科目对象中
                repair.put("xmcode", resultSet.getString("xmcode"));
                repair.put("xmname", resultSet.getString("xmname"));
                // The debit sum stored under repair_compute.
                repair.put("repair_compute", resultSet.getString("JFFS"));
                repairList.add(repair);
            }
            log.info("materialList:{}", materialList.size());



            //其他费用（5001）
            sql = "SELECT\n" +
                    "\tA.yearv,\n" +
                    "\tA.monthv,\n" +
                    "\tA.xmcode,\n" +
                    "\tA.xmname,\n" +
                    "\tsum( A.JFFS ) JFFS,\n" +
                    "\tsum( A.DFFS ) DFFS \n" +
                    "FROM\n" +
                    "\t(\n" +
                    "\tSELECT\n" +
                    "\t\tgl_detail.yearv yearv,\n" +
                    "\t\tgl_detail.adjustperiod monthv,\n" +
                    "\t\torg_accountingbook.CODE orgcode,\n" +
                    "\t\torg_accountingbook.NAME orgname,\n" +
                    "\t\tsubstring( bd_account.CODE, 0, 5 ) kmbm,\n" +
                    "\t\tbd_accasoa.dispname,\n" +
                    "\t\torg_dept.CODE bmcode,\n" +
                    "\t\torg_dept.NAME bmname,\n" +
                    "\t\tbd_project.project_code xmcode,\n" +
                    "\t\tbd_project.project_name xmname,\n" +
                    "\t\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localdebitamount ELSE 0 END ) JFFS,\n" +
                    "\t\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localcreditamount ELSE 0 END ) DFFS \n" +
                    "\tFROM\n" +
                    "\t\tgl_detail gl_detail\n" +
                    "\t\tLEFT JOIN gl_docfree1 ON gl_detail.assid = gl_docfree1.assid\n" +
                    "\t\tLEFT JOIN org_dept ON gl_docfree1.f1 = org_dept.pk_dept\n" +
                    "\t\tLEFT JOIN bd_project ON gl_docfree1.f10 = bd_project.pk_project\n" +
                    "\t\tLEFT JOIN org_accountingbook ON gl_detail.pk_accountingbook = org_accountingbook.pk_accountingbook\n" +
                    "\t\tLEFT JOIN bd_accasoa ON gl_detail.pk_accasoa = bd_accasoa.pk_accasoa\n" +
                    "\t\tLEFT JOIN bd_account ON bd_accasoa.pk_account = bd_account.pk_account \n" +
                    "\tWHERE\n" +
                    "\t\tsubstring( bd_account.CODE, 0, 5 ) IN ('5001') \n" +
                    "\t\tAND gl_detail.yearv = '" + year + "' \n" +
                    "\t\tAND gl_detail.adjustperiod = '" + month + "' \n" +
                    "\t\tAND org_accountingbook.CODE IN ( 'A01-0004', 'A02-0004', 'A11-0004', 'A03-0004', 'A06-0004', 'A04-0004', 'A05-0004', 'A10-0004' ) \n" +
                    "\t\tAND gl_detail.discardflagv <> 'Y' \n" +
                    "\t\tAND gl_detail.dr = 0 \n" +
                    "\t\tAND gl_detail.voucherkindv <> 255 \n" +
                    "\t\tAND gl_detail.tempsaveflag <> 'Y' \n" +
                    "\t\tAND gl_detail.voucherkindv <> 5 \n" +
                    "\t\tAND ( gl_docfree1.F1 <> 'NN/A' OR gl_docfree1.F10 <> 'NN/A' ) \n" +
                    "\t\tAND 1 = 1 \n" +
                    "\tGROUP BY\n" +
                    "\t\tgl_detail.pk_accasoa,\n" +
                    "\t\tgl_detail.pk_accountingbook,\n" +
                    "\t\tgl_detail.yearv,\n" +
                    "\t\tgl_detail.adjustperiod,\n" +
                    "\t\torg_dept.CODE,\n" +
                    "\t\torg_dept.NAME,\n" +
                    "\t\torg_accountingbook.CODE,\n" +
                    "\t\torg_accountingbook.NAME,\n" +
                    "\t\tbd_accasoa.dispname,\n" +
                    "\t\tbd_account.CODE,\n" +
                    "\t\tbd_project.project_code,\n" +
                    "\t\tbd_project.project_name \n" +
                    "\t) A \n" +
                    "GROUP BY\n" +
                    "\tA.yearv,\n" +
                    "\tA.monthv,\n" +
                    "\tA.xmcode,\n" +
                    "\tA.xmname \n" +
                    "ORDER BY\n" +
                    "\txmcode ASC";

            // The inner query groups by account, book, department and project, and the outer query
            // re-sums JFFS per year, month and project. In SQL Server, SUBSTRING(code, 0, 5)
            // returns the first four characters, e.g. '50010101' gives '5001'. Every 5001 account
            // is counted here, including the codes in the three lists above, which is why column
            // 11 subtracts them again.
            resultSet = statement.executeQuery(sql);

            // Other costs per project. These feed sum[3], used as cost_sum and in the profit
            // figures.
            List<Map<String, Object>> otherList = new ArrayList<>();
            while (resultSet.next()) {
                // 创建科目对象
                HashMap<String, Object> other = new HashMap<>();

                // 将每列数据添加到科目对象中
                other.put("xmcode", resultSet.getString("xmcode"));
                other.put("xmname", resultSet.getString("xmname"));
                // The re-summed debit total from the outer query, kept as text.
                other.put("other_compute", resultSet.getString("JFFS"));

                otherList.add(other);
            }
            // Row count only.
            log.info("otherList:{}", otherList.size());



            //管理费用（6601，6602，6603）
            sql = "SELECT\n" +
                    "\tsum( A.JFFS ) JFFS,\n" +
                    "\tsum( A.DFFS ) DFFS \n" +
                    "FROM\n" +
                    "\t(\n" +
                    "\tSELECT\n" +
                    "\t\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localdebitamount ELSE 0 END ) JFFS,\n" +
                    "\t\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localcreditamount ELSE 0 END ) DFFS \n" +
                    "\tFROM\n" +
                    "\t\tgl_detail gl_detail\n" +
                    "\t\tLEFT JOIN gl_docfree1 ON gl_detail.assid = gl_docfree1.assid\n" +
                    "\t\tLEFT JOIN org_dept ON gl_docfree1.f1 = org_dept.pk_dept\n" +
                    "\t\tLEFT JOIN bd_project ON gl_docfree1.f10 = bd_project.pk_project\n" +
                    "\t\tLEFT JOIN org_accountingbook ON gl_detail.pk_accountingbook = org_accountingbook.pk_accountingbook\n" +
                    "\t\tLEFT JOIN bd_accasoa ON gl_detail.pk_accasoa = bd_accasoa.pk_accasoa\n" +
                    "\t\tLEFT JOIN bd_account ON bd_accasoa.pk_account = bd_account.pk_account \n" +
                    "\tWHERE\n" +
                    "\t\tsubstring( bd_account.CODE, 0, 5 ) IN ( '6602', '6601' ) \n" +
                    "\t\tAND gl_detail.yearv = '" + year + "' \n" +
                    "\t\tAND gl_detail.adjustperiod = '" + month + "' \n" +
                    "\t\tAND org_accountingbook.CODE IN ( 'A01-0004', 'A02-0004', 'A11-0004', 'A03-0004', 'A06-0004', 'A04-0004', 'A05-0004', 'A10-0004' ) \n" +
                    "\t\tAND gl_detail.discardflagv <> 'Y' \n" +
                    "\t\tAND gl_detail.dr = 0 \n" +
                    "\t\tAND gl_detail.voucherkindv <> 255 \n" +
                    "\t\tAND gl_detail.tempsaveflag <> 'Y' \n" +
                    "\t\tAND gl_detail.voucherkindv <> 5 \n" +
                    "\t\tAND ( gl_docfree1.F1 <> 'NN/A' OR gl_docfree1.F10 <> 'NN/A' ) \n" +
                    "\t\tUNION ALL\n" +
                    "\tSELECT\n" +
                    "\t\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localdebitamount ELSE 0 END ) JFFS,\n" +
                    "\t\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localcreditamount ELSE 0 END ) DFFS \n" +
                    "\tFROM\n" +
                    "\t\tgl_detail gl_detail\n" +
                    "\t\tLEFT JOIN org_accountingbook ON gl_detail.pk_accountingbook = org_accountingbook.pk_accountingbook\n" +
                    "\t\tLEFT JOIN bd_accasoa ON gl_detail.pk_accasoa = bd_accasoa.pk_accasoa\n" +
                    "\t\tLEFT JOIN bd_account ON bd_accasoa.pk_account = bd_account.pk_account \n" +
                    "\tWHERE\n" +
                    "\t\tsubstring( bd_account.CODE, 0, 5 ) IN ( '6603' ) \n" +
                    "\t\tAND gl_detail.yearv = '" + year + "' \n" +
                    "\t\tAND gl_detail.adjustperiod = '" + month + "' \n" +
                    "\t\tAND org_accountingbook.CODE IN ( 'A01-0004', 'A02-0004', 'A11-0004', 'A03-0004', 'A06-0004', 'A04-0004', 'A05-0004', 'A10-0004' ) \n" +
                    "\t\tAND gl_detail.discardflagv <> 'Y' \n" +
                    "\t\tAND gl_detail.dr = 0 \n" +
                    "\t\tAND gl_detail.voucherkindv <> 255 \n" +
                    "\t\tAND gl_detail.tempsaveflag <> 'Y' \n" +
                    "\t\tAND gl_detail.voucherkindv <> 5 \n" +
                    "\tAND 1 = 1 \n" +
                    "\t)A";

            // Aggregate without GROUP BY, so it returns one row even when nothing matches. In that
            // case JFFS is null, and the per-project sum of manage_compute turns null into 0.0.
            resultSet = statement.executeQuery(sql);

            // Holds the single aggregate row. The 6601/6602 part applies the docfree condition;
            // the 6603 part joins only book and account, so it has no department or project
            // filter. The total is not per project: every project adds the same amount to sum[4].
            List<Map<String, Object>> manageList = new ArrayList<>();
            // Runs once for the single aggregate row.
            while (resultSet.next()) {
                // 创建科目对象
                HashMap<String, Object> manage = new HashMap<>();

                // 将每列数据添加到科目对象中
                manage.put("manage_compute", resultSet.getString("JFFS"));

                manageList.add(manage);
            }
            // Always logs 1 for this aggregate query.
            log.info("manageList:{}", manageList.size());


            // 营业费用
            sql = "SELECT\n" +
                    "\tbd_project.project_code xmcode,\n" +
                    "\tbd_project.project_name xmname,\n" +
                    "\tgl_detail.yearv yearv,\n" +
                    "\tgl_detail.adjustperiod monthv,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localdebitamount ELSE 0 END ) JFFS,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localcreditamount ELSE 0 END ) DFFS \n" +
                    "FROM\n" +
                    "\tgl_detail gl_detail\n" +
                    "\tLEFT JOIN gl_docfree1 ON gl_detail.assid = gl_docfree1.assid\n" +
                    "\tLEFT JOIN org_dept ON gl_docfree1.f1 = org_dept.pk_dept\n" +
                    "\tLEFT JOIN bd_project ON gl_docfree1.f10 = bd_project.pk_project\n" +
                    "\tLEFT JOIN org_accountingbook ON gl_detail.pk_accountingbook = org_accountingbook.pk_accountingbook\n" +
                    "\tLEFT JOIN bd_accasoa ON gl_detail.pk_accasoa = bd_accasoa.pk_accasoa\n" +
                    "\tLEFT JOIN bd_account ON bd_accasoa.pk_account = bd_account.pk_account \n" +
                    "WHERE\n" +
                    "\tbd_account.CODE IN ( '600101','600109','600102','600106','600103') \n" +
                    "\tAND gl_detail.yearv = '" + year + "' \n" +
                    "\tAND gl_detail.adjustperiod = '" + month + "' \n" +
                    "\tAND org_accountingbook.CODE IN ( 'A01-0004', 'A02-0004', 'A11-0004', 'A03-0004', 'A06-0004', 'A04-0004', 'A05-0004', 'A10-0004' ) \n" +
                    "\tAND gl_detail.discardflagv <> 'Y' \n" +
                    "\tAND gl_detail.dr = 0 \n" +
                    "\tAND gl_detail.voucherkindv <> 255 \n" +
                    "\tAND gl_detail.tempsaveflag <> 'Y' \n" +
                    "\tAND gl_detail.voucherkindv <> 5 \n" +
                    "\tAND ( gl_docfree1.F1 <> 'NN/A' OR gl_docfree1.F10 <> 'NN/A' ) \n" +
                    "\tAND 1 = 1 \n" +
                    "GROUP BY\n" +
                    "\tgl_detail.yearv,\n" +
                    "\tgl_detail.adjustperiod,\n" +
                    "\tbd_project.project_code,\n" +
                    "\tbd_project.project_name \n" +
                    "ORDER BY\n" +
                    "\txmcode ASC ";

            // Debit totals per project for accounts 600101, 600109, 600102, 600106 and 600103.
            // They feed sum[5], the divisor of the overhead ratio below.
            resultSet = statement.executeQuery(sql);

            // Despite its name, this list holds the 6001 totals per project, matched by xmcode.
            List<Map<String, Object>> manageProjectList = new ArrayList<>();
            while (resultSet.next()) {
                // 创建科目对象
                HashMap<String, Object> manageProject = new HashMap<>();

                // 将每列数据添加到科目对象中
                manageProject.put("xmcode", resultSet.getString("xmcode"));
                manageProject.put("xmname", resultSet.getString("xmname"));
                // The per-project value for sum[5]. A project with no row keeps sum[5] at 0.0,
                // which switches off the overhead formula for it.
                manageProject.put("manage_project_compute", resultSet.getString("JFFS"));

                manageProjectList.add(manageProject);
            }
            // Row count only.
            log.info("manageProjectList:{}", manageProjectList.size());

            //公共集团业务收入（6801）
            sql = "SELECT\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localdebitamount ELSE 0 END ) JFFS,\n" +
                    "\tsum( CASE WHEN adjustperiod >= '01' AND adjustperiod <= '12' THEN gl_detail.localcreditamount ELSE 0 END ) DFFS \n" +
                    "FROM\n" +
                    "\tgl_detail gl_detail\n" +
                    "\tLEFT JOIN org_accountingbook ON gl_detail.pk_accountingbook = org_accountingbook.pk_accountingbook\n" +
                    "\tLEFT JOIN bd_accasoa ON gl_detail.pk_accasoa = bd_accasoa.pk_accasoa\n" +
                    "\tLEFT JOIN bd_account ON bd_accasoa.pk_account = bd_account.pk_account \n" +
                    "WHERE\n" +
                    "\tsubstring ( bd_account.CODE, 0, 5 ) IN ( '6801' ) \n" +
                    "\tAND gl_detail.yearv = '" + year + "' \n" +
                    "\tAND gl_detail.adjustperiod = '" + month + "' \n" +
                    "\tAND org_accountingbook.CODE IN ( 'A01-0004', 'A02-0004', 'A11-0004', 'A03-0004', 'A06-0004', 'A04-0004', 'A05-0004', 'A10-0004' ) \n" +
                    "\tAND gl_detail.discardflagv <> 'Y' \n" +
                    "\tAND gl_detail.dr = 0 \n" +
                    "\tAND gl_detail.voucherkindv <> 255 \n" +
                    "\tAND gl_detail.tempsaveflag <> 'Y' \n" +
                    "\tAND gl_detail.voucherkindv <> 5 ";

            // Also a single aggregate row. A null JFFS becomes 0.0 in the per-project sum of
            // business_income_compute.
            resultSet = statement.executeQuery(sql);

            // One map holding the debit total for codes whose first four characters are 6801.
            // There is no docfree join, so it is not split by project; every project adds the same
            // sum[6].
            List<Map<String, Object>> businessIncomeList = new ArrayList<>();
            // Runs once for the single aggregate row.
            while (resultSet.next()) {
                // 创建科目对象
                HashMap<String, Object> businessIncome = new HashMap<>();

                // 将每列数据添加到科目对象中
                businessIncome.put("business_income_compute", resultSet.getString("JFFS"));

                businessIncomeList.add(businessIncome);
            }

            // Always logs 1 for this aggregate query.
            log.info("businessIncomeList:{}", businessIncomeList.size());

            // Date bounds in epoch milliseconds for the smallList search. startList holds null,
            // then the last day of the month. endList holds the first day, then null. For a 30-day
            // month the logged values end in "-30" and "-01". The log labels 开始日期 and 结束日期 name
            // these two lists, not earlier and later dates.
            List<String> startList = new ArrayList<>();
            startList.add(null);
            startList.add(String.valueOf(UtilDateTime.parse(yearAndMonth+"-"+daysInLastMonth, "yyyy-MM-dd").getTime()));

            // Logs the last day of the month, e.g. "2024-02-29".
            log.info("开始日期：{}",yearAndMonth+"-"+daysInLastMonth);

            List<String> endList = new ArrayList<>();
            // The first day of the month, e.g. "2024-02-01", converted to epoch milliseconds as
            // text.
            endList.add(String.valueOf(UtilDateTime.parse(yearAndMonth+"-01", "yyyy-MM-dd").getTime()));
            endList.add(null);

            log.info("结束日期：{}",yearAndMonth+"-01");


            //项目列表
            List<Map> dataList = ydService.queryFormData_all(YDParam.builder()
                    .appType("YOUR_APP_TYPE")
                    .systemToken("YOUR_SYSTEM_TOKEN")
                    .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                    .build());

            //求和日常保洁项目列表
            List<Map> projectList = new ArrayList<>();

            // The first pass only gathers the month's subtable rows of every project into
            // projectList, so the grand total sumProject is known before any single project's
            // share is computed.
            dataList.forEach(e->{
                // One queryDetails call per project record. With the second pass below, each
                // subtable is fetched twice per run.
                List<Map> tableList = ydService.queryDetails(YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formInstanceId(e.get("formInstanceId").toString())
                        .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                        .tableFieldId("tableField_lrru2tnq")
                        .build());
                // Keeps only rows whose textField_luh0k82j exactly equals the month key, e.g.
                // "2024-02". yearAndMonth is the receiver of equals, so a null field simply fails
                // the filter.
                tableList = tableList.stream()
                        .filter(item -> yearAndMonth.equals(item.get("textField_luh0k82j")))
                        .collect(Collectors.toList());
                // Projects without rows for the month add nothing to the total.
                if(!tableList.isEmpty()){
                    projectList.addAll(tableList);
                }
            });
            // Grand total of the month's detail rows across all projects, computed before the
            // per-project loop. Each project's corporate_income_tax needs its share of this total.
            // Each row uses numberField_lrru2to2_value unless that is "0" or "". In that case it
            // uses numberField_lryopn7o_value, where "" counts as 0.0. Example: "0" and "1200"
            // gives 1200.0; "800" and "1200" gives 800.0. A row that lacks either field is left
            // out.
            Double sumProject = projectList.size() == 0 ? 0.0 : projectList.stream()
                    .filter(item -> item.get("numberField_lryopn7o_value") != null && item.get("numberField_lrru2to2_value") != null)
                    .map(e -> !"0".equals(e.get("numberField_lrru2to2_value")) && !"".equals(e.get("numberField_lrru2to2_value")) ? Double.parseDouble(e.get("numberField_lrru2to2_value").toString()): Double.parseDouble("".equals(e.get("numberField_lryopn7o_value")) ? "0.0" : e.get("numberField_lryopn7o_value").toString()))
                    .reduce(0.0, Double::sum);

            // Logs the grand total that forms part of the tax divisor.
            log.info("sumProject:{}",sumProject);


            // Staff records whose radioField_m1zuxqf0 is "是". They are counted per project by
            // matching the project name, not the code.
            List<Map> personList = ydService.queryFormData_all(YDParam.builder()
                    .appType("YOUR_APP_TYPE")
                    .systemToken("YOUR_SYSTEM_TOKEN")
                    .formUuid("FORM-B8997C89645241F996FB7A53AAC393B08R96")
                    .searchFieldJson(JSON.toJSONString(UtilMap.map("radioField_m1zuxqf0","是")))
                    .build());

            // Both date fields are passed as one key, with the two bound lists as a two-element
            // array. How the bounds are applied depends on the form service's search.
            List<Map> smallList = ydService.queryFormData_all(YDParam.builder()
                    .appType("YOUR_APP_TYPE")
                    .systemToken("YOUR_SYSTEM_TOKEN")
                    .formUuid("FORM-7E47DA25341647ED9B17F3BC728AC3F7XRSZ")
                    .searchFieldJson(JSON.toJSONString(UtilMap.map("dateField_lr3cqz3x, dateField_lr3cqz3y",new Object[]{startList,endList})))
                    .build());

            // Total of numberField_lrnc4oxe_value over every small-owner record the date search
            // returned, across all projects. An empty list gives 0.0 without streaming, and an
            // empty or missing amount counts as 0.0.
            Double sumSmall = smallList.size() == 0 ? 0.0 : smallList.stream()
                    .map(e -> ObjectUtil.isEmpty(e.get("numberField_lrnc4oxe_value")) ? 0.0 : new Double(e.get("numberField_lrnc4oxe_value").toString()))
                    .reduce(0.0, Double::sum);

            // Logs the small-owner total, the other part of the tax divisor.
            log.info("sumSmall:{}",sumSmall);

            //项目经营分析记录
            String insert = "INSERT INTO `dingtalk`.`lanyun_project_analysis_copy1`(`project_name`, `belong_project`, `month`, `status`, `predict_income`, `open`, " +
                    "`income`, `person`, `person_cost`, `material`, `other_cost`, `cost_sum`, `taxes`, `gross_profit`, `gross_margin`, `overhead`, `corporate_income_tax`, " +
                    "`net_profit`, `net_margin`, `format`, `customer_system`, `profit_loss`, `approach_date`, `level`, `notes`, `monthString`, `small_income`, `six`, `sum`, `folding_repair`, `project_code`) VALUES " +
                    "(?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, ?) ";

            // Prepared once. For each project all 31 parameters are overwritten before addBatch,
            // so no value carries over between projects.
            ps[0] = mysqlCon.prepareStatement(insert);
            // Second pass over the same project list. Details are fetched again per project and
            // filtered to yearAndMonth, matching the first pass that built projectList.
            dataList.forEach(e -> {
                // Refetches this project's subtable. The filter below matches the first pass, so
                // the rows summed here are the ones counted in sumProject.
                List<Map> tableList = ydService.queryDetails(YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formInstanceId(e.get("formInstanceId").toString())
                        .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                        .tableFieldId("tableField_lrru2tnq")
                        .build());
                tableList = tableList.stream()
                        .filter(item -> yearAndMonth.equals(item.get("textField_luh0k82j")))
                        .collect(Collectors.toList());

                // Both fields are read with toString(). A project record missing either one throws
                // NullPointerException, which ends the forEach before executeBatch, so no row is
                // inserted for any project that run.
                String code = e.get("textField_ltxrn8h1").toString();
                String name = e.get("textField_lrr3rg6i").toString();
                log.info("项目点名称：{}",name);

                // Slots: 0 small-owner amount, 1 person cost, 2 material, 3 other 5001 costs, 4
                // unsplit 6601/6602/6603 total, 5 6001 total, 6 unsplit 6801 total, 7 income, 8
                // open, 9 repair. An array is used so the lambdas can add to it.
                Double[] sum = {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

                // Staff count in a one-element array, for the same lambda capture reason.
                Integer[] person = {0};

                // Projects without rows for the month keep income and open at 0.0.
                if(!tableList.isEmpty()){
                    tableList.forEach(t -> {
                        // ObjectUtil.isEmpty treats both null and "" as empty, giving 0.0. A
                        // non-numeric string throws NumberFormatException and ends the whole run,
                        // like the missing-field case.
                        double open = ObjectUtil.isEmpty(t.get("numberField_lrru2to2_value")) ? 0.0 : Double.parseDouble(t.get("numberField_lrru2to2_value").toString());
                        // Same choice as in sumProject, for this project only. Only the exact
                        // strings "" and "0" fall back to numberField_lryopn7o_value. Example:
                        // open "0" and lryopn7o "500" adds 500.0 to income and 0.0 to open. A
                        // missing field counts as 0.0.
                        double income = (!"".equals(t.get("numberField_lrru2to2_value"))) && !"0".equals(t.get("numberField_lrru2to2_value")) ? open : Double.parseDouble(ObjectUtil.isEmpty(t.get("numberField_lryopn7o_value")) ? "0.0" : t.get("numberField_lryopn7o_value").toString());
                        // Income accumulates over all of this project's rows for the month, e.g.
                        // 30000 and 23000 give 53000.
                        sum[7] += income;
                        sum[8] += open;
                    });
                }

                // Adds the amount of every small-owner record whose textField_lrnc4owh equals this
                // project's code. These are the same records that make up sumSmall.
                if(ObjectUtil.isNotNull(smallList)){
                    smallList.forEach(s -> {
                        if(code.equals(s.get("textField_lrnc4owh"))){
                            // An empty amount counts as 0.0, matching the rule used for sumSmall.
                            double monthAmount = ObjectUtil.isEmpty(s.get("numberField_lrnc4oxe_value")) ? 0.0 : Double.parseDouble(s.get("numberField_lrnc4oxe_value").toString());
                            sum[0] += monthAmount;
                        }
                    });
                }

                // Counts staff records by exact name match, e.g. three records naming this project
                // give 3 in the person column.
                if(ObjectUtil.isNotNull(personList)){
                    personList.forEach(s -> {
                        if(name.equals(s.get("textField_lxmxtgkp"))){
                            person[0] += 1;
                        }
                    });
                }

                // Sums every person-cost row with this project's code. Usually there is one row,
                // but a code grouped under two project names gives two rows.
                if(ObjectUtil.isNotNull(personCostList)){
                    personCostList.forEach(s -> {
                        if(code.equals(s.get("xmcode"))){
                            double person_cost_compute = s.get("person_cost_compute") == null ? 0.0 : Double.parseDouble(s.get("person_cost_compute").toString());
                            sum[1] += person_cost_compute;
                        }
                    });
                }

                // Material rows matched by project code go into sum[2].
                if(ObjectUtil.isNotNull(materialList)){
                    materialList.forEach(s -> {
                        if(code.equals(s.get("xmcode"))){
                            double material_compute = s.get("material_compute") == null ? 0.0 : Double.parseDouble(s.get("material_compute").toString());
                            sum[2] += material_compute;
                        }
                    });
                }

                // Repair rows matched by project code go into sum[9].
                if(ObjectUtil.isNotNull(repairList)){
                    repairList.forEach(s -> {
                        if(code.equals(s.get("xmcode"))){
                            double repair_compute = s.get("repair_compute") == null ? 0.0 : Double.parseDouble(s.get("repair_compute").toString());
                            sum[9] += repair_compute;
                        }
                    });
                }

                // Rows from the 5001 query matched by project code go into sum[3].
                if(ObjectUtil.isNotNull(otherList)){
                    otherList.forEach(s -> {
                        if(code.equals(s.get("xmcode"))){
                            double other_compute = s.get("other_compute") == null ? 0.0 : Double.parseDouble(s.get("other_compute").toString());
                            sum[3] += other_compute;
                        }
                    });
                }

                // No code check: each project receives the whole aggregate.
                if(ObjectUtil.isNotNull(manageList)){
                    manageList.forEach(s -> {
                        double manage_compute = s.get("manage_compute") == null ? 0.0 : Double.parseDouble(s.get("manage_compute").toString());
                        sum[4] += manage_compute;
                    });
                }

                // Rows from the 6001 query matched by project code go into sum[5].
                if(ObjectUtil.isNotNull(manageProjectList)){
                    manageProjectList.forEach(s -> {
                        if(code.equals(s.get("xmcode"))){
                            double manage_project_compute = s.get("manage_project_compute") == null ? 0.0 : Double.parseDouble(s.get("manage_project_compute").toString());
                            sum[5] += manage_project_compute;
                        }
                    });
                }

                // No code check: sum[6] equals the 6801 total for every project.
                if(ObjectUtil.isNotNull(businessIncomeList)){
                    businessIncomeList.forEach(s -> {
                        double business_income_compute = s.get("business_income_compute") == null ? 0.0 : Double.parseDouble(s.get("business_income_compute").toString());
                        sum[6] += business_income_compute;
                    });
                }

                // Money columns are divided by 10000.0, so they are stored in units of ten
                // thousand. The ratio columns and columns 27 to 29 are not scaled.
                try {
                    ps[0].setObject(1,name);

                    // belong_project is always null.
                    ps[0].setObject(2,null);
                    // The first instant of the month as epoch milliseconds, a Long, parsed from
                    // e.g. "2024-02".
                    ps[0].setObject(3,UtilDateTime.parse(yearAndMonth,"yyyy-MM").getTime());
                    // Copied from the project record as text, or null when absent.
                    ps[0].setObject(4,e.get("selectField_lrn2oy4a")==null ? null : e.get("selectField_lrn2oy4a").toString());
                    // Income divided by 1.06 and scaled. Example: 106000 becomes 100000, stored as
                    // 10.0.
                    ps[0].setObject(5,(sum[7]/1.06)/10000.0);

                    // Open amount, scaled the same way as income.
                    ps[0].setObject(6,sum[8]/1.06/10000.0);

                    // The income column gets the same value as predict_income.
                    ps[0].setObject(7,(sum[7]/1.06)/10000.0);
                    // The staff count as an Integer.
                    ps[0].setObject(8,person[0]);
                    // The person cost total, scaled.
                    ps[0].setObject(9,sum[1]/10000.0);



                    //材料费=物料
                    ps[0].setObject(10,sum[2]/10000.0);
                    //其他=其他-用工-材料费-折旧与摊销
                    ps[0].setObject(11,(sum[3]-sum[2]-sum[1]-sum[9])/10000.0);
                    // cost_sum is the full 5001 total, which already includes the person, material
                    // and repair amounts that column 11 subtracts.
                    ps[0].setObject(12,sum[3]/10000.0);
                    // taxes is always 0.
                    ps[0].setObject(13,0);
                    // Uses the raw income sum plus the small-owner amount, not the value divided
                    // by 1.06 stored in column 7. Example: 53000 + 0 - 30000 = 23000, stored as
                    // 2.3.
                    ps[0].setObject(14,(sum[7]+sum[0]-sum[3])/10000.0);
                    // An unscaled ratio with a zero guard. Example: 23000 / 53000 gives about
                    // 0.434.
                    ps[0].setObject(15,(sum[7]+sum[0])==0 ? 0.0 : (sum[7]+sum[0]-sum[3])/(sum[7]+sum[0]));
                    // Overhead is this project's share of the unsplit 6601/6602/6603 total, in the
                    // ratio of that total to the project's 6001 total. It stays 0.0 when sum[5] is
                    // zero.
                    double glfy = 0.0;
                    if(sum[5]!=0.0){
                        // Example: sum[4] = 30000, sum[5] = 600000 and income plus small = 50000
                        // give 0.05 * 50000 = 2500.
                        glfy = (sum[4]/sum[5])*(sum[7]+sum[0]);
                    }
                    // Overhead scaled, e.g. 2500 becomes 0.25.
                    ps[0].setObject(16,glfy/10000.0);
                    // Stays 0.0 when the combined total below is zero.
                    double corporate_income_tax = 0.0;
                    // Share of the unfiltered 6801 total, in proportion to this project's income
                    // against sumProject plus sumSmall. Example: sum[7]+sum[0] = 50000 and a total
                    // of 500000 with sum[6] = 20000 gives 2000. A zero total leaves the tax at 0.0
                    // and skips the division.
                    if((sumProject+sumSmall)!=0.0){
                        // Logs the project's income plus small amount, the combined total and the
                        // 6801 figure used in the share.
                        log.info("日常保洁+小业主：{},合计：{},6801：{}",String.valueOf((sum[7]+sum[0])),String.valueOf((sumProject+sumSmall)),sum[6]);
                        //日常保洁求和 加上小业主求和
                        corporate_income_tax = ((sum[7]+sum[0])/(sumProject+sumSmall))*sum[6];
                    }
                    // The tax share scaled, e.g. 2000 becomes 0.2.
                    ps[0].setObject(17,corporate_income_tax/10000.0);
                    // Income plus small, minus other costs, overhead and tax. Example: 50000 -
                    // 30000 - 2500 - 2000 = 15500, stored as 1.55.
                    ps[0].setObject(18,(sum[7]+sum[0]-sum[3]-glfy-corporate_income_tax)/10000.0);
                    // Example: 15500 / 50000 = 0.31. A zero income-plus-small gives 0.0.
                    double net_margin = (sum[7]+sum[0])==0 ? 0.0 : (sum[7]+sum[0]-sum[3]-glfy-corporate_income_tax)/(sum[7]+sum[0]);
                    ps[0].setObject(19,net_margin);
                    // Stays "" only if net_margin matches none of the branches below.
                    String profit_loss = "";
                    // Negative margins get the first label. Values from 0 to 0.05 inclusive get
                    // the second. Anything above 0.05 gets the third, e.g. 0.31.
                    if (net_margin < 0) {
                        profit_loss = "亏损";
                    } else if (net_margin >= 0 && net_margin <= 0.05) {
                        profit_loss = "净利较低";
                    } else if (net_margin > 0.05) {
                        profit_loss = "盈利";
                    }
                    // format, customer_system, approach_date and level are copied from the project
                    // record as text, or null.
                    ps[0].setObject(20,e.get("selectField_lrhjdu45")==null ? null : e.get("selectField_lrhjdu45").toString());
                    ps[0].setObject(21,e.get("textField_lrn2oy4n")==null ? null : e.get("textField_lrn2oy4n").toString());

                    //盈亏
                    ps[0].setObject(22,profit_loss);

                    ps[0].setObject(23,e.get("dateField_lrn2oy54")==null ? null : e.get("dateField_lrn2oy54").toString());
                    ps[0].setObject(24,e.get("selectField_ltfgfke7")==null ? null :e.get("selectField_ltfgfke7").toString());
                    // notes is always an empty string.
                    ps[0].setObject(25,"");
                    // The plain month key, e.g. "2024-02", next to the epoch value in column 3.
                    ps[0].setObject(26,yearAndMonth);
                    //小项目本月费用
                    ps[0].setObject(27,sum[0]);
                    // The unsplit 6801 total, unscaled, stored on every project's row.
                    ps[0].setObject(28,sum[6]);
                    //日常+小业主
                    ps[0].setObject(29,sumProject+sumSmall);
                    //折垫
                    ps[0].setObject(30,sum[9]/10000.0);
                    // The project code, the same value used for all the matching above.
                    ps[0].setObject(31,code);
                    // Queues the bound row. Nothing reaches MySQL until executeBatch.
                    ps[0].addBatch();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            });
            // Sends every queued project row in one batch after the loop. A failure here goes to
            // the catch below.
            ps[0].executeBatch();
        }catch (Exception e){
            // Unlike the other jobs, this logs and returns normally without rethrowing, so the
            // caller does not learn of the failure.
            log.info("数据库连接异常" + e.toString());
            e.printStackTrace();
        }finally {
            // Closes the last result set, the MySQL connection, then the SQL Server statement and
            // connection.
            try{
                if(resultSet!=null) resultSet.close();
                if(mysqlCon!=null) mysqlCon.close();
                if(statement!=null) statement.close();
                if(connection!=null) connection.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Finds the form's records whose key field matches the year, or "year-month" when month is
     * given, and deletes each one through ydClient. Example: ("2024", "03") searches "2024-03";
     * ("2024", null) searches "2024". Form service errors propagate to the caller.
     */
    private void deleteMonthDate(String formUuid,String key,String year,String month){
        String yearAndMonth = year;
        // A null month leaves the search value as the year alone, which getSupplierPay relies on.
        if(ObjectUtil.isNotNull(month)){
            yearAndMonth = yearAndMonth+"-"+month;
        }
        // The key and value are sent as a one-entry JSON search map. Which records match is
        // decided by the form service's search.
        List<Map> allProjectList = ydService.queryFormData_all(YDParam.builder()
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .formUuid(formUuid)
                .searchFieldJson(JSON.toJSONString(UtilMap.map(key,yearAndMonth)))
                .build());
        // One delete call per found record, identified only by its formInstanceId. An exception
        // stops the remaining deletes.
        allProjectList.forEach(e -> {
            ydClient.operateData(YDParam.builder().appType("YOUR_APP_TYPE").systemToken("YOUR_SYSTEM_TOKEN")
                    .formInstanceId(e.get("formInstanceId").toString())
                    .build(),YDConf.FORM_OPERATION.delete);
        });
    }
}
