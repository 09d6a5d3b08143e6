/*
 * Exposes HTTP endpoints under /yidaservice that forward calls to TimerService, NCService or
 * FService. Handlers keep no state and do no work beyond logging and, in syncAgingSchedule,
 * choosing which job to run. McR endpoints return success once the call completes and wrap a
 * result only in projectAnalysisGroup, checkoutStatus and testProjectAnalysisGroup, while void
 * handlers send an empty body.
 */
package com.syvono.lanyun.controller;

import com.syvono.lanyun.service.FService;
import com.syvono.lanyun.service.NCService;
import com.syvono.lanyun.service.TimerService;
import com.syvono.server.common.McR;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/yidaservice")
public class TimerController {

    private static final Logger log = LoggerFactory.getLogger(TimerController.class);

    @Autowired
    private TimerService timerService;

    @Autowired
    private NCService ncService;

    @Autowired
    private FService fService;

    //手动推送一种版本
    @GetMapping("updateYuedudinge")
    public String updateYuedudinge(){
        return timerService.updateYuedudinge();
    }

    /**
     * Returns success without calling any service.
     */
    @RequestMapping("test")
    McR test(){
        return McR.success();
    }

    @RequestMapping("projectUnshipped")
    McR projectUnshipped(){
        timerService.projectUnshipped();
        return McR.success();
    }

    //获取nc应收数据并存储
    @RequestMapping("testOne")
    McR testOne(){
        ncService.getNcInfo();
        return McR.success();
    }

    //获取nc采购订单并存储
    @RequestMapping("testTwo")
    McR testTwo(){
        ncService.getNcCgInfo();
        return McR.success();
    }

    //获取nc单据成本并存储
    @RequestMapping("testThree")
    McR testThree(){
        ncService.getNcCost();
        return McR.success();
    }

    //获取NC项目驻点费用并存储
    @RequestMapping("testFour")
    McR testFour(){
        ncService.getNcCollection();
        return McR.success();
    }

    //获取nc供应商付款并存储
    @RequestMapping("testFive")
    McR testFive(){
        ncService.getSupplierPay();
        return McR.success();
    }

    //导出表格到钉盘
    @PostMapping("exportExecl")
    void exportExcel(@RequestBody Map data, HttpServletResponse response,HttpServletRequest request){
        timerService.excelExport(data,response,request);
    }

    @PostMapping("projectAnalysisGroup")
    McR projectAnalysisGroup(@RequestBody Map<String, Object> data){
        Map<String, Object> analysisGroup = timerService.projectAnalysisGroup(data);
        return McR.success(analysisGroup);
    }
    /**
     * The arguments bind from request parameters, not from the body, and an absent cost arrives as
     * null because the parameters are Double wrappers.
     */
    @PostMapping("materialConsumption")
    void updateMaterialConsumption(String formInstId, Double firstCost, Double nowCost){
        log.info("进入更新字段初始物耗费用总计方法");
        timerService.updateMaterialConsumption(formInstId, firstCost, nowCost);
    }

    /**
     * Binds the same way as materialConsumption, with the project code and date passed straight
     * through as plain strings.
     */
    @PostMapping("materialProject")
    void updateMaterialProject(String projectCode, String date, Double firstCost, Double nowCost, String formInstId){
        log.info("进入更新字段初始物耗费用总计方法");
        timerService.updateMaterialProject(projectCode, date, firstCost, nowCost, formInstId);
    }

    @GetMapping("sendReminderLetter")
    public void sendReminderLetter(){
        fService.syncCallLetters();
    }

    /**
     * Only JSON request bodies are accepted; Spring rejects other content types before this method
     * runs.
     */
    @PostMapping(value = "freshVersion", consumes = {MediaType.APPLICATION_JSON_VALUE})
    public McR freshVersion(@RequestBody Map<String, Object> data){
        log.info(data.toString());
        timerService.freshVersion(data);
        return McR.success();
    }

    @PostMapping("updateIsSupply")
    public void updateIsSupply(@RequestBody Map data){
        log.info("更新项目点档案是否补充字段");
        timerService.updateIsSupply(data);
    }

    /**
     * projectCode binds from a request parameter, and the service's map is serialised directly as
     * the response body.
     */
    @PostMapping("selectIsSupply")
    public Map<String,Boolean> selectIsSupply(String projectCode){
        log.info("开始查找项目编号所有项目点是否补充");
        return timerService.selectIsSupply(projectCode);
    }

    /**
     * Hands the raw request to the service instead of binding any parameters here.
     */
    @RequestMapping("testSelectIsSupply")
    public Map<String,Boolean> testSelectIsSupply(HttpServletRequest request){
        log.info("开始查找项目编号所有项目点是否补充");
        return timerService.testSelectIsSupply(request);
    }

    @PostMapping("updateAnalysis")
    public void updateAnalysis(@RequestBody Map<String,Object> data){
        log.info("开始修改单个各项目点月度经营分析");
        timerService.updateAnalysis(data);
    }

    @PostMapping("checkoutStatus")
    McR checkoutStatus(@RequestBody Map<String, Object> data){
        log.info("开始获取未出库数据：{}",data);
        List<Map>  mapList = timerService.checkoutStatus(data);
        return McR.success(mapList);
    }

    /**
     * formInstId binds from a request parameter and is null if omitted.
     */
    @PostMapping("updateDailyPrice")
    void updateDailyPrice(String formInstId){
        log.info("进入更新获取首条供应商价目表单价方法");
        timerService.updateDailyPrice(formInstId);
    }

    @PostMapping("syncAgingSchedule")
    public McR syncAgingSchedule(@RequestBody Map data){
        log.info("传入参数：{}",data);
        // A missing type key makes toString throw before any job runs. "0" syncs the aging
        // schedule, "1" runs the same call as sendReminderLetter and "2" inserts the analysis
        // list; any other value runs nothing and still returns success.
        String type = data.get("type").toString();
        if("0".equals(type)){
            log.info("开始同步账龄表");
            fService.syncAgingSchedule();
        }else if ("1".equals(type)){
            log.info("同步催款函");
            fService.syncCallLetters();
        }else if ("2".equals(type)) {
            log.info("开始调用各项目分析报表插入数据库接口");
            timerService.insertAnalysisList();
        }

        return McR.success();
    }

    @PostMapping("testNC")
    public void testNC(){
        ncService.getProjectOperate();
    }


    @PostMapping("testProjectAnalysisGroup")
    McR testProjectAnalysisGroup(@RequestBody Map<String, Object> data){
        Map<String, Object> analysisGroup = timerService.testProjectAnalysisGroup(data);
        return McR.success(analysisGroup);
    }
}
