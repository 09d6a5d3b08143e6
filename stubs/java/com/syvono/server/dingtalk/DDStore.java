/*
 * Reads the local DingTalk file on every call and writes it back on save. load falls back to an
 * empty ordered object and adds an empty processes map. workingIds and infos filter employees() by
 * leaveTime, status and userid for DDR. The constructor sets the static path, so calls made before
 * the bean is built use dingtalk.json.
 */
package com.syvono.server.dingtalk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.syvono.utils.UtilList;
import com.syvono.utils.UtilMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for DingTalk's own data (DingTalk cannot be had): the employees and approval processes
 * of a local JSON file, {"employees": [{userid, status, fields, leaveTime, lastWorkDay}],
 * "processes": {id: process}}. An employee with a leaveTime has left. Absent means empty.
 */
@Component
public class DDStore {

    private static String path = "dingtalk.json";

    public DDStore(@Value("${dingtalk.store:dingtalk.json}") String store) {
        path = store;
    }

    public static synchronized JSONObject load() {
        File file = new File(path);
        try {
            JSONObject data = file.exists() ? JSON.parseObject(Files.readString(file.toPath()), Feature.OrderedField) : new JSONObject(true);
            if (!data.containsKey("processes")) {
                data.put("processes", new JSONObject(true));
            }
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void save(JSONObject data) {
        try {
            Files.writeString(new File(path).toPath(), JSON.toJSONString(data, SerializerFeature.PrettyFormat));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<JSONObject> employees() {
        JSONObject data = load();
        return data.containsKey("employees") ? data.getJSONArray("employees").toJavaList(JSONObject.class) : new ArrayList<>();
    }

    public static boolean left(JSONObject employee) {
        return employee.getString("leaveTime") != null && !employee.getString("leaveTime").isEmpty();
    }

    /** Ids of employees who have not left and whose status is in the comma-separated list. */
    public static List<String> workingIds(String statusList) {
        List<String> statuses = Arrays.asList(statusList.replace(" ", "").split(","));
        List<String> ids = new ArrayList<>();
        for (JSONObject employee : employees()) {
            if (!left(employee) && statuses.contains(employee.getString("status"))) {
                ids.add(employee.getString("userid"));
            }
        }
        return ids;
    }

    /** {userid, field_data_list: [{field_code, field_value_list: [{value}]}]} for each of ids, fields limited to codes when given. */
    public static List<Map> infos(Collection<String> ids, Collection<String> codes) {
        List<Map> infos = new ArrayList<>();
        for (JSONObject employee : employees()) {
            if (!ids.contains(employee.getString("userid"))) {
                continue;
            }
            List<Map> fields = new ArrayList<>();
            JSONObject values = employee.containsKey("fields") ? employee.getJSONObject("fields") : new JSONObject();
            values.forEach((code, value) -> {
                if (codes == null || codes.contains(code)) {
                    fields.add(UtilMap.map("field_code, field_value_list", code, UtilList.asList(UtilMap.map("value", new Object[]{value}))));
                }
            });
            infos.add(UtilMap.map("userid, field_data_list", employee.getString("userid"), fields));
        }
        return infos;
    }
}
