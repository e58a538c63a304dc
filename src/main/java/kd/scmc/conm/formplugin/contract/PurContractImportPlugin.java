/*
 * Checks and completes purchase contract rows during a data import. initImportData receives the
 * whole source list, while beforeImportData and afterImportData work on one row through the
 * event's source data or the form model. The creation type read from the page cache under
 * billcretype steers both row handlers: "2" skips them, and BillImportHelper decides which checks
 * and defaults apply to the other types. beforeImportData resolves the purchasing organization,
 * checks the ordering, delivery, settlement and receiving suppliers against that organization's
 * supplier filter and their function codes, and enforces business-group isolation; any failure
 * cancels the row and calls setFireAfterImportData(false). Missing delivery, settlement and
 * receiving suppliers and a matched delivery contact are written back into the row's source data
 * as id-only maps, and the per-instance tempCache map keeps the permitted organizations and each
 * organization's supplier filter across rows.
 */
package kd.scmc.conm.formplugin.contract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.PurContractBillHelper;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 采购合同导入插件
 */
public class PurContractImportPlugin extends AbstractFormPlugin {

    /**
     * 临时缓存，减少采购组织及其关联数据的查询
     */
    private Map<String, Object> tempCache = new HashMap<>();

    /**
     * Runs once on the full source list. An empty list returns at once, so
     * BillImportHelper.billCreTypeFlag is not called and no permission lookup runs.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if(sourceDataList.isEmpty()) {
            return;
        }

        IPageCache pageCache = this.getPageCache();
        // beforeImportData and afterImportData later read billcretype from this same page cache.
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);

        IDataModel model = (IDataModel) e.getSource();
        // The permitted-organization list is fetched at most once per plugin instance and kept in
        // tempCache. If getHasPermissionOrg returns null, the stored null reads back as a miss, so
        // the lookup repeats on the next call.
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        if (hasPermissionOrg == null) {
            // The entity name comes from the model's data entity type, so permissions are resolved
            // for the form being imported into.
            String dataEntityName = model.getDataEntityType().getName();
            hasPermissionOrg = getHasPermissionOrg(dataEntityName, "02");
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }

    }

    /**
     * Validates one source row before it is saved. Skipped types and rows whose organization
     * cannot be resolved pass unchecked; the supplier and group checks run only when
     * BillImportHelper.isImport returns false for the type.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        String billcretype = this.getPageCache().get("billcretype");
        if (isSkip(billcretype)) {
            return;
        }

        // With no filters, the organization is looked up by its import key; its id and number are
        // loaded. If it cannot be resolved, the row passes without any supplier or group
        // checks.
        DynamicObject org = getBaseDataFromCache(e.getSourceData(), "org", "bos_org", "id,number", null);
        if (org == null) {
            return;
        }

        if (!BillImportHelper.isImport(billcretype)) {
            // 验证供应商及其职能、业务组数据隔离
            verifySupplier(e, org);
            // verifyGroupIsolate runs even when verifySupplier has already cancelled the row, so
            // one row can collect messages from both checks.
            verifyGroupIsolate(e, org);
        }
    }

    /**
     * Sets defaults on the form model for a row that has been imported. beforeImportData calls
     * setFireAfterImportData(false) whenever it cancels a row.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        String billcretype = this.getPageCache().get("billcretype");
        if (isSkip(billcretype)) {
            return;
        }

        // This tests the model's own billcretype field, which is separate from the page-cache
        // value read above.
        if (CommonUtils.isNull(this.getModel().getValue("billcretype"))) {
            // 创建类型为空时默认为"1"
            this.getModel().setValue("billcretype", "1");
        }

        // Uses the same isImport condition as the supplier checks in beforeImportData, so the
        // collaboration fields are reset only for rows of types that went through those checks.
        if (!BillImportHelper.isImport(billcretype)) {
            // 初始化协同确认相关字段的默认值
            this.getModel().setValue("iscollaconsult", Boolean.FALSE);
            this.getModel().setValue("confirmstatus", "E");
            this.getModel().setValue("confirmer", null);
            this.getModel().setValue("confirmdate", null);
        }

        if (BillImportHelper.isAPI(billcretype)) {
            // API补足单据信息
            DynamicObject bill = this.getModel().getDataEntity(true);
            // The current bill is passed as a one-element list because completeBillInfo takes a
            // list.
            PurContractBillHelper.completeBillInfo(Collections.singletonList(bill));
        }


    }

    /**
     * Only the exact string "2" skips; null or any other value goes on to the checks.
     */
    private static boolean isSkip(String billcretype) {
        // 创建类型为"2"时跳过处理
        return "2".equals(billcretype);
    }

