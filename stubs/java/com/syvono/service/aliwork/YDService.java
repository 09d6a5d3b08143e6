package com.syvono.service.aliwork;

import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.utils.UtilMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the company framework's Yida query service (neither Yida nor its client can be
 * had), answering from YDClient's local form store.
 */
@Service
public class YDService {

    @Autowired
    private YDClient ydClient;

    /** Every matching instance of the form, all pages, each as its form data plus formInstanceId and instanceId. */
    public List<Map> queryFormData_all(YDParam param) {
        List<Map> list = new ArrayList<>();
        for (Map instance : ydClient.queryData(param, YDConf.FORM_QUERY.retrieve_list_all).getData()) {
            Map row = new LinkedHashMap(UtilMap.getMap(instance, "formData"));
            row.put("formInstanceId", instance.get("formInstanceId"));
            row.put("instanceId", instance.get("formInstanceId"));
            list.add(row);
        }
        return list;
    }

    /** The rows of subtable tableFieldId of instance formInstanceId. */
    public List<Map> queryDetails(YDParam param) {
        Map formData = ydClient.queryData(param, YDConf.FORM_QUERY.retrieve_id).getFormData();
        return formData == null ? new ArrayList<>() : UtilMap.getList(formData, param.getTableFieldId());
    }
}
