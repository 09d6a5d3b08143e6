/*
 * Collects budget rows with a non-blank type, then after parsing turns them into monthly sums of
 * five cost and income categories and merges those into a detail table on one existing project
 * record. saveData() walks months 1 to 12, adds each row's cell for that month to the category
 * named by the row's type, scales income and material, and keeps only months with some value.
 * saveData(List) loads the project record, matches the months to existing table rows by timestamp,
 * overwrites or appends rows, and sends the whole table back in one update.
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
import com.syvono.service.aliwork.YDClient;
import com.syvono.utils.UtilMap;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BudgetListenerForProject extends AnalysisEventListener<Budget> {
    private static final int BATCH_COUNT = 5;
    List<Budget> list = new ArrayList<>();
    private YDClient ydClient;
    private String projectId;
    private String yearStr;

    /**
     * yearStr must parse as an integer year; projectId is the value searched for in the project
     * form.
     */
    public BudgetListenerForProject(YDClient ydClient, String projectId, String yearStr) {
        System.out.println("开始解析数据....");
        this.ydClient = ydClient;
        this.projectId = projectId;
        this.yearStr = yearStr;
    }

    @Override
    public void invoke(Budget data, AnalysisContext context) {
        // Rows with a blank type are skipped; rows whose type matches no category are kept but add
        // nothing.
        if (data.getType() == null || data.getType().equals("")) {
            return;
        }
        list.add(data);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        saveData();
    }

    /**
     * 加上存储数据库
     */
    private void saveData() {
        System.out.println(list.size() + "条数据，开始存储数据库！");
        String[] keys = new String[]{"getJanuary", "getFebruary", "getMarch", "getApril", "getMay", "getJune", "getJuly", "getAugust", "getSeptember", "getOctober", "getNovember", "getDecember"};
        List<Map> resultdata = new ArrayList<>();
        // Months form the outer loop, so the five sums restart at "0" for every month.
        for (int i = 0; i < 12; i++) {
            LocalDate date = LocalDate.of(Integer.parseInt(yearStr), i + 1, 1);
            String yearMonthStr = date.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            // Epoch milliseconds of the month's first midnight at UTC+8; this string is the key
            // matched against the table's date field.
            String yearMonth = String.valueOf(date.atStartOfDay().toInstant(ZoneOffset.of("+8")).toEpochMilli());
            String income = "0";//收入
            String labour = "0";//人工
            String material = "0";//材料
            String other = "0";//其他
            String equipment = "0";//设备
            for (Budget budget : list) {
                String data = ReflectUtil.invoke(budget, keys[i]);
                // Unlike blank and "-", a "0" cell is also skipped here since it would not change
                // any sum.
                if (data == null || data.equals("") || data.equals("0") || data.equals("-")) continue;
                data = data.replaceAll(",", "");
                System.out.println("月份：" + i + "类型：" + budget.getType() + "数据值：" + data);
                // Only the five exact type texts are handled; any other type matches no case and
                // is ignored.
                switch (budget.getType()) {
                    case "收入":
                        income = NumberUtil.add(income, data).toString();
                        break;
                    case "人工成本":
                        labour = NumberUtil.add(labour, data).toString();
                        break;
                    case "材料费":
                        material = NumberUtil.add(material, data).toString();
                        break;
                    case "其他":
                        other = NumberUtil.add(other, data).toString();
                        break;
                    case "设备":
                        equipment = NumberUtil.add(equipment, data).toString();
                        break;
                }
            }
            // A month whose five sums all remain "0" produces no entry, so its table row is
            // neither created nor changed.
            if (!income.equals("0") || !labour.equals("0")
                    || !material.equals("0") || !other.equals("0")
                    || !equipment.equals("0")) {
                // Income is multiplied by 1.06 and material by 1.13, the others are stored as
                // summed; e.g. income 1000 becomes 1060.00. The merge reads these values back by
                // the names listed in the first argument.
                resultdata.add(UtilMap.map("yearMonth, yearMonthStr, income, labour, material, other, equipment", yearMonth, yearMonthStr, NumberUtil.mul(income, "1.06").toString(), labour, NumberUtil.mul(material, "1.13"), other, equipment));
            }
        }
        saveData(resultdata);
    }

    private void saveData(List<Map> resultdata) {
        // Looks up the project record by projectId; only the first returned record is used.
        List<Map> list = (List<Map>) ydClient.queryData(YDParam.builder()
                .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .searchCondition(JSONObject.toJSONString(UtilMap.map("textField_ltxrn8h1", projectId)))
                .build(), YDConf.FORM_QUERY.retrieve_list_all).getData();
        // With no matching project nothing is written and the computed months are dropped.
        if (list == null || list.size() < 1) return;
        Map data = list.get(0);
        String formInstId = UtilMap.getString(data, "formInstanceId");
        // The detail rows are changed in place and the same list is sent back whole.
        List<Map> table = UtilMap.getList(UtilMap.getMap(data, "formData"), "tableField_lrru2tnq");
        Map<String, Map> tableMap = new HashMap();
        // Each row records its list position under "index" and is keyed by its date; rows with the
        // same date keep only the last in the map.
        for (int i = 0; i < table.size(); i++) {
            Map map = table.get(i);
            map.put("index", i);
            tableMap.put(UtilMap.getString(map, "dateField_lrru2tnr"), map);
        }
        for (Map map : resultdata) {
            String yearMonth = UtilMap.getString(map, "yearMonth");
            // A row matches only when its stored date string equals the computed millisecond
            // string exactly.
            if (tableMap.containsKey(yearMonth)) {
                Map detail = tableMap.get(yearMonth);
                table.get(UtilMap.getInt(detail, "index")).put("numberField_lrru2tns", map.get("income"));//收入
                table.get(UtilMap.getInt(detail, "index")).put("numberField_lrru2tnt", map.get("labour"));//人力
                table.get(UtilMap.getInt(detail, "index")).put("numberField_lrru2tnu", map.get("material"));//材料
                table.get(UtilMap.getInt(detail, "index")).put("numberField_lrru2tnx", map.get("other"));//其他
                table.get(UtilMap.getInt(detail, "index")).put("numberField_lrru2tnw", map.get("equipment"));//设备
                //获取实际值
                String used3 = UtilMap.getString(table.get(UtilMap.getInt(detail, "index")), "numberField_ludujw4f");
                String used5 = UtilMap.getString(table.get(UtilMap.getInt(detail, "index")), "numberField_ludujw4i");
                if(used3 == null || used3.equals("null") || used3.equals("0")){
                    used3 = "0";
                }
                // Material risk is the new material budget minus the actual value, with missing or
                // "null" actuals taken as 0; e.g. 1130.00 minus 300 gives 830.00.
                table.get(UtilMap.getInt(detail, "index")).put("numberField_lrru2tnv", NumberUtil.sub(String.valueOf(map.get("material")), used3).toString());//材料风险
                if(used5 == null || used5.equals("null") || used5.equals("0")){
                    used5 = "0";
                }
                // Equipment risk is worked out the same way from the equipment budget and its
                // actual value.
                table.get(UtilMap.getInt(detail, "index")).put("numberField_ludre3z5", NumberUtil.sub(String.valueOf(map.get("equipment")), used5).toString());//设备风险
                // detail is the same map object as the table row, so these puts change the row
                // that is sent back.
                detail.put("textField_luh0k82j", map.get("yearMonthStr"));
                // The row total leaves income out and adds labour, material, other and equipment.
                detail.put("numberField_lrru2tny", NumberUtil.add(String.valueOf(map.get("labour")), String.valueOf(map.get("material")), String.valueOf(map.get("other")), String.valueOf(map.get("equipment"))).toString());
            } else {
                // A new month starts with actuals of 0, so both risk fields equal their budgets.
                Map detail = new HashMap();
                detail.put("dateField_lrru2tnr", yearMonth);
                detail.put("numberField_lrru2tns", map.get("income"));//收入
                detail.put("numberField_lrru2tnt", map.get("labour"));//人力
                detail.put("numberField_lrru2tnu", map.get("material"));//材料
                detail.put("numberField_lrru2tnx", map.get("other"));//其他
                detail.put("numberField_lrru2tnw", map.get("equipment"));//设备
                detail.put("numberField_lrru2tnv", map.get("material"));
                detail.put("numberField_ludre3z5", map.get("equipment"));
                detail.put("numberField_ludujw4f", 0);
                detail.put("numberField_ludujw4i", 0);
                detail.put("textField_luh0k82j", map.get("yearMonthStr"));
                detail.put("numberField_lrru2tny", NumberUtil.add(String.valueOf(map.get("labour")), String.valueOf(map.get("material")), String.valueOf(map.get("other")), String.valueOf(map.get("equipment"))).toString());
                // New months are appended after the existing rows in ascending month order.
                table.add(detail);
            }
        }
        System.out.println(JSONObject.toJSONString(table));
        // Only the table field is sent, replacing the whole table on the found instance.
        ydClient.operateData(YDParam.builder()
                .formUuid("FORM-97BA6C6C8C50416A9E5854F2F4B5C3F3R4WC")
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .updateFormDataJson(JSON.toJSONString(UtilMap.map("tableField_lrru2tnq", table)))
                .formInstanceId(formInstId)
                .build(), YDConf.FORM_OPERATION.update);
    }


}
