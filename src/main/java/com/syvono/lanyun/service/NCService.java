package com.syvono.lanyun.service;

/**
 * 获取NC各项数据
 */
public interface NCService {

    /**
     * 获取NC产品成本数据
     */
    void getNcInfo();

    /**
     * 获取NC材料成本数据
     */
    void getNcCgInfo();


    /**
     * 获取产成品的成本与库存的总金额和
     */
    void getNcCost();

    /**
     * 获取各部门的应收款
     */
    void getNcCollection();

    /**
     * 获取每日采购订单的本币金额和累计本币金额
     */
    void getSupplierPay();

    /**
     * 获取每日采购项目费用
     */
    void getProjectOperate();
}
