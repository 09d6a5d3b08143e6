/*
 * Holds one project-point analysis row as a Lombok @Data bean, whose generated getters, setters,
 * equals, hashCode and toString cover every field; amounts are BigDecimal while month, margins and
 * dates are kept as text.
 */
package com.syvono.lanyun.entity;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @Classname ProjectAnalysis
 * @Description 项目点分析
 */
@Data
public class ProjectAnalysis implements Serializable {

    /**
     * Fixing the serial version keeps serialized instances readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 4820142670157009063L;

    private String projectName;
    private String belongProject;
    private String month;
    private String status;
    private String dLevel;
    /** 预测收入 */
    private BigDecimal predictIncome;
    /** 期初 */
    private BigDecimal open;
    /** 收入 */
    private BigDecimal income;
    /** 人力 */
    private BigDecimal person;
    /** 人力工资 */
    private BigDecimal personCost;
    /** 外协维修 */
    private BigDecimal foldingRepair;
    /** 材料 */
    private BigDecimal material;
    /** 其他 */
    private BigDecimal otherCost;
    /** 成本小计 */
    private BigDecimal costSum;

    private BigDecimal taxes;
    private BigDecimal grossProfit;
    /**
     * Gross margin and net margin are stored as strings, not BigDecimal like the amounts beside
     * them.
     */
    private String grossMargin;

    /** 摊销分摊 */
    private BigDecimal overhead;
    /** 企业所得税 */
    private BigDecimal corporateIncomeTax;
    /** 净利润 */
    private BigDecimal netProfit;
    /** 净利率 */
    private String netMargin;

    private String format;
    private String customerSystem;
    private String profitLoss;

    private String approachDate;
    private String level;

    private String notes;


}
