/*
 * Converts one JDBC result row into a ProjectAnalysis as a Spring JDBC RowMapper, copying each
 * column by its snake_case name into the matching setter.
 */
package com.syvono.lanyun.Mapper;

import com.syvono.lanyun.entity.ProjectAnalysis;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProjectAnalysisMapper implements RowMapper<ProjectAnalysis> {

    @Override
    public ProjectAnalysis mapRow(ResultSet resultSet, int i) throws SQLException {
        ProjectAnalysis projectAnalysis = new ProjectAnalysis();
        projectAnalysis.setProjectName(resultSet.getString("project_name"));
        projectAnalysis.setMonth(resultSet.getString("month"));
        projectAnalysis.setPredictIncome(resultSet.getBigDecimal("predict_income"));
        projectAnalysis.setOpen(resultSet.getBigDecimal("open"));
        projectAnalysis.setIncome(resultSet.getBigDecimal("income"));
        projectAnalysis.setPerson(resultSet.getBigDecimal("person"));
        projectAnalysis.setPersonCost(resultSet.getBigDecimal("person_cost"));
        projectAnalysis.setFoldingRepair(resultSet.getBigDecimal("folding_repair"));
        projectAnalysis.setMaterial(resultSet.getBigDecimal("material"));
        projectAnalysis.setOtherCost(resultSet.getBigDecimal("other_cost"));
        projectAnalysis.setCostSum(resultSet.getBigDecimal("cost_sum"));
        projectAnalysis.setTaxes(resultSet.getBigDecimal("taxes"));
        projectAnalysis.setGrossProfit(resultSet.getBigDecimal("gross_profit"));
        // Both margin columns are read with getString, unlike the other amounts, so they keep
        // whatever text form the query produces.
        projectAnalysis.setGrossMargin(resultSet.getString("gross_margin"));
        projectAnalysis.setOverhead(resultSet.getBigDecimal("overhead"));
        projectAnalysis.setCorporateIncomeTax(resultSet.getBigDecimal("corporate_income_tax"));
        projectAnalysis.setNetProfit(resultSet.getBigDecimal("net_profit"));
        projectAnalysis.setNetMargin(resultSet.getString("net_margin"));
        return projectAnalysis;
    }
}
