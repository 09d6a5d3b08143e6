package com.syvono.lanyun.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Scheduled entry points take no arguments. The others serve export, supply and test callers.
 */
public interface TimerService {

    /**
     * 每月钉钉和岳读生成月度经营月报任务
     */
    String updateYuedudinge();

    /**
     * 更新项目点大宗采购清单
     */
    void updateBigOut();

    /**
     * 更新实时库存数量
     */
    void fresh();

    /**
     * 导出Excel
     */
    void excelExport(Map param, HttpServletResponse response, HttpServletRequest request);

    /**
     * 生成风险收益工序表
     * 没有无需生成
     * 删除重复的旧风险收益表
     * 生成风险收益表
     */
    void monthRiskMerits();

    /**
     * 生成月度经营看板项目分析表
     */
    Map<String, Object> projectAnalysisGroup(Map<String, Object> data);

    /**
     * ScheduleTask calls this at 03:30 on the 1st of each month.
     */
    void insertAnalysisList();

    void updateMaterialConsumption(String formInstId, Double firstCost, Double nowCost);

    /**
     * ScheduleTask does not call this. Call letters are scheduled through FService.
     */
    void sendReminderLetter();

    void freshVersion(Map<String, Object> param);

    /**
     * 点档案本周关联库存单
     *
     * @param projectCode
     * @param date
     */
    void updateMaterialProject(String projectCode, String date, Double firstCost, Double nowCost, String formInstId);

    /**
     * 项目点档案本周出库情况
     */
    void projectUnshipped();

    /**
     * 人事月度事项
     */
    void monthPersonnelMatters();

    /**
     * 员工局 供需管理
     *
     * @param map
     */
    void updateIsSupply(Map map);

    /**
     * This returns one flag, success, over every project point with the code.
     */
    Map<String, Boolean> selectIsSupply(String projectCode);

    /**
     * 测试员工供应临时的线
     *
     * @param request
     * @return
     */
    Map<String, Boolean> testSelectIsSupply(HttpServletRequest request);

    void updateAnalysis(Map<String, Object> formMap);

    List<Map> checkoutStatus(Map<String, Object> data);

    /**
     * 测试每日点价
     * @param formInstId
     */
    void updateDailyPrice(String formInstId);

    /**
     * 测试项目点表格合并
     * @param data
     * @return
     */
    Map<String, Object> testProjectAnalysisGroup(Map<String, Object> data);
}
