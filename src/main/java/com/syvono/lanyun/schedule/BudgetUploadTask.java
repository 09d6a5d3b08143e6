/*
 * Polls a form every five minutes for budget records marked 待导入. For each record it downloads the
 * spreadsheet and imports it through BudgetListener, then again through BudgetListenerForProject
 * when the record asks for it. Status fields are set to an in-progress state first. The outcome of
 * both reads is then collected in one map and written back through updateState, and the downloaded
 * file is deleted. The bean and its schedule exist only when the budget.scheduling property is
 * present and not false.
 */
package com.syvono.lanyun.schedule;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.http.HttpUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONObject;
import com.syvono.lanyun.entity.Budget;
import com.syvono.lanyun.listener.BudgetListener;
import com.syvono.lanyun.listener.BudgetListenerForProject;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

import static com.syvono.utils.UtilMap.getMap;
import static com.syvono.utils.UtilMap.getString;
import static com.syvono.utils.UtilMap.map;

/**
 * 定时任务，查询预算待导入的数据
 */
@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "budget.scheduling")
public class BudgetUploadTask {

    private static final Logger log = LoggerFactory.getLogger(BudgetUploadTask.class);
    @Autowired
    private YDClient ydClient;

    /**
     * Fires at second 20 of every fifth minute, e.g. 10:00:20, then 10:05:20.
     */
    @Scheduled(cron = "20 0/5 * * * ?")
    public void importWaitingBudgets() {
        log.info("{}开始执行预算导入程序...", LocalDateTime.now());
        List<Map> waitingList = (List) ydClient.queryData(YDParam.builder()
                .formUuid("FORM-DCBC92CE004244569BC22A759FB7D2853GEA")
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .searchCondition(JSONObject.toJSONString(map("selectField_m5f4hrlq", "待导入")))
                .pageSize(1)
                .build(), YDConf.FORM_QUERY.retrieve_list_all).getData();
        log.info("查询到待导入数据条数：{}", waitingList.size());

        for (Map waitingRecord : waitingList) {
            System.out.println(waitingRecord);
            Map formData = getMap(waitingRecord, "formData");
            // Only the value 是 enables the project-level import further down; any other value sets
            // the second status to 无需处理.
            boolean isUpdateDe = getString(formData, "selectField_m4cbvkth").equals("是");
            String formInstanceId = getString(waitingRecord, "formInstanceId");
            String id = UUID.randomUUID().toString();
            // A random name per record keeps the files of different records apart; the file lives
            // until the deletion at the end of the loop body.
            String fileName = "/home/" + id + ".xlsx";

            // Written before the download so that a run five minutes later, which queries for 待导入,
            // no longer finds this record while it is still being processed.
            Map upMap = map("selectField_m5f4hrlq, selectField_m5f4hrlr", new Object[]{"导入中", isUpdateDe?"导入中":"无需处理"});
            updateState(formInstanceId, upMap);

            // A fresh map so the closing update carries only outcome fields; a successful first
            // read adds nothing here.
            upMap = new HashMap();
            try {
                // A failed download ends as a failed import like a failed read.
                String url = ydClient.convertTemporaryUrl(getString(formData, "textField_m4718ynv"));
                HttpUtil.downloadFile(url, fileName);
                // headRowNumber(3) makes EasyExcel treat the first three rows of the first sheet
                // as headers, so data starts at the fourth row.
                EasyExcel.read(fileName, Budget.class,
                        new BudgetListener(ydClient, getString(formData, "textField_lw8vg19m"),
                                getString(formData, "textField_lw7sg8ho"),
                                getString(formData, "dateField_lvxkipwr"),
                                formInstanceId)).sheet().headRowNumber(3).doRead();
            } catch (Exception e) {
                e.printStackTrace();
                // The first stage's message goes to textField_m5f4hrlv, apart from the second
                // stage's message field.
                upMap.put("selectField_m5f4hrlq", "导入失败");
                upMap.put("textField_m5f4hrlv", "导入出错！错误信息：" + e.getMessage());
            }
            // Runs whatever the first stage's outcome and rereads the same file; if the download
            // failed, this read fails too and the second status becomes 导入失败.
            if (isUpdateDe){
                try {
                    EasyExcel.read(fileName, Budget.class, new BudgetListenerForProject(ydClient,
                            getString(formData, "textField_lrr3rg6h"),
                            getString(formData, "textField_lw7sg8ho"))).sheet().headRowNumber(3).doRead();
                    upMap.put("selectField_m5f4hrlr", "导入成功");
                    upMap.put("textField_m5f4hrlw", "导入完成");
                } catch (Exception e) {
                    e.printStackTrace();
                    upMap.put("selectField_m5f4hrlr", "导入失败");
                    upMap.put("textField_m5f4hrlw", "导入出错！错误信息：" + e.getMessage());
                }
            }
            updateState(formInstanceId, upMap);
            FileUtil.del(fileName);
        }
        log.info("{}预算导入程序执行完成！", LocalDateTime.now());
    }

    /**
     * Sends the given field map as JSON in an update of one form instance; called once before and
     * once after each record's import.
     */
    private void updateState(String formInstanceId, Map upMap) {
        ydClient.operateData(YDParam.builder()
                .formInstanceId(formInstanceId)
                .appType("YOUR_APP_TYPE")
                .systemToken("YOUR_SYSTEM_TOKEN")
                .updateFormDataJson(JSONObject.toJSONString(upMap))
                .build(), YDConf.FORM_OPERATION.update);
    }
}
