package com.syvono.utils;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.fill.FillConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.ClassPathResource;

/**
 * Stand-in for the company framework's Excel export (the framework cannot be had): fills a
 * classpath template with EasyExcel and answers it as an .xlsx attachment.
 */
public class UtilExcel {

    /** Rows go into the template's {.field} list cells, data into its {field} cells. */
    public static void exportMapAndListByTemplate(HttpServletResponse response, Map data, List rows, Class clazz, String fileName, String templateName) {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        response.setHeader("Content-Disposition", "attachment;filename*=utf-8''"
                + URLEncoder.encode(fileName + ".xlsx", StandardCharsets.UTF_8).replace("+", "%20"));
        try (InputStream template = new ClassPathResource(templateName).getInputStream();
             ExcelWriter writer = EasyExcel.write(response.getOutputStream()).withTemplate(template).build()) {
            WriteSheet sheet = EasyExcel.writerSheet().build();
            // EasyExcel skips a key that a row lacks, which moves that column's later values up a
            // row, so each row gets every key that any row has, empty where it has none.
            Set keys = new LinkedHashSet();
            rows.forEach(row -> keys.addAll(((Map) row).keySet()));
            List filled = new ArrayList();
            for (Object row : rows) {
                Map full = new LinkedHashMap();
                keys.forEach(key -> full.put(key, null));
                full.putAll((Map) row);
                filled.add(full);
            }
            writer.fill(filled, FillConfig.builder().forceNewRow(true).build(), sheet);
            writer.fill(data, sheet);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
