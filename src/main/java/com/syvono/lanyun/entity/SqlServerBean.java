/*
 * Spring binds the sqlserver.url, sqlserver.username and sqlserver.password properties into this
 * bean through Lombok setters, and NCTest reads them to open its own JdbcTemplate.
 */
package com.syvono.lanyun.entity;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * NC数据库连接配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "sqlserver")
public class SqlServerBean {

    private String url;
    private String username;
    private String password;
}
