/*
 * Declares three sync jobs, each triggered by ScheduleTask without arguments.
 */
package com.syvono.lanyun.service;

public interface SyncAssetsService {
    void SynAssetsItem();

    void SynDingUserNumber();

    void SynDingLeaveUserNumber();
}
