/*
 * Runs scheduled and on-demand jobs that read form records through ydService and ydClient,
 * recompute money, material and staffing figures, and write the results back as form updates, new
 * records, process starts or upserts. Most methods take the same path: fetch the matching records
 * with queryFormData_all, walk each record or its subtable rows as raw maps, change values in
 * place, then pass the changed maps to operateData. Month windows come from hutool DateUtil,
 * mostly the start of last month and the start of this month. A second group keeps the
 * lanyun_project_analysis table in step with an analysis form and serves a paged report from it,
 * building SQL by appending clauses while binding values in the same order. Instance fields hold
 * only injected configuration and clients, so calls share no mutable state.
 */
package com.syvono.lanyun.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvono.lanyun.Mapper.ProjectAnalysisMapper;
import com.syvono.lanyun.entity.ProjectAnalysis;
import com.syvono.lanyun.service.TimerService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Personnel;
import com.syvono.utils.UtilDateTime;
import com.syvono.utils.UtilExcel;
import com.syvono.utils.UtilMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class TimerServiceImpl implements TimerService {

    /**
     * Logger for progress and SQL text; some methods also print to standard output directly.
     */
    private static final Logger log = LoggerFactory.getLogger(TimerServiceImpl.class);

    /**
     * JDBC URL that insertAnalysisList and updateAnalysis use, together with username, password
     * and driver, to open their own DriverManager connections rather than going through
     * jdbcTemplate.
     */
    @Value("${spring.datasource.url}")
    private String url;

    @Value("${spring.datasource.username}")
    private String username;

    @Value("${spring.datasource.password}")
    private String password;

    /**
     * Class name loaded with Class.forName before each DriverManager connection is opened.
     */
    @Value("${spring.datasource.driver-class-name}")
    private String driver;

    /**
     * App credentials given to ddClient.getAccessToken in monthPersonnelMatters; the token they
     * yield serves the leave-employee calls there.
     */
    @Value("${dingtalk.appKey}")
    private String dingtalkAppKey;

    @Value("${dingtalk.appSecret}")
    private String  dingtalkAppSecret;

    /**
     * Passed to getEmployeeInfos in monthPersonnelMatters together with the list of user ids and
     * field codes.
     */
    @Value("${dingtalk.agentId}")
    private Long agentId;

    /**
     * Used for the read queries of projectAnalysisGroup and testProjectAnalysisGroup; the writes
     * in this class use plain JDBC connections.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the bulk reads: queryFormData_all for every record matching a search, and
     * queryDetails for one subtable of one instance.
     */
    @Autowired
    private YDService ydService;

    /**
     * Supplies single-record reads through queryData and every write through operateData, whose
     * second argument selects update, create, start or upsert.
     */
    @Autowired
    private YDClient ydClient;

    @Autowired
    private DDClient ddClient;

    /**
     * Supplies the employee id lists and employee detail lookups used in monthPersonnelMatters.
     */
    @Autowired
    private DDClient_Personnel ddClientPersonnel;

    /**
     * For each project record that is in progress, or whose withdrawal month is last month, finds
     * the subtable row dated the first day of last month. When that row's adjusted amount
     * numberField_lrru2tnz is 0, fills it from the month before (if that row is present and
     * nonzero) or else from the row's own initial amount, recomputes two totals on the row, and
     * writes the subtable and the main total back. Returns null in every case.
     */
    @Override
    public String updateYuedudinge() {
        // 获取上个月时间戳
        long lastMonth = DateUtil.beginOfMonth(DateUtil.lastMonth()).getTime();
        // Fetches every record of the project form without a search filter; the status and month
        // filter is applied in memory below.
        List<Map> dataList = ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                        .build()
        );
        // Logs how many project records came back before filtering.
        log.info("项目点数据, {}", dataList.size());

        // Both month values are cut down to the first millisecond of their month, so equality
        // compares months: a withdrawal stamped mid-month last month gives the same value as
        // lastMonth. A record whose dateField_lzaqu26p is absent gets null and is judged on its
        // status alone.
        dataList.forEach(formData -> {
            // 只处理进行中的项目，或提现时间在上个月的项目
            Long withdrawalTime = formData.get("dateField_lzaqu26p") == null ? null
                    : DateUtil.beginOfMonth(DateUtil.date(Long.parseLong(formData.get("dateField_lzaqu26p").toString()))).getTime();
            // Either condition admits the record; a record not in progress with no withdrawal date
            // is skipped.
            if (UtilMap.getString(formData, "selectField_lrn2oy4a").equals("进行中")
                    || (ObjectUtil.isNotNull(withdrawalTime) && lastMonth == withdrawalTime)) {
                // 云表单中所需要改变的值
                List<Map> details = UtilMap.getList(formData, "tableField_lrru2tnq");
                // Run at any time during month M, this gives the first day of month M-1, which is
                // the date the matching subtable row must carry.
                LocalDateTime currentDate = UtilDateTime.firstDayOfLastMonth(LocalDateTime.now());
                try {
                    // A row matches only when its dateField_lrru2tnr equals that first-of-month
                    // timestamp exactly; a row stamped at any other moment of the month does not
                    // match.
                    Optional optional = details.stream().filter(item -> {
                        return UtilDateTime.getLocalDateTimeTimeStamp(currentDate) == UtilMap.getLong(item, "dateField_lrru2tnr");
                    }).findAny();
                    // Logs the target month and whether a row for it was found.
                    log.info("上个月数据, {}, {}", currentDate, optional);
                    // 判段上个月有表数据且上个月数根为0，若上个月为0，则往前推（调整前应收款为0），
                    if (optional.isPresent() && UtilMap.getFloat((Map) optional.get(), "numberField_lrru2tnz") == 0) {
                        // 上上个月
                        LocalDateTime lastMonthDate = UtilDateTime.firstDayOfLastMonth(currentDate);
                        // The row kept here is the map inside details, so the puts below modify
                        // the subtable that is later sent.
                        Map currentRow = (Map) optional.get();
                        // Ends up as the amount copied into the row plus the record's current main
                        // total.
                        float price;

                        // Reuses optional to look for the row dated the first day of the month
                        // before the target month.
                        optional = details.stream().filter(item -> {
                            return UtilDateTime.getLocalDateTimeTimeStamp(lastMonthDate) == UtilMap.getLong(item, "dateField_lrru2tnr");
                        }).findAny();
                        // Logs the earlier month and whether a row for it was found.
                        log.info("上上个月数据, {}, {}", lastMonthDate, optional);
                        // 判段有无上个月的数据，无时上个月数根等于初始应收款，有时上个月数根等于上个月调整后收款
                        if (optional.isPresent() && UtilMap.getFloat((Map) optional.get(), "numberField_lrru2tnz") != 0) {
                            // Example: the earlier row holds 1200 in numberField_lrru2tnz, so the
                            // target row's adjusted amount becomes 1200 and price starts at 1200.
                            price = UtilMap.getFloat((Map) optional.get(), "numberField_lrru2tnz");
                            currentRow.put("numberField_lrru2tnz", price);
                        } else {
                            // When the earlier row is absent or its adjusted amount is 0, the
                            // target row's initial amount numberField_lrru2tns is used instead.
                            price = UtilMap.getFloat(currentRow, "numberField_lrru2tns");
                            currentRow.put("numberField_lrru2tnz", price);
                        }
                        // 计算实际收款(调整后收款+B0+B1)
                        currentRow.put("numberField_lryopn7o",
                                UtilMap.getFloat(currentRow, "numberField_lrru2tnz") +
                                UtilMap.getFloat(currentRow, "numberField_lrru2to0") +
                                UtilMap.getFloat(currentRow, "numberField_lrru2to1")
                        );
                        // 计算累计收款(调整后收款+B0+B1)
                        currentRow.put("numberField_m1hhyqiv",
                                UtilMap.getFloat(currentRow, "numberField_lrru2tnz") +
                                UtilMap.getFloat(currentRow, "numberField_lrru2to0") +
                                UtilMap.getFloat(currentRow, "numberField_lrru2to1")
                        );
                        // 累加主表合计字段
                        price += UtilMap.getFloat(formData, "numberField_lutjev0u");
                        // Logs the new main total before it is sent.
                        log.info("price, {}", price);
                        // Prints the same update body that is sent below.
                        System.out.println("更新内容：" + JSON.toJSONString(UtilMap.map(
                                "tableField_lrru2tnq, numberField_lutjev0u",
                                details, price
                        )));
                        // Worked example: adjusted 1000, numberField_lrru2to0 50 and
                        // numberField_lrru2to1 20 give 1070 in both numberField_lryopn7o and
                        // numberField_m1hhyqiv; with a main total of 5000 the update sends 6000,
                        // since price adds only the adjusted amount. The whole subtable is sent
                        // back with it.
                        ydClient.operateData(YDParam.builder()
                                .appType("YOUR_APP_TYPE")
                                .systemToken("YOUR_SYSTEM_TOKEN")
                                .formInstanceId(UtilMap.getString(formData, "formInstanceId"))
                                .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                        "tableField_lrru2tnq, numberField_lutjev0u",
                                        details, price
                                )))
                                .build(),
                                YDConf.FORM_OPERATION.update
                        );
                    }
                } catch (Exception e) {
                    // A failure for one record is printed and the loop moves on to the next
                    // record.
                    e.printStackTrace();
                }
            }
        });
        // No result is built; callers receive null.
        return null;
    }


    /**
     * Creates two summary records in the summary form for last month's year to date. The first,
     * for 大业主, carries income and outflow sums taken from the subtables of the project form; the
     * second, for 小业主, carries only an outflow sum taken from the archive form. Both use the start
     * of the current month as their date, so each run adds two new records.
     */
    @Override
    public void updateBigOut() {
        // 获取上个月时间
        Date date = DateUtil.beginOfMonth(DateUtil.lastMonth());
        // "yyyy-MM" strings are fixed width and zero padded, so string comparison orders them the
        // same way as the months. The window below is from January of last month's year through
        // last month, inclusive.
        String beginDateStr = DateUtil.format(date, "yyyy-MM");
        // 获取本月时间
        long todayTime = DateUtil.beginOfMonth(new Date()).getTime();
        // 获取上个月所在年的时间
        String nowYear = DateUtil.format(DateUtil.beginOfYear(date), "yyyy-MM");

        // Only project records whose selectField_lr25icd0 is 大业主 are fetched.
        List<Map> dataList = ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lr25icd0", "大业主")))
                        .build()
        );
        // Logs how many 大业主 records came back.
        log.info("项目点数据, {}", dataList.size());
        // Collects subtable rows across all fetched records; it is cleared and reused for the
        // second summary.
        List<Map> list=new ArrayList<>();
        dataList.forEach(e->{
            // Records without a subtable contribute no rows.
            if(ObjectUtil.isNotNull(e.get("tableField_lrru2tnq"))) {
                // 汇总子表明细
                list.addAll((Collection)(e.get("tableField_lrru2tnq")));
            }
        });
        // An empty amount counts as 0.
        double bigIncome=list.stream().filter(e->beginDateStr.compareTo(e.get("textField_luh0k82j").toString())>=0&&nowYear.compareTo(e.get("textField_luh0k82j").toString())<=0
            ).mapToDouble(e->e.get("numberField_lryopn7o_value").toString().equals("")?0.0:Double.parseDouble(e.get("numberField_lryopn7o_value").toString())).sum();
        // Uses the same month window as the income sum. Example: if last month is YYYY-03, rows
        // labelled YYYY-01, YYYY-02 and YYYY-03 pass, while YYYY-04 and the previous year's
        // YYYY-12 do not. Each row must carry textField_luh0k82j and the amount key, or toString
        // throws.
        double bigOut=list.stream().filter(e->beginDateStr.compareTo(e.get("textField_luh0k82j").toString())>=0&&nowYear.compareTo(e.get("textField_luh0k82j").toString())<=0
            ).mapToDouble(e->e.get("numberField_lrru2to2_value").toString().equals("")?0.0:Double.parseDouble(e.get("numberField_lrru2to2_value").toString())).sum();
        // Sends a create, so a second run in the same month adds another record rather than
        // replacing the first.
        ydClient.operateData(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-9FC782C5FDD0449B8B711FB29F3E29567YSL")
                        .formDataJson(JSON.toJSONString(UtilMap.map(
                            "selectField_lxoelnwa, dateField_lxcutodb, numberField_lxcutodd, numberField_lxcutodf",
                            "大业主",todayTime,bigIncome,bigOut
                        )))
                        .build(),
                YDConf.FORM_OPERATION.create
        );

        // The second query reads a different form, filtered on selectField_lrnd0lxr being 小业主;
        // dataList is reused for it.
        dataList = ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-7E47DA25341647ED9B17F3BC728AC3F7XRSZ")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lrnd0lxr", "小业主")))
                        .build()
        );
        // Logs how many 小业主 archive records came back.
        log.info("小业主档案数据, {}", dataList.size());
        // Clearing keeps the 大业主 rows out of the 小业主 outflow sum.
        list.clear();
        dataList.forEach(e->{
            // Archive records without a subtable contribute no rows.
            if(ObjectUtil.isNotNull(e.get("tableField_lr3dmdpk"))){
                // Prints each contributing record's instanceId.
                System.out.println("项目点编号:{}"+e.get("instanceId").toString());
                // 汇总子表明细
                list.addAll((Collection)(e.get("tableField_lr3dmdpk")));
                // Prints the raw subtable of each contributing record.
                System.out.println("testlist:{}" + e.get("tableField_lr3dmdpk").toString());
            }
        });
        // 计算本年的 小业主 支出
        bigOut=list.stream().filter(e->beginDateStr.compareTo(e.get("textField_lr3dmdpl").toString())>=0&&nowYear.compareTo(e.get("textField_lr3dmdpl").toString())<=0
        ).mapToDouble(e->e.get("numberField_lr3dmdpn_value").toString().equals("")?0.0:Double.parseDouble(e.get("numberField_lr3dmdpn_value").toString())).sum();
        // This record has no income field; it carries only the 小业主 label, the date and the outflow
        // sum.
        ydClient.operateData(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-9FC782C5FDD0449B8B711FB29F3E29567YSL")
                        .formDataJson(JSON.toJSONString(UtilMap.map(
                                "selectField_lxoelnwa, dateField_lxcutodb, numberField_lxcutodf",
                                "小业主",todayTime,bigOut
                        )))
                        .build(),
                YDConf.FORM_OPERATION.create
        );
    }

    /**
     * Rewrites textField_lr3dmdpl in each 小业主 archive subtable row as the yyyy-MM text of the
     * row's dateField_lus8aj42, then sends one update per archive record with its whole subtable.
     */
    @Override
    public void fresh() {
        // Fetches every archive record whose selectField_lrnd0lxr is 小业主.
        List<Map> dataList = ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-7E47DA25341647ED9B17F3BC728AC3F7XRSZ")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lrnd0lxr", "小业主")))
                        .build()
        );
        // Logs the number of archive records fetched.
        log.info("小业主档案_测试, {}", dataList.size());
        dataList.forEach(e->{
            // Logs each record before its rows are changed.
            log.info("e1:{}",e.toString());
            // Read before the null check, so for a record without a subtable this is null, and
            // that null is what gets put back and sent below.
            List<Map> list=(List<Map>)e.get("tableField_lr3dmdpk");
            if(ObjectUtil.isNotNull(e.get("tableField_lr3dmdpk"))){
                // 根据日期回填年月文本
                list.forEach(v->{
                    // Only rows holding more than three entries have their date read; smaller rows
                    // keep their current month text.
                    if(v.size()>3){
                        // The date field holds epoch milliseconds; for example, any moment in the
                        // third month of a year formats as that year followed by -03.
                        String date= DateUtil.format(DateUtil.date(Long.parseLong(v.get("dateField_lus8aj42").toString())), "yyyy-MM");
                        // Logs the month text written into the row.
                        log.info("date:{}",date);
                        // The row map is changed in place inside the subtable list.
                        v.put("textField_lr3dmdpl",date);
                    }
                });
            }
            // Puts the same list back into the record; its rows were already changed in place.
            e.put("tableField_lr3dmdpk",list);
            // Logs the record after its rows are changed.
            log.info("e2:{}",e.toString());

            // The update carries the subtable with its month texts, with useLatestVersion set to
            // true.
            ydClient.operateData(
                    YDParam.builder()
                            .appType("YOUR_APP_TYPE")
                            .systemToken("YOUR_SYSTEM_TOKEN")
                            .formInstanceId(UtilMap.getString(e, "formInstanceId"))
                            .useLatestVersion(true)
                            .updateFormDataJson(JSONObject.toJSONString(UtilMap.map("tableField_lr3dmdpk", list)))
                            .build(),
                    YDConf.FORM_OPERATION.update
            );

    });
    }


    /**
     * Writes a purchase order xlsx to the response. It reads the record by formInstId, copies main
     * fields into a text map, formats its date, takes the title of the first associated record,
     * fetches and flattens the detail rows, adds a fixed order text and totals, and renders all of
     * it through Template.xlsx.
     */
    @Override
    public void excelExport(Map data, HttpServletResponse response, HttpServletRequest request) {
        // An empty request map returns without writing anything to the response.
        if(data.isEmpty()){
             return;
        }
        // formInstId must be present; a missing key makes toString throw a NullPointerException.
        String formInstId=data.get("formInstId").toString();
        //通过流程实例ID获取表单数据
        log.info("已获取流程实例ID为：{}",data.get("formInstId").toString());
        // Reads the single record by instance id.
        Map formData = ydClient.queryData(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formInstanceId(formInstId)
                        .build(),
                YDConf.FORM_QUERY.retrieve_id
        ).getFormData();
        // Logs the full record data read.
        log.info("formData:{}",formData);
        // 拼接主表键值，排除子明细
        // Each field goes into dataMain under its own key as its text, so a value that holds a
        // comma stays whole.
        Map<String,String>dataMain= new HashMap<>();
        // Every remaining value is stored as its toString text, so numbers and nested values reach
        // the template as strings.
        formData.forEach((k,v)-> {
            // 去掉子明细的键值对
            if(!(k.toString().equals("pageSection_lr3gzi9i"))
                &&!(k.toString().equals("pageSection_ltxyt76g"))){
                dataMain.put(k.toString(), v.toString());
            }
        });
        // Logs the flattened main fields.
        log.info("dataMain:{}",dataMain);

        // 转化时间
        long dateField=Long.parseLong(formData.get("dateField_lr26l3h2").toString());
        // dateField is a primitive long, so this is always true. The millisecond value is always
        // replaced with its yyyy-MM-dd text.
        if (ObjectUtil.isNotEmpty(dateField)){
           // Formats the stored milliseconds as a date text such as YYYY-MM-DD.
           String dateStr= DateUtil.date(dateField).toString("yyyy-MM-dd");
            dataMain.put("dateField_lr26l3h2",dateStr);
        }
        // 获取项目点名称
        String association=formData.get("associationFormField_lr26l3he_id").toString();
        // Logs the raw association value before it is parsed.
        log.info(association);
        // Parsing then printing gives array text either way, whether the field holds the array
        // itself or a JSON string literal containing it; only the first element's title is used,
        // and an empty array throws.
        if (ObjectUtil.isNotEmpty(association)){
            association= JSON.parse(association).toString();
            // The array elements are objects carrying at least a title key.
            JSONArray jsonArray = JSON.parseArray(association);
            JSONObject jsonObject=(JSONObject) jsonArray.get(0);
            String title=jsonObject.get("title").toString();
            dataMain.put("title",title);
        }

        // 获取xlsx的名称
        String fileName=dataMain.get("textField_lr26y1io")
                    + dataMain.get("textField_lz2fk0wc")
                    +"采购订单";

        //获取表格明细
        List<Map> dataList = ydService.queryDetails(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formInstanceId(formInstId)
                        .formUuid("FORM-61F329A9DFFE4CF0BBEC0FDC34C42C03QJKQ")
                        .tableFieldId("tableField_ltxyt76f")
                        .build()
        );
        // 设置表格序号
        log.info("dataList1:{}",dataList);
        // Detail rows are numbered from 1 in the row key, in the order queryDetails returns them.
        for(int i=0;i<dataList.size();i++){
            dataList.get(i).put("row",i+1);
            // Contact name and phone must both be present on each detail row, or toString throws.
            String person=dataList.get(i).get("textField_lu2gzzab").toString();
            String phone=dataList.get(i).get("textField_lu2gzzac").toString();
            // A one-element array so the lambda below can append to the text.
            String[] address={""};

            // 拼接地址
            if(ObjectUtil.isNotNull(dataList.get(i).get("addressField_m1mxnnno"))){
                // The address value is a JSON object whose regionText holds array text of region
                // objects, each with a zh_CN name.
                Object parse =JSON.parse(dataList.get(i).get("addressField_m1mxnnno").toString());
                JSONObject jsonObject=(JSONObject) parse;
                JSONArray jsonArray=JSON.parseArray(jsonObject.get("regionText").toString());
                jsonArray.forEach(e->{
                    JSONObject object=(JSONObject)e;
                    String zhCn=object.get("zh_CN").toString();
                    // Example: regions A, B and C build A/B/C/ here.
                    address[0] = address[0] +zhCn+"/";
                });
                // Drops the trailing slash, so A/B/C/ becomes A/B/C; an empty region array would
                // leave no text and make substring throw.
                String substring=address[0].substring(0,address[0].length()-1);
                // The parsed address object is replaced by its joined region names.
                dataList.get(i).put("addressField_m1mxnnno",substring);
            }
            // 拼接联系人和电话到一个字段
            String information=person+" "+phone;
            // Name and phone are joined with one space for a single template cell.
            dataList.get(i).put("information",information);
        }
        // Logs the detail rows after numbering and flattening.
        log.info("dataList:{}",dataList);

        // 文本内容
        String text="一、订单说明：\n"
                +"1.供应商需按订单内容，向采购方按时、按量提供质量合格的商品"
                +"（如一张订单分多次送货的，将以末次送货时间作为该订单的送货时间）。\n"
                +"2.供应商配送物品与订单不符，采购方接收人有权拒收、要求换货或给与相应的赔偿。\n"
                +"3.供应商未按订单约定时间配送物品，需按照订单总价的5%作为单日违约金，按照延迟天数向采购方支付。\n"
                +"4.供应商送货时，需向采购方接收人提供供应商送货签收单据的客户联，采购方将作为付款的书面依据留存。\n"
                +"5.供应商完成物品配送后，5个工作日内需向采购方提交与订单内容相符的增值税专用发票。\n"
                +"6.采购方在收到供应商提供的与订单相符的物品及相应发票和单据后，将按照双方约定的付款周期支付货款。\n"
                +"7.采购方以传真和邮件方式，向供应商提供《采购订单》；供应商接收《采购订单》后，需以传真或邮件方式进行签收。\n"
                +"8.采购方以供应商传真或邮件签收，作为该《采购订单》正式履行的依据。\n"
                +"9.采购订单作为供需双方的日常业务办理依据，双方合作的相关法律依据以双方签订的合作协议为准。\n"
                +"10.严禁除采购以外的任何人员直接向供应商订购物资，如供应商在未收到采购订单的情况下进行物资配送，采购一律不予结算该账款。\n"
                +"严禁供应商向除采购方以外的任何第三方泄露采购单价，造成采购方名誉、信誉、财产的一切损失将由供应商承担。\n"
                +"二、备注：采购订单敲章后与发票一起寄回，以便后期确认。\n"
                +"发票寄送地址：示例省示例市示例路1号示例大厦1层\n"
                +"联系人：张三  联系电话：00000000  转 000";
        // The fixed order text goes into the main map so the template can place it.
        dataMain.put("text",text);

        // 求数量和发票总额的合计
        int numSum=dataList.stream().mapToInt(e->e.get("numberField_ltxyt75z").toString().equals("")?0:Integer.parseInt(e.get("numberField_ltxyt75z").toString())).sum();
        // Quantities must parse as integers (a text such as 1.5 makes Integer.parseInt throw),
        // while totals are summed as doubles; empty values count as 0 in both sums.
        Double sumTotal=dataList.stream().mapToDouble(e->e.get("numberField_ltxyt764").toString().equals("")?0.0:Double.parseDouble(e.get("numberField_ltxyt764").toString())).sum();
        // Totals are stored as text to fit the Map of String to String.
        dataMain.put("num_sum",String.valueOf(numSum));
        // The total is stored as Double.toString text, so 1234.5 becomes 1234.5 without rounding.
        dataMain.put("sum_total", String.valueOf(sumTotal));
        // The template receives the main map for single cells and the detail rows for its list
        // area; fileName is the two text fields followed by 采购订单.
        UtilExcel.exportMapAndListByTemplate(response,dataMain,dataList,Map.class,fileName,"Template.xlsx");
    }


    /**
     * For each record of the risk form, starts a new process in the merits form carrying last
     * month's start, the department, the responsible person, the record's subtable with one key
     * renamed, and an association link back to the source record.
     */
    @Override
    public void monthRiskMerits() {
        // 获取上个月时间
        long beginTime = DateUtil.beginOfMonth(DateUtil.lastMonth()).getTime();
        // Start of the current month, sent as dateField_ls1ky8c5.
        long sendTime = DateUtil.beginOfMonth(new Date()).getTime();
        // Fetches every record of the risk form without a search filter.
        List<Map> dataList = ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-0536AD7797894C94BCAC4BAC0BBBE86BUQE1")
                        .build()
        );

        dataList.forEach(e->{
            // Logs each source record in full.
            log.info(e.toString());
            // 获取责任部门
            String department=e.get("departmentSelectField_ls2tx0tf_id").toString();
            // The _id fields are sent on as their toString text; a missing key throws.
            log.info("部门：{}",department);
            // 获取责任人
            String header=e.get("employeeField_ls2tx0tg_id").toString();
            // Logs the responsible person id read from the record.
            log.info("责任人：{}",header);
            // 获取风控绩效项目点明细
            List<Map> tableList=(List<Map>)e.get("tableField_ls2tx0tl");
            // The subtable must be present; an empty one skips the renaming and is sent as it is.
            if(tableList.size()>0){
                tableList.forEach(f->{
                    // Moves the value of textField_ls2tx0tn to textField_ls2u8mc7, the subtable
                    // key expected by the target form, and drops the source key. A copy of the row
                    // is walked, so the row itself can change.
                    new HashMap<>(f).forEach((k,v)-> {
                        if (k.toString().equals("textField_ls2tx0tn")) {
                            f.put("textField_ls2u8mc7", v);
                            f.remove(k);
                        }
                    });
                });
            }
            // 拼接关联表单
            JSONArray jsonArray = new JSONArray();
            // Builds the association field value as a one-element JSON array naming the source
            // app, form, type, instance id and title.
            Map<String, Object> map = UtilMap.map(
                    "appType, formUuid, formType, instanceId, title",
                    "YOUR_APP_TYPE",
                    "FORM-0536AD7797894C94BCAC4BAC0BBBE86BUQE1",
                    "receipt",
                    e.get("instanceId"),
                    e.get("textField_ls2upvtq")
            );
            // JSONObject wraps the map so the array serialises it as an object.
            JSONObject jsonObject = new JSONObject(map);
            jsonArray.add(jsonObject);

            // FORM_OPERATION.start launches one new process per source record, and
            // employeeField_ls1ky8c3 receives the fixed text yida_pub_account.
            ydClient.operateData(
                    YDParam.builder()
                            .appType("YOUR_APP_TYPE")
                            .systemToken("YOUR_SYSTEM_TOKEN")
                            .formUuid("FORM-A4B37CFEB8524947939C00523373532BT3TH")
                            .formDataJson(JSON.toJSONString(UtilMap.map(
                                    "dateField_ls2u8mbv, departmentSelectField_ls2u8mbw, employeeField_ls2u8mbx, tableField_ls2u8mc6, associationFormField_ls2u8mcb, dateField_ls1ky8c5, employeeField_ls1ky8c3",
                                    beginTime,
                                    department,
                                    header,
                                    tableList,
                                    jsonArray,
                                    sendTime,
                                    "yida_pub_account"
                            )))
                            .build(),
                    YDConf.FORM_OPERATION.start
            );
        });
    }

    /**
     * Serves a paged report on lanyun_project_analysis. Without a month key it returns per-month
     * sums; with one it returns individual rows filtered by the remaining keys. The result map
     * carries totalCount, data (the page rows with a grand-total row appended last) and the
     * distinct project names, formats and customer systems.
     */
    @Override
    public Map<String, Object> projectAnalysisGroup(Map<String, Object> data) {
        // sql[0] gives the page rows, sql[1] the grand total, sql[2] the count, and sql[3] to
        // sql[5] the distinct lists for filters.
        String sql[] = {"", "", "", "", "", ""};
        // sql[0]、sql[1]、sql[2] 共用的查询参数
        List<Object> params = new ArrayList<>();
        // Both values use num minus 1. Example: page 3 with num 11 gives pageStart (3-1)*(11-1) =
        // 20 and pageSize 10, so LIMIT 20,10; page 1 always gives offset 0.
        int pageStart = (Integer.parseInt(data.get("page").toString()) - 1) * (Integer.parseInt(data.get("num").toString()) - 1);
        int pageSize =  Integer.parseInt(data.get("num").toString()) - 1;
        log.info("pageStart:{}", pageStart);
        log.info("pageEnd:{}", pageSize);
        // page and num are removed so the key loop in the detail branch cannot turn them into
        // column filters.
        data.remove("page");
        data.remove("num");
        // Only the presence of the month key picks the branch; in the grouped branch its value is
        // not read.
        if(!data.containsKey("month")) {
            // Margins are recomputed from summed profit and income and returned as percent text
            // with two decimals.
            sql[0] = "SELECT " +
                    " `month`, " +
                    " sum( predict_income ) predict_income," +
                    " NULL as project_name, " +
                    " SUM( `open` ) `open`, " +
                    " SUM( income ) income, " +
                    " SUM( person ) person, " +
                    " SUM( person_cost ) person_cost, " +
                    " SUM( folding_repair ) folding_repair, " +
                    " SUM( material ) material, " +
                    " SUM( other_cost ) other_cost, " +
                    " SUM( cost_sum ) cost_sum, " +
                    " SUM( taxes ) taxes, " +
                    " SUM( gross_profit ) gross_profit, " +
                    " CONCAT(ROUND(SUM( gross_profit )/ SUM( income )*100,2),'%') gross_margin, " +
                    " SUM( overhead ) overhead, " +
                    " SUM( corporate_income_tax ) corporate_income_tax, " +
                    " SUM( net_profit ) net_profit, " +
                    " CONCAT(ROUND(SUM( net_profit )/ SUM( income )*100,2),'%') net_margin " +
                    " FROM " +
                    " lanyun_project_analysis " +
                    "  WHERE 1=1 ";
            // The same sums without GROUP BY give one row over every month that passes the date
            // bounds.
            sql[1] = "SELECT " +
                    " '总合计' as `month` ," +
                    " sum( predict_income ) predict_income," +
                    " NULL as project_name, " +
                    " SUM( `open` ) `open`, " +
                    " SUM( income ) income, " +
                    " SUM( person ) person, " +
                    " SUM( person_cost ) person_cost, " +
                    " SUM( folding_repair ) folding_repair, " +
                    " SUM( material ) material, " +
                    " SUM( other_cost ) other_cost, " +
                    " SUM( cost_sum ) cost_sum, " +
                    " SUM( taxes ) taxes, " +
                    " SUM( gross_profit ) gross_profit, " +
                    " CONCAT(ROUND(SUM( gross_profit )/ SUM( income )*100,2),'%') gross_margin, " +
                    " SUM( overhead ) overhead, " +
                    " SUM( corporate_income_tax ) corporate_income_tax, " +
                    " SUM( net_profit ) net_profit, " +
                    " CONCAT(ROUND(SUM( net_profit )/ SUM( income )*100,2),'%') net_margin " +
                    " FROM " +
                    " lanyun_project_analysis " +
                    " WHERE 1=1 ";
            // Counts months rather than rows by grouping inside a subquery that is closed further
            // down.
            sql[2]="SELECT " +
                    " COUNT(*) total_count " +
                    " FROM " +
                    " ( SELECT `month` FROM lanyun_project_analysis WHERE 1 = 1 ";
            // Each bound that is present applies. The same parameters serve sql[0], sql[1] and
            // sql[2], since each gets the same placeholders.
            if(ObjectUtil.isNotNull(data.get("startDate"))){
                sql[0]=sql[0]+" AND `month` >= ? ";
                sql[1]=sql[1]+" AND `month` >= ? ";
                sql[2]=sql[2]+" AND `month` >= ? ";
                params.add(String.valueOf(data.get("startDate")));
            }
            if(ObjectUtil.isNotNull(data.get("endDate"))){
                sql[0]=sql[0]+" AND `month` <= ? ";
                sql[1]=sql[1]+" AND `month` <= ? ";
                sql[2]=sql[2]+" AND `month` <= ? ";
                params.add(String.valueOf(data.get("endDate")));
            }
            // Newest month first; only sql[0] is limited, so the total and the count cover every
            // filtered month.
            sql[0]=sql[0]+" GROUP BY " +
                    " `month` " +
                    "order by `month` DESC LIMIT "+pageStart+","+pageSize;
            // Closes the subquery opened in sql[2] and names it t1.
            sql[2]=sql[2]+" "
                    + " GROUP BY `month` ) t1 ";
            // Logs the page query as built.
            log.info("sql[0]:{}", sql[0]);
            // Logs the total query as built.
            log.info("sql[1]:{}", sql[1]);
        } else {
            // Rows keep their stored margin fractions, shown as percent text: 0.1234 becomes
            // 12.34%.
            sql[0] = "SELECT " +
                    " `month`, " +
                    " project_name, " +
                    "  predict_income, " +
                    "  folding_repair, " +
                    "  `open`, " +
                    "  income, " +
                    "  person, " +
                    "  person_cost, " +
                    "  material, " +
                    "  other_cost, " +
                    "  cost_sum, " +
                    "  taxes, " +
                    "  gross_profit, " +
                    "  CONCAT(ROUND(gross_margin*100,2),'%') gross_margin, " +
                    "  overhead, " +
                    "  corporate_income_tax, " +
                    "  net_profit, " +
                    "  CONCAT(ROUND(net_margin*100,2),'%') net_margin " +
                    " FROM " +
                    " lanyun_project_analysis " +
                    " WHERE 1=1";
            // Grand total over the same filtered rows, one row, with margins recomputed from the
            // sums.
            sql[1] = "SELECT " +
                    " '总合计' as `month`," +
                    " sum( predict_income ) predict_income," +
                    " NULL as project_name, " +
                    " SUM( `open` ) `open`, " +
                    " SUM( income ) income, " +
                    " SUM( person ) person, " +
                    " SUM( folding_repair ) folding_repair, " +
                    " SUM( person_cost ) person_cost, " +
                    " SUM( material ) material, " +
                    " SUM( other_cost ) other_cost, " +
                    " SUM( cost_sum ) cost_sum, " +
                    " SUM( taxes ) taxes, " +
                    " SUM( gross_profit ) gross_profit, " +
                    " CONCAT(ROUND(SUM( gross_profit )/ SUM( income )*100,2),'%') gross_margin, " +
                    " SUM( overhead ) overhead, " +
                    " SUM( corporate_income_tax ) corporate_income_tax, " +
                    " SUM( net_profit ) net_profit, " +
                    " CONCAT(ROUND(SUM( net_profit )/ SUM( income )*100,2),'%') net_margin " +
                    " FROM " +
                    " lanyun_project_analysis " +
                    " WHERE 1=1 ";
            // In this branch the count is of matching rows, not of months.
            sql[2]="SELECT " +
                    " COUNT(*) total_count " +
                    " FROM " +
                    " lanyun_project_analysis " +
                    " WHERE 1=1 ";

            // 若同时使用低毛利月份查询和月份查询，那么就不要月份查询
            if(data.containsKey("startDate")||data.containsKey("endDate")){
                // When neither bound is sent, month stays in the map and the generic branch below
                // turns it into a `month` = ? filter.
                data.remove("month");
            }


            // Each clause appends its placeholder in the same pass that adds its value, and the
            // same list serves all three statements, so placeholders and values stay aligned
            // whatever order the map yields its keys.
            data.forEach((k, v) -> {
                if (k.equals("low") && ObjectUtil.isNotNull(v)) {
                    // Any non-null low value adds this fixed condition with no bound value.
                    sql[0] = sql[0] + " AND " + "`net_margin` < 0.05";
                    sql[1] = sql[1] + " AND " + "`net_margin` < 0.05";
                    sql[2] = sql[2] + " AND " + "`net_margin` < 0.05";
                }
                else if (ObjectUtil.isNotNull(v) && k.equals("startDate")) {
                    sql[0] = sql[0] + " AND " + "`month` >= ?";
                    sql[1] = sql[1] + " AND " + "`month` >= ?";
                    sql[2] = sql[2] + " AND " + "`month` >= ?";
                    params.add(String.valueOf(v));
                }
                else if (ObjectUtil.isNotNull(v) && k.equals("endDate")) {
                    sql[0] = sql[0] + " AND " + "`month` <= ?";
                    sql[1] = sql[1] + " AND " + "`month` <= ?";
                    sql[2] = sql[2] + " AND " + "`month` <= ?";
                    params.add(String.valueOf(v));
                }
                else if(ObjectUtil.isNotNull(v)&&!k.equals("low")){
                    // Any other non-null key becomes an equality on a column of that name;
                    // doubling backticks keeps the key one quoted identifier, so project_name
                    // yields AND `project_name` = ?.
                    sql[0] = sql[0] + " AND `" + k.replace("`", "``") + "` = ?";
                    sql[1] = sql[1] + " AND `" + k.replace("`", "``") + "` = ?";
                    sql[2] = sql[2] + " AND `" + k.replace("`", "``") + "` = ?";
                    params.add(String.valueOf(v));
                }
            });
            // The LIMIT goes on the page query alone.
            sql[0] = sql[0] + "  order by `month` DESC LIMIT "+pageStart+","+pageSize;
            // Logs the page query as built.
            log.info("sql[0]:{}", sql[0]);
            // Logs the count query as built.
            log.info("sql[2]:{}", sql[2]);
        }
        // 查询项目点名称
        sql[3] = "SELECT DISTINCT project_name FROM lanyun_project_analysis;";
        // 获取规格
        sql[4] = "SELECT DISTINCT format FROM lanyun_project_analysis;";
        // 获取客户体系
        sql[5] = "SELECT DISTINCT customer_system FROM lanyun_project_analysis;";
        // 查询分析数据和合计
        List<ProjectAnalysis> analysisList = jdbcTemplate.query(sql[0], new ProjectAnalysisMapper(), params.toArray());
        // An aggregate without GROUP BY returns one row even when nothing matches, so get(0) below
        // finds a row.
        List<ProjectAnalysis> analysisSum = jdbcTemplate.query(sql[1], new ProjectAnalysisMapper(), params.toArray());
        // The count query is run with the same bound values as the other two.
        List<Map<String,Object>> result = jdbcTemplate.queryForList(sql[2], params.toArray());
        int totalCount=0;
        // totalCount stays 0 when the count query yields no row.
        if (result.size()>0){
            totalCount = Integer.parseInt(result.get(0).get("total_count").toString());
        }
        // The three distinct lists are read without filters, over the whole table.
        List<Map<String, Object>> projects = jdbcTemplate.queryForList(sql[3]);
        // 获取规格
        List<Map<String, Object>> formats = jdbcTemplate.queryForList(sql[4]);
        // 获取客户体系
        List<Map<String, Object>> customers = jdbcTemplate.queryForList(sql[5]);

        // The grand total is appended after the page rows, so data ends with the total row.
        analysisList.add(analysisSum.get(0));
        log.info("results:{}", analysisList);
        // The key names in the first argument pair up with the values that follow, in order.
        Map<String, Object> map = UtilMap.map(
                "totalCount, data, projects, formats, customers",
                totalCount,
                analysisList,
                projects,
                formats,
                customers
        );
        // With the total row appended the list holds at least one entry, so the map is what gets
        // returned.
        return ObjectUtil.isNotNull(analysisList)&&analysisList.size()>0? map:null;
    }

    /**
     * Copies analysis form records whose sync flag is 否 into lanyun_project_analysis: it deletes
     * the stored rows for each month present, inserts every fetched record in batches with margins
     * and a profit label recomputed, and then marks each record 是 in the form.
     */
    @Override
    public void insertAnalysisList() {
        // 获取同步状态为否的数据
        List<Map> dataList = ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-954C78969A864D95A1BC0CE9F69299E8VI38")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("radioField_m0dkcxod", "否")))
                        .build()
        );
        // Nothing is touched when no record is waiting to be synced.
        if(ObjectUtil.isNotNull(dataList)&&dataList.size()>0) {
            // 根据月份去重，留下新的月份用于删除用户勾选的月份数据
            // TreeSet keeps only the first record for each distinct dateField_lcwv382 text,
            // because add() ignores elements the comparator calls equal. The result is one entry
            // per month, in ascending string order, used to clear each month once before the rows
            // are reinserted.
            List<Map> monthList=dataList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.get("dateField_lcwv382").toString()))),
                    ArrayList::new));
            // Declared outside the try so the finally block can close it.
            Connection connection = null;
            PreparedStatement ps = null;
            try {
                // Loads the configured driver class before the connection is opened.
                Class.forName(driver);
                // A plain DriverManager connection stays in auto-commit mode, so each delete and
                // each executed batch commits on its own.
                connection = DriverManager.getConnection(url, username, password);
                // Casting month to CHAR compares its text form with the month text sent from the
                // form.
                String sql = "DELETE FROM `lanyun_project_analysis`" +
                        "WHERE CAST(`month` AS CHAR) = ?";
                ps = connection.prepareStatement(sql);
                // One delete per distinct month, so every month present in this sync is cleared
                // once before the inserts.
                for (int i = 0; i < monthList.size(); i++) {
                    ps.setObject(1, monthList.get(i).get("dateField_lcwv382"));
                    ps.execute();
                }
                // 数据库添加项目分析表
                sql = "INSERT INTO `lanyun_project_analysis`(`project_name`, `belong_project`, `month`, `status`, `predict_income`, `open`, `income`, `person`, `person_cost`, `material`, `other_cost`, `cost_sum`, `taxes`, `gross_profit`, `gross_margin`, `overhead`, `corporate_income_tax`, `net_profit`, `net_margin`, `format`, `customer_system`, `profit_loss`, `approach_date`, `level`, `notes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                // The delete statement is replaced by the insert; both belong to the connection
                // closed in finally.
                ps = connection.prepareStatement(sql);
                // Four decimals with no forced integer digit: 0.25 formats as .2500 and 1.5 as
                // 1.5000.
                DecimalFormat df = new DecimalFormat("#.0000");
                for (int i = 0; i < dataList.size(); i++) {
                    // Parameters follow the column list of the INSERT in order; values are passed
                    // as the form gives them.
                    ps.setObject(1, dataList.get(i).get("textField_dliiyul"));
                    ps.setObject(2, dataList.get(i).get("textField_bheotm5"));
                    ps.setObject(3, dataList.get(i).get("dateField_lcwv382"));
                    ps.setObject(4, dataList.get(i).get("textField_pa6o780"));
                    ps.setObject(5, dataList.get(i).get("numberField_5wyyb42"));
                    ps.setObject(6, dataList.get(i).get("numberField_c4acnrg"));
                    ps.setObject(7, dataList.get(i).get("numberField_zjdki9k"));
                    ps.setObject(8, dataList.get(i).get("numberField_hg6jznm"));
                    ps.setObject(9, dataList.get(i).get("numberField_7ga9c5w"));
                    ps.setObject(10, dataList.get(i).get("numberField_c3cqsfv"));
                    ps.setObject(11, dataList.get(i).get("numberField_avaexyf"));
                    ps.setObject(12, dataList.get(i).get("numberField_gub2ul5"));
                    ps.setObject(13, dataList.get(i).get("numberField_hqiac12"));
                    ps.setObject(14, dataList.get(i).get("numberField_lz6mt3xq"));
                    // A missing gross profit counts as 0.
                    double grossProfit = dataList.get(i).get("numberField_lz6mt3xq") == null ? 0 :
                            Double.parseDouble(dataList.get(i).get("numberField_lz6mt3xq").toString());
                    double income = dataList.get(i).get("numberField_zjdki9k") == null ? 0 : Double.parseDouble(dataList.get(i).get("numberField_zjdki9k").toString());
                    // The division runs before the zero check; with income 0 the quotient is
                    // infinite or NaN and is then replaced by 0. Example: gross profit 300 over
                    // income 1200 gives 0.25, stored as .2500.
                    grossProfit /= income;
                    if (income == 0) {
                        grossProfit = 0;
                    }
                    ps.setObject(15, df.format(grossProfit));
                    ps.setObject(16, dataList.get(i).get("numberField_ln701sy"));
                    ps.setObject(17, dataList.get(i).get("numberField_fmhzxdr"));
                    ps.setObject(18, dataList.get(i).get("numberField_lz6mt3xr"));
                    double net = ObjectUtil.isNotNull(dataList.get(i).get("numberField_lz6mt3xr")) ? Double.parseDouble(dataList.get(i).get("numberField_lz6mt3xr").toString()) : 0;
                    // Same rule as the gross margin; a missing net profit counts as 0 and income 0
                    // forces the margin to 0.
                    double net_margin = net / income;
                    if (income == 0) {
                        net_margin = 0;
                    }
                    ps.setObject(19, df.format(net_margin));
                    ps.setObject(20, dataList.get(i).get("textField_tpb3m2f"));
                    ps.setObject(21, dataList.get(i).get("textField_2adicsn"));
                    // Example: a net margin of -0.1 gives 亏损, 0.03 gives 净利较低, 0.2 gives 盈利;
                    // income 0 forces the margin to 0 and so gives 净利较低.
                    String profit_loss = "";
                    if (net_margin < 0) {
                        profit_loss = "亏损";
                    } else if (net_margin >= 0 && net_margin <= 0.05) {
                        profit_loss = "净利较低";
                    } else if (net_margin > 0.05) {
                        profit_loss = "盈利";
                    }
                    // The label is stored only when the form has any value in textField_1yw4mx4;
                    // that value itself is not used, and otherwise NULL is stored.
                    ps.setObject(22, dataList.get(i).get("textField_1yw4mx4") == null ? null : profit_loss);
                    ps.setObject(23, dataList.get(i).get("dateField_ji5yfvf"));
                    ps.setObject(24, dataList.get(i).get("textField_h2qx5nz"));
                    ps.setObject(25, dataList.get(i).get("textField_35paoph"));
                    ps.addBatch();
                    // The test is true at i = 0, so the first batch holds one row and later
                    // batches run at i = 500, 1000 and so on.
                    if (i % 500 == 0) {
                        ps.executeBatch();
                        ps.clearBatch();
                    }
                }
                // Sends whatever rows were added after the last full batch.
                ps.executeBatch();
            } catch (Exception throwables) {
                // Any failure leaves the method here, so the sync flags below are not changed.
                throw new RuntimeException(throwables);
            } finally {
                try {
                    // Closing the connection also closes its statements, after a failure as well.
                    if (connection != null) connection.close();
                } catch (Exception e) {
                    // A failure while closing is only printed, so it does not replace an earlier
                    // exception.
                    e.printStackTrace();
                }
            }
            // 修改同步状态
            dataList.forEach(e -> {
                // Each record is marked 是 in its own update, only after the table work succeeded.
                ydClient.operateData(
                        YDParam.builder()
                                .appType("YOUR_APP_TYPE")
                                .systemToken("YOUR_SYSTEM_TOKEN")
                                .formInstanceId(UtilMap.getString(e, "formInstanceId"))
                                .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                        "radioField_m0dkcxod",
                                        "是"
                                )))
                                .build(),
                        YDConf.FORM_OPERATION.update
                );
            });
        }
    }

    /**
     * Writes nowCost into the process's numberField_m0xizy3q only when firstCost is null or 0; any
     * other firstCost leaves the process unchanged.
     */
    @Override
    public void updateMaterialConsumption(String formInstId,Double firstCost,Double nowCost) {
        // Logs the initial cost total before the check.
        log.info("初始物耗费用合计为：{}",firstCost);
        if(ObjectUtil.isEmpty(firstCost) || firstCost == 0){
            log.info("流程id为：{}",formInstId);
            log.info("初始物耗费用合计为：{}",firstCost);
            log.info("本次物耗费用合计为：{}",nowCost);
            // The update replaces the field with nowCost; nothing is added to an earlier value.
            ydClient.operateData(YDParam.builder()
                            .appType("YOUR_APP_TYPE")
                            .systemToken("YOUR_SYSTEM_TOKEN")
                            .formInstanceId(formInstId)
                            .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                    "numberField_m0xizy3q",
                                    nowCost
                            )))
                            .build(),
                    YDConf.FORM_OPERATION.update
            );
        }
    }

    /**
     * Fetches order records whose radioField_m06hhw2p is 未回款 and whose selectField_lvituew9 is 正常,
     * passing both conditions as one searchCondition JSON.
     */
    @Override
    public void sendReminderLetter() {
        // 获取回款状态为未回款且状态正常的订单
        List<Map> dataList = ydService.queryFormData_all(
                YDParam.builder()
                        .formUuid("FORM-6603375ED27B4D059CBB919C2BEFA44BZVOL")
                        .searchCondition(JSON.toJSONString(UtilMap.map(
                                "radioField_m06hhw2p, selectField_lvituew9",
                                "未回款", "正常"
                        )))
                        .build()
        );

        Map<String, Object> tableContent = UtilMap.map(
                "大业主, 小业主, 工程订单, 日保一次性",
                UtilMap.map("table, content", "tableField_lvc9x4vt, textField_lvd8pp2t"),
                UtilMap.map("table, content", "tableField_lvd8pp44, textField_lvd8pp3w"),
                UtilMap.map("table, content", "tableField_lvdnme13, textField_lvdnme0u")
        );

        dataList.forEach(e -> {
            String contractTypeId = UtilMap.getString(e, "selectField_lvc9x4vn");
            String supplierRows = UtilMap.getString(e, "textField_m06ij3z9");
            String projectStartDate = UtilMap.getString(e, "dateField_m06ij3zc");
            String supplyContract = UtilMap.getString(e, "numberField_m06ij3zf");
            String formInstId = UtilMap.getString(e, "textField_m06ij3z8");
        });
    }

    /**
     * With type 表单ID, sends an empty update with useLatestVersion set to true for every record of
     * the form whose id is given; with 实例ID it does the same for one instance. Any other type, or
     * an empty map, changes nothing.
     */
    @Override
    public void freshVersion(Map<String, Object> data){
        // type and id must both be present when the map is not empty, or toString throws.
        if(data.size()>0){
            String type = data.get("type").toString();
            String id = data.get("id").toString();
            // 表单id
            if (type.equals("表单ID")) {
                // Fetches every record of the form named by id, without a search filter.
                List<Map> dataList = ydService.queryFormData_all(
                        YDParam.builder()
                                .appType("YOUR_APP_TYPE")
                                .systemToken("YOUR_SYSTEM_TOKEN")
                                .formUuid(id)
                                .build()
                );
                // Logs the full list of fetched records.
                log.info("小业主档案_测试, {}", dataList.toString());
                dataList.forEach(e -> {
                    // An empty update body changes no field; only the useLatestVersion flag
                    // travels with it.
                    ydClient.operateData(
                            YDParam.builder()
                                    .appType("YOUR_APP_TYPE")
                                    .systemToken("YOUR_SYSTEM_TOKEN")
                                    .formInstanceId(UtilMap.getString(e, "formInstanceId"))
                                    .useLatestVersion(true)
                                    .updateFormDataJson(JSON.toJSONString(new HashMap<String, Object>()))
                                    .build(),
                            YDConf.FORM_OPERATION.update
                    );
                });
            } else if (type.equals("实例ID")) {
                // 对单个流程进行处理
                ydClient.operateData(
                        YDParam.builder()
                                .appType("YOUR_APP_TYPE")
                                .systemToken("YOUR_SYSTEM_TOKEN")
                                .formInstanceId(id)
                                .useLatestVersion(true)
                                .updateFormDataJson(JSON.toJSONString(new HashMap<String, Object>()))
                                .build(),
                        YDConf.FORM_OPERATION.update
                );
            }
        }
    }

    /**
     * Runs only on the first change of a material process (firstCost null or 0). It moves nowCost
     * from remaining to used in the project subtable rows for the given month, updates each
     * project record found by code, then writes nowCost as the process total. Example: remaining
     * 500 and used 200 with nowCost 80 become 420 and 280.
     */
    @Override
    public void updateMaterialProject(String projectCode,String date,Double firstCost,Double nowCost,String formInstId) {
        // 判断在物耗流程中是否第一次修改
        if(ObjectUtil.isEmpty(firstCost) || firstCost == 0){
            // 找到其对应的大业主数据
            List<Map> bigList=ydService.queryFormData_all(
                    YDParam.builder()
                            .appType("YOUR_APP_TYPE")
                            .systemToken("YOUR_SYSTEM_TOKEN")
                            .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                            .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_ltxrn8h1",projectCode)))
                            .build()
            );
            // Every project record with this code is handled; normally the search yields one.
            bigList.forEach(e->{
                // 获取大业主的子表
                List<Map> sonList=(List<Map>)e.get("tableField_lrru2tnq");
                // 在子表中获取到对应项目点日期，修改子表的日常物耗信息
                if(ObjectUtil.isNotEmpty(sonList)){
                    // Rows are matched by month text, so every row labelled with that month is
                    // adjusted.
                    sonList.forEach(s->{
                        // Each row must carry textField_luh0k82j, or toString throws.
                        String projectDate = s.get("textField_luh0k82j").toString();
                        // 修改物耗和物耗合计
                        if(date.equals(projectDate)){
                            // Values are read from the _value keys and written to the plain keys;
                            // a missing value counts as 0.
                            double remaining= s.get("numberField_lrru2tnv_value")==null ? 0 : Double.parseDouble(s.get("numberField_lrru2tnv_value").toString());
                            double used= s.get("numberField_ludujw4f_value")==null ? 0 : Double.parseDouble(s.get("numberField_ludujw4f_value").toString());
                            // Unboxes nowCost, so a null nowCost throws here.
                            remaining-=nowCost;
                            s.put("numberField_lrru2tnv",remaining);
                            used+=nowCost;
                            s.put("numberField_ludujw4f",used);
                        }
                    });
                }
                // Each project record is updated even when no row matched, sending its subtable
                // unchanged, or null when it has none.
                ydClient.operateData(
                        YDParam.builder()
                                .appType("YOUR_APP_TYPE")
                                .systemToken("YOUR_SYSTEM_TOKEN")
                                .formInstanceId(e.get("formInstanceId").toString())
                                .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                        "tableField_lrru2tnq",
                                        sonList
                                )))
                                .build(),
                        YDConf.FORM_OPERATION.update
                );
            });

            // 修改物耗流程的物耗合计
            log.info("日常物耗流程id为：{}",formInstId);
            // Logs the initial cost total before the process update.
            log.info("初始物耗费用合计为：{}",firstCost);
            log.info("本次物耗费用合计为：{}",nowCost);
            // The process total is set to nowCost after all project records are updated.
            ydClient.operateData(YDParam.builder()
                            .appType("YOUR_APP_TYPE")
                            .systemToken("YOUR_SYSTEM_TOKEN")
                            .formInstanceId(formInstId)
                            .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                    "numberField_m0xizy3q",
                                    nowCost
                            )))
                            .build(),
                    YDConf.FORM_OPERATION.update
            );
        }
    }

    /**
     * Sets numberField_m230rjg5 on project records whose code has a positive total material
     * quantity: 1 when the project is in progress and has no material record dated in the current
     * week, 0 when it has one or is not in progress. Codes with no project record get no update.
     */
    @Override
    public void projectUnshipped() {
        // 获取所有的项目点
        List<Map> allProjectList =ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                        .build()
        );
        // 获取所有的物耗流程的项目信息
        List<Map> materialList=ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-38649DA9003B48F4A7DC476122E4D6C1JNKU")
                        .build()
        );

        // Holds one entry per code whose quantities sum above 0, with keys code and sum.
        List<Map<String,Object>> result=new ArrayList<>();
        // 按点编号汇总物耗数量，保留合计大于0的点编号
        Map<String,List<Map>> codeList = materialList.stream().collect(Collectors.groupingBy(map -> map.get("textField_ltxutdfi").toString()));
        // Example: quantities 3, 0 and 2 under one code sum to 5 and keep the code; a code whose
        // quantities sum to 0 is dropped. Each quantity must be integer text.
        codeList.forEach((k,sList)->{
            Map<String,Object> hashMap=new HashMap<>();
            IntSummaryStatistics sum=sList.stream().collect(Collectors.summarizingInt(e->Integer.parseInt(e.get("numberField_lu24bwd0").toString())));
            if(sum.getSum()>0){
                // The code is taken from the first record of the group, which equals the grouping
                // key.
                hashMap.put("code",sList.get(0).get("textField_ltxutdfi"));
                hashMap.put("sum",sum.getSum());
                result.add(hashMap);
            }
        });

        //获取当前周日期的起始和终止时间
        long beginWeek = DateUtil.beginOfWeek(DateUtil.date()).getTime();
        // The week's start and end are sent as a two-element range of millisecond strings.
        long  endWeek = DateUtil.endOfWeek(DateUtil.date()).getTime();
        // 获取当前有没有填写物耗的点
        String[] dateList = {String.valueOf(beginWeek),String.valueOf(endWeek)};
        // Fetches the material records whose date falls within the current week's range.
        List<Map> alreadyList= ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-38649DA9003B48F4A7DC476122E4D6C1JNKU")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("dateField_lvvthng6", new Object[]{dateList})))
                        .build()
        );
        // The deduplicated list is only used for membership tests on the code.
        if(ObjectUtil.isNotNull(alreadyList)) {
            // 根据点编号去重
            alreadyList = alreadyList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.get("textField_ltxutdfi").toString()))),
                    ArrayList::new));
            // Each positive code is looked up against this week's records and then against the
            // project records.
            for (Map<String, Object> stringObjectMap : result) {
                // 1 means no material record this week; it becomes 0 on the first code match.
                int status = 1;
                for (Map value : alreadyList) {
                    // Codes are compared with equals between the stored code object and the field
                    // value.
                    if (stringObjectMap.get("code").equals(value.get("textField_ltxutdfi"))) {
                        status = 0;
                        break;
                    }
                }
                // Only the first project record with the same code is updated, then the loop
                // stops.
                for (Map map : allProjectList) {
                    if (stringObjectMap.get("code").equals(map.get("textField_ltxrn8h1"))) {
                        // The status text must equal 进行中 exactly for the week's result to be
                        // written.
                        if ("进行中".equals(map.get("selectField_lrn2oy4a"))) {
                            // 若项目点正在进行中
                            ydClient.operateData(YDParam.builder()
                                            .appType("YOUR_APP_TYPE")
                                            .systemToken("YOUR_SYSTEM_TOKEN")
                                            .formInstanceId(map.get("formInstanceId").toString())
                                            .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                                    "numberField_m230rjg5",
                                                    status
                                            )))
                                            .build(),
                                    YDConf.FORM_OPERATION.update
                            );
                        } else {
                            // 若项目点不是进行中，直接全部填为已按时填写
                            ydClient.operateData(YDParam.builder()
                                            .appType("YOUR_APP_TYPE")
                                            .systemToken("YOUR_SYSTEM_TOKEN")
                                            .formInstanceId(map.get("formInstanceId").toString())
                                            .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                                    "numberField_m230rjg5",
                                                    0
                                            )))
                                            .build(),
                                    YDConf.FORM_OPERATION.update
                            );
                        }
                        // Stops after the first matching project, so duplicate codes in the
                        // project form are left unchanged.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Upserts one staffing record per month with the number who left this month, the number who
     * joined this month, and the size of the working-employee list. The month record is found by
     * searching its date field between the month start and now.
     */
    @Override
    public void monthPersonnelMatters() {
        // 获取各时间
        Date date = DateUtil.date();
        // The start of the current month is both the lower bound of both counts and the date
        // written.
        Date beginOfMonth = DateUtil.beginOfMonth(date);
        // Search range from the month start to now as millisecond strings, used to find this
        // month's existing record.
        String[] dateList = {String.valueOf(beginOfMonth.getTime()),String.valueOf(date.getTime())};
        // 获取token
        String dingtalkToken = ddClient.getAccessToken(dingtalkAppKey, dingtalkAppSecret);
        // 获取离职人的userId列表
        List<String> leaveIdList=ddClientPersonnel.getLeaveEmployeeIdList(dingtalkToken);
        // 获取在职人的userId列表
        String status = "2,3,5,-1";
        // The status text is passed as one comma-separated argument.
        List<String>  employeeIds = ddClientPersonnel.getWorkingEmployeeIds(ddClient.getAccessToken(), status);
        // count[1] accumulates leavers inside a lambda; the array form is needed because a
        // captured local must be effectively final.
        int [] count={0,0};
        // Names the three roster fields requested for each employee.
        List<String> filterList = new ArrayList<>();
        // A set counts each joining user once even if a field appears twice.
        Set<String> inJobIdSet = new HashSet<>();
        // 合并在职和离职人员的userId
        List<String> inJobIds = new ArrayList<>();
        // Leavers are looked up too, so someone who joined and left within the month still counts
        // as a joiner.
        inJobIds.addAll(employeeIds);
        inJobIds.addAll(leaveIdList);

        filterList.add("sys05-nowContractStartTime");
        filterList.add("sys05-nowContractEndTime");
        filterList.add("sys00-confirmJoinTime");
        // Fetches the requested fields for every working and departed user in one call.
        List<Map> employeeInfos = ddClientPersonnel.getEmployeeInfos(ddClient.getAccessToken(), inJobIds, agentId, filterList);
        // Prints the fetched roster data to standard output.
        System.out.println(employeeInfos);
        employeeInfos.forEach(e -> {
            // Employees without field data are skipped.
            if (ObjectUtil.isNotNull(e.get("field_data_list"))) {
                List<Map> userData = (List<Map>) e.get("field_data_list");
                userData.forEach(f -> {
                    // Only the join-date field is examined; the contract fields are requested but
                    // not read here.
                    if ("sys00-confirmJoinTime".equals(f.get("field_code"))) {
                        List<Map> dataValue = (List<Map>) f.get("field_value_list");
                        // The field must hold at least one value entry, or get(0) throws.
                        if (ObjectUtil.isNotNull(dataValue.get(0).get("value"))) {
                            // 判断是否为本月入职
                            Date value = DateUtil.parse(dataValue.get(0).get("value").toString());
                            // A join date on or after the month start and not later than now
                            // counts; both ends are inclusive.
                            if (DateUtil.compare(value, beginOfMonth) >= 0 && DateUtil.compare(date, value) >= 0) {
                                // Stores the user id, so the count below is of distinct users.
                                inJobIdSet.add(e.get("userid").toString());
                            }
                        }
                    }
                });
            }
        });
        // The leave lookup runs only when there are departed user ids.
        if(ObjectUtil.isNotNull(leaveIdList)&&leaveIdList.size()>0){
            // 获取当月离职人数
            List<Map> leaveInfos = ddClientPersonnel.getLeaveEmployeeInfos(dingtalkToken,leaveIdList);
            // An empty or null leave list leaves count[1] at 0.
            if(ObjectUtil.isNotNull(leaveInfos)&&leaveInfos.size()>0){
                leaveInfos.forEach(e->{
                    // A departed user without lastWorkDay is not counted.
                    if (ObjectUtil.isNotNull(e.get("lastWorkDay"))) {
                        // lastWorkDay holds epoch milliseconds as text.
                        long lastWorkTime=Long.parseLong(e.get("lastWorkDay").toString());
                        Date lastWorkDate=DateUtil.date(lastWorkTime);
                        // Counts a leaver whose last working day is between the month start and
                        // now, both ends inclusive.
                        if(ObjectUtil.isNotEmpty(lastWorkDate)&&DateUtil.compare(lastWorkDate,beginOfMonth)>=0&&
                                DateUtil.compare(date,lastWorkDate)>=0){
                            count[1]+=1;
                        }
                    }
                });
            }
        }
        // Upsert keyed by the date-range search, so repeated runs in one month update the same
        // record; numberField_lzhqum4d receives the size of the working-employee list.
        ydClient.operateData(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-4F7FB29798F442E783B1C77AF1E7D644FBI7")
                        .searchCondition(JSON.toJSONString(UtilMap.map("dateField_lzhqum4c", new Object[]{dateList})))
                        .formDataJson(JSON.toJSONString(UtilMap.map(
                            "dateField_lzhqum4c, numberField_lzhqum4e, numberField_lzhqum4f, numberField_lzhqum4d",
                                beginOfMonth.getTime(),count[1],inJobIdSet.size(),employeeIds.size()
                        )))
                        .build(),
                YDConf.FORM_OPERATION.upsert
        );
    }

    /**
     * Waits two seconds and then sets radioField_m38dy26d to 是 on the given instance.
     */
    @Override
    public void updateIsSupply(Map data) {
        // formInstId must be present, or toString throws.
        String formInstId=data.get("formInstId").toString();
        log.info("formInstId:{}",formInstId);
        // 休眠两秒再执行修改流程
        try {
            // An interruption turns into a RuntimeException, so the flag is then not written.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ydClient.operateData(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formInstanceId(formInstId)
                        .updateFormDataJson(JSON.toJSONString(UtilMap.map("radioField_m38dy26d","是")))
                        .build(),
                YDConf.FORM_OPERATION.update
        );
    }

    /**
     * Reports success true unless some project record with this code has radioField_m38dy26d set
     * to 否 or left unset. No matching records also gives true.
     */
    @Override
    public Map<String, Boolean> selectIsSupply(String projectCode) {
        // Searches project records by textField_lrr3rg6h equal to the given code.
        List<Map> dataList = ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lrr3rg6h", projectCode)))
                        .build()
        );
        // Starts at true and can only be turned to false below.
        Map<String, Boolean> map = new HashMap<>();
        map.put("success", true);
        // A null result leaves success at true.
        if (ObjectUtil.isNotNull(dataList)) {
            for (int i = 0; i < dataList.size(); i++) {
                // A missing flag is treated as unset.
                String isSupply = dataList.get(i).get("radioField_m38dy26d") == null ? "" : dataList.get(i).get("radioField_m38dy26d").toString();
                // One 否 or unset record is enough for false; other records cannot turn it back to
                // true.
                if ("否".equals(isSupply) || "".equals(isSupply)) {
                    map.put("success", false);
                }
            }
        }
        return map;
    }

    /**
     * Answers selectIsSupply for the request's projectCode parameter.
     */
    @Override
    public Map<String, Boolean> testSelectIsSupply(HttpServletRequest request) {
        // getParameter returns null when projectCode is absent, and that null is passed on as the
        // code.
        return selectIsSupply(request.getParameter("projectCode"));
    }

    /**
     * Reads one record by formInstId and overwrites the table row with the same project_name and
     * month with its fields. No row is inserted when none matches.
     */
    @Override
    public void updateAnalysis(Map<String, Object> map) {
        // 通过流程实例ID，获取流水内容
        YDParam ydParam = YDParam.builder().formInstId(map.get("formInstId").toString()).build();
        // Reads the single record by its instance id.
        Map data = ydClient.queryData(
                ydParam,
                YDConf.FORM_QUERY.retrieve_id
        ).getFormData();
        // Logs the record data about to be written.
        log.info("修改数据:{}",data);
        // Declared outside the try so the finally block can close it.
        Connection connection = null;
        try {
            // Loads the configured driver class before connecting.
            Class.forName(driver);
            // 创建一个连接
            connection = DriverManager.getConnection(url, username, password);
            // 创建一个SQL预处理对象
            String sql = "UPDATE `lanyun_project_analysis` SET " +
                    " `belong_project` = ?,"+
                    " `status` = ?,"+
                    " `predict_income` = ?,"+
                    " `open` = ?,"+
                    " `income` = ?,"+
                    " `person` = ?,"+
                    " `person_cost` = ?,"+
                    " `material` = ?,"+
                    " `other_cost` = ?,"+
                    " `cost_sum` = ?,"+
                    " `taxes` = ?,"+
                    " `gross_profit` = ?,"+
                    " `gross_margin` = ?,"+
                    " `overhead` = ?,"+
                    " `corporate_income_tax` = ?,"+
                    " `net_profit` = ?,"+
                    " `net_margin` = ?,"+
                    " `format` = ?,"+
                    " `customer_system` = ?,"+
                    " `profit_loss` = ?,"+
                    " `approach_date` = ?,"+
                    " `level` = ?,"+
                    " `notes` = ?"+
                    " WHERE `project_name` = ? AND `month` = ?;\n";
            // The statement is closed along with the connection in finally.
            PreparedStatement ps = connection.prepareStatement(sql);
            // 按占位符顺序对应的表单字段
            String[] fields = {"textField_bheotm5", "textField_pa6o780", "numberField_5wyyb42", "numberField_c4acnrg",
                    "numberField_zjdki9k", "numberField_hg6jznm", "numberField_7ga9c5w", "numberField_c3cqsfv",
                    "numberField_avaexyf", "numberField_gub2ul5", "numberField_hqiac12", "numberField_lz6mt3xq",
                    "numberField_lz9n3fm9", "numberField_ln701sy", "numberField_fmhzxdr", "numberField_lz6mt3xr",
                    "numberField_lz9n3fma", "textField_tpb3m2f", "textField_2adicsn", "textField_1yw4mx4",
                    "dateField_ji5yfvf", "textField_h2qx5nz", "textField_35paoph", "textField_dliiyul"};
            // A missing field is stored as NULL. Margins and profit_loss are copied from the form
            // as sent, not recomputed as in insertAnalysisList.
            for (int i = 0; i < fields.length; i++) {
                // JDBC parameters start at 1; the 24 fields fill the 23 SET columns and then
                // project_name in the WHERE clause.
                ps.setObject(i + 1, data.get(fields[i]));
            }
            // month is the 25th and last parameter.
            ps.setObject(fields.length + 1, data.get("dateField_lcwv382"));
            // Matching no row changes nothing and raises no error.
            ps.executeUpdate();
        } catch (Exception throwables) {
            // Any failure, including a failed driver load, is rethrown unchecked.
            throw new RuntimeException(throwables);
        } finally {
            try {
                // Closing the connection also closes its statement, after a failure as well.
                if (connection != null) connection.close();
            } catch (Exception e) {
                // A failure while closing is only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the material records of projects that are in progress and have a positive quantity
     * total but no material record in the given date range. The result holds all of those
     * projects' material records, of any date, in fetch order.
     */
    @Override
    public List<Map> checkoutStatus(Map<String,Object> data) {
        // Filled only in the final loop.
        List<Map> lastResult=new ArrayList<>();
        // Only project records with status 进行中 are fetched.
        List<Map> allProjectList =ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lrn2oy4a", "进行中")))
                        .build()
        );
        // 获取所有的物耗流程的项目信息
        List<Map> materialList=ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-38649DA9003B48F4A7DC476122E4D6C1JNKU")
                        .build()
        );

        // Same per-code totals as projectUnshipped: codes whose quantities sum above 0.
        List<Map<String,Object>> result=new ArrayList<>();
        // 按点编号汇总物耗数量，保留合计大于0的点编号
        Map<String,List<Map>> codeList = materialList.stream().collect(Collectors.groupingBy(map -> map.get("textField_ltxutdfi").toString()));
        // Each quantity must be integer text; codes summing to 0 are dropped.
        codeList.forEach((k,sList)->{
            Map<String,Object> hashMap=new HashMap<>();
            IntSummaryStatistics sum=sList.stream().collect(Collectors.summarizingInt(e->Integer.parseInt(e.get("numberField_lu24bwd0").toString())));
            if(sum.getSum()>0){
                // The code is taken from the first record of the group, which equals the grouping
                // key.
                hashMap.put("code",sList.get(0).get("textField_ltxutdfi"));
                hashMap.put("sum",sum.getSum());
                result.add(hashMap);
            }
        });
        // startDate and endDate must both be present, or toString throws.
        String startDate=data.get("startDate").toString();
        String endDate=data.get("endDate").toString();
        // 获取当前有没有填写物耗的点
        String[] dateList = {startDate,endDate};
        // Fetches the material records whose date lies in the given range.
        List<Map> alreadyList= ydService.queryFormData_all(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formUuid("FORM-38649DA9003B48F4A7DC476122E4D6C1JNKU")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("dateField_lvvthng6", new Object[]{dateList})))
                        .build()
        );
        // Codes of in-progress projects without a record in the range.
        ArrayList<String> codes=new ArrayList<>();
        // Each positive code is checked against the range records and then against the project
        // records.
        for (Map<String, Object> stringObjectMap : result) {
            // 1 means no material record was found in the range.
            int status = 1;
            // The dedupe runs inside the loop; after the first pass the list is already unique by
            // code, so later passes leave it the same.
            if (alreadyList.size() > 0 && ObjectUtil.isNotNull(alreadyList)) {
                // 根据点编号去重
                alreadyList = alreadyList.stream().collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.get("textField_ltxutdfi").toString()))),
                        ArrayList::new));
                // A code match within the range means the project did file, so it is left out.
                for (Map value : alreadyList) {
                    if (stringObjectMap.get("code").equals(value.get("textField_ltxutdfi"))) {
                        status = 0;
                        break;
                    }
                }
            }
            // Only unfiled codes are looked up among the project records.
            if(status==1&&ObjectUtil.isNotNull(allProjectList)){
                // 若有该项目点，且此时的项目点也未填写
                for (Map map : allProjectList) {
                    // The first in-progress project with the code adds it to codes.
                    if(stringObjectMap.get("code").equals(map.get("textField_ltxrn8h1"))) {
                        if ("进行中".equals(map.get("selectField_lrn2oy4a"))) {
                            // 若项目点正在进行中
                            codes.add(stringObjectMap.get("code").toString());
                            // Stops after the first match, so one code is added once per positive
                            // total.
                            break;
                        }
                    }
                }
            }
        }
        // Each material record joins the result once, when its code is listed.
        for (int i = 0; i < materialList.size(); i++) {
            // 找到对应的流程，并返回
            for (int j = 0; j < codes.size(); j++) {
                // Compares with equals between the record's code and the listed text.
                if(materialList.get(i).get("textField_ltxutdfi").equals(codes.get(j))){
                    lastResult.add(materialList.get(i));
                    break;
                }
            }
        }
        return lastResult;
    }

    /**
     * Reads one record and, for each subtable row, copies the point value and untaxed unit price
     * from the first enabled price record for the row's code and the record's area, derives the
     * totals, and writes the subtable with the two grand totals back.
     */
    @Override
    public void updateDailyPrice(String formInstId) {
        // Prints the instance id handled.
        System.out.println(formInstId);
        // Reads the single record by its instance id.
        Map formData = ydClient.queryData(
                YDParam.builder()
                        .appType("YOUR_APP_TYPE")
                        .systemToken("YOUR_SYSTEM_TOKEN")
                        .formInstId(formInstId)
                        .build(),
                YDConf.FORM_QUERY.retrieve_id
        ).getFormData();
        // Prints the record data read.
        System.out.println(formData);
        // A null record is left without any update.
        if(ObjectUtil.isNotNull(formData)){
            // A missing area becomes empty text in the price search.
            String area =ObjectUtil.isNotNull(formData.get("selectField_lrn2oy4b"))?formData.get("selectField_lrn2oy4b").toString():"";
            List<Map> sonList=(List<Map>)formData.get("tableField_lr383i4g");
            // sum[0] accumulates the untaxed total and sum[1] the taxed total; the array form lets
            // the lambda add to them.
            double [] sum={0.0,0.0};
            // A record with no subtable rows sends no update.
            if(ObjectUtil.isNotNull(sonList)&&sonList.size()>0){
                // 获取点编号和数量
                sonList.forEach(e->{
                    // 通过子表中的点编号，找到对应的日保价格
                    String code=e.get("textField_lr383i4h").toString();
                    if(ObjectUtil.isNotNull(code)){
                        // Searches the price form for the row's code, status 启用 and the record's
                        // area.
                        List<Map> businessList=ydService.queryFormData_all(
                                YDParam.builder()
                                        .appType("YOUR_APP_TYPE")
                                        .systemToken("YOUR_SYSTEM_TOKEN")
                                        .formUuid("FORM-84AFCA01E1C24216BD46DC13FB3A82D4B4ZB")
                                        .searchFieldJson(JSON.toJSONString(UtilMap.map(
                                                "textField_ltxqbvzu, selectField_ltxy8wyr, selectField_ltxqfrj8",
                                                code,"启用", area
                                        )))
                                        .build()
                        );
                        // 剔除临时日保的数据
                        if(businessList.size()>=2){
                            // With two or more matches, 临时采购 entries are dropped; a single match
                            // is kept whatever its type.
                            businessList=businessList.stream().filter(map -> !"临时采购".equals(map.get("textField_ludp2v7i"))).collect(Collectors.toList());
                        }
                        // Prints the number of remaining price matches.
                        System.out.println(businessList.size());
                        // Only the first remaining match is used, and only when its unit price is
                        // present; otherwise the row keeps its values.
                        if(ObjectUtil.isNotNull(businessList)&&!businessList.isEmpty()&&ObjectUtil.isNotNull(businessList.get(0).get("numberField_ltxqbvzz"))){
                            // 获取点数
                            double fax = Double.parseDouble(businessList.get(0).get("numberField_ltxqbw00").toString());
                            // 给子表的点数赋值
                            e.put("numberField_ludq7er6",fax);
                            // 获取无税单价
                            Double unitPrice = Double.parseDouble(businessList.get(0).get("numberField_ltxqbvzz").toString());
                            // 无税单价赋值
                            e.put("numberField_ludokwa6",unitPrice);
                            // 根据选择的城市支持方，获取日保选择字段
                            e.put("selectField_lv4tq48o",businessList.get(0).get("selectField_ltxqfrj8")+"区 ￥"+businessList.get(0).get("numberField_ltxqbvzz")+" "+businessList.get(0).get("textField_ludp2v7i"));
                            // 获取数量
                            Double scbqr =Double.parseDouble(e.get("numberField_lvaft823").toString());
                            // 无税总价赋值
                            e.put("numberField_lxd0y351",String.format("%.8f",scbqr*unitPrice));
                            // Worked example: unit price 100, quantity 3 and point value 10 give
                            // an untaxed total of 300.00000000, a taxed unit price of 110.00, a
                            // taxed total of 330.00 and 100/(1+10/100) = 90.91; sum[0] grows by
                            // 300 and sum[1] by 330.
                            sum[0]+=scbqr*unitPrice;
                            // 含税单价赋值
                            e.put("numberField_lrzu5n7d",String.format("%.2f",unitPrice*1.1));
                            // 含税总价（含税）
                            e.put("numberField_ludokwa9",String.format("%.2f",unitPrice*1.1*scbqr));
                            // The taxed sum adds the unrounded product, so the grand total is
                            // rounded only once at the end.
                            sum[1]+=scbqr*unitPrice*1.1;
                            // 更新不含税单价
                            e.put("numberField_lv1qokdj",String.format("%.2f",unitPrice/(1+fax/100)));
                        }
                    }
                });
                System.out.println(sum);
                // 进行二次修改内容，修改内容为子表的内容和总价合计
                ydClient.operateData(YDParam.builder()
                                .appType("YOUR_APP_TYPE")
                                .systemToken("YOUR_SYSTEM_TOKEN")
                                .formInstanceId(formInstId)
                                .updateFormDataJson(JSON.toJSONString(UtilMap.map(
                                        "numberField_lwk4dwfe, numberField_lr383i48, tableField_lr383i4g",
                                        String.format("%.2f",sum[0]),
                                        String.format("%.2f",sum[1]),
                                        sonList
                                )))
                                .build(),
                        YDConf.FORM_OPERATION.update
                );
            }
        }
    }

    /**
     * Does the same as projectAnalysisGroup, against the table lanyun_project_analysis_copy1 for
     * every query, including the distinct lists.
     */
    @Override
    public Map<String, Object> testProjectAnalysisGroup(Map<String, Object> data) {
        String sql[] = {"", "", "", "", "", ""};
        // sql[0]、sql[1]、sql[2] 共用的查询参数
        List<Object> params = new ArrayList<>();
        // Same paging arithmetic: page 2 with num 6 gives offset 5 and page size 5.
        int pageStart = (Integer.parseInt(data.get("page").toString()) - 1) * (Integer.parseInt(data.get("num").toString()) - 1);
        int pageSize =  Integer.parseInt(data.get("num").toString()) - 1;
        log.info("pageStart:{}", pageStart);
        log.info("pageEnd:{}", pageSize);
        // Removing page and num keeps them out of the filter loop.
        data.remove("page");
        data.remove("num");
        // Presence of the month key picks between per-month sums and row detail.
        if(!data.containsKey("month")) {
            sql[0] = "SELECT " +
                    " `month`, " +
                    " sum( predict_income ) predict_income," +
                    " NULL as project_name, " +
                    " SUM( `open` ) `open`, " +
                    " SUM( income ) income, " +
                    " SUM( person ) person, " +
                    " SUM( person_cost ) person_cost, " +
                    " SUM( folding_repair ) folding_repair, " +
                    " SUM( material ) material, " +
                    " SUM( other_cost ) other_cost, " +
                    " SUM( cost_sum ) cost_sum, " +
                    " SUM( taxes ) taxes, " +
                    " SUM( gross_profit ) gross_profit, " +
                    " CONCAT(ROUND(SUM( gross_profit )/ SUM( income )*100,2),'%') gross_margin, " +
                    " SUM( overhead ) overhead, " +
                    " SUM( corporate_income_tax ) corporate_income_tax, " +
                    " SUM( net_profit ) net_profit, " +
                    " CONCAT(ROUND(SUM( net_profit )/ SUM( income )*100,2),'%') net_margin " +
                    " FROM " +
                    " lanyun_project_analysis_copy1 " +
                    "  WHERE 1=1 ";
            sql[1] = "SELECT " +
                    " '总合计' as `month` ," +
                    " sum( predict_income ) predict_income," +
                    " NULL as project_name, " +
                    " SUM( `open` ) `open`, " +
                    " SUM( income ) income, " +
                    " SUM( person ) person, " +
                    " SUM( person_cost ) person_cost, " +
                    " SUM( folding_repair ) folding_repair, " +
                    " SUM( material ) material, " +
                    " SUM( other_cost ) other_cost, " +
                    " SUM( cost_sum ) cost_sum, " +
                    " SUM( taxes ) taxes, " +
                    " SUM( gross_profit ) gross_profit, " +
                    " CONCAT(ROUND(SUM( gross_profit )/ SUM( income )*100,2),'%') gross_margin, " +
                    " SUM( overhead ) overhead, " +
                    " SUM( corporate_income_tax ) corporate_income_tax, " +
                    " SUM( net_profit ) net_profit, " +
                    " CONCAT(ROUND(SUM( net_profit )/ SUM( income )*100,2),'%') net_margin " +
                    " FROM " +
                    " lanyun_project_analysis_copy1 " +
                    " WHERE 1=1 ";
            // Counts months through a grouped subquery closed after the bounds.
            sql[2]="SELECT " +
                    " COUNT(*) total_count " +
                    " FROM " +
                    " ( SELECT `month` FROM lanyun_project_analysis_copy1 WHERE 1 = 1 ";
            // Each bound adds one placeholder to all three statements and one value to params.
            if(ObjectUtil.isNotNull(data.get("startDate"))){
                sql[0]=sql[0]+" AND `month` >= ? ";
                sql[1]=sql[1]+" AND `month` >= ? ";
                sql[2]=sql[2]+" AND `month` >= ? ";
                params.add(String.valueOf(data.get("startDate")));
            }
            if(ObjectUtil.isNotNull(data.get("endDate"))){
                sql[0]=sql[0]+" AND `month` <= ? ";
                sql[1]=sql[1]+" AND `month` <= ? ";
                sql[2]=sql[2]+" AND `month` <= ? ";
                params.add(String.valueOf(data.get("endDate")));
            }
            // The LIMIT applies to the page query alone.
            sql[0]=sql[0]+" GROUP BY " +
                    " `month` " +
                    "order by `month` DESC LIMIT "+pageStart+","+pageSize;
            sql[2]=sql[2]+" "
                    + " GROUP BY `month` ) t1 ";
            log.info("sql[0]:{}", sql[0]);
            log.info("sql[1]:{}", sql[1]);
        } else {
            sql[0] = "SELECT " +
                    " `month`, " +
                    " project_name, " +
                    "  predict_income, " +
                    "  folding_repair, " +
                    "  `open`, " +
                    "  income, " +
                    "  person, " +
                    "  person_cost, " +
                    "  material, " +
                    "  other_cost, " +
                    "  cost_sum, " +
                    "  taxes, " +
                    "  gross_profit, " +
                    "  CONCAT(ROUND(gross_margin*100,2),'%') gross_margin, " +
                    "  overhead, " +
                    "  corporate_income_tax, " +
                    "  net_profit, " +
                    "  CONCAT(ROUND(net_margin*100,2),'%') net_margin " +
                    " FROM " +
                    " lanyun_project_analysis_copy1 " +
                    " WHERE 1=1";
            sql[1] = "SELECT " +
                    " '总合计' as `month`," +
                    " sum( predict_income ) predict_income," +
                    " NULL as project_name, " +
                    " SUM( `open` ) `open`, " +
                    " SUM( income ) income, " +
                    " SUM( person ) person, " +
                    " SUM( folding_repair ) folding_repair, " +
                    " SUM( person_cost ) person_cost, " +
                    " SUM( material ) material, " +
                    " SUM( other_cost ) other_cost, " +
                    " SUM( cost_sum ) cost_sum, " +
                    " SUM( taxes ) taxes, " +
                    " SUM( gross_profit ) gross_profit, " +
                    " CONCAT(ROUND(SUM( gross_profit )/ SUM( income )*100,2),'%') gross_margin, " +
                    " SUM( overhead ) overhead, " +
                    " SUM( corporate_income_tax ) corporate_income_tax, " +
                    " SUM( net_profit ) net_profit, " +
                    " CONCAT(ROUND(SUM( net_profit )/ SUM( income )*100,2),'%') net_margin " +
                    " FROM " +
                    " lanyun_project_analysis_copy1 " +
                    " WHERE 1=1 ";
            // Counts matching rows in the detail branch.
            sql[2]="SELECT " +
                    " COUNT(*) total_count " +
                    " FROM " +
                    " lanyun_project_analysis_copy1 " +
                    " WHERE 1=1 ";

            // 若同时使用低毛利月份查询和月份查询，那么就不要月份查询
            if(data.containsKey("startDate")||data.containsKey("endDate")){
                // A date bound drops the month key; without one, month becomes an equality filter
                // below.
                data.remove("month");
            }


            // Each clause and its value are added in the same pass, keeping placeholders and
            // params aligned.
            data.forEach((k, v) -> {
                if (k.equals("low") && ObjectUtil.isNotNull(v)) {
                    sql[0] = sql[0] + " AND " + "`net_margin` < 0.05";
                    sql[1] = sql[1] + " AND " + "`net_margin` < 0.05";
                    sql[2] = sql[2] + " AND " + "`net_margin` < 0.05";
                }
                else if (ObjectUtil.isNotNull(v) && k.equals("startDate")) {
                    sql[0] = sql[0] + " AND " + "`month` >= ?";
                    sql[1] = sql[1] + " AND " + "`month` >= ?";
                    sql[2] = sql[2] + " AND " + "`month` >= ?";
                    params.add(String.valueOf(v));
                }
                else if (ObjectUtil.isNotNull(v) && k.equals("endDate")) {
                    sql[0] = sql[0] + " AND " + "`month` <= ?";
                    sql[1] = sql[1] + " AND " + "`month` <= ?";
                    sql[2] = sql[2] + " AND " + "`month` <= ?";
                    params.add(String.valueOf(v));
                }
                else if(ObjectUtil.isNotNull(v)&&!k.equals("low")){
                    // Any other non-null key becomes an equality on that column, with backticks
                    // doubled inside the quoted name.
                    sql[0] = sql[0] + " AND `" + k.replace("`", "``") + "` = ?";
                    sql[1] = sql[1] + " AND `" + k.replace("`", "``") + "` = ?";
                    sql[2] = sql[2] + " AND `" + k.replace("`", "``") + "` = ?";
                    params.add(String.valueOf(v));
                }
            });
            // Newest month first; only the page query gets the LIMIT.
            sql[0] = sql[0] + "  order by `month` DESC LIMIT "+pageStart+","+pageSize;
            log.info("sql[0]:{}", sql[0]);
            log.info("sql[2]:{}", sql[2]);
        }
        // 查询项目点名称
        sql[3] = "SELECT DISTINCT project_name FROM lanyun_project_analysis_copy1;";
        // 获取规格
        sql[4] = "SELECT DISTINCT format FROM lanyun_project_analysis_copy1;";
        // 获取客户体系
        sql[5] = "SELECT DISTINCT customer_system FROM lanyun_project_analysis_copy1;";
        // 查询分析数据和合计
        List<ProjectAnalysis> analysisList = jdbcTemplate.query(sql[0], new ProjectAnalysisMapper(), params.toArray());
        // The aggregate without GROUP BY yields one row, so get(0) below finds a row.
        List<ProjectAnalysis> analysisSum = jdbcTemplate.query(sql[1], new ProjectAnalysisMapper(), params.toArray());
        List<Map<String,Object>> result = jdbcTemplate.queryForList(sql[2], params.toArray());
        int totalCount=0;
        if (result.size()>0){
            // The count stays 0 when the count query yields no row.
            totalCount = Integer.parseInt(result.get(0).get("total_count").toString());
        }
        List<Map<String, Object>> projects = jdbcTemplate.queryForList(sql[3]);
        // 获取规格
        List<Map<String, Object>> formats = jdbcTemplate.queryForList(sql[4]);
        // 获取客户体系
        List<Map<String, Object>> customers = jdbcTemplate.queryForList(sql[5]);

        // The total row is appended after the page rows.
        analysisList.add(analysisSum.get(0));
        log.info("results:{}", analysisList);
        Map<String, Object> map = UtilMap.map(
                "totalCount, data, projects, formats, customers",
                totalCount,
                analysisList,
                projects,
                formats,
                customers
        );
        // With the total row present the list is not empty, so the map is what gets returned.
        return ObjectUtil.isNotNull(analysisList)&&analysisList.size()>0? map:null;
    }
}
