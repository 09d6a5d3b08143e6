/*
 * Spring binds the mysql.url, mysql.username and mysql.password properties into this bean, using
 * the setters that Lombok's @Data generates.
 */
package com.syvono.lanyun.entity;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 项目经营分析库连接配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "mysql")
public class MySqlBean {

    private String url;
    private String username;
    private String password;
}
