/*
 * Registers cron jobs that hand off to TimerService, SyncAssetsService and FService, only when the
 * spel.scheduling property is present and not false. No job passes data to another; they share
 * only the injected services. Most run monthly on the first, between 00:00 and 08:00. The two
 * DingTalk sync jobs fire near month end and filter themselves down to the last day, while the
 * others run weekly, daily or every two hours.
 */
package com.syvono.lanyun.schedule;

import com.syvono.lanyun.service.FService;
import com.syvono.lanyun.service.SyncAssetsService;
import com.syvono.lanyun.service.TimerService;

import java.time.LocalDate;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "spel.scheduling")
public class ScheduleTask {

    private static final Logger log = LoggerFactory.getLogger(ScheduleTask.class);
    @Autowired
    private TimerService timerService;

    @Autowired
    private SyncAssetsService syncAssetsService;

    @Autowired
    private FService fService;

    @Scheduled(cron ="0 0 1 1 * ?")
    public void updateYuedudingeTask(){
        // Runs at 01:00 on the first of each month; the log line follows the call, so it is
        // skipped if the call throws.
        timerService.updateYuedudinge();
        log.info( "定时方法执行时间 :" + new Date());
    }

    /**
     * 每个月1好0点更新各项目大宗采购清单
     */
    @Scheduled(cron ="0 0 0 1 * ?")
    public void bigOwnerOutPut(){
        timerService.updateBigOut();
        log.info( "定时方法执行时间 :" + new Date());
    }

    /**
     * 月度风险收益，每个月1好早晨8点执行
     */
    @Scheduled(cron ="0 0 8 1 * ?")
    public void monthRiskMerits(){
        timerService.monthRiskMerits();
        log.info( "定时方法执行时间 :" + new Date());
    }

    /**
     * 月度经营看板
     */
    @Scheduled(cron = "0 30 3 1 * ?")
    void insertAnalysisList() {
        
        this.timerService.insertAnalysisList();
    }

    /**
     * 资产项目总表
     */
    @Scheduled(cron = "0 0 3 1 * ?")
    void synAssetsItem() {
        this.syncAssetsService.SynAssetsItem();
    }

    /**
     * 同步钉钉人员
     */
    @Scheduled(cron = "0 30 23 28-31 * ?")
    void SynDingNumber() {
        // The cron fires on days 28 to 31, and this check keeps only the month's last day: in
        // April the 28th, 29th and 30th fire and only the 30th passes; in a 28-day February only
        // the 28th fires and passes.
        LocalDate today = LocalDate.now();
        LocalDate lastDayOfMonth = today.withDayOfMonth(today.lengthOfMonth());
        if (today.equals(lastDayOfMonth)) {
            this.syncAssetsService.SynDingUserNumber();
        }
    }

    /**
     * 钉钉离职员工
     */
    @Scheduled(cron = "0 30 23 28-31 * ?")
    void SynDingLeaveOffice() {
        // Same last-day check as SynDingNumber, at the same 23:30 time.
        LocalDate today = LocalDate.now();
        LocalDate lastDayOfMonth = today.withDayOfMonth(today.lengthOfMonth());
        if (today.equals(lastDayOfMonth)) {
            this.syncAssetsService.SynDingLeaveUserNumber();
        }
    }


    /**
     * 项目点档案本周出库情况
     *每周五 12点半
     */
    @Scheduled(cron ="0 30 12 * * 5")
    public void projectUnshippedTask(){
        log.info( "项目点档案本周出库情况执行时间 :" + new Date());
        // Runs Fridays at 12:30, since day-of-week 5 in Spring cron is Friday.
        timerService.projectUnshipped();
    }

    /**
     * 人事月度事项
     */
    @Scheduled(cron = "0 30 2 * * ?")
    void monthPersonnelTask() {
        // Runs every day at 02:30, not only once a month.
        this.timerService.monthPersonnelMatters();
    }

    /**
     * 催款函数
     */
    @Scheduled(cron = "0 0 9 10 *  ?")
    void syncCallLettersTask() {
        log.info( "开始同步催款函" );
        fService.syncCallLetters();
    }


    /**
     *同步账龄表
     */
    @Scheduled(cron = "0 0 0/2 * * ?")
    void syncAgingTask() {
        log.info( "全量同步账龄表" );
        // Runs every two hours on the hour, starting at midnight.
        fService.syncAgingSchedule();
    }

}
