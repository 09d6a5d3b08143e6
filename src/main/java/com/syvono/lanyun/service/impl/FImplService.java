/*
 * Keeps two chains of form data in step through YDService queries and YDClient writes.
 * syncAgingSchedule reads every source record and expands the detail table chosen by its category
 * into one flat aging row per billing line. For each row it computes an outstanding figure and a
 * "是"/"否" flag, then upserts the row. syncCallLetters reads the aging rows flagged "否" with status
 * "正常" and groups them by billing company and customer. It attaches write-off subjects from a
 * subject form and starts one process instance per group, so the letters reflect the aging rows as
 * last synced.
 */
package com.syvono.lanyun.service.impl;

import com.alibaba.fastjson.JSON;
import com.syvono.lanyun.service.FService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.utils.UtilDateTime;
import com.syvono.utils.UtilList;
import com.syvono.utils.UtilMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FImplService implements FService {

	@Autowired
	private YDService ydService;

	@Autowired
	private YDClient ydClient;

	/**
	 * Every query and write in this class starts from this builder, so the app type and system
	 * token are set in one place; callers add the form, search and data fields before build().
	 */
	private YDParam.YDParamBuilder _initLYParam() {
		return YDParam.builder()
				.appType("APP_TYPE_PLACEHOLDER")
				.systemToken("SYSTEM_TOKEN_PLACEHOLDER")
				;
	}

	@Override
	public void syncCallLetters() {
		// Only aging rows whose radioField_m4qrz687 is "否" are read, which syncAgingSchedule sets
		// when a row's outstanding figure is not zero.
		List<Map> dataList = ydService.queryFormData_all(_initLYParam()
				.formUuid("FORM-EC785A5AB2B9432C892062823EB7C62A9NTL")
				.searchFieldJson(JSON.toJSONString(UtilMap.map("selectField_lvituew9, radioField_m4qrz687","正常","否")))
				.build());

		// The whole subject form is loaded once and filtered in memory for each new group, rather
		// than queried per row.
		List<Map> subjectList = ydService.queryFormData_all(_initLYParam()
				.formUuid("FORM-B1425F3ECC294B858B267A806CB5AEDEFTND")
				.build());

		log.info("同步账龄表数据, {}", dataList.size());

		// Keyed by billing company and customer joined with "_", for example "A_B"; each value is
		// the head record being built for that pair, with a sub-table of its aging rows.
		Map<String,Map> setMap = new HashMap<>();
		for (Map _data : dataList) {
			String kpgs = UtilMap.getString(_data,"selectField_lvc9x4vo");
			String khmc = UtilMap.getString(_data,"selectField_lvdojfui");
			String unique = kpgs+"_"+khmc;

			// Null until the pair has been stored; only the else branch below uses it.
			Map _map = UtilMap.getMap(setMap,unique);
			if (!setMap.containsKey(unique)) {
				// 映射字段
				_map = UtilMap.map("textField_m06ij3z7, textField_m06ij3z8, numberField_m06lmogz",
						kpgs,khmc,UtilMap.getFloat(_data,"numberField_m4qrz685"));

				// 追加核销科目
				List<Map> subjects = subjectList.stream().filter(e->kpgs.equals(UtilMap.getString(e,"textField_lrintpap"))).collect(Collectors.toList());
				// With no subject for the company, the row is dropped and nothing is stored under
				// the key, so a later row of the same pair runs this lookup again.
				if (subjects.size()==0) {
					continue;
				}
				// Only the first matching subject supplies the write-off subject fields; further
				// matches are ignored.
				_map.putAll(UtilMap.map("textField_m06ij3zr, textField_m06ij3zs",
						kpgs,UtilMap.getString(subjects.get(0),"textField_m4qrp33v")));

				// 二级核销科目
				List<Map> details = (List) UtilMap.getList(subjects.get(0),"tableField_luq9ph7m")
						.stream().filter(e->"是".equals(((Map) e).get("radioField_m4s770ep"))).collect(Collectors.toList());
				// Only the first detail row flagged "是" supplies the second-level subject fields;
				// with none, those fields stay unset.
				if (details.size()>0) {
					_map.putAll(UtilMap.map("textField_m06ij3zt, textField_m06ij3zu", "textField_lrpq6es0, textField_lrpq6es1, ", details.get(0)));
				}

				Map sub = UtilMap.map("textField_m06ij3zf, textField_m06ij3zg, textField_m06ij3zh, textField_m06ij3zi, numberField_m06ij3zk, textField_m06ij3zj",
						"textField_lvdnme0u, textField_lvd8pp35, textField_m25j5gxv, textField_lvdntzul, numberField_m4qrz685, textareaField_m25j5gyc",
						_data);
				sub.put("textField_m06ij3ze",1);
				_map.put("tableField_m06ij3zd", UtilList.asList(sub));
			} else {
				List<Map> table = UtilMap.getList(_map,"tableField_m06ij3zd");
				Map sub = UtilMap.map("textField_m06ij3zf, textField_m06ij3zg, textField_m06ij3zh, textField_m06ij3zi, numberField_m06ij3zk, textField_m06ij3zj",
						"textField_lvdnme0u, textField_lvd8pp35, textField_m25j5gxv, textField_lvdntzul, numberField_m4qrz685, textareaField_m25j5gyc",
						_data);
				// Later rows are numbered by the table's current length plus one, so lines run 1,
				// 2, 3 in query order.
				sub.put("textField_m06ij3ze",table.size()+1);
				table.add(sub);
				_map.put("tableField_m06ij3zd",table);
				// The head total adds each row's outstanding amount: rows of 200 and 150 for one
				// pair give 350.
				_map.put("numberField_m06lmogz",UtilMap.getFloat(_map,"numberField_m06lmogz")+UtilMap.getFloat(_data,"numberField_m4qrz685"));
			}
			setMap.put(unique,_map);
		}
		log.info("催款函, {}", setMap.size());
		// One process instance is started per group, so a pair with many aging rows still yields a
		// single letter.
		for (String unique : setMap.keySet()) {
			Map formData = UtilMap.getMap(setMap, unique);
			// Joins the pair key and the float total, so the pair above gives "A_B_350.0".
			formData.put("textField_m4qxo07x", unique+"_"+UtilMap.getFloat(formData,"numberField_m06lmogz"));
			ydClient.operateData(_initLYParam()
					.formUuid("FORM-738D89FEC34740EC92B08BF6D7B9470DEQY6")
					.processCode("TPROC--IMD665A1KDXNJ2V47QQ9UCM9I9F827DEEI60M6")
					.formDataJson(JSON.toJSONString(formData))
					.userId("396511732")
					.build(), YDConf.FORM_OPERATION.start);
		}
	}

	@SneakyThrows
	@Override
	public void syncAgingSchedule() {
		// Every source record is read without a filter and expanded below.
		List<Map> dataList = ydService.queryFormData_all(_initLYParam()
				.formUuid("FORM-6603375ED27B4D059CBB919C2BEFA44BZVOL")
				.build());

		// Maps the category in selectField_lvc9x4vn to the detail table that holds its lines;
		// "小业主" and "日保一次性" both map to tableField_lvdnme13.
		var compIds = UtilMap.map("大业主, 小业主, 工程订单, 日保一次性","tableField_lvc9x4vt, tableField_lvdnme13, tableField_lvd8pp44, tableField_lvdnme13");

		// 主表字段映射
		var compId_main = UtilMap.map("associationFormField_m25j5gxb, selectField_lvc9x4vn, textField_lvdosccc",
				"kpdh_gl, selectField_lvc9x4vn, textField_lvdosccc"
		);
		// Together these entries map each aging-form field to the source field it copies;
		// "formInstanceId" copies the record's own id, and "kpdh_gl" is no field but marks the
		// entry built as an association back to the source record.
		compId_main.putAll(UtilMap.map("selectField_lvc9x4vo, textField_m065jst5, selectField_lvc9x4vp",
				"selectField_lvc9x4vo, textField_m065jst5, selectField_lvc9x4vp"
		));
		compId_main.putAll(UtilMap.map("textField_lvdntzul, textField_m25j5gxk, selectField_lvc9x4vq",
				"textField_m4h15mt7, textField_lvdntzul, selectField_lvc9x4vq"
		));
		compId_main.putAll(UtilMap.map("selectField_lvdojfui, textField_lvdojfuj, dateField_lw5ud9bk",
				"selectField_lvdojfui, textField_lvdojfuj, dateField_lw5ud9bk"
		));
		compId_main.putAll(UtilMap.map("textField_m25j5gyi, textField_lvd8pp35, selectField_lvituew9",
				"formInstanceId, textField_lvd8pp35, selectField_lvituew9"
		));

		// 明细字段映射
		var compId_detail = UtilList.asList(
				"dateField_m25j5gxu",
				"textField_m25j5gxv",
				"textField_lvdnme0u",

				"numberField_lvdnme0w",
				"numberField_lvdnme0x",
				"numberField_lvdnme0y",
				"numberField_lvdnme0z",
				"numberField_lvdnme10",
				"numberField_lvdnme11",

				"textareaField_m25j5gyc",
				"numberField_lvg084l9",
				"dateField_m0dp1g0e",
				"textField_m25j5gyh",
				"textField_m5297e3q",
				"textField_m5aes96o"
		);
		// Each table's list lines up by index with compId_detail, 15 entries each. Index 0 is the
		// billing-cycle date. A "_wb" suffix means the same date rendered as year-month text.
		// Index 13 becomes the uuid match value and index 14 the association that yields the
		// material name.
		var compIds_tab = UtilMap.map("tableField_lvc9x4vt, tableField_lvd8pp44, tableField_lvdnme13",
				Arrays.asList("dateField_lw5uybgq", "dateField_lw5uybgq_wb", "textField_lvd8pp2t",
						"numberField_lvd8pp2v", "numberField_lvd8pp2w", "numberField_lvd8pp2x", "numberField_lvd8pp2y", "numberField_lvd8pp2z", "numberField_lvd8pp30", // 九
						"textField_lvdnme0g",
						"numberField_lvg084lb",
						"dateField_m0f55roc",
						"dateField_m0f55roc_wb",
						"textField_lvdojfup",
						"associationFormField_lvynhq7p"),
				Arrays.asList("dateField_lvd8pp45", "dateField_lvd8pp45_wb", "textField_lvd8pp3w",
						"numberField_lvd8pp3y", "numberField_lvd8pp3z", "numberField_lvd8pp40", "numberField_lvd8pp41", "numberField_lvd8pp42", "numberField_lvd8pp43", // 九
						"textField_lvdnme0h",
						"numberField_lvg084l9",
						"dateField_m0dp1g0e",
						"dateField_m0dp1g0e_wb",
						"textField_lvdojfur",
						"associationFormField_lvynrr6a"),
				Arrays.asList("dateField_lvdnme0t", "dateField_lvdnme0t_wb", "textField_lvdnme0u",
						"numberField_lvdnme0w", "numberField_lvdnme0x", "numberField_lvdnme0y", "numberField_lvdnme0z", "numberField_lvdnme10", "numberField_lvdnme11", // 九
						"textField_lvdnme12",
						"numberField_lvg084la",
						"dateField_m0f55roe",
						"dateField_m0f55roe_wb",
						"textField_lvdojfus",
						"associationFormField_lvynrr6c")
		);

		for (Map formData : dataList) {
			var compId_type = UtilMap.getString(compIds,UtilMap.getString(formData,"selectField_lvc9x4vn"));
			List<Map> details = UtilMap.getList(formData, compId_type);
			log.info("账龄表同步, {}, {}, {}", UtilMap.getString(formData,"selectField_lvc9x4vn"), formData.get("formInstanceId"), details.size());
			// A category whose table holds no rows is logged above and skipped, so it writes
			// nothing.
			if (details.isEmpty()) {
				continue;
			}

			// The record's main fields, built once. Each detail row starts from a copy of them, so a
			// field that a row lacks stays empty instead of keeping an earlier row's value.
			var dataMain = UtilMap.empty();
			for (Object key : compId_main.keySet()) {
				if ("kpdh_gl".equals(compId_main.get(key))) {
					// The association points back at this source record, labelled with its
					// textField_lvdosccc value.
					dataMain.put(key, YDConf.associationForm("APP_TYPE_PLACEHOLDER", "FORM-6603375ED27B4D059CBB919C2BEFA44BZVOL", UtilMap.getString(formData,"formInstanceId"), UtilMap.getString(formData,"textField_lvdosccc"),null,false));
				} else {
					dataMain.put(key,formData.get(compId_main.get(key)));
				}
			}

			for (Map detail : details) {		// 明细数据
				var dataForm = new HashMap<>(dataMain);	// 新增数据
				// Index 0 of the table's list is the billing-cycle date; a row where it reads as 0
				// is skipped and writes nothing.
				String compId_date = (String) UtilMap.getList(compIds_tab, compId_type).get(0);
				long kpzq = UtilMap.getLong(detail, compId_date);
				if (kpzq==0) {
					continue;
				}

				// Both stay empty strings when the row lacks the field, and are still sent that
				// way in the match condition.
				String material = "";	// 物料
				String uuid = "";

				List<String> arrCompId = UtilMap.getList(compIds_tab, compId_type);
				// Walks both lists in step: entry i of arrCompId is read from the row and stored
				// under entry i of compId_detail.
				for (int i=0;i<arrCompId.size();i++) {
					var key = compId_detail.get(i);

					if (key.equals("textField_m5aes96o")) {		// 关联物料
						String cId = arrCompId.get(i)+"_id";
						if (!detail.containsKey(cId)) {
							continue;
						}
						// The association value under the field name plus "_id" is parsed, turned
						// back into text and parsed again into a list; the first entry's title
						// becomes the material.
						List<Map> associations = (List) JSON.parse(String.valueOf(JSON.parse(UtilMap.getString(detail, cId))));
						material = UtilMap.getString(associations.get(0),"title");
						dataForm.put(key, material);
					} else if (arrCompId.get(i).contains("dateField_")) {
						// 处理时间
						String cId = arrCompId.get(i).replace("_wb","");
						if (!detail.containsKey(cId)) {
							continue;
						}
						long tm = UtilMap.getLong(detail, cId);
						// Absent or zero dates leave the target unset, so the copy of dataMain
						// keeps it empty.
						if (tm==0) {
							continue;
						}
						if (arrCompId.get(i).contains("_wb")) {
							dataForm.put(key, UtilDateTime.format(new Date(tm),"yyyy-MM"));
						} else {
							dataForm.put(key, tm);
						}
					} else {
						if (key.equals("textField_m5297e3q")) {
							// The value copied into textField_m5297e3q also becomes the uuid match
							// value.
							uuid = UtilMap.getString(detail, arrCompId.get(i));
						}
						dataForm.put(key, detail.get(arrCompId.get(i)));
					}
					// Sets the billing cycle from kpzq, whatever the mapped entry produced.
					if (key.equals("textField_m25j5gxv")) {		// 开票周期
						dataForm.put(key,UtilDateTime.format(new Date(kpzq),"yyyy-MM"));
					}
				}
				String kpzq_wb = UtilDateTime.format(new Date(kpzq),"yyyy-MM");

				// 检索条件
				List<Map> searchCondition = new ArrayList<>();
				// These five values are sent with the upsert as its search condition.
				searchCondition.addAll(Arrays.asList(
								YDConf.searchCondition_TextFiled("textField_lvdosccc",UtilMap.getString(formData,"textField_lvdosccc"),"eq"),			// 客户
								YDConf.searchCondition_TextFiled("selectField_lvc9x4vn",UtilMap.getString(formData,"selectField_lvc9x4vn"),"eq"),			// 共享单位
								YDConf.searchCondition_TextFiled("textField_m25j5gxv",kpzq_wb,"eq"),				// 开票周期
								YDConf.searchCondition_TextFiled("textField_m5aes96o",material,"eq"),			// 物料
								YDConf.searchCondition_TextFiled("textField_m5297e3q",uuid,"eq")
						));

				// 处理特殊字段
				float figure = UtilMap.getFloat(dataForm, "numberField_lvdnme0z") - UtilMap.getFloat(dataForm, "numberField_lvg084l9");
				// The outstanding figure is numberField_lvdnme0z minus numberField_lvg084l9 after
				// mapping: 500 and 500 give 0 and "是", while 500 and 300 give 200 and "否". The
				// exact float compare counts any residue as outstanding.
				dataForm.put("radioField_m4qrz687", figure == 0 ? "是" : "否");
				dataForm.put("numberField_m4qrz685", figure);

				// Each detail row is written on its own, so one source record can produce many
				// aging rows.
				ydClient.operateData(_initLYParam()
						.searchCondition(JSON.toJSONString(searchCondition))
						.formUuid("FORM-EC785A5AB2B9432C892062823EB7C62A9NTL")
						.formDataJson(JSON.toJSONString(dataForm)).build(), YDConf.FORM_OPERATION.upsert_v2);
			}
		}
	}

}
