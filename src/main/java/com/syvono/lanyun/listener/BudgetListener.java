/*
 * Reads budget rows from a spreadsheet through an event listener, keeps each row with a non-blank
 * subject code, and writes nothing until parsing ends. For every kept row, each non-blank monthly
 * value is upserted as a month record. The row's monthly values are summed into a yearly record
 * per subject code, and all row totals are summed into one yearly record per type and year. Month
 * writes that throw are collected and retried once after all rows. The import's own form instance
 * is then updated with status and counts, so one listener instance serves a single parse.
 */
package com.syvono.lanyun.listener;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReflectUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.lanyun.entity.Budget;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.aliwork.YDSearch;
import com.syvono.service.aliwork.YDClient;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BudgetListener extends AnalysisEventListener<Budget> {
    private static final int BATCH_COUNT = 5;
    /**
     * Holds every accepted row until parsing finishes, so the whole sheet stays in memory before
     * any write.
     */
    List<Budget> list = new ArrayList<>();
    private YDClient ydClient;
    private String type;
    private String yearStr;
    private String year;
    private String formInstanceId;
    /**
     * Counts month upserts that succeeded, whether on the first try or the retry; it is reported
     * in the final status update.
     */
    private int successNum = 0;


    /**
     * yearStr must parse as an integer year because saveData builds dates from it; year is written
     * unchanged into the update-time field of subject yearly records.
     */
    public BudgetListener(YDClient ydClient, String type, String yearStr, String year, String formInstanceId) {
        System.out.println("开始解析数据");
        System.out.println("开始解析数据....");
        this.ydClient = ydClient;
        this.type = type;
        this.yearStr = yearStr;
        this.year = year;
        this.formInstanceId = formInstanceId;
    }

    @Override
    public void invoke(Budget data, AnalysisContext context) {
        // Rows with a null or empty subject code are dropped here, so they count in no total and
        // not in list.size().
        if (data.getKmbm() == null || data.getKmbm().equals("")) {
            return;
        }
        System.out.println("解析到一条数据:" + JSON.toJSONString(data));
        list.add(data);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        // All writes happen in this one call, after the library reports that the sheet is
        // finished.
        saveData();
        System.out.println("所有数据解析完成！");
    }

    /**
     * 加上存储数据库
     */
    private void saveData() {
        System.out.println(list.size() + "条数据，开始存储数据库！");
        List<Map> errorList = new ArrayList<>();
        // keys[i] names the getter for month i+1, so the order must run January to December.
        String[] keys = new String[]{"getJanuary", "getFebruary", "getMarch", "getApril", "getMay", "getJune", "getJuly", "getAugust", "getSeptember", "getOctober", "getNovember", "getDecember"};
        // Stays null while no row has any value, so a sheet with only empty months writes no year
        // record.
        String totalYearYs = null;
        // Counts non-empty monthly cells found, whether or not their write succeeds.
        int num = 0;
        for (Budget budget : list) {
            String totalYs = null;
            // The category is the text before the first hyphen, e.g. "A-B" gives "A"; a project
            // with no hyphen gives the whole string.
            String kmdl = budget.getProject().split("-")[0];
            String kmmc = budget.getProject();
            for (int i = 0; i < 12; i++) {
                LocalDate date = LocalDate.of(Integer.parseInt(yearStr), i + 1, 1);
                String yearMonthStr = date.format(DateTimeFormatter.ofPattern("yyyy-MM"));
                // For yearStr "2024" and i = 2 the date is 2024-03-01, yearMonthStr is "2024-03",
                // and yearMonth is the epoch milliseconds of that midnight at UTC+8.
                String yearMonth = String.valueOf(date.atStartOfDay().toInstant(ZoneOffset.of("+8")).toEpochMilli());
                String data = ReflectUtil.invoke(budget, keys[i]);
                // Null, empty and "-" cells are skipped; "0" is not, so it is counted and written.
                if (data == null || data.equals("") || data.equals("-")) continue;
                num++;
                // Thousands separators are removed before the decimal addition, e.g. "1,200.50"
                // becomes "1200.50".
                data = data.replaceAll(",", "");
                System.out.println("月份：" + i + "科目编码：" + budget.getKmbm() + "数据值：" + data);
                // The first value is added to "0"; monthly values 100 and 250.5 give a row total
                // of 350.5.
                totalYs = NumberUtil.add(totalYs == null ? "0" : totalYs, data).toString();
                // A failing month write is caught inside the call and queued in errorList, so the
                // loop continues.
                saveYearAndKmbmAndMonth(data, budget.getKmbm(), yearMonth, yearMonthStr, kmdl, kmmc, errorList);
            }
            // A subject yearly record is written only if at least one month of the row had a
            // value.
            if (totalYs != null) {
                totalYearYs = NumberUtil.add(totalYearYs == null ? "0" : totalYearYs, totalYs).toString();
                saveYearAndKmbm(totalYs, budget.getKmbm(), kmdl, kmmc);
            }
        }
        if (totalYearYs != null) {
            saveYear(totalYearYs);
        }
        // Each queued month gets exactly one more attempt; a second failure is logged and not
        // counted in successNum.
        for (Map map : errorList) {
            try {
                operateData(map);
                successNum++;
            } catch (Exception e) {
                System.out.println("重试错误！" + JSONObject.toJSONString(map));
                e.printStackTrace();
            }
        }
        // Comparing num with successNum shows how many month values were not stored.
        Map upMap = new HashMap();
        upMap.put("selectField_m5f4hrlq", "导入成功");
        upMap.put("textField_m5f4hrlv", "导入完成");
        upMap.put("numberField_m5g2gy0t", list.size());
        upMap.put("numberField_m5g2gy0u", successNum);
        upMap.put("numberField_m5g2gy0v", num);
        ydClient.operateData(YDParam.builder()
                .formInstanceId(formInstanceId)
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .updateFormDataJson(JSONObject.toJSONString(upMap))
                .build(), YDConf.FORM_OPERATION.update);
        System.out.println("存储数据库成功！");
    }

    /**
     * Upserts one record matched on type and year, writing the same grand total into two number
     * fields, so a repeated import overwrites the total instead of adding to it.
     */
    private void saveYear(String totalYs) {
        Map map = new HashMap();
        map.put("selectField_lzb398bv", type);//类型
        map.put("textField_lw7s6z0x", yearStr);//年份
        map.put("numberField_lrni7snm", totalYs);//科目分解预算
        map.put("numberField_kuv80spl", totalYs);//全年预算
        YDSearch typeSearch = new YDSearch("selectField_lzb398bv", type, "项目/部门", YDSearch.Type.TEXT_FIELD, YDSearch.Operator.EQ);
        YDSearch yearStrSearch = new YDSearch("textField_lw7s6z0x", yearStr, "年份", YDSearch.Type.TEXT_FIELD, YDSearch.Operator.EQ);
        ydClient.operateData(YDParam.builder()
                .formUuid("FORM-E0894D05F7124ABE9A633A4580EBBEDEJIJL")
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .formDataJson(JSON.toJSONString(map))
                .searchCondition(JSONObject.toJSONString(Arrays.asList(typeSearch, yearStrSearch)))
                .build(), YDConf.FORM_OPERATION.upsert);

    }

    /**
     * Upserts one record per type, year and subject code with the row's yearly sum.
     */
    private void saveYearAndKmbm(String totalYs, String kmbm, String kmdl, String kmmc) {
        Map map = new HashMap();
        map.put("selectField_ly7257rv", type);//类型
        map.put("textField_lw7sg8ho", yearStr);//年份
        map.put("dateField_lvxkipwr", year);//更新时间
        map.put("textField_lrni7snh", kmbm);//科目编码
        map.put("selectField_lw7rawmr", kmdl);//科目大类
        map.put("selectField_lw7rawms", kmmc);//科目名称
        map.put("numberField_lozfr2gg", totalYs);//科目分解预算
        map.put("numberField_kuv80spl", totalYs);//全年预算
        map.put("selectField_lw8tykcu", "可用");//可用或停用
        YDSearch typeSearch = new YDSearch("selectField_ly7257rv", type, "项目/部门", YDSearch.Type.TEXT_FIELD, YDSearch.Operator.EQ);
        YDSearch yearStrSearch = new YDSearch("textField_lw7sg8ho", yearStr, "年份", YDSearch.Type.TEXT_FIELD, YDSearch.Operator.EQ);
        YDSearch kmbmSearch = new YDSearch("textField_lrni7snh", kmbm, "科目编码", YDSearch.Type.TEXT_FIELD, YDSearch.Operator.EQ);
        ydClient.operateData(YDParam.builder()
                .formUuid("FORM-59B17AE6684D4ADBB550671CA20A3562V5C8")
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .formDataJson(JSON.toJSONString(map))
                .searchCondition(JSONObject.toJSONString(Arrays.asList(typeSearch, yearStrSearch, kmbmSearch)))
                .build(), YDConf.FORM_OPERATION.upsert);
    }

    /**
     * Here totalYs is a single month's value, stored in both number fields; on failure the built
     * map is kept for the retry.
     */
    private void saveYearAndKmbmAndMonth(String totalYs, String kmbm, String yearMonth, String yearMonthStr, String kmdl, String kmmc, List<Map> errorList) {
        Map map = new HashMap();
        map.put("selectField_ly7257rv", type);//类型
        map.put("textField_lw7sg8ho", yearStr);//年份
        map.put("textField_lw7sg8hq", yearMonthStr);//日期
        map.put("dateField_lvxkipwr", yearMonth);//更新时间
        map.put("textField_lrni7snh", kmbm);//科目编码
        map.put("selectField_lw7rawmr", kmdl);//科目大类
        map.put("selectField_lw7rawms", kmmc);//科目名称
        map.put("numberField_lozfr2gg", totalYs);//科目分解预算
        map.put("numberField_kuv80spl", totalYs);//全年预算
        map.put("selectField_lw8tykcu", "可用");//可用或停用
        try {
            operateData(map);
            successNum++;
        } catch (Exception e) {
            e.printStackTrace();
            errorList.add(map);
        }
    }

    /**
     * Matches on type from the field and on the "yyyy-MM" month and subject code read from the
     * map, so the same map can be resent unchanged on retry.
     */
    private void operateData(Map map) throws Exception {
        YDSearch typeSearch = new YDSearch("selectField_ly7257rv", type, "项目/部门", YDSearch.Type.TEXT_FIELD, YDSearch.Operator.EQ);
        YDSearch yearStrSearch = new YDSearch("textField_lw7sg8hq", map.get("textField_lw7sg8hq"), "年份", YDSearch.Type.TEXT_FIELD, YDSearch.Operator.EQ);
        YDSearch kmbmSearch = new YDSearch("textField_lrni7snh", map.get("textField_lrni7snh"), "科目编码", YDSearch.Type.TEXT_FIELD, YDSearch.Operator.EQ);
        ydClient.operateData(YDParam.builder()
                .formUuid("FORM-9009F2638CD44FED8FF3065B44C78433WH6V")
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .formDataJson(JSON.toJSONString(map))
                .searchCondition(JSONObject.toJSONString(Arrays.asList(typeSearch, yearStrSearch, kmbmSearch)))
                .build(), YDConf.FORM_OPERATION.upsert);
    }

}
