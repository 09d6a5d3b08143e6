/*
 * Declares the two finance jobs ScheduleTask triggers without arguments.
 */
package com.syvono.lanyun.service;

public interface FService {

    /**
     * 提醒催款
     */
    void syncCallLetters();

    /**
     * 更新账龄表
     */
    void syncAgingSchedule();
}
