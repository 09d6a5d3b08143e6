/*
 * Runs five early-morning jobs, each a bare call into NCService at its own time: 04:00, 04:30,
 * 05:00, 05:30 and 07:00 daily. The bean exists only when nc.scheduling is present and not false.
 * The jobs share nothing but the injected service, and the time gaps are the only ordering between
 * them.
 */
package com.syvono.lanyun.schedule;

import com.syvono.lanyun.service.NCService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 获取NC相关的定时任务
 */
@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "nc.scheduling")
public class NCTask {
    private static final Logger log = LoggerFactory.getLogger(NCTask.class);

    @Autowired
    NCService ncService;

    /**
     * 获取产品成本信息
     */
    @Scheduled(cron = "0 0 4 * * ?")
    void productCosts() {
        // Earliest of the five jobs, at 04:00 each day.
        this.ncService.getNcInfo();
    }

    /**
     * 获取材料成本信息
     */
    @Scheduled(cron = "0 30 4 * * ?")
    void materialCost() {
        this.ncService.getNcCgInfo();
    }

    /**
     * 获取产成品的成本与库存的总金额和
     */
    @Scheduled(cron = "0 0 5 * * ?")
    void bigProductCosts() {
        this.ncService.getNcCost();
    }

    /**
     * 获取各部门的应收款
     */
    @Scheduled(cron = "0 30 5 * * ?")
    void departmentCost() {
        this.ncService.getNcCollection();
    }

    /**
     * 获取每日采购订单的本币金额
     */
    @Scheduled(cron = "0 0 7 * * ?")
    void supplierPay() {
        this.ncService.getSupplierPay();
    }
}