    /**
     * Turns the org view service's list of maps into Long ids, e.g. [{"id":"100"},{"id":"205"}]
     * becomes [100, 205]. Returns null, not an empty list, when CommonUtils.isNull flags the
     * result, and Long.valueOf throws NumberFormatException for an id that is not numeric.
     */
    private static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            orgs.add(Long.valueOf(tempOrg.get("id")));
        }
        return orgs;
    }

    /**
     * 验证业务组数据隔离
     */
    private void verifyGroupIsolate(BeforeImportDataEventArgs e, DynamicObject org) {
        // format4ImportAndApi returns null when the entry is missing or of an unsupported type,
        // and that counts as not filled in.
        Map<?, ?> operatorGroupMap = format4ImportAndApi(e.getSourceData().get("operatorgroup"));
        Map<?, ?> operatorMap = format4ImportAndApi(e.getSourceData().get("operator"));

        if (org != null) {
            // 获取业务组数据隔离参数
            Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId(
                    "conm_purcontract", (Long) org.getPkValue(), "foperatorgroupisolate");
            // Only a Boolean true turns the check on; null or a value of another type leaves the
            // row unchecked. The operator is tested before the group, so a row missing both gets
            // only the operator message.
            if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
                if (operatorMap == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, ResManager.loadKDString("当前采购组织已启用业务组数据隔离，请填写采购员。",
                            "PurContractImportPlugin_4", "scmc-conm-formplugin", new Object[0]));
                    e.setFireAfterImportData(false);
                    return;
                } else if (operatorGroupMap == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, ResManager.loadKDString("当前采购组织已启用业务组数据隔离，请填写采购组。",
                            "PurContractImportPlugin_5", "scmc-conm-formplugin", new Object[0]));
                    e.setFireAfterImportData(false);
                    return;
                }
            }
        }
    }

    /**
     * 验证供应商及供应商职能
     */
    private void verifySupplier(BeforeImportDataEventArgs e, DynamicObject org) {
        // 缓存供应商的组织过滤条件
        QFilter supplierOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_supplierOrgFilter");
        // The filter depends only on the organization, so it is cached under the organization's
        // key, e.g. pk 123 gives "123_supplierOrgFilter". It is reused for later rows with that
        // organization and for all four supplier lookups below.
        if (supplierOrgFilter == null) {
            // 根据采购组织获取供应商过滤条件
            supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
            tempCache.put(org.getPkValue() + "_supplierOrgFilter", supplierOrgFilter);
        }

        // 验证供应商
        Map<?, ?> supplierMap = format4ImportAndApi(e.getSourceData().get("supplier"));
        // With no ordering supplier in the row, none of the supplier, contact or default steps
        // below run.
        if (supplierMap != null) {
            // Because explicit filters are passed, the lookup combines a match on the field
            // importprop names with the organization filter. A supplier that exists but is not
            // assigned to the organization therefore yields null. For
            // {"number":"S001","importprop":"number"} the match is number = S001.
            DynamicObject supplier = getBaseDataFromCache(e.getSourceData(), "supplier",
                    "bd_supplier", "id,enablevmi,bizfunction,invoicesupplierid,deliversupplierid,receivingsupplierid",
                    new QFilter[]{new QFilter((String) supplierMap.get("importprop"), "=", supplierMap.get(supplierMap.get("importprop"))),
                            supplierOrgFilter});
            if (supplier == null) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("订货供应商“%1$s”不在该采购组织的使用范围内。",
                        "PurContractImportPlugin_1", "scmc-conm-formplugin", new Object[0]),
                        supplierMap.get(supplierMap.get("importprop"))));
                e.setFireAfterImportData(false);
                return;
            }

            // 验证供应商职能-采购
            String supplierBizFunction = supplier.getString("bizfunction");
            // Function codes are tested as substrings of bizfunction: "1" here, then "4", "2" and
            // "3" in the delivery, settlement and receiving checks below. An empty value fails
            // every one of these checks.
            if (StringUtils.isEmpty(supplierBizFunction) || !supplierBizFunction.contains("1")) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货供应商“%s”没有采购职能，不允许导入。",
                        "PurContractImportPlugin_12", "scmc-conm-formplugin", new Object[0]), supplierMap.get(supplierMap.get("importprop"))));
                e.setFireAfterImportData(false);
                return;
            }

            // 供货联系人
            Map<?, ?> providerSupplierMap = format4ImportAndApi(e.getSourceData().get("providersupplier"));
            if (providerSupplierMap != null) {
                // This lookup matches on the field importprop names. It is not restricted by the
                // organization filter.
                DynamicObject providerSupplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", new QFilter[]{new QFilter((String) providerSupplierMap.get("importprop"),
                        "=", providerSupplierMap.get(providerSupplierMap.get("importprop")))});
                if (providerSupplier != null) {
                    // The contact is matched by supplier id and by phone equal to the contact's
                    // import value, whatever field importprop names. The row's contact value is
                    // therefore always compared as a phone number.
                    Map<?, ?> linkmanMap = format4ImportAndApi(e.getSourceData().get("providerlinkman"));
                    // 验证供货联系人
                    if (linkmanMap != null) {
                        //获取供应商联系信息
                        Map<Object, DynamicObject> providerLinkMans = BusinessDataServiceHelper.loadFromCache("bd_supplierlinkman", "supplierid,id,contactperson,phone", new QFilter[]{
                                new QFilter("supplierid", "=", providerSupplier.getPkValue()),
                                new QFilter("phone", "=", linkmanMap.get(linkmanMap.get("importprop")))
                        });
                        // Exactly one match is required; no match and several matches both cancel
                        // the row.
                        if (providerLinkMans == null || providerLinkMans.size() == 0) {
                            e.setCancel(true);
                            e.addCancelMessage(0, 0, String.format(
                                    ResManager.loadKDString("供货供应商“%1$s”的供货联系人电话“%2$s”不存在。",
                                            "PurContractImportPlugin_2", "scmc-conm-formplugin", new Object[0]),
                                    providerSupplierMap.get(providerSupplierMap.get("importprop")),
                                    linkmanMap.get(linkmanMap.get("importprop"))));
                            e.setFireAfterImportData(false);
                            return;
                        } else if (providerLinkMans.size() != 1) {
                            e.setCancel(true);
                            e.addCancelMessage(0, 0, String.format(
                                    ResManager.loadKDString("供货供应商“%1$s”的送货联系人电话“%2$s”已存在。",
                                            "PurContractImportPlugin_3", "scmc-conm-formplugin", new Object[0]),
                                    providerSupplierMap.get(providerSupplierMap.get("importprop")),
                                    linkmanMap.get(linkmanMap.get("importprop"))));
                            e.setFireAfterImportData(false);
                            return;
                        }

                        // The contact entry is replaced by a new map holding only the matched id.
                        // The new map has no importprop until it is passed through
                        // format4ImportAndApi again.
                        Map<String, Object> newLinkman = new HashMap<>();
                        newLinkman.put("id", providerLinkMans.values().stream().findFirst().get().getPkValue());
                        e.getSourceData().put("providerlinkman", newLinkman);
                    }
                }
            }

            // 验证供货供应商-供应商职能
            Map<?, ?> providerSuppliersMap = format4ImportAndApi(e.getSourceData().get("providersupplier"));
            // For a plain Map entry, importprop was already added above, so this call works on the
            // same object.
            if (providerSuppliersMap != null) {
                // Unlike the contact lookup above, this one applies the organization filter, so a
                // delivery supplier accepted there can still be rejected here.
                DynamicObject providerSupplier = getBaseDataFromCache(e.getSourceData(), "providersupplier",
                        "bd_supplier", "id,bizfunction",
                        new QFilter[]{
                                new QFilter((String) providerSuppliersMap.get("importprop"), "=", providerSuppliersMap.get(providerSuppliersMap.get("importprop"))),
                                supplierOrgFilter});
                if (providerSupplier == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(
                            ResManager.loadKDString("供货供应商编码“%1$s”未分配给采购组织“%2$s”。",
                                    "PurContractImportPlugin_6", "scmc-conm-formplugin", new Object[0]),
                            providerSuppliersMap.get(providerSuppliersMap.get("importprop")), org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                }

                // 验证供货供应商职能-供货
                String bizFunction = providerSupplier.getString("bizfunction");
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("4")) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("供货供应商“%s”没有供货职能，不允许导入。",
                            "PurContractImportPlugin_7", "scmc-conm-formplugin", new Object[0]), providerSuppliersMap.get(providerSuppliersMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }

                // 供货供应商为空，取订货供应商的供货供应商
            } else {
                // The default is written as an id-only map and does not go through the
                // organization or function checks. If the ordering supplier has no delivery
                // supplier, the row is left unchanged.
                DynamicObject providerSupplier = supplier.getDynamicObject("deliversupplierid");
                Map<String, Object> newProviderSupplier = new HashMap<>();
                if (providerSupplier != null) {
                    newProviderSupplier.put("id", providerSupplier.getPkValue());
                    e.getSourceData().put("providersupplier", newProviderSupplier);
                }
            }

            // 验证结算供应商-供应商职能
            Map<?, ?> invoiceSupplierMap = format4ImportAndApi(e.getSourceData().get("invoicesupplier"));
            if (invoiceSupplierMap != null) {
                DynamicObject invoiceSupplier = getBaseDataFromCache(e.getSourceData(), "invoicesupplier",
                        "bd_supplier", "id,bizfunction",
                        new QFilter[]{
                                new QFilter((String) invoiceSupplierMap.get("importprop"), "=", invoiceSupplierMap.get(invoiceSupplierMap.get("importprop"))),
                                supplierOrgFilter});
                if (invoiceSupplier == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(
                            ResManager.loadKDString("结算供应商编码“%1$s”未分配给采购组织“%2$s”。",
                                    "PurContractImportPlugin_8", "scmc-conm-formplugin", new Object[0]),
                            invoiceSupplierMap.get(invoiceSupplierMap.get("importprop")), org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                }

                // 验证结算供应商职能-结算
                String bizFunction = invoiceSupplier.getString("bizfunction");
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("2")) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算供应商“%s”没有结算职能，不允许导入。",
                            "PurContractImportPlugin_9", "scmc-conm-formplugin", new Object[0]), invoiceSupplierMap.get(invoiceSupplierMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }

                // 结算供应商为空，取订货供应商的结算供应商
            } else {
                // Same defaulting from invoicesupplierid: an id-only map, unchecked, and no change
                // when it is empty.
                DynamicObject invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
                Map<String, Object> newInvoiceSupplier = new HashMap<>();
                if (invoiceSupplier != null) {
                    newInvoiceSupplier.put("id", invoiceSupplier.getPkValue());
                    e.getSourceData().put("invoicesupplier", newInvoiceSupplier);
                }
            }

            // 验证收款供应商-供应商职能
            Map<?, ?> receiveSupplierMap = format4ImportAndApi(e.getSourceData().get("receivesupplier"));
            if (receiveSupplierMap != null) {
                DynamicObject receiveSupplier = getBaseDataFromCache(e.getSourceData(), "receivesupplier",
                        "bd_supplier", "id,bizfunction",
                        new QFilter[]{
                                new QFilter((String) receiveSupplierMap.get("importprop"), "=", receiveSupplierMap.get(receiveSupplierMap.get("importprop"))),
                                supplierOrgFilter});
                if (receiveSupplier == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(
                            ResManager.loadKDString("收款供应商编码“%1$s”未分配给采购组织“%2$s”。",
                                    "PurContractImportPlugin_10", "scmc-conm-formplugin", new Object[0]),
                            receiveSupplierMap.get(receiveSupplierMap.get("importprop")), org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                }

                // 验证供应商职能-收款
                String bizFunction = receiveSupplier.getString("bizfunction");
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("3")) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收款供应商“%s”没有收款职能，不允许导入。",
                            "PurContractImportPlugin_11", "scmc-conm-formplugin", new Object[0]), receiveSupplierMap.get(receiveSupplierMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }

                // 收款供应商为空，取订货供应商的收款供应商
            } else {
                // Same pattern from receivingsupplierid, which is the last of the fields loaded
                // with the ordering supplier for these defaults.
                DynamicObject receiveSupplier = supplier.getDynamicObject("receivingsupplierid");
                Map<String, Object> newReceiveSupplier = new HashMap<>();
                if (receiveSupplier != null) {
                    newReceiveSupplier.put("id", receiveSupplier.getPkValue());
                    e.getSourceData().put("receivesupplier", newReceiveSupplier);
                }
            }
        }
    }

    /**
     * 格式化导入和接口调用的参数
     */
    public Map<Object, Object> format4ImportAndApi(Object sourceData) {

        // fastjson's JSONObject implements Map, so it must be tested before the Map branch. It is
        // turned into a new map, which carries importprop only if the JSON already had one.
        if (sourceData instanceof JSONObject) {
            return SerializationUtils.fromJsonString(sourceData.toString(), Map.class);
        } else if (sourceData instanceof Map) {
            Map<String, String> propMap = (Map<String, String>) sourceData;
            // Adds importprop to the caller's own map, choosing id, then number, then name;
            // callers then read the value with map.get(map.get("importprop")). Example:
            // {"number":"S001","name":"Steel"} gets importprop number, so the value used is S001.
            // A map with none of the three keys gets no importprop.
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                propMap.put("importprop", "name");
            }
            return (Map<Object, Object>) sourceData;
        } else if (sourceData instanceof JSONArray) {
            // The array's elements are copied into a new list and wrapped under the key
            // sourceData, with no importprop.
            List list = new ArrayList(((JSONArray) sourceData).size());
            Map<Object, Object> propMap = new HashMap(((JSONArray) sourceData).size());
            JSONArray sourceArray = (JSONArray) sourceData;
            for (int i = 0; i < sourceArray.size(); i++) {
                list.add(sourceArray.toArray()[i]);
            }
            propMap.put("sourceData", list);
            return propMap;
        } else if (sourceData instanceof ArrayList) {
            // A plain ArrayList is wrapped under sourceData as the same instance, without copying.
            Map<Object, Object> propMap = new HashMap(((ArrayList) sourceData).size());
            propMap.put("sourceData", sourceData);
            return propMap;
        }
        // Any other type, null included, yields null, and callers treat that as an absent field.
        return null;
    }

    /**
     * Resolves the base-data record named by a row field. It first reads tempCache under the field
     * name and import value, e.g. supplier with number S001 gives the key supplier_S001, then
     * queries propEntityName. select falls back to id, and the filters fall back to a single match
     * on the import field. Callers passing their own filters must include that match themselves,
     * as verifySupplier does.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName,
                                               String propEntityName, String select, QFilter[] qFilters) {
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = format4ImportAndApi(sourceData.get(propName));
        String importProp = null;
        // A row without the field, or with a value of an unsupported type, returns null without a
        // query.
        if (propMap != null) {
            importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));
            // A query runs on a cache miss, for a value given by id too.
            if (value == null) {
                if (select == null) {
                    select = "id";
                }
                if (qFilters == null) {
                    qFilters = new QFilter[]{new QFilter(importProp, "=", propMap.get(importProp))};
                }
                // loadSingleFromCache returns one record, or null when nothing matches the
                // filters.
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        }
        return null;
    }
}
