/*
 * Checks and completes contract bills that come in by file import or API. It resolves the main
 * organization, operator, operator group and template version from raw values. After a row is
 * written to the model, it resets lifecycle statuses, fills in currency and exchange-rate
 * defaults, and recomputes each material row's quantities and amounts. initImportData receives the
 * whole source list and primes the caches; beforeImportData validates and rewrites one raw row
 * map; afterImportData works on the filled model. The hooks share the instance map tempCache, and
 * getAmount is a static calculator that works only on an AmountInfo.
 */
package kd.scmc.conm.formplugin.tpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.conm.business.helper.BillTypeParameterHelper;
import kd.scmc.conm.business.helper.CurrencyHelper;
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.BizFreezeStatusEnum;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizRowTerminateStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.BizTerminateStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.enums.ContractBizModeEnum;
import kd.scmc.conm.enums.ContractSuitScopeEnum;
import kd.scmc.conm.enums.DiscountTypeEnum;
import kd.scmc.conm.enums.ExChangeTypeEnum;
import kd.scmc.conm.enums.FilingStatusEnum;
import kd.scmc.conm.enums.StatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 单据导入插件
 *
 */
public class BillTplImportPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(BillTplImportPlugin.class);
    private static BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal ONE = BigDecimal.ONE;
    /**
     * Divisor that turns percentage tax and discount rates into fractions, and the upper clamp for
     * percentage discounts. Dividing by 100 always gives a terminating decimal, so the exact
     * divide calls that use it never throw.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    /**
     * Per-instance cache shared by all hooks. Its keys are 'hasPermissionOrg' (list of org ids),
     * 'conm_types' (id to contract type), 'import_billtype_category' plus bill type id, org id
     * plus '-exRateMap' or '-currencyMap', and org id plus '_' plus property plus 'OrgFilter'.
     * Nothing in this class removes entries, so they last as long as the plugin instance.
     */
    private Map<String, Object> tempCache = new HashMap<>();
    // 计量单位换算方向：基本计量到辅计量
    private static final String UnitConvertDir_UINV_U2ND = "A";
    // 计量单位换算方向：辅计量到基本计量
    private static final String UnitConvertDir_U2ND_UINV = "B";
    // 计量单位换算方向：辅计量和基本计量都可进行录入
    private static final String UnitConvertDir_UINVANDU2ND = "C";

    /**
     * Returns at once on an empty source list, so neither the creation-type flag in the page cache
     * nor the two caches are set. Otherwise it stores the flag that beforeImportData and
     * afterImportData read back under 'billcretype'.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if (sourceDataList.isEmpty()) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        // 获取创建类型
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);
        IDataModel model = (IDataModel) e.getSource();
        // 有权限的主业务组织
        // 先从缓存获取
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        // The permitted orgs are computed only when the cache has none, so later calls on the same
        // instance reuse the first list.
        if (hasPermissionOrg == null) {
            // 主业务组织功能id
            String viewType = "15";
            // The view type passed to the permission service depends on the entity. Purchase
            // contracts use '02', sales contracts use '03', and any other entity keeps '15'.
            String dataEntityName = model.getDataEntityType().getName();
            if (dataEntityName.equals("conm_purcontract")) {
                viewType = "02";
            } else if (dataEntityName.equals("conm_salcontract")) {
                viewType = "03";
            }
            // A null result is stored as null, so the lookup runs again on the next call. Until
            // then, beforeImportData cancels every row for lacking permission.
            hasPermissionOrg = getHasPermissionOrg(dataEntityName, viewType);
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
        // 缓存合同类型数据
        DynamicObject[] conm_types = BusinessDataServiceHelper.load("conm_type",
                "activereview,activesign,activearchive", null);
        // Contract types are reloaded on every call with only their three activation flags.
        // setSeveralStatus later looks them up by the bill's type id to choose the review, sign
        // and filing statuses.
        Map<Long, DynamicObject> conmTypeMap = new HashMap<>(conm_types.length);
        for (DynamicObject conmType : conm_types) {
            conmTypeMap.put((Long) conmType.getPkValue(), conmType);
        }
        tempCache.put("conm_types", conmTypeMap);
    }

    /**
     * 导入前校验数据
     *
     * @param e
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 单据头相关验证
        long headBegin = System.currentTimeMillis();

        // Reads the flag that BillImportHelper.billCreTypeFlag put in the page cache during
        // initImportData. This method and afterImportData use the same flag, so they skip the same
        // rows.
        String billcretype = this.getPageCache().get("billcretype");
        // 创建类型为2时跳过数据校验
        if (BillTplImportPlugin.isSkip(billcretype)) {
            return;
        }
        // 验证主业务组织
        DynamicObject org = getBaseDataFromCache(e.getSourceData(), "org", "bos_org", "id,number", null);
        // A row without a resolvable org passes with no further checks.
        if (org == null) {
            return;
        }
        // An org missing from the permitted list, or a null list, cancels the row and stops
        // afterImportData for it. The message shows the org value that was imported, such as its
        // number when importprop is 'number'.
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
            Map<?, ?> propMap = format4ImportAndApi(e.getSourceData().get("org"));
            e.setCancel(true);
            e.setCancelMessage(String.format(
                    ResManager.loadKDString("主业务组织“%s”不在用户权限范围内。", "BillTplImportPlugin_3", "scmc-conm-formplugin",
                            new Object[0]),
                    propMap.get(propMap.get("importprop"))));
            e.setFireAfterImportData(false);
            return;
        }

        // For API calls, vertifyOperatorAndGroup resolves the operator and group first and
        // replaces them in the source data with {id: pk} maps.
        if (BillImportHelper.isAPI(billcretype)) {
            // 验证业务员和业务组
            vertifyOperatorAndGroup(org, e);
        }

        // Every remaining check runs only when isImport reports false for the creation type.
        if (!BillImportHelper.isImport(billcretype)) {
            // 验证单据类型
            DynamicObject billtype = getBaseDataFromCache(e.getSourceData(), "billtype", "bos_billtype", "billformid",
                    null);
            if (billtype == null) {
                return;
            }
            // A bill type whose form id differs from the open form cancels the row. The method
            // does not return here, so the operator, discount and template checks still run.
            String formId = this.getView().getFormShowParameter().getFormId();
            if (!billtype.getDynamicObject("billformid").getPkValue().equals(formId)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("单据类型不符，无法导入。", "BillTplImportPlugin_1",
                        "scmc-conm-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
            }


            long operatorBegin = System.currentTimeMillis();
            log.info("处理单头字段耗时：" + (operatorBegin - headBegin) + "毫秒");

            // 验证业务员和业务组
            vertifyOperator(org, e);
            long operatorEnd = System.currentTimeMillis();
            log.info("处理业务员业务组总耗时：" + (operatorEnd - operatorBegin) + "毫秒");


            // This istax value is read from the raw import data, not the model, so it reflects
            // only what the file or API supplied; without it the bill is not tax-inclusive.
            Boolean istax = Boolean.TRUE.equals((Boolean) (e.getSourceData()).get("istax"));
            // 处理后的物料明细数据
            Map<?, ?> materialMap = format4ImportAndApi(e.getSourceData().get("billentry"));
            // billentry arrives as a JSONArray or ArrayList, which format4ImportAndApi wraps under
            // 'sourceData'. Any other shape gives null, and the row-level discount checks are
            // skipped.
            if (materialMap != null) {
                List<Map<String, Map>> billentry = (List<Map<String, Map>>) materialMap.get("sourceData");
                // dealMaterialEntry adds the main org as entry purchase org to each row map in
                // place. The array put back holds those same maps, and the loop below still reads
                // them through billentry.
                JSONArray billEntryArray = dealMaterialEntry(org, billentry);
                e.getSourceData().put("billentry", billEntryArray);
                // 校验物料明细的单位折扣(率)不大于单价
                List<String> errorMeg = new ArrayList<>();
                // num counts only non-null rows, so messages number rows by their position among
                // non-null entries. For [A, null, B], a problem in B is reported as row 2.
                int num = 0;
                for (int i = 0; i < billentry.size(); i++) {
                    Map<String, Map> entry = billentry.get(i);
                    if (entry != null) {
                        num++;
                        // 当折扣类型和折扣率都不为空校验才进行
                        if (entry.get("discountrate") != null && entry.get("discounttype") != null) {
                            // 折扣率
                            BigDecimal discountRate = new BigDecimal(
                                    String.valueOf(entry.get("discountrate")));
                            // 折扣类型
                            String discounttype = String.valueOf(entry.get("discounttype"));
                            // 折扣类型为单位折扣或固定折扣时校验
                            if (StringUtils.isNotEmpty(discounttype) && (discounttype
                                    .equals(DiscountTypeEnum.UNITDIS.getValue())
                                    || discounttype.equals(DiscountTypeEnum.FIXEDDIS.getValue()))) {
                                // Example: on a tax-inclusive bill, a unit discount of 12 with
                                // priceandtax 10 adds a message. A missing priceandtax counts as
                                // 0, so any positive unit discount is rejected. The same rule
                                // holds for price on tax-exclusive bills.
                                if (istax) {
                                    // 含税时需要和含税单价比较
                                    BigDecimal priceandtax = BigDecimal.ZERO;
                                    if (entry.get("priceandtax") != null) {
                                        priceandtax = new BigDecimal(
                                                String.valueOf(entry.get("priceandtax")));
                                    }
                                    if (discountRate != null && priceandtax != null) {
                                        // 折扣率 > 原币含税单价
                                        if (discountRate.compareTo(priceandtax) > 0) {
                                            errorMeg.add(String.format(ResManager.loadKDString(
                                                            "物料明细第%1$s行，“单位折扣(率)”不能大于“含税单价”。",
                                                            "BillTplImportPlugin_5",
                                                            "scmc-conm-formplugin",
                                                            new Object[0]),
                                                    num));
                                        }
                                    }
                                }
                                if (!istax) {
                                    // 不含税时需要和单价比较
                                    BigDecimal price = BigDecimal.ZERO;
                                    if (entry.get("price") != null) {
                                        price = new BigDecimal(String.valueOf(entry.get("price")));
                                    }
                                    if (discountRate != null && price != null) {
                                        if (discountRate.compareTo(price) > 0) {
                                            errorMeg.add(String.format(ResManager.loadKDString(
                                                            "物料明细第%1$s行，“单位折扣(率)”不能大于“单价”。",
                                                            "BillTplImportPlugin_6",
                                                            "scmc-conm-formplugin",
                                                            new Object[0]),
                                                    num));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 整合错误信息并且反馈
                if (errorMeg != null && errorMeg.size() > 0) {
                    // All row messages are joined by List.toString, for example '[msg1, msg2]',
                    // into one cancel message.
                    e.setCancel(true);
                    e.setCancelMessage(errorMeg.toString());
                    e.setFireAfterImportData(false);
                }
            }
            // The template-version check runs even when the bill type or discount check has
            // already cancelled the row.
            verfityTemplateVersion(e);
        }
    }

    /**
     * 导入后进行数据修改
     *
     * @param e
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // The start time taken here is passed to setBillentrys, which logs the elapsed time of the
        // whole defaulting and amount pass.
        long amountBegin = System.currentTimeMillis();
        String billcretype = this.getPageCache().get("billcretype");
        if (BillTplImportPlugin.isSkip(billcretype)) {
            return;
        }

        if (!BillImportHelper.isImport(billcretype)) {
            IDataModel model = this.getModel();
            // 主业务组织字段为空时不处理
            DynamicObject org = (DynamicObject) model.getValue("org");
            // Without an org, nothing is defaulted, so currency, statuses and amounts stay as
            // imported.
            if (org == null) {
                return;
            }
            // 设置单据创建类型
            String cretype = (String) model.getValue("billcretype");
            if (cretype == null) {
                model.setValue("billcretype", "1");
            }
            // 设置合同分类
            DynamicObject category = (DynamicObject) getModel().getValue("category");
            if (category == null) {
                DynamicObject billtype = (DynamicObject) model.getValue("billtype");
                if (billtype != null) {
                    // A category found for a bill type is cached under that type's id. A bill type
                    // with no category in its parameters is not cached and is queried again for
                    // each row.
                    Long categoryId = (Long) tempCache.get("import_billtype_category" + billtype.getPkValue());
                    if (categoryId != null) {
                        getModel().setValue("category", categoryId);
                    } else {
                        DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(getModel().getDataEntityType(), (Long) billtype.getPkValue());
                        if (billTypeParam != null && (category = billTypeParam.getDynamicObject("category")) != null) {
                            // 将单据类型参数中的合同分类写入模型并缓存
                            getModel().setValue("category", category.getPkValue());
                            tempCache.put("import_billtype_category" + billtype.getPkValue(), category.getPkValue());
                        }
                    }
                }
            }

            // 设置合同性质
            DynamicObject type = (DynamicObject) getModel().getValue("type");
            // conmprop is copied from the contract type whenever a type is set, replacing any
            // imported value.
            if (type != null) {
                getModel().setValue("conmprop", type.getString("conmprop"));
            }

            // setBillOther must run before setBillentrys. It fills the currency, settle currency,
            // exchange rate and exchange type that the amount calculation reads.
            setBillOther(model, tempCache, org);
            if (type != null) {
                setSeveralStatus(model, type);
            }
            // 根据业务模式设置适用性
            String bizMode = (String) model.getValue("bizmode");
            // Two business modes force current-org scope whatever was imported.
            // UNIFIEDNEGO_SUBSIGN only fills all-org scope when suitscope is empty. Any other mode
            // leaves suitscope as imported.
            if (ContractBizModeEnum.UNIFIEDNEGOANDSIGN.getValue().equals(bizMode)
                    || ContractBizModeEnum.SEPARATENEGO_SUBSIGN.getValue().equals(bizMode)) {
                // 本组织适用
                model.setValue("suitscope", ContractSuitScopeEnum.CURRENTORG.getValue());
            } else if (ContractBizModeEnum.UNIFIEDNEGO_SUBSIGN.getValue().equals(bizMode)) {
                String suitScope = (String) model.getValue("suitscope"); // 适用性
                if (StringUtils.isEmpty(suitScope)) {
                    model.setValue("suitscope", ContractSuitScopeEnum.ALLORG.getValue());
                }
            }

            setBillentrys(model, type, amountBegin);
        }
    }

    /**
     * 验证业务员和业务组
     *
     * @param org
     * @param e
     */
    public void vertifyOperator(DynamicObject org, BeforeImportDataEventArgs e) {
        // Resolves raw operator and group values to {id: pk} maps within the groups visible to the
        // org. Groups are filtered by the org's base-data filter and by a group type taken from
        // the org function of the group's org property: '02' gives 'CGZ', and anything else gives
        // 'XSZ'.
        Map<?, ?> operatorGroupMap = format4ImportAndApi(
                e.getSourceData().get("operatorgroup"));
        Map<?, ?> operatorMap = format4ImportAndApi(e.getSourceData().get("operator"));

        // 业务员/业务组 或只有业务员但没有业务组时处理
        if (operatorGroupMap != null || operatorMap != null) {
            // 业务组范围过滤
            QFilter groupFilter = getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");
            String orgProp = ((BasedataProp) getModel().getProperty("operatorgroup")).getOrgProp();
            String orgFunc = ((OrgProp) getModel().getProperty(orgProp)).getOrgFunc();
            // 采购组/销售组
            QFilter typeFilter = new QFilter("operatorgrouptype", "=",
                    "02".equalsIgnoreCase(orgFunc) ? "CGZ" : "XSZ");

            QFilter filter = typeFilter.and(groupFilter);
            // 查找对应的业务员和业务组ID
            Map<String, Object> newOperator = new HashMap<>();
            Map<String, Object> newOperatorGroup = new HashMap<>();
            if (operatorGroupMap != null) {
                // When a group was given, its import value, such as number = 'G01', is attached to
                // the query filter.
                filter.and(new QFilter((String) operatorGroupMap.get("importprop"), "=",
                        operatorGroupMap.get(operatorGroupMap.get("importprop"))));
            }

            Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(
                    "bd_operatorgroup", new QFilter[]{filter});
            if (groups != null && groups.size() > 0) {
                // The break leaves only the scan of one group's entries. When several groups hold
                // a matching operator, the last group visited supplies both ids. With only a group
                // given, the first group returned is taken.
                for (DynamicObject group : groups.values()) {
                    DynamicObjectCollection entryentity = group
                            .getDynamicObjectCollection("entryentity");
                    if (operatorMap != null) {
                        for (DynamicObject operator : entryentity) {
                            if (String.valueOf(operatorMap.get(operatorMap.get("importprop"))).equals(operator
                                    .getString((String) operatorMap.get("importprop")))) {
                                newOperator.put("id", operator.getPkValue());
                                // 提前给业务组赋值
                                newOperatorGroup.put("id", group.getPkValue());
                                break;
                            }
                        }
                    } else if (operatorGroupMap != null) {
                        // 从业务组中随便取一个，组内业务员可以为空
                        newOperatorGroup.put("id", group.getPkValue());
                        break;
                    }
                }
                // 在业务组范围内找不到对应的业务员
                if (operatorMap != null && operatorMap.size() > 0
                        && newOperator.size() <= 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                                    "主业务组织可选范围内找不到“%1$s”为“%2$s”的业务员。",
                                    "BillTplImportPlugin_4",
                                    "scmc-conm-formplugin",
                                    new Object[0]), operatorMap.get("importprop"),
                            operatorMap.get(operatorMap.get("importprop"))));
                }
                if (newOperator.size() > 0) {
                    e.getSourceData().put("operator", newOperator);
                }
                if (newOperatorGroup.size() > 0) {
                    e.getSourceData().put("operatorgroup", newOperatorGroup);
                }
            }
        }
    }

    /**
     * 根据合同模板和模版版本相同的数据获取模版版本id
     *
     * @param e
     */
    public void verfityTemplateVersion(BeforeImportDataEventArgs e) {
        // The template is looked up by number, using whatever value sits under its importprop. A
        // value given as id or name is therefore still compared with number.
        Map<?, ?> templateMap = format4ImportAndApi(e.getSourceData().get("template"));
        if (templateMap == null) {
            return;
        }
        // 查询模板是否存在
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(
                "conm_template", new QFilter[]{
                        new QFilter("number", "=", templateMap.get(templateMap.get("importprop")))});
        // An unknown template, or a missing templateversion, lets the row pass unchanged.
        if (template != null) {
            // 查询模板中的版本是否正确
            Map<?, ?> templateversionMap = format4ImportAndApi(
                    e.getSourceData().get("templateversion"));
            if (templateversionMap == null) {
                return;
            }
            // Counts the template's attachment rows whose version equals the imported one. None
            // cancels the row, exactly one replaces templateversion with {id: that row's pk}, and
            // more than one cancels the row as a duplicate.
            int count = 0;
            DynamicObjectCollection attachmententry = template
                    .getDynamicObjectCollection("attachmententry");
            Object pkValue = null;
            for (DynamicObject attachment : attachmententry) {
                String version = attachment.getString("version");
                if (templateversionMap.get(templateversionMap.get("importprop")).equals(version)) {
                    pkValue = attachment.getPkValue();
                    count++;
                }
            }
            if (count == 0) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, String.format(
                        ResManager.loadKDString("合同模版“%1$s”的版本号“%2$s”不存在。",
                                "BillTplImportPlugin_14", "scmc-conm-formplugin",
                                new Object[0]),
                        templateMap.get(templateMap.get("importprop")),
                        templateversionMap.get(templateversionMap.get("importprop"))));
                e.setFireAfterImportData(false);
            } else if (count == 1) {
                // 重新赋值模版版本id
                Map<String, Object> newTemplateVersion = new HashMap<>();
                newTemplateVersion.put("id", pkValue);
                e.getSourceData().put("templateversion", newTemplateVersion);
            } else {
                e.setCancel(true);
                e.addCancelMessage(0, 0, String.format(
                        ResManager.loadKDString("合同模版“%1$s”的版本号“%2$s”重复。",
                                "BillTplImportPlugin_15", "scmc-conm-formplugin",
                                new Object[0]),
                        templateMap.get(templateMap.get("importprop")),
                        templateversionMap.get(templateversionMap.get("importprop"))));
                e.setFireAfterImportData(false);
            }
        }
    }

    /**
     * 验证业务员和业务组
     *
     * @param org
     * @param e
     */
    public void vertifyOperatorAndGroup(DynamicObject org, BeforeImportDataEventArgs e) {
        // API variant of the operator lookup. It returns early when both group and operator were
        // sent as empty strings under their importprop. Otherwise it queries enabled groups of the
        // org's group type, with the entry-level condition that invalid is false.
        Map<?, ?> operatorGroupMap = format4ImportAndApi(
                e.getSourceData().get("operatorgroup"));
        Map<?, ?> operatorMap = format4ImportAndApi(e.getSourceData().get("operator"));
        Map<String, Object> data = e.getSourceData();
        // 业务员/业务组 或只有业务员但没有业务组时处理
        if (operatorGroupMap != null || operatorMap != null) {

            // 业务组和业务员都传空值时不处理
            if (operatorGroupMap != null && operatorGroupMap.get("importprop") != null
                    && operatorGroupMap.get(operatorGroupMap.get("importprop")) != null
                    && operatorGroupMap.get(operatorGroupMap.get("importprop")).equals("")) {
                if (operatorMap != null && operatorMap.get("importprop") != null
                        && operatorMap.get(operatorMap.get("importprop")) != null
                        && operatorMap.get(operatorMap.get("importprop")).equals("")) {
                    return;
                }
            }

            QFilter operatorgroupOrgFilter = getBaseDataOrgFilterFromCache(org, "operatorgroup",
                    "bd_operatorgroup");

            String orgProp = ((BasedataProp) getModel().getProperty("operatorgroup"))
                    .getOrgProp();
            String orgFunc = ((OrgProp) getModel().getProperty(orgProp)).getOrgFunc();
            QFilter operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=",
                    "02".equalsIgnoreCase(orgFunc) ? "CGZ" : "XSZ");

            QFilter invalidFilter = new QFilter("entryentity.invalid", "=", Boolean.FALSE);

            QFilter enableFilter = new QFilter("enable", "=", "1");

            // Only a non-empty group value is attached to invalidFilter. An empty or missing group
            // value therefore leaves the search over all groups of the org.
            if (operatorGroupMap != null && operatorGroupMap.get("importprop") != null
                    && operatorGroupMap.get(operatorGroupMap.get("importprop")) != null
                    && !operatorGroupMap.get(operatorGroupMap.get("importprop")).equals("")) {
                invalidFilter.and(new QFilter((String) operatorGroupMap.get("importprop"),
                        "=", operatorGroupMap.get(operatorGroupMap.get("importprop"))));
            }

            Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache(
                    "bd_operatorgroup", "id,operator,operatornumber,operatorname,invalid,enable",
                    new QFilter[]{operatorgroupOrgFilter, operatorgroupTypeFilter,
                                  invalidFilter,
                                  enableFilter});
            for (DynamicObject operatorGroup : operatorgroups.values()) {

                DynamicObjectCollection entryentity = operatorGroup
                        .getDynamicObjectCollection("entryentity");
                if (operatorMap != null) {
                    for (DynamicObject operator : entryentity) {
                        // An entry matches either by the operator's importprop value or, when the
                        // source carries operatornumber, by the number of the entry's operator
                        // object. Each match overwrites operator and group in the data. Because
                        // the break leaves only the entry loop, the last matching group wins. If
                        // nothing matches, the raw values stay in place and no error is raised.
                        if ((operator != null && operatorMap.get("importprop") != null
                                && operatorMap.get(operatorMap.get("importprop"))
                                .equals(operator.getString((String) operatorMap.get("importprop"))))
                                ||
                                (operator != null && operatorMap.get("operatornumber") != null
                                        && operator.getDynamicObject("operator") != null
                                        && operatorMap.get("operatornumber")
                                        .equals(operator.getDynamicObject("operator").getString("number")))
                        ) {
                            Map<String, Object> newOperator = new HashMap<>();
                            newOperator.put("id", operator.getPkValue());
                            data.put("operator", newOperator);

                            // 提前给业务组赋值
                            Map<String, Object> newOperatorGroup = new HashMap<>();
                            newOperatorGroup.put("id", operatorGroup.getPkValue());
                            data.put("operatorgroup", newOperatorGroup);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every audit, validation, termination, cancel, freeze, close, change, sign and filing
     * field, and sets the statuses to saved, not valid, not terminated, not frozen, open and
     * change status 'A'. It then fills exchange data. It also sets billcretype to '1'
     * unconditionally, whatever afterImportData found.
     */
    private void setBillOther(IDataModel model, Map tempCache, DynamicObject org) {
        // 单据创建类型默认为1
        model.setValue("billcretype", "1");
        // 单据状态
        model.setValue("billstatus", StatusEnum.SAVE.getValue());
        // 审核人
        model.setValue("auditor", "");
        // 审核日期
        model.setValue("auditdate", "");
        // 生效状态：
        model.setValue("validstatus", BizValidStatusEnum.UNVALID.getValue());
        // 生效日期
        model.setValue("validdate", "");
        // 生效人
        model.setValue("valider", "");
        // 终止状态
        model.setValue("terminatestatus", BizTerminateStatusEnum.UNTERMINATE.getValue());
        // 终止人
        model.setValue("terminator", "");
        // 终止日期
        model.setValue("terminatedate", "");
        // 作废状态
        model.setValue("cancelstatus", BizTerminateStatusEnum.UNTERMINATE.getValue());
        // 作废人
        model.setValue("canceler", "");
        // 作废日期
        model.setValue("canceldate", "");
        // 冻结状态
        model.setValue("freezestatus", BizFreezeStatusEnum.UNFREEZE.getValue());
        // 冻结人
        model.setValue("freezer", "");
        // 冻结日期
        model.setValue("freezedate", "");
        // 关闭状态
        model.setValue("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
        // 关闭人
        model.setValue("closer", "");
        // 关闭日期
        model.setValue("closedate", "");
        //变更状态
        model.setValue("changestatus", "A");
        // 变更人
        model.setValue("changer", "");
        // 变更日期
        model.setValue("changedate", "");
        //签订人
        model.setValue("signer", "");
        // 签订日期
        model.setValue("signdate", "");
        // 评审日期
        model.setValue("reviewdate", "");
        // 归档人
        model.setValue("filinger", "");
        // 归档日期
        model.setValue("filingdate", "");
        // 汇率日期为当天时重新赋值
        Date exratedate = (Date) model.getValue("exratedate");
        // Builds midnight of today in the default time zone. Only an exratedate exactly equal to
        // that instant is set again: today 00:00:00.000 is reassigned, while today 09:30 or
        // yesterday is left alone.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        Date time = instance.getTime();

        if (exratedate.compareTo(time) == 0) {
            model.setValue("exratedate", exratedate);
        }

        DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Map<String, Long> exRateMap;
        // The rate table and the currency both come from the same CurrencyHelper call on the org
        // id, but each is cached under its own key, so the first row of an org can make two calls.
        // A null result is not cached, and the model field stays empty.
        if (exRateTable == null) {
            // 带入核算主体默认的汇率表
            exRateMap = (Map<String, Long>) tempCache.get(org.getPkValue() + "-exRateMap");
            if (exRateMap == null) {
                exRateMap = CurrencyHelper
                        .getCurrencyAndExRateTable((Long) org.getPkValue());
                if (exRateMap != null) {
                    tempCache.put(org.getPkValue() + "-exRateMap", exRateMap);
                    model.setValue("exratetable", exRateMap.get("exchangeRateTableID"));
                }
            } else {
                model.setValue("exratetable", exRateMap.get("exchangeRateTableID"));
            }
        }
        if (currency == null) {
            // 带出核算主体的默认币别
            Map<String, Long> currencyMap = (Map<String, Long>) tempCache
                    .get(org.getPkValue() + "-currencyMap");
            if (currencyMap == null) {
                currencyMap = CurrencyHelper
                        .getCurrencyAndExRateTable((Long) org.getPkValue());
                if (currencyMap != null) {
                    tempCache.put(org.getPkValue() + "-currencyMap", currencyMap);
                    model.setValue("currency", currencyMap.get("baseCurrencyID"));
                }
            } else {
                model.setValue("currency", currencyMap.get("baseCurrencyID"));
            }
        }


        // Without a currency, the settle-currency and exchange-rate steps are skipped, and
        // getAmount later sees a null rate and skips original-currency amounts.
        if (model.getValue("currency") == null) {
            return;
        }
        // 获取结算币别
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        // A missing settle currency becomes the bill currency with rate 1. The lookup below
        // replaces only a null or zero rate, so that 1 is kept.
        if (settleCurrency == null) {
            model.setValue("settlecurrency", ((DynamicObject) model.getValue("currency")).getPkValue());
            // 结算汇率
            model.setValue("exchangerate", BigDecimal.ONE);
        }
        // 获取汇率
        long settlecurrencyId = model.getValue("settlecurrency") == null ? 0L
                : (Long) ((DynamicObject) model.getValue("settlecurrency")).getPkValue();
        long currencyId = model.getValue("currency") == null ? 0L
                : (Long) ((DynamicObject) model.getValue("currency")).getPkValue();
        long exratetableId = model.getValue("exratetable") == null
                ? 0L
                : (Long) ((DynamicObject) model.getValue("exratetable")).getPkValue();
        Map<String, Object> exchangeRateMap = CurrencyHelper.getExchangeRateMap(settlecurrencyId,
                currencyId, exratetableId, (Date) model.getValue("exratedate"));
        if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
            BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
            if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("exchangerate", exchangeRateMap.get("exchangeRate"));
            }
            // quoteType true maps to the indirect rate type and false to the direct one. getAmount
            // passes this type to AmountHelper when converting to original-currency amounts.
            if ((boolean) exchangeRateMap.get("quoteType")) {
                model.setValue("exchangetype", ExChangeTypeEnum.INDIRECTRATE.getValue());
            } else {
                model.setValue("exchangetype", ExChangeTypeEnum.DIRECTRATE.getValue());
            }

        }
    }

    /**
     * The statuses follow the activation flags of the contract type that initImportData cached. A
     * type missing from that cache changes nothing. No method of this class stores 'reviewstatus',
     * 'signstatus' or 'filingstatus' in tempCache, so those guards pass whenever the type is
     * found.
     */
    private void setSeveralStatus(IDataModel model, DynamicObject type) {
        Long pkValue = (Long) type.getPkValue();
        Map<Long, DynamicObject> conm_types = (Map<Long, DynamicObject>) tempCache.get("conm_types");
        if (conm_types == null) {
            return;
        }
        DynamicObject conm_type = conm_types.get(pkValue);
        if (conm_type == null) {
            return;
        }
        boolean activereview = conm_type.getBoolean("activereview");
        boolean activearchive = conm_type.getBoolean("activearchive");
        boolean activeSign = conm_type.getBoolean("activesign");

        if (tempCache.get("reviewstatus") == null) {
            if (!activereview) {
                // 未启用评审时，评审状态为不启用
                model.setValue("reviewstatus", BizReviewStatusEnum.INACTIVE.getValue());
            } else {
                // 启用时默认为未评审
                model.setValue("reviewstatus", BizReviewStatusEnum.UNREVIEW.getValue());
            }
        }
        if (tempCache.get("signstatus") == null) {
            // When signing is not active, the sign status is set to inactive and electronic
            // signature is turned off.
            if (!activeSign) {
                model.setValue("signstatus", BizSignStatusEnum.INACTIVE.getValue());
                model.setValue("iselecsignature", Boolean.FALSE);
            } else {
                model.setValue("signstatus", BizSignStatusEnum.UNSIGN.getValue());
            }
        }

        if (tempCache.get("filingstatus") == null) {
            if (!activearchive) {
                // 未启用归档时，归档状态为不启用
                model.setValue("filingstatus", FilingStatusEnum.INACTIVE.getValue());
            } else {
                model.setValue("filingstatus", FilingStatusEnum.UNFILED.getValue());
            }
        }
    }

    /**
     * When isentrysumamt is true, the header totals are zeroed here and later set to the row sums.
     * Otherwise the rows are recomputed but the header totals keep their imported values.
     */
    private void setBillentrys(IDataModel model, DynamicObject type, long amountBegin) {
        Boolean isentrysumamt = (Boolean) model.getValue("isentrysumamt");
        if (isentrysumamt) {
            // 合计金额 = 0
            model.setValue("totalamount", ZERO);
            // 合计税额 = 0
            model.setValue("totaltaxamount", ZERO);
            // 合计价税合计 = 0
            model.setValue("totalallamount", ZERO);
        }
        // 单据体数据（行级）的业务处理
        DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
        BigDecimal sumTotalAmount = BigDecimal.ZERO;
        BigDecimal sumTotalTaxAmount = BigDecimal.ZERO;
        BigDecimal sumTotalAllAmount = BigDecimal.ZERO;
        // Rows whose material or material masterid is missing only get open close and terminate
        // statuses. They skip quantities and amounts and add nothing to the sums.
        for (DynamicObject billentry : billentrys) {
            // 行关闭状态
            billentry.set("rowclosestatus", BizCloseStatusEnum.UNCLOSE.getValue());
            // 行终止状态
            billentry.set("rowterminatestatus", BizRowTerminateStatusEnum.UNTERMINATE.getValue());
            DynamicObject material = billentry.getDynamicObject("material");
            if (material != null && material.getDynamicObject("masterid") != null) {
                // 物料主数据
                billentry.set("materialmasterid",
                        material.getDynamicObject("masterid").getPkValue());
                // A disposable material keeps an imported name and falls back to the master name
                // only when that is blank. Other materials always take the master name.
                if (material.getDynamicObject("masterid").getBoolean("isdisposable")) {
                    // 如果是一次性物料，那么使用录入物料名称（导入可以不对没录物料名称赋值）
                    if (StringUtils.isEmpty(billentry.getString("materialname"))) {
                        billentry.set("materialname", material.getDynamicObject("masterid")
                                .getLocaleString("name").getLocaleValue());
                    }
                } else {
                    // 物料名称
                    billentry.set("materialname", material.getDynamicObject("masterid")
                            .getLocaleString("name").getLocaleValue());
                }
                // 设置物料基本基本计量单位
                billentry.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"));
                // 设置物料辅单位
                billentry.set("auxunit", material.getDynamicObject("masterid").getDynamicObject("auxptyunit"));
                // 获取物料，根据物料带出单位
                DynamicObject unit = billentry.getDynamicObject("unit");
                // When no unit was imported, it is derived from the material's entity type.
                // Masterid type 1 uses the base unit. Type 2 takes purchaseunit for
                // bd_materialpurchaseinfo or salesunit for bd_materialsalinfo. Any other entity
                // name leaves the unit empty.
                if (unit == null && material != null) {
                    BasedataEntityType materialType = (BasedataEntityType) material.getDataEntityType();
                    if (materialType != null) {
                        int masteridType = materialType.getMasteridType();
                        if (masteridType == 1) {
                            // 设置物料基本基本计量单位到数量单位上
                            DynamicObject baseUnit = billentry.getDynamicObject("baseunit");
                            if (baseUnit != null) {
                                billentry.set("unit", baseUnit);
                            }
                        }
                        if (masteridType == 2) {
                            // 获取物料对接信息
                            // bd_materialpurchaseinfo 物料采购信息,bd_materialsalinfo 物料销售信息
                            String materialName = materialType.getName();
                            String unitForName = "";
                            if ("bd_materialpurchaseinfo".equals(materialName)) {
                                unitForName = "purchaseunit";
                            }
                            if ("bd_materialsalinfo".equals(materialName)) {
                                unitForName = "salesunit";
                            }
                            if (StringUtils.isNotBlank(unitForName)) {
                                // 设置物料采购信息或销售信息的单位到数量单位上
                                unit = material.getDynamicObject(unitForName);
                                billentry.set("unit", unit);
                            }
                        }
                    }
                }
                DynamicObject baseunit = billentry.getDynamicObject("baseunit");
                // 单位 == 基本单位,基本数量 = 数量。
                if (unit != null && baseunit != null) {
                    // Example: unit equal to the base unit with qty 5 gives baseqty 5. Any other
                    // unit has its qty converted to the base unit through getDesQtyConv on the
                    // material master.
                    if (unit.getPkValue().equals(baseunit.getPkValue())) {
                        billentry.set("baseqty", billentry.getBigDecimal("qty"));
                    } else {
                        // 非基本单位时按物料的单位换算获取基本数量
                        billentry.set("baseqty",
                                BillQtyAndUnitHelper.getDesQtyConv(
                                        material.getDynamicObject("masterid"),
                                        unit,
                                        billentry.getBigDecimal("qty"), baseunit));
                    }
                }
                // 获取物料，经过转换率计算后的数量与辅助数量
                BigDecimal qty = billentry.getBigDecimal("qty");
                // 基本数量
                DynamicObject baseUnit = billentry.getDynamicObject("baseunit");
                BigDecimal baseQty = billentry.getBigDecimal("baseqty");
                DynamicObject auxptyUnit = billentry.getDynamicObject("auxunit");
                BigDecimal auxQty = billentry.getBigDecimal("auxqty");
                String unitconvertdir = material.getString("masterid.unitconvertdir");
                // The master's conversion direction decides which quantities are derived. 'B'
                // fills baseqty and qty from auxqty when qty is blank. 'A' fills auxqty from
                // baseqty when auxqty is blank. 'C' fills whichever side is blank and zeroes all
                // three when both are blank. Without an aux unit, auxqty is always 0.
                if (auxptyUnit == null) {
                    auxQty = BigDecimal.ZERO;
                } else {
                    if (UnitConvertDir_U2ND_UINV.equals(unitconvertdir) && BigDecimalUtil.isBlank(qty)) {
                        // 将辅助数量 转换成基本数量和数量
                        baseQty = BillQtyAndUnitHelper.getDesQtyConv(material.getDynamicObject("masterid"), auxptyUnit,
                                auxQty, baseUnit);
                        qty = BillQtyAndUnitHelper.getDesQtyConv(material.getDynamicObject("masterid"), baseUnit, baseQty,
                                unit);
                    }
                    // 'A' converts from baseQty, which was derived from qty above. A row with a
                    // blank qty and no base unit therefore has nothing to convert from.
                    if (UnitConvertDir_UINV_U2ND.equals(unitconvertdir) && BigDecimalUtil.isBlank(auxQty)) {
                        // 将数量 转换成 辅助数量
                        auxQty = BillQtyAndUnitHelper.getDesQtyConv(material.getDynamicObject("masterid"), baseUnit, baseQty,
                                auxptyUnit);
                    }
                    if (UnitConvertDir_UINVANDU2ND.equals(unitconvertdir)) {
                        // 如果转化方向是同时转换
                        if (BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isBlank(auxQty)) {
                            // 如果数量和辅助数量都为空，三种数量都等于 0
                            baseQty = BigDecimal.ZERO;
                            qty = BigDecimal.ZERO;
                            auxQty = BigDecimal.ZERO;
                        }
                        if (BigDecimalUtil.isNotBlank(qty) && BigDecimalUtil.isBlank(auxQty)) {
                            // 将数量 转换成 辅助数量
                            auxQty = BillQtyAndUnitHelper.getDesQtyConv(material.getDynamicObject("masterid"), baseUnit, baseQty,
                                    auxptyUnit);
                        }
                        if (BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isNotBlank(auxQty)) {
                            // 将辅助数量 转换成基本数量和数量
                            baseQty = BillQtyAndUnitHelper.getDesQtyConv(material.getDynamicObject("masterid"), auxptyUnit, auxQty,
                                    baseUnit);
                            qty = BillQtyAndUnitHelper.getDesQtyConv(material.getDynamicObject("masterid"), baseUnit, baseQty,
                                    unit);
                        }
                    }
                }
                // 更新数量、基本数量、辅助数量
                billentry.set("qty", qty);
                billentry.set("baseqty", baseQty);
                billentry.set("auxqty", auxQty);
                // 判断含税与不含税，进行金额计算
                AmountInfo amountInfo = new AmountInfo();
                // 税率
                DynamicObject taxRateId = billentry.getDynamicObject("taxrateid");
                // The row's taxrate is always refreshed from the tax-rate record, or set to 0
                // without one. AmountInfo receives the percentage, which getAmount divides by 100.
                if (taxRateId == null) {
                    amountInfo.setTaxRate(ZERO);
                    billentry.set("taxrate", ZERO);
                } else {
                    BigDecimal taxRate = taxRateId.getBigDecimal("taxrate");
                    amountInfo.setTaxRate(taxRate);
                    billentry.set("taxrate", taxRate);
                }
                // 折扣率 与税率不是一个概念
                BigDecimal disCountRate = billentry.getBigDecimal("discountrate");
                // A percentage discount is clamped into 0 to 100, so 120 becomes 100 and -5
                // becomes 0.
                if (billentry.getString("discounttype").equals(DiscountTypeEnum.DISRATE.getValue())) {
                    if (disCountRate.compareTo(HUNDRED) > 0) {
                        billentry.set("discountrate", HUNDRED);
                    } else if (disCountRate.compareTo(ZERO) < 0) {
                        billentry.set("discountrate", ZERO);
                    }
                }
                Object discountType = billentry.get("discounttype");
                // This first setDiscountRate is replaced by the second call below. That call reads
                // the rate after the clamp, the zeroing for no-discount type and the gift-row
                // override.
                amountInfo.setDiscountRate(billentry.getBigDecimal("discountrate"));
                // 折扣类型为不打折时，折扣率默认为0
                if (discountType.equals(DiscountTypeEnum.NULL.getValue())) {
                    billentry.set("discountrate", ZERO);
                }

                // Gift rows get a 100% rate discount when their price in the bill's tax mode is
                // non-zero, which makes their amounts 0 in getAmount. When the price is zero, they
                // get no discount.
                if (billentry.getBoolean("ispresent")) {
                    Boolean istax = (Boolean) model.getValue("istax");
                    BigDecimal price = BigDecimal.ZERO;
                    if (istax) {
                        price = billentry.getBigDecimal("priceandtax");
                    } else {
                        price = billentry.getBigDecimal("price");
                    }
                    // 赠品行单价为0时，折扣率应为0
                    if (price.compareTo(BigDecimal.ZERO) == 0) {
                        billentry.set("discountrate", BigDecimal.ZERO);
                        billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                    } else {
                        // 单价不为0时，折扣率为100%
                        billentry.set("discountrate", 100);
                        billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                    }
                }
                // 参数赋给计算类
                if (model.getValue("istax") == null) {
                    amountInfo.setTax(true);
                } else {
                    amountInfo.setTax((Boolean) model.getValue("istax"));
                }
                amountInfo.setQty(billentry.getBigDecimal("qty"));
                amountInfo.setPrice(billentry.getBigDecimal("price"));
                amountInfo.setPriceAndTax(billentry.getBigDecimal("priceandtax"));
                amountInfo.setAmount(billentry.getBigDecimal("amount"));
                amountInfo.setTaxAmount(billentry.getBigDecimal("taxamount"));
                amountInfo.setDiscountType(billentry.getString("discounttype"));
                amountInfo.setDiscountRate(billentry.getBigDecimal("discountrate"));
                amountInfo.setExChangeRate((BigDecimal) model.getValue("exchangerate"));
                // A missing currency falls back to 10 decimal places. The settle price precision
                // is always 10 here.
                amountInfo.setSettleAmtPrecision(model.getValue("settlecurrency") == null
                        ? 10
                        : ((DynamicObject) model.getValue("settlecurrency")).getInt("amtprecision"));
                amountInfo.setSettlePricePrecision(10);
                amountInfo.setCurrencyAmtPrecision(model.getValue("currency") == null
                        ? 10
                        : ((DynamicObject) model.getValue("currency")).getInt("amtprecision"));
                amountInfo.setExchangetype((String) model.getValue("exchangetype"));
                // getAmount returns the same AmountInfo, filled in. The original-currency fields
                // are set only when qty and the exchange rate are both non-zero; otherwise they
                // stay 0 from the fresh instance.
                amountInfo = getAmount(amountInfo);
                // 赋值给单据体
                billentry.set("price", amountInfo.getPrice());
                billentry.set("priceandtax", amountInfo.getPriceAndTax());
                billentry.set("discountamount", amountInfo.getDiscountAmount());
                billentry.set("taxamount", amountInfo.getTaxAmount());
                billentry.set("amount", amountInfo.getAmount());
                billentry.set("amountandtax", amountInfo.getAmountAndTax());
                billentry.set("curtaxamount", amountInfo.getCurTaxAmount());
                billentry.set("curamount", amountInfo.getCurAmount());
                billentry.set("curamountandtax", amountInfo.getCurAmountAndTax());
                // The sums read back the values just written to the row, so they match the stored
                // row amounts.
                sumTotalAmount = sumTotalAmount.add(billentry.getBigDecimal("amount"));
                // 累加合计税额
                sumTotalTaxAmount = sumTotalTaxAmount.add(billentry.getBigDecimal("taxamount"));

                sumTotalAllAmount = sumTotalAllAmount.add(billentry.getBigDecimal("amountandtax"));
            }


        }

        // The totals were zeroed above, so adding the current header value leaves just the row
        // sums. For example, rows of 200.00 and 50.00 give totalamount 250.00.
        if (isentrysumamt) {
            model.setValue("totalamount", sumTotalAmount.add((BigDecimal) model.getValue("totalamount")));
            model.setValue("totaltaxamount", sumTotalTaxAmount.add((BigDecimal) model.getValue("totaltaxamount")));
            model.setValue("totalallamount", sumTotalAllAmount.add((BigDecimal) model.getValue("totalallamount")));
        }
        long amountEnd = System.currentTimeMillis();
        log.info("处理金额字段耗时：" + (amountEnd - amountBegin) + "毫秒");

    }

    /**
     * 从缓存中获取某个字段Map的值
     *
     * @param sourceData
     * @param propName
     * @param propEntityName
     * @param select
     * @param qFilters
     * @return
     */
    @SuppressWarnings("unchecked")
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName,
                                               String propEntityName, String select, QFilter[] qFilters) {
        // Resolves one raw field of the row map to a record. The match uses the value stored under
        // importprop, so {number: 'O1', importprop: 'number'} queries bos_org where number = 'O1'.
        // It returns null for null source data or a value that format4ImportAndApi cannot read.
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = format4ImportAndApi(sourceData.get(propName));
        String importProp = null;
        if (propMap != null) {
            importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) tempCache
                    .get(propName + "_" + propMap.get(importProp));
            // Values found in the cache under propName_value are returned directly; nothing is
            // written to it here. Any other value, one given by id too, is queried. Caller filters
            // replace the default match on the importprop field, and select defaults to "id".
            if (value == null) {
                if (select == null) {
                    select = "id";
                }
                if (qFilters == null) {
                    qFilters = new QFilter[]{
                            new QFilter(importProp, "=", propMap.get(importProp))};
                }
                value = BusinessDataServiceHelper
                        .loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        }
        return null;
    }

    /**
     * 获取有权限的主业务组织
     *
     * @param entityName
     * @param orgViewType
     * @return
     */
    private static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        // Turns each row from the permission service into a Long id parsed from its 'id' string.
        // It returns null when CommonUtils.isNull judges the result empty, which beforeImportData
        // treats as having no permitted org.
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper
                .getAllPermissionOrgs(entityName, orgViewType);
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        List<Long> orgs = new ArrayList<Long>(hasPermissionOrgs.size());
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            orgs.add(Long.valueOf(tempOrg.get("id")));
        }
        return orgs;
    }

    /**
     * 创建类型为2时跳过处理
     *
     * @return
     */
    private static boolean isSkip(String billcretype) {
        // Only the exact string '2' skips. A null or any other value does not.
        if ("2".equals(billcretype)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * All rows share one entrypurorg map built from the main org, with importprop 'number', so
     * entrypurorg is later matched by the org's number. The row maps are changed in place before
     * being added to the array.
     */
    private JSONArray dealMaterialEntry(DynamicObject org, List<Map<String, Map>> billentry) {
        JSONArray billEntryArray = new JSONArray();
        HashMap<Object, Object> entryPurOrgMap = new HashMap<>();
        entryPurOrgMap.put("id", org.getPkValue());
        entryPurOrgMap.put("importprop", "number");
        entryPurOrgMap.put("number", org.getString("number"));
        for (Map<String, Map> entry : billentry) {
            entry.put("entrypurorg", entryPurOrgMap);
            billEntryArray.add(entry);
        }
        return billEntryArray;
    }

    /**
     * 金额计算相关数据类
     *
     */
    public static class AmountInfo {
        // 是否含税
        private boolean isTax = true;
        // 数量
        private BigDecimal qty = BigDecimal.ZERO;
        // 单价（不含税）
        private BigDecimal price = BigDecimal.ZERO;
        // 含税单价
        private BigDecimal priceAndTax = BigDecimal.ZERO;
        // 税率
        private BigDecimal taxRate = BigDecimal.ZERO;
        // 折扣类型
        private String discountType = "";
        // 折扣率
        private BigDecimal discountRate = BigDecimal.ZERO;
        // 结算本币的金额精度
        private int settleAmtPrecision = 10;
        // 结算本币的价格精度
        private int settlePricePrecision = 10;
        // 原币的金额精度
        private int currencyAmtPrecision = 10;
        // 汇率
        private BigDecimal exChangeRate = BigDecimal.ZERO;
        // 汇率类型
        private String exchangetype = "";
        // 金额（不含税）
        private BigDecimal amount = BigDecimal.ZERO;
        // 税额
        private BigDecimal taxAmount = BigDecimal.ZERO;
        // 行折扣额
        private BigDecimal discountAmount = BigDecimal.ZERO;
        // 价税合计
        private BigDecimal amountAndTax = BigDecimal.ZERO;
        // 原币金额（不含税）
        private BigDecimal curAmount = BigDecimal.ZERO;
        // 原币税额
        private BigDecimal curTaxAmount = BigDecimal.ZERO;
        // 原币价税合计
        private BigDecimal curAmountAndTax = BigDecimal.ZERO;

        /**
         * Plain holder for getAmount's inputs and outputs. Its defaults are tax-inclusive, zero
         * values and precision 10, so any field the caller leaves unset still takes part in the
         * calculation.
         */
        public boolean isTax() {
            return isTax;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public BigDecimal getPriceAndTax() {
            return priceAndTax;
        }

        public BigDecimal getTaxRate() {
            return taxRate;
        }

        public String getDiscountType() {
            return discountType;
        }

        public BigDecimal getDiscountRate() {
            return discountRate;
        }

        public int getSettleAmtPrecision() {
            return settleAmtPrecision;
        }

        public int getSettlePricePrecision() {
            return settlePricePrecision;
        }

        public int getCurrencyAmtPrecision() {
            return currencyAmtPrecision;
        }

        public BigDecimal getExChangeRate() {
            return exChangeRate;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BigDecimal getTaxAmount() {
            return taxAmount;
        }

        public BigDecimal getDiscountAmount() {
            return discountAmount;
        }

        public BigDecimal getAmountAndTax() {
            return amountAndTax;
        }

        public BigDecimal getCurAmount() {
            return curAmount;
        }

        public BigDecimal getCurTaxAmount() {
            return curTaxAmount;
        }

        public BigDecimal getCurAmountAndTax() {
            return curAmountAndTax;
        }

        public void setTax(boolean isTax) {
            this.isTax = isTax;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public void setPriceAndTax(BigDecimal priceAndTax) {
            this.priceAndTax = priceAndTax;
        }

        public void setTaxRate(BigDecimal taxRate) {
            this.taxRate = taxRate;
        }

        public void setDiscountType(String discountType) {
            this.discountType = discountType;
        }

        public void setDiscountRate(BigDecimal discountRate) {
            this.discountRate = discountRate;
        }

        public void setSettleAmtPrecision(int settleAmtPrecision) {
            this.settleAmtPrecision = settleAmtPrecision;
        }

        public void setSettlePricePrecision(int settlePricePrecision) {
            this.settlePricePrecision = settlePricePrecision;
        }

        public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
            this.currencyAmtPrecision = currencyAmtPrecision;
        }

        public void setExChangeRate(BigDecimal exChangeRate) {
            this.exChangeRate = exChangeRate;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public void setTaxAmount(BigDecimal taxAmount) {
            this.taxAmount = taxAmount;
        }

        public void setDiscountAmount(BigDecimal discountAmount) {
            this.discountAmount = discountAmount;
        }

        public void setAmountAndTax(BigDecimal amountAndTax) {
            this.amountAndTax = amountAndTax;
        }

        public void setCurAmount(BigDecimal curAmount) {
            this.curAmount = curAmount;
        }

        public void setCurTaxAmount(BigDecimal curTaxAmount) {
            this.curTaxAmount = curTaxAmount;
        }

        public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
            this.curAmountAndTax = curAmountAndTax;
        }

        public String getExchangetype() {
            return exchangetype;
        }

        public void setExchangetype(String exchangetype) {
            this.exchangetype = exchangetype;
        }
    }

    /**
     * 获取金额
     *
     * @param amountInfo
     * @return
     */
    public static AmountInfo getAmount(AmountInfo amountInfo) {
        // 是否含税
        boolean isTax = amountInfo.isTax();
        // 数量、单价、含税单价
        BigDecimal qty = amountInfo.getQty();
        // With a zero quantity, prices are rounded to the settle price precision and nothing else
        // is computed. With a quantity, the derived price or tax-inclusive price keeps 10 places,
        // and the amounts are rounded to settleAmtPrecision.
        BigDecimal price = amountInfo.getPrice();
        BigDecimal priceAndTax = amountInfo.getPriceAndTax();
        // 税率
        BigDecimal taxRate = amountInfo.getTaxRate().divide(HUNDRED);
        // 折扣类型 折扣率
        String discountType = amountInfo.getDiscountType();
        BigDecimal discountRate = amountInfo.getDiscountRate();
        // 结算本币的金额精度、结算本币的价格精度、原币的金额精度
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision();
        int settlePricePrecision = amountInfo.getSettlePricePrecision();
        int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
        // 汇率
        BigDecimal exChangeRate = amountInfo.getExChangeRate();
        // 汇率类型
        String exchangetype = amountInfo.getExchangetype();
        // 计算后金额、税金、行折扣额、价税合计
        BigDecimal amount = ZERO;
        BigDecimal taxAmount = ZERO;
        BigDecimal discountAmount = ZERO;
        BigDecimal amountAndTax = ZERO;
        // Example with tax rate 13: a tax-inclusive price of 113 gives price 100 at the price
        // precision, and a tax-exclusive price of 100 gives priceAndTax 113. Amount, tax and
        // discount stay 0.
        if (qty == null || qty.compareTo(ZERO) == 0) {
            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
                priceAndTax = priceAndTax.setScale(settlePricePrecision, RoundingMode.HALF_UP);
                // 除以 ( 1 + 税率)
                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
            } else if (!isTax && price != null && price.compareTo(ZERO) != 0) {
                price = price.setScale(settlePricePrecision, RoundingMode.HALF_UP);
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);
            } else {
                // 单价为零的时候
                priceAndTax = ZERO;
                price = ZERO;
            }
        } else {
            // 有数量的时候
            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
                // Example with qty 2, priceAndTax 113, tax 13% and precision 2. No discount gives
                // amountAndTax 226.00, tax 26.00 and amount 200.00. A rate discount of 10 gives
                // discountAmount 22.60, amountAndTax 203.40, tax 23.40 and amount 180.00.
                price = priceAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                // The discount is ignored when the rate is null or zero, or the type is blank or
                // NULL.
                if (discountRate == null || StringUtils.isBlank(discountType)
                        || discountType.equals(DiscountTypeEnum.NULL.getValue())
                        || discountRate.compareTo(ZERO) == 0) {
                    amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    discountRate = discountRate.divide(HUNDRED);
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision,
                            RoundingMode.HALF_UP);
                    amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision,
                            RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    // Unit and fixed discounts are both applied per unit: discountAmount = qty ×
                    // discount. For example, qty 2 with a discount of 5 takes 10.00 off the
                    // tax-inclusive total.
                    discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision,
                            RoundingMode.HALF_UP);
                }
                // Tax is backed out of the inclusive total and amount is the remainder. Both have
                // the same scale, so amount plus tax equals amountAndTax exactly.
                taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate)
                        .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            } else if (!isTax && price != null && price.compareTo(ZERO) != 0) {
                // Example with qty 2, price 100 and tax 13%. No discount gives amount 200.00, tax
                // 26.00 and total 226.00. A rate discount of 10 gives discountAmount 22.60, taken
                // from the tax-inclusive price, and amount 180.00. A unit discount of 5 gives
                // discountAmount 11.30 and amount 190.00.
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
                if (discountRate == null || StringUtils.isBlank(discountType)
                        || discountType.equals(DiscountTypeEnum.NULL.getValue())
                        || discountRate.compareTo(ZERO) == 0) {
                    amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    discountRate = discountRate.divide(HUNDRED);
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision,
                            RoundingMode.HALF_UP);
                    amount = qty.multiply(price).multiply(ONE.subtract(discountRate)).setScale(settleAmtPrecision,
                            RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    discountAmount = qty.multiply(discountRate).multiply(ONE.add(taxRate)).setScale(settleAmtPrecision,
                            RoundingMode.HALF_UP);
                    amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision,
                            RoundingMode.HALF_UP);
                }
                taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);

                amountAndTax = amount.add(taxAmount);
                // The int 4 is BigDecimal.ROUND_HALF_UP, the same rounding used elsewhere in this
                // method.
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, 4);
            } else {
                // 单价为零的时候
                priceAndTax = ZERO;
                price = ZERO;
            }
            // The original-currency tax comes from AmountHelper applied to the settle tax. The
            // other two values follow from how the bill is priced: tax-inclusive converts
            // amountAndTax and subtracts the tax, while tax-exclusive converts amount and adds the
            // tax, so the three stay consistent.
            if (exChangeRate != null && exChangeRate.compareTo(ZERO) != 0) {
                // 有汇率的时候,计算原币金额、原币的税金、原币的价税合计
                BigDecimal curAmount = ZERO;
                BigDecimal curTaxAmount = ZERO;
                BigDecimal curAmountAndTax = ZERO;
                // 获取原币的税金
                curTaxAmount = AmountHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyAmtPrecision, exchangetype);
                if (isTax) {
                    curAmountAndTax = AmountHelper.getCurAmountByRate(amountAndTax, exChangeRate, currencyAmtPrecision, exchangetype);
                    curAmount = curAmountAndTax.subtract(curTaxAmount);
                } else {
                    curAmount = AmountHelper.getCurAmountByRate(amount, exChangeRate, currencyAmtPrecision, exchangetype);
                    curAmountAndTax = curAmount.add(curTaxAmount);
                }
                amountInfo.setCurAmount(curAmount);
                amountInfo.setCurTaxAmount(curTaxAmount);
                amountInfo.setCurAmountAndTax(curAmountAndTax);
            }
        }
        // 进行金额的赋值
        amountInfo.setPrice(price);
        amountInfo.setPriceAndTax(priceAndTax);
        amountInfo.setAmount(amount);
        amountInfo.setDiscountAmount(discountAmount);
        amountInfo.setTaxAmount(taxAmount);
        amountInfo.setAmountAndTax(amountAndTax);
        return amountInfo;
    }

    /**
     * 从缓存中获取QFilter
     *
     * @param org
     * @param propName
     * @param propEntityName
     * @return
     */
    private QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String propName,
                                                  String propEntityName) {
        // Org filters are cached per org id and property name, for example under the key
        // '100_operatorgroupOrgFilter'. Every later row of that org receives the same QFilter
        // instance.
        QFilter baseDataOrgFilter = (QFilter) tempCache
                .get(org.getPkValue() + "_" + propName + "OrgFilter");
        if (baseDataOrgFilter == null) {
            baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter(propEntityName, (Long) org.getPkValue());
            tempCache.put(org.getPkValue() + "_" + propName + "OrgFilter",
                    baseDataOrgFilter);
        }
        return baseDataOrgFilter;
    }

    /**
     * 将导入或api调用的数据转换成 Map
     * api调用时数据格式
     * "template":{"number":"HT0001","importprop":"number"}
     * importprop 标识按哪个字段（id、number、name、operatornumber）取值
     *
     * @param sourceData
     * @return
     */
    public Map<Object, Object> format4ImportAndApi(Object sourceData) {
        // fastjson's JSONObject is itself a Map, so it is tested first and parsed into a new map
        // without any added importprop. Its importprop must therefore arrive in the JSON itself.
        if (sourceData instanceof JSONObject) {
            return SerializationUtils.fromJsonString(sourceData.toString(), Map.class);
        } else if (sourceData instanceof Map) {
            Map<String, String> propMap = (Map<String, String>) sourceData;
            // A plain map is changed in place. importprop is set to the first present key among
            // id, number, name and operatornumber, so {number: 'HT0001'} gains importprop
            // 'number'. A map with none of these keys gets no importprop.
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                propMap.put("importprop", "name");
            } else if (propMap.get("operatornumber") != null) {
                propMap.put("importprop", "operatornumber");
            }
            return (Map<Object, Object>) sourceData;
        } else if (sourceData instanceof JSONArray) {
            // JSON arrays and ArrayLists are wrapped as {sourceData: list}, which is how
            // beforeImportData reads billentry rows. A null or any other type gives null, and
            // callers treat that as the field being absent.
            List<Object> list = new ArrayList<Object>(((JSONArray) sourceData).size());
            Map<Object, Object> propMap = new HashMap<>(((JSONArray) sourceData).size());
            JSONArray sourceArray = (JSONArray) sourceData;
            for (int i = 0; i < sourceArray.size(); i++) {
                list.add(sourceArray.toArray()[i]);
            }
            propMap.put("sourceData", list);
            return propMap;
        } else if (sourceData instanceof ArrayList) {
            Map<Object, Object> propMap = new HashMap<>(((ArrayList<?>) sourceData).size());
            propMap.put("sourceData", sourceData);
            return propMap;
        } else {
            return null;
        }
    }

}
