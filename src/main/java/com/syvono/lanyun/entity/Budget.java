/*
 * A plain Lombok holder: @Data generates getters, setters, equals, hashCode and toString, and no
 * value is parsed or validated here.
 */
package com.syvono.lanyun.entity;

import lombok.Data;

/**
 * 预算表的一行：三行表头之后，列依次为科目编码、科目名称、类型、一月至十二月
 */
@Data
public class Budget {

    /** 科目编码 */
    private String kmbm;
    /** 科目名称，如 A-B-C */
    private String project;
    /** 类型：收入、人工成本、材料费、其他、设备 */
    private String type;

    /**
     * The monthly amounts are kept as raw text, one field per month in calendar order.
     */
    private String january;
    private String february;
    private String march;
    private String april;
    private String may;
    private String june;
    private String july;
    private String august;
    private String september;
    private String october;
    private String november;
    private String december;
}
