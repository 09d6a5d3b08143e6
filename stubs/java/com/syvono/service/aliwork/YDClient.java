/*
 * Keeps form instances in a local JSON file, reloading it on every call and saving after every
 * write; the two data methods are synchronized on the bean. queryData either finds one instance by
 * id across all forms or lists a form's instances that pass matches, adding a text _value beside
 * each numberField_ key. operateData updates an instance, upserts into the first match or else
 * creates one, starts a process (a create that also keeps processCode and userId), creates, or
 * deletes, then stamps modifiedTime. Conditions from searchFieldJson and searchCondition apply
 * together, and blank ones are skipped.
 */
package com.syvono.service.aliwork;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.aliwork.YDResult;
import com.syvono.utils.UtilMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the company framework's Yida client (neither Yida nor its client can be had). The
 * forms live in a local JSON file, the form store: form uuid to the list of its instances, each
 * {formInstanceId, formData, modifiedTime}. Every call reads the file, so reads answer copies;
 * every write is saved at once.
 */
@Service
public class YDClient {

    @Value("${yida.store:yida.json}")
    private String store;

    public synchronized YDResult queryData(YDParam param, YDConf.FORM_QUERY query) {
        JSONObject forms = load();
        if (query == YDConf.FORM_QUERY.retrieve_id) {
            JSONObject instance = find(forms, param.getFormInstanceId() != null ? param.getFormInstanceId() : param.getFormInstId());
            return new YDResult(null, instance == null ? null : withValues(instance.getJSONObject("formData")));
        }
        List<Map> data = new ArrayList<>();
        List<Object[]> conditions = conditions(param);
        for (Object item : instances(forms, param.getFormUuid())) {
            JSONObject instance = (JSONObject) item;
            if (matches(instance.getJSONObject("formData"), conditions)) {
                data.add(UtilMap.map("formInstanceId, formData", new Object[]{instance.getString("formInstanceId"), withValues(instance.getJSONObject("formData"))}));
            }
        }
        return new YDResult(data, null);
    }

    /** Answers the id of the instance written. */
    public synchronized String operateData(YDParam param, YDConf.FORM_OPERATION operation) {
        JSONObject forms = load();
        JSONObject instance = null;
        switch (operation) {
            case update:
                instance = existing(forms, param.getFormInstanceId());
                instance.getJSONObject("formData").putAll(parse(param.getUpdateFormDataJson()));
                break;
            case upsert:
            case upsert_v2:
                List<Object[]> conditions = conditions(param);
                for (Object item : instances(forms, param.getFormUuid())) {
                    if (instance == null && matches(((JSONObject) item).getJSONObject("formData"), conditions)) {
                        instance = (JSONObject) item;
                        instance.getJSONObject("formData").putAll(parse(param.getFormDataJson()));
                    }
                }
                if (instance == null) {
                    instance = create(forms, param);
                }
                break;
            case start:
                instance = create(forms, param);
                instance.put("processCode", param.getProcessCode());
                instance.put("userId", param.getUserId());
                break;
            case create:
                instance = create(forms, param);
                break;
            case delete:
                instance = existing(forms, param.getFormInstanceId());
                for (Object list : forms.values()) {
                    ((List) list).remove(instance);
                }
                break;
        }
        instance.put("modifiedTime", System.currentTimeMillis());
        save(forms);
        return instance.getString("formInstanceId");
    }

    /** The platform's file links are plain URLs here. */
    public String convertTemporaryUrl(String url) {
        return url;
    }

    private JSONObject create(JSONObject forms, YDParam param) {
        JSONObject instance = new JSONObject(true);
        instance.put("formInstanceId", "FINST-" + UUID.randomUUID().toString().replace("-", "").toUpperCase());
        instance.put("formData", parse(param.getFormDataJson()));
        instances(forms, param.getFormUuid()).add(instance);
        return instance;
    }

    private static JSONArray instances(JSONObject forms, String formUuid) {
        if (!forms.containsKey(formUuid)) {
            forms.put(formUuid, new JSONArray());
        }
        return forms.getJSONArray(formUuid);
    }

    private static JSONObject find(JSONObject forms, String formInstanceId) {
        for (Object list : forms.values()) {
            for (Object item : (List) list) {
                if (((JSONObject) item).getString("formInstanceId").equals(formInstanceId)) {
                    return (JSONObject) item;
                }
            }
        }
        return null;
    }

    private static JSONObject existing(JSONObject forms, String formInstanceId) {
        JSONObject instance = find(forms, formInstanceId);
        if (instance == null) {
            throw new IllegalArgumentException("表单实例不存在: " + formInstanceId);
        }
        return instance;
    }

    /** Each numberField_ key, in form data and in subtable rows, also comes back as its text under _value. */
    private static Map withValues(Map formData) {
        for (Object key : new ArrayList<>(formData.keySet())) {
            Object value = formData.get(key);
            if (key.toString().startsWith("numberField_") && !key.toString().endsWith("_value")) {
                formData.put(key + "_value", value == null ? "" : value.toString());
            } else if (value instanceof List) {
                for (Object row : (List) value) {
                    if (row instanceof Map) {
                        withValues((Map) row);
                    }
                }
            }
        }
        return formData;
    }

    /** [field, value] pairs from a {field: value} object or a list of {key, value} conditions. */
    private static List<Object[]> conditions(YDParam param) {
        List<Object[]> conditions = new ArrayList<>();
        for (String json : new String[]{param.getSearchFieldJson(), param.getSearchCondition()}) {
            Object search = json == null || json.isEmpty() ? null : JSON.parse(json);
            if (search instanceof Map) {
                ((Map<Object, Object>) search).forEach((key, value) -> conditions.add(new Object[]{key, value}));
            } else if (search instanceof List) {
                for (Object condition : (List) search) {
                    conditions.add(new Object[]{((Map) condition).get("key"), ((Map) condition).get("value")});
                }
            }
        }
        return conditions;
    }

    /** Empty values are skipped; [from, to] is an inclusive number range, a null end open; else the texts must be equal. */
    private static boolean matches(Map formData, List<Object[]> conditions) {
        for (Object[] condition : conditions) {
            Object value = condition[1];
            Object field = formData.get(condition[0]);
            if (value == null || "".equals(value) || value instanceof Collection && ((Collection) value).isEmpty()) {
                continue;
            }
            if (value instanceof List && ((List) value).size() == 2) {
                BigDecimal number = decimal(field);
                BigDecimal from = decimal(((List) value).get(0));
                BigDecimal to = decimal(((List) value).get(1));
                if (number == null || from != null && number.compareTo(from) < 0 || to != null && number.compareTo(to) > 0) {
                    return false;
                }
            } else if (!String.valueOf(value).equals(String.valueOf(field))) {
                return false;
            }
        }
        return true;
    }

    private static BigDecimal decimal(Object value) {
        try {
            return value == null || value.toString().isEmpty() ? null : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject parse(String json) {
        return json == null || json.isEmpty() ? new JSONObject(true) : JSON.parseObject(json, Feature.OrderedField);
    }

    private JSONObject load() {
        File file = new File(store);
        try {
            return file.exists() ? parse(Files.readString(file.toPath())) : new JSONObject(true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save(JSONObject forms) {
        try {
            Files.writeString(new File(store).toPath(), JSON.toJSONString(forms, SerializerFeature.PrettyFormat));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
