/*
 * Downloads a budget spreadsheet from the URL in the JSON request to a temporary file. It then
 * reads the rows into one of two budget listeners, chosen by importType, which get ydClient and
 * request fields and handle each row during the read.
 */
package com.syvono.lanyun.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.http.HttpUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONObject;
import com.syvono.lanyun.entity.Budget;
import com.syvono.lanyun.listener.BudgetListener;
import com.syvono.lanyun.listener.BudgetListenerForProject;
import com.syvono.server.common.McException;
import com.syvono.server.common.McR;
import com.syvono.service.aliwork.YDClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/yd/")
public class YdYsController {

    private static final Logger log = LoggerFactory.getLogger(YdYsController.class);

    @Autowired
    private YDClient ydClient;

    /**
     * 【预算】下载并解析预算文件，按导入类型交给对应的监听器处理
     */
    @PostMapping("saveYsDataByFile")
    public McR saveYsDataByFile(@RequestBody JSONObject param) {
        log.info("解析预算文件，入参： {} ", param);
        McException.assertParamException_Null(param, "url", "type", "yearStr", "year", "importType", "formInstanceId");
        String id = UUID.randomUUID().toString();
        // A random UUID per request keeps concurrent uploads from writing to the same path.
        String fileName = "/home/" + id + ".xlsx";
        // The incoming url is first passed through ydClient, and only the converted address is
        // downloaded.
        String url = ydClient.convertTemporaryUrl(param.getString("url"));
        HttpUtil.downloadFile(url, fileName);

        try {
            if (param.getString("importType").equals("项目点")) {
                // headRowNumber(3) treats the first three rows of the first sheet as headers, so
                // Budget rows start at the fourth row.
                EasyExcel.read(fileName, Budget.class, new BudgetListenerForProject(ydClient, param.getString("type"), param.getString("yearStr"))).sheet().headRowNumber(3).doRead();
            } else {
                // Any importType other than exactly 项目点 lands here, and this listener also gets
                // year and formInstanceId.
                EasyExcel.read(fileName, Budget.class, new BudgetListener(ydClient, param.getString("type"), param.getString("yearStr"), param.getString("year"), param.getString("formInstanceId"))).sheet().headRowNumber(3).doRead();
            }
        } finally {
            // The downloaded file is removed whether the read succeeds or throws.
            FileUtil.del(fileName);
        }
        // doRead runs synchronously, so success is returned only after every row has passed
        // through the listener.
        return McR.success();
    }


}
