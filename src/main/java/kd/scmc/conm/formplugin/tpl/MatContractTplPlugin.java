/*
 * Extends a contract bill form with entry-row behaviour: it keeps material, unit, quantity, price,
 * discount, tax and foreign-currency amounts consistent while the user edits, and it limits the F7
 * pick lists for material version, unit and tax rate. propertyChanged is the central dispatcher,
 * and most of its branches end by calling changeAmountField, which hands the row to
 * AmountHelper.setAmount and then refreshes the price and discount cells. Two page-cache flags
 * control re-entry into propertyChanged. "ppcvar", set by begin() and end(), and "stopChange" make
 * the handler return at once while the plugin writes values itself. The whole-bill discount runs
 * in two steps: afterDoOperation opens the conm_discountamount modal, and closedCallBack spreads
 * the returned amount over the rows. When the isentrysumamt option is on, adding, deleting or
 * changing rows also recomputes the header totals.
 */
package kd.scmc.conm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.conm.business.helper.PrecisionAccountHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.DiscountTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 采购合同基础模板
 */
public class MatContractTplPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, EntryGridBindDataListener {

    private static final String CACHE_SUMAMOUNT = "MatContractTplPlugin_sumAmount";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null)
            toolbar.addItemClickListener(this);

        BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null)
            materialEdit.addBeforeF7SelectListener(this);

        BasedataEdit materialversion = this.getView().getControl("materialversion");
        if (materialversion != null)
            materialversion.addBeforeF7SelectListener(this);

        BasedataEdit unit = this.getView().getControl("unit");
        if (unit != null)
            unit.addBeforeF7SelectListener(this);

        EntryGrid billentry = this.getView().getControl("billentry");
        if (billentry != null)
            billentry.addDataBindListener(this);

        BasedataEdit taxrateid = this.getView().getControl("taxrateid");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // The creation type comes from the page cache. Only non-API imports go on to copy the
        // header org into every row.
        String billcretype = getPageCache().get("billcretype");
        // 是否导入
        if (!BillImportHelper.isImport(billcretype))
            return;
        // 是否API
        if (BillImportHelper.isAPI(billcretype))
            return;

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null)
            return;
        // Writes entrypurorg with row.set on the data entity rather than with model.setValue, so
        // no property-change events fire for these rows. updateView then pushes the change to the
        // grid.
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection billEntry = entity.getDynamicObjectCollection("billentry");
        for (DynamicObject row : billEntry) {
            row.set("entrypurorg", org);
        }
        this.getView().updateView("billentry");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Reapplies the must-input rules for the execution-control type and the discount-rate
        // column precision whenever the bill is bound. entryGridBindData repeats the same two
        // calls for each grid bind.
        super.afterBindData(e);
        excCtrlMustInput(this.getModel().getValue("type"));
        setDiscountRateScale(this.getModel().getValue("settlecurrency"));
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 管控信息设置
        excCtrlMustInput(this.getModel().getValue("type"));
        setDiscountRateScale(this.getModel().getValue("settlecurrency"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        // Reads the material from the current billentry row. The unit and material-version
        // branches cancel the F7 with a tip when that row has no material.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // 当前行
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);

        switch (key) {
            case "materialversion":// 物料版本
                if (material != null) {
                    // getMatPropValue resolves to the bd_material record, whether the row holds
                    // the material itself or an object that carries a masterid reference. The
                    // version list is then filtered to that master, and the master id is also
                    // passed as the "material" custom parameter.
                    DynamicObject masterMaterial = (DynamicObject) getMatPropValue(material, "masterid");
                    QFilter qFilter = new QFilter("material", "=", masterMaterial.getPkValue());
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    // 设置自定义参数 物料id
                    showParameter.setCustomParam("material", masterMaterial.getPkValue());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "MatContractTplPlugin_0", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "unit":// 计量单位
                if (material != null) {
                    DynamicObject masterMaterial = (DynamicObject) getMatPropValue(material, "masterid");
                    DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex);
                    // A missing base unit is passed to the service as 0L. The result is a list of
                    // unit ids that becomes an "id in" filter on the unit list.
                    Long srcmuId = baseUnit == null ? 0L : (Long) baseUnit.getPkValue();
                    // 根据物料、基本计量单位，获取全部多计量单位
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult((Long) masterMaterial.getPkValue(), srcmuId, "1");
                    // 设置基础资料过滤
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "MatContractTplPlugin_0", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "taxrateid":// 税率
                // 单据日期
                Date bizTime = (Date) this.getModel().getValue("biztime");
                // Keeps only tax rates valid on the bill date: activedate <= biztime, and expdate
                // either null or later than biztime. For example, with biztime 10 a rate active
                // from 5 and expiring at 10 is excluded, while one with no expdate stays in. The
                // filter is added to the list's existing QFilters.
                QFilter activeQfilter = new QFilter("activedate", "<=", bizTime);
                QFilter expQfilter = new QFilter("expdate", ">", bizTime);
                expQfilter = QFilter.isNull("expdate").or(expQfilter);
                QFilter qFilter = expQfilter.and(activeQfilter);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();

        switch (key) {
            case "discountamount":// 录入总折扣额
                // Checks run before the whole-bill discount dialog opens. If they cancel the
                // operation, afterDoOperation does not open the form.
                DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                if (settleCurrency == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请录入结算币。", "MatContractTplPlugin_13", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // The dialog is allowed only if at least one non-gift row has amountandtax +
                // discountamount > 0. The loop stops at the first such row.
                int rowCount = this.getModel().getEntryRowCount("billentry");
                Boolean isHasRow = Boolean.FALSE;
                for (int i = 0; i < rowCount; i++) {
                    BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
                    BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);// 赠品
                    if (!isPresent) {// 非赠品行
                        if (amountAndTax.add(discountAmount).compareTo(BigDecimal.ZERO) > 0) {
                            isHasRow = Boolean.TRUE;
                            break;
                        }
                    }
                }
                if (!isHasRow) {
                    this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。", "MatContractTplPlugin_14", "scmc-conm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "batchfillentry":// 批量填充
                // Batch fill is taken over here only when the grid has a focused row and the
                // focused field is discountrate or discounttype. For any other field the method
                // returns without cancelling, so the standard batch fill runs.
                EntryGrid entry = this.getControl("billentry");

                String focusField = entry.getEntryState().getFocusField();
                int focusRow = entry.getEntryState().getFocusRow();

                // 明细行选中状态
                if (focusRow > -1) {
                    // 目标值
                    if (!"discountrate".equals(focusField) && !"discounttype".equals(focusField))
                        return;

                    // A null focused value leaves the operation uncancelled. Otherwise the value
                    // is copied to the focused row and every row below it, skipping gift rows, and
                    // each setValue goes through propertyChanged.
                    Object value = this.getModel().getValue(focusField, focusRow);

                    if (value != null) {
                        for (int i = focusRow; i < this.getModel().getEntryRowCount("billentry"); i++) {
                            boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);

                            if (isPresent)
                                continue;
                            this.getModel().setValue(focusField, value, i);
                        }

                        // Cancelling here keeps the standard batch-fill operation from running as
                        // well, because the rows are already filled.
                        e.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("discountamount".equals(e.getOperateKey())) {
            // Opens the modal form with the settlement currency id as the "currency" parameter.
            // beforeDoOperation has already rejected a null currency. The callback id
            // "conm_discountamount" is the key that closedCallBack switches on.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("conm_discountamount");
            Map<String, Object> customParams = new HashMap<>(8);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
            customParams.put("currency", settleCurrency.getPkValue());
            formShowParameter.setCustomParams(customParams);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "conm_discountamount"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "conm_discountamount":// 录入总折扣额
                if (returnData != null) {
                    // The modal is expected to return a map holding a "discountamount" entry. A
                    // missing or empty map, or a null amount, ends the callback without changes.
                    Map<String, Object> discountMap = (Map<String, Object>) returnData;
                    if (discountMap == null || discountMap.isEmpty() || discountMap.get("discountamount") == null) {
                        return;
                    }
                    // Two copies of the amount are kept. The total stays fixed as the numerator of
                    // every proportional share, and the remainder is reduced as rows receive their
                    // shares.
                    BigDecimal totalDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());// 总折扣额
                    BigDecimal remainDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());// 剩余折扣额

                    DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                    // Rounding precision is the settlement currency's amtprecision, or 10 places
                    // when no currency is set.
                    int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
                    // The upper limit is the sum of amountandtax + discountamount over non-gift
                    // rows, taken before any existing discounts are cleared. The total must be > 0
                    // and not above this sum.
                    BigDecimal allAmountAndTaxAndDiscount = BigDecimal.ZERO;// 所有价税合计与折扣额之和(不包含赠品)
                    int rowCount = this.getModel().getEntryRowCount("billentry");
                    for (int i = 0; i < rowCount; i++) {
                        BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
                        BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                        boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);// 赠品
                        if (!isPresent) {// 非赠品行
                            allAmountAndTaxAndDiscount = allAmountAndTaxAndDiscount.add(discountAmount).add(amountAndTax);
                        }
                    }
                    if (totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0 || totalDiscountAmount.compareTo(allAmountAndTaxAndDiscount) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("整单“价格合计+折扣额”大于0时，总折扣额必须大于0且小于等于整单“价格合计+折扣额”（赠品除外）。", "MatContractTplPlugin_15", "scmc-conm-formplugin", new Object[0]));
                        return;
                    }

                    // Resetting discounttype on each eligible row dispatches through
                    // propertyChanged's discounttype branch, which reruns changeAmountField. The
                    // amountandtax values read in the next loop are therefore the recalculated
                    // ones.
                    for (int i = 0; i < rowCount; i++) {
                        BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", i);
                        BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                        boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);// 赠品
                        if (!isPresent) {// 非赠品行
                            if (discountAmount.add(amountAndTax).compareTo(BigDecimal.ZERO) > 0) {
                                // 先清空折扣方式，使金额按无折扣重新计算
                                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                            }
                        }
                    }

                    // Only non-gift rows whose recalculated amountandtax is positive receive a
                    // share. Their indexes are kept in order in allDistRows.
                    BigDecimal allAmountAndTax = BigDecimal.ZERO;
                    List<Integer> allDistRows = new ArrayList<>(16);
                    for (int i = 0; i < rowCount; i++) {
                        BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                        boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                        if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                            allAmountAndTax = allAmountAndTax.add(amountAndTax);
                            allDistRows.add(i);
                        }
                    }
                    if (allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。", "MatContractTplPlugin_14", "scmc-conm-formplugin", new Object[0]));
                        return;
                    }

                    // Each row except the last gets total × row amountandtax ÷ sum, rounded
                    // half-up (mode 4) to the settlement precision. The last row gets whatever
                    // remains. Example: total 2 over three rows of 1 each at 2 places gives 0.67
                    // and 0.67, then the remainder 0.66.
                    for (int i = 0; i < allDistRows.size(); i++) {
                        int rowIndex = allDistRows.get(i);
                        BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", rowIndex);
                        BigDecimal rowDistAmount = BigDecimal.ZERO;
                        // 最后一行 = 剩余折扣额
                        if (i == allDistRows.size() - 1)
                            rowDistAmount = remainDiscountAmount;
                            // 行分摊折扣额=总折扣额*价税合计/所有明细行价税合计之和(num)
                        else {
                            // 最多保留小数位结算金额精度位数
                            rowDistAmount = totalDiscountAmount.multiply(amountAndTax).divide(allAmountAndTax, settleAmtPrecision, 4);
                        }

                        // 行分摊折扣额>对应价税合计，直接赋值为对应价税合计
                        if (rowDistAmount.compareTo(amountAndTax) > 0)
                            rowDistAmount = amountAndTax;

                        // Any row share is first capped at that row's amountandtax, so the
                        // remainder can stay positive after the loop. Writing FIXEDDIS and the
                        // share then triggers the discounttype and discountamount branches of
                        // propertyChanged for the row.
                        remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);

                        // (折扣方式,折扣额)更新
                        this.getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(), rowIndex);
                        this.getModel().setValue("discountamount", rowDistAmount, rowIndex);
                    }
                    // 处理四舍五入误差(将剩余折扣额分摊到具备分摊条件的物料明细行)，从后往前分摊
                    if (remainDiscountAmount.compareTo(BigDecimal.ZERO) <= 0 || allDistRows.isEmpty())
                        return;
                    // Spreads any leftover from the last eligible row backwards. A row absorbs the
                    // whole leftover if it is smaller than the row's current amountandtax;
                    // otherwise the row's discount grows by its amountandtax and the leftover
                    // shrinks by the same value.
                    for (int i = allDistRows.size() - 1; i >= 0; i--) {
                        Integer rowIndex = allDistRows.get(i);

                        // 剩余折扣额为0，退出分摊
                        if (remainDiscountAmount.compareTo(BigDecimal.ZERO) == 0)
                            break;

                        // Both values are read again from the model, because the writes in the
                        // previous loop may have recalculated them.
                        BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", rowIndex);
                        BigDecimal rowDistAmount = (BigDecimal) this.getModel().getValue("discountamount", rowIndex);

                        if (amountAndTax.compareTo(BigDecimal.ZERO) == 0)
                            continue;

                        if (remainDiscountAmount.compareTo(amountAndTax) < 0) {
                            this.getModel().setValue("discountamount", rowDistAmount.add(remainDiscountAmount), rowIndex);
                            remainDiscountAmount = BigDecimal.ZERO;
                        } else {
                            remainDiscountAmount = remainDiscountAmount.subtract(amountAndTax);
                            this.getModel().setValue("discountamount", rowDistAmount.add(amountAndTax), rowIndex);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {

        // begin() stores "false" under "ppcvar", and changePriceForIsPresent stores "true" under
        // "stopChange". Either flag makes every change event return unhandled, which stops the
        // plugin's own writes from re-entering this dispatcher.
        if ("false".equals(this.getPageCache().get("ppcvar")))
            return;

        if ("true".equals(this.getPageCache().get("stopChange")))
            return;

        // A single event can carry several ChangeData entries, for example one per row. Each entry
        // is handled separately, but propName is the same property for all of them.
        final ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {

            // Entries that CommonUtils.isRealChanged rejects are skipped, so that helper decides
            // which changes count as real.
            if (!CommonUtils.isRealChanged(valueSet[i]))
                continue;

            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            final int rowIndex = valueSet[i].getRowIndex();

            String propName = e.getProperty().getName();
            // The property name is lower-cased with the request locale before the switch, so the
            // case labels must stay lower-case.
            propName = propName.toLowerCase(RequestContext.get().getLang().getLocale());

            switch (propName) {
                case "material":// 物料
                    changeMaterial((DynamicObject) newValue, rowIndex);
                    break;
                case "auxqty":// 辅助数量
                    // The helper derives the related quantities and units from the changed auxqty.
                    // Amounts are then recalculated, and qty and baseqty are refreshed on screen.
                    BillQtyAndUnitHelper.setAuxBizQtyAndUnit(this.getModel(), rowIndex, propName);
                    changeAmountField(rowIndex);
                    this.getView().updateView("qty", rowIndex);
                    this.getView().updateView("baseqty", rowIndex);
                    break;
                case "baseqty":// 基本数量
                    BillQtyAndUnitHelper.setAuxBizQtyAndUnit(this.getModel(), rowIndex, propName);
                    this.getView().updateView("auxqty", rowIndex);
                    break;
                case "taxamount":// 税额
                case "amount":// 金额
                case "amountandtax":// 价税合计
                    changeTotalAmount(valueSet[i]);
                    break;
                case "billentrychangetype":// 合同行变更类型
                    xChangeType(valueSet[i]);
                    break;
                case "settlecurrency":// 结算币
                    // A settlement currency change recomputes row amounts when the precision
                    // differs. It then reapplies the must-input rules and sends the new currency's
                    // price precision to the discount-rate column.
                    changeSettleCur((DynamicObject) oldValue, (DynamicObject) newValue);
                    excCtrlMustInput(this.getModel().getValue("type"));
                    setDiscountRateScale(newValue);
                    break;
                case "exratetable":// 汇率表
                    excCtrlMustInput(this.getModel().getValue("type"));
                    break;
                case "istax":// 是否含税
                    // Both helpers run for every istax change. changeIsNotTax acts only when the
                    // new value is false, and then changeIsTax recalculates all non-gift rows.
                    changeIsNotTax(newValue);
                    changeIsTax(newValue);
                    break;
                case "taxrateid":// 税率
                    changeTaxRateID((DynamicObject) newValue, rowIndex);
                    break;
                // When isCanChangeAmount rejects the new price, it restores the old value and this
                // handler returns. The return also skips any remaining ChangeData entries in the
                // event.
                case "price":
                case "priceandtax":// 含税单价
                case "taxrate":// 税率(%)
                    // 金额计算控制
                    if (!isCanChangeAmount(e.getProperty().getName(), oldValue, newValue, rowIndex))
                        return;
                    changePriceForIsPresent(rowIndex);
                    changeAmountField(rowIndex);
                    break;
                case "qty":// 数量变更
                    changeQty((BigDecimal) newValue, rowIndex);
                    break;
                case "unit":// 计量单位
                    // A unit change reuses changeQty with the current quantity, so the quantity is
                    // re-rounded to the new unit's precision and the base quantity is converted
                    // again.
                    changeQty((BigDecimal) this.getModel().getValue("qty", rowIndex), rowIndex);
                    break;
                case "ispresent":// 赠品
                    changePriceForIsPresent(rowIndex);
                    changeIsPresent(newValue, rowIndex);
                    break;
                case "discounttype":// 折扣方式
                case "discountrate":// 单位折扣(率)
                    String fieldName = e.getProperty().getName();
                    changeDiscountType(fieldName, oldValue, newValue, rowIndex);
                    changeAmountField(rowIndex);
                    break;
                case "discountamount":// 折扣额
                    // 支持业务折扣
                    if (isSupportDiscount()) {
                        // Only when the application-level discount parameter allows it: the fixed
                        // discount amount is validated, then the row is recalculated with
                        // isCalDiscountRate set to TRUE.
                        changeDiscountAmount(e.getProperty().getName(), oldValue, newValue, rowIndex);
                        changeAmountField(rowIndex, Boolean.TRUE);
                    }
                    break;
                case "exchangerate":// 汇率
                    changeExChangeRate(newValue);
                    break;
                case "exchangetype":// 汇率类型
                    // 重新计算折本金额和折本金额及含税
                    Object exchangeRate = this.getModel().getValue("exchangerate");
                    // The exchange type changes how AmountHelper.getCurAmountByRate converts, so
                    // the current rate is reapplied to every row.
                    changeExChangeRate(exchangeRate);
                    break;
                case "isentrysumamt":
                    changeSumAmt((Boolean) newValue);
                    break;
                case "type":// 执行管控
                    excCtrlMustInput(newValue);
                    break;
                case "suitorg":// 管控组织
                    // Rejects an org already used on another suitentry row. Rows whose
                    // suitentrychangetype is "C" are ignored. count equals the 1-based number of
                    // the row being checked, so the message names the clashing row. Clearing the
                    // field fires this branch again with a null value, which does nothing.
                    if (newValue != null) {
                        DynamicObjectCollection suitEntrys = this.getModel().getEntryEntity("suitentry");
                        int count = 0;
                        for (int s = 0; s < suitEntrys.size(); s++) {
                            count++;
                            if (s != rowIndex) {
                                DynamicObject suitEntry = suitEntrys.get(s);
                                String suitentrychangetype = suitEntry.getString("suitentrychangetype");
                                if (suitentrychangetype != null && "C".equals(suitentrychangetype))
                                    continue;
                                DynamicObject suitOrg = suitEntry.getDynamicObject("suitorg");
                                DynamicObject newOrg = (DynamicObject) newValue;
                                if (suitOrg != null && newOrg != null && suitOrg.getPkValue().equals(newOrg.getPkValue())) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前输入的行与第%1$s行组织编码重复，请重新选择。", "MatContractTplPlugin_16", "scmc-conm-formplugin", new Object[0]), count));
                                    this.getModel().setValue("suitorg", null, rowIndex);
                                    return;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void setDiscountRateScale(Object newValue) {
        // Defaults to 4 decimal places when no settlement currency object is given. Otherwise it
        // uses the currency's priceprecision and sends it to the client as the "sc" editor
        // property of the discountrate column in billentry.
        int pricePrecision = 4;
        if (newValue instanceof DynamicObject) {
            DynamicObject settleCurrency = (DynamicObject) newValue;
            pricePrecision = settleCurrency.getInt("priceprecision");
        }
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("billentry", "setColEditorProp", "discountrate", "sc", pricePrecision);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Fills entrypurorg for added billentry rows only when a header org exists. The writes
        // happen between begin() and end(), so propertyChanged ignores them. Totals are recomputed
        // afterwards when isentrysumamt is on.
        if (rowDataEntities.length > 0 && "billentry".equals(entryName)) {
            IDataModel bill = this.getModel();
            DynamicObject org = (DynamicObject) bill.getValue("org");
            if (CommonUtils.isNull(org))
                return;
            this.begin();
            int[] selRows = new int[rowDataEntities.length];
            for (int i = 0; i < rowDataEntities.length; i++) {
                RowDataEntity rowDataEntity = rowDataEntities[i];
                bill.setValue("entrypurorg", org.getPkValue(), rowDataEntity.getRowIndex());
                selRows[i] = rowDataEntity.getRowIndex();
            }
            this.end();
            Boolean isOnList = (Boolean) this.getModel().getValue("isentrysumamt");
            if (isOnList)
                calcTotalAmount();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deleting billentry rows recomputes the header totals only when isentrysumamt is true.
        if ("billentry".equals(e.getEntryProp().getName()) && (Boolean) this.getModel().getValue("isentrysumamt"))
            calcTotalAmount();
    }

    private void changeSumAmt(Boolean isEntrySumAmt) {
        // Runs only when isentrysumamt becomes true. It sums the three row amounts over rows that
        // have a change type other than CANCEL; a row whose billentrychangetype is null is left
        // out of the sums.
        if (isEntrySumAmt == null || isEntrySumAmt.equals(Boolean.FALSE))
            return;
        DynamicObjectCollection entry = this.getModel().getEntryEntity("billentry");
        if (entry == null)
            return;
        BigDecimal totalTaxAmt = BigDecimal.ZERO;
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal totalAllAmt = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            if (row.getString("billentrychangetype") != null && !ChangeTypeEnum.CANCEL.getValue().equals(row.getString("billentrychangetype"))) {
                totalTaxAmt = totalTaxAmt.add(row.getBigDecimal("taxamount"));
                totalAmt = totalAmt.add(row.getBigDecimal("amount"));
                totalAllAmt = totalAllAmt.add(row.getBigDecimal("amountandtax"));
            }
        }
        // The tax and net totals are written while events are suppressed. totalallamount is
        // written after end(), so its own change event is not blocked by the "ppcvar" flag.
        this.begin();
        this.getModel().setValue("totaltaxamount", totalTaxAmt);
        this.getModel().setValue("totalamount", totalAmt);
        this.end();
        this.getModel().setValue("totalallamount", totalAllAmt);
    }

    /**
     * 赠品行根据单价设置折扣方式和折扣率
     *
     * @param rowIndex
     */
    private void changePriceForIsPresent(int rowIndex) {
        // Only gift rows are changed. The price that counts is priceandtax when the bill is
        // tax-inclusive and price otherwise.
        Boolean isPresent = (Boolean) this.getModel().getValue("ispresent", rowIndex);
        if (isPresent) {
            boolean isTax = (Boolean) this.getModel().getValue("istax");
            BigDecimal price = BigDecimal.ZERO;// 单价
            if (isTax) {// 含税
                price = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
            } else {// 不含税
                price = (BigDecimal) this.getModel().getValue("price", rowIndex);
            }
            // "stopChange" is set to "true" around the two writes so propertyChanged skips the
            // discountrate and discounttype branches for them, then reset to "false". Example: a
            // gift row priced 0 gets rate 0 and an empty discount type; priced 5 it gets rate 100
            // with DISRATE.
            this.getPageCache().put("stopChange", "true");

            if (price.compareTo(BigDecimal.ZERO) == 0) {// 如果单价为0，设置折扣方式为空，折扣率为0，
                this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            } else {// 否则，设置折扣方式为折扣率，折扣率为100
                this.getModel().setValue("discountrate", 100, rowIndex);
                this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
            }

            this.getPageCache().put("stopChange", "false");
        }
    }

    private void changeQty(BigDecimal qty, int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        if (unit != null)
            qty = PrecisionAccountHelper.dealWithprecision(this.getModel(), "unit", rowIndex, qty);
        // The quantity is first rounded to the unit's precision by PrecisionAccountHelper and
        // written back without triggering propertyChanged. This avoids re-entering the qty branch
        // that called this method.
        this.begin();
        model.setValue("qty", qty, rowIndex);
        this.end();
        this.getView().updateView("qty", rowIndex);
        // 计算基本数量
        // 基本计量单位
        DynamicObject baseUnit = null;
        // Converts the quantity from the row unit to the base unit for the master material. This
        // setValue is not suppressed, so the baseqty branch then updates the auxiliary quantity.
        if ((baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex)) != null) {
            BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv((DynamicObject) getMatPropValue(material, "masterid"), unit, qty, baseUnit);
            model.setValue("baseqty", baseQty, rowIndex);
        }
        // Amounts are recalculated last, after quantity and base quantity are settled.
        changeAmountField(rowIndex);
    }

    // 变更行变更类型
    @SuppressWarnings("unused")
    private void xChangeType(ChangeData changeData) {
        IDataModel model = this.getModel();
        // Called for billentrychangetype changes. It only recomputes header totals, and only when
        // isentrysumamt is true.
        Boolean isOnList = (Boolean) model.getValue("isentrysumamt");
        if (!isOnList)
            return;
        calcTotalAmount();
    }

    // 变更总金额
    @SuppressWarnings("unused")
    private void changeTotalAmount(ChangeData data) {
        // Shared by the taxamount, amount and amountandtax branches. Totals follow row edits only
        // while isentrysumamt is true.
        IDataModel model = this.getModel();
        Boolean isOnList = (Boolean) model.getValue("isentrysumamt");
        if (!isOnList)
            return;
        calcTotalAmount();
    }

    private void changeMaterial(DynamicObject material, int rowIndex) {
        IDataModel model = this.getModel();
        // A cleared material wipes every dependent row field inside begin()/end(), so none of
        // these writes reaches propertyChanged. Totals are recomputed from the emptied row when
        // summation is on.
        if (material == null) {
            this.begin();
            model.setValue("materialmasterid", null, rowIndex);
            model.setValue("materialname", null, rowIndex);
            model.setValue("materialversion", null, rowIndex);
            model.setValue("taxrateid", null, rowIndex);
            model.setValue("qty", null, rowIndex);
            model.setValue("price", null, rowIndex);
            model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            model.setValue("discountrate", null, rowIndex);
            model.setValue("discountamount", null, rowIndex);
            model.setValue("baseqty", null, rowIndex);
            model.setValue("baseunit", null, rowIndex);
            model.setValue("auxqty", null, rowIndex);
            model.setValue("auxunit", null, rowIndex);
            model.setValue("auxpty", null, rowIndex);
            model.setValue("curamount", null, rowIndex);// 折本金额
            model.setValue("curamountandtax", null, rowIndex);// 折本价税合计
            model.setValue("curtaxamount", null, rowIndex);// 折本税额
            model.setValue("taxamount", null, rowIndex);// 税额
            model.setValue("amount", null, rowIndex);// 金额

            model.setValue("amountandtax", null, rowIndex);
            model.setValue("priceandtax", null, rowIndex);
            model.setValue("entrycomment", null, rowIndex);
            Boolean isOnList = (Boolean) model.getValue("isentrysumamt");
            if (isOnList) {
                calcTotalAmount();
            }
            this.end();
        } else {
            this.begin();
            // The material version is always cleared, because a version belongs to the previous
            // material.
            model.setValue("materialversion", null, rowIndex);
            // 取物料主数据
            DynamicObject masterid = (DynamicObject) getMatPropValue(material, "masterid");
            // Master id, name, tax rate, base unit and auxiliary unit are copied from the master
            // material. The name is taken as its locale value.
            model.setValue("materialmasterid", masterid == null ? null : masterid.getPkValue(), rowIndex);
            // 取物料名称
            OrmLocaleValue materialName = (OrmLocaleValue) getMatPropValue(material, "name");
            model.setValue("materialname", materialName == null ? null : materialName.getLocaleValue(), rowIndex);
            // 取物料产品税率
            DynamicObject taxRate = (DynamicObject) getMatPropValue(material, "taxrate");
            if (taxRate != null) {
                model.setValue("taxrateid", taxRate.getPkValue(), rowIndex);
                // Loads the taxrate property from the bd_taxrate cache by id when the referenced
                // tax-rate object does not carry that property. The numeric rate can then be
                // copied to the row.
                if (taxRate != null && taxRate.getDynamicObjectType().getProperty("taxrate") == null) {
                    taxRate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate", new QFilter[] { new QFilter("id", "=", taxRate.getPkValue()) });
                }
                model.setValue("taxrate", taxRate.get("taxrate"), rowIndex);
            } else {
                model.setValue("taxrate", null, rowIndex);
                model.setValue("taxrateid", null, rowIndex);
            }
            // 取物料基本计量单位
            DynamicObject baseunit = (DynamicObject) getMatPropValue(material, "baseunit");
            model.setValue("baseunit", baseunit == null ? null : baseunit.getPkValue(), rowIndex);
            // 取物料辅助单位
            DynamicObject auxunit = (DynamicObject) getMatPropValue(material, "auxptyunit");
            model.setValue("auxunit", auxunit == null ? null : auxunit.getPkValue(), rowIndex);

            model.setValue("entrycomment", null, rowIndex);
            model.setValue("qty", null, rowIndex);
            model.setValue("baseqty", null, rowIndex);
            model.setValue("auxqty", null, rowIndex);
            model.setValue("price", null, rowIndex);
            model.setValue("priceandtax", null, rowIndex);

            // A new material resets the row to a non-gift line with no quantity, price or
            // discount, and clears all converted and row amounts.
            model.setValue("ispresent", Boolean.FALSE, rowIndex);
            model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            model.setValue("discountrate", null, rowIndex);
            model.setValue("discountamount", null, rowIndex);

            model.setValue("curamount", null, rowIndex);// 折本金额
            model.setValue("curamountandtax", null, rowIndex);// 折本价税合计
            model.setValue("curtaxamount", null, rowIndex);// 折本税额
            model.setValue("taxamount", null, rowIndex);
            model.setValue("amount", null, rowIndex);

            model.setValue("amountandtax", null, rowIndex);
            // calcTotalAmount runs before end(), so its header writes are also hidden from
            // propertyChanged.
            Boolean isOnList = (Boolean) model.getValue("isentrysumamt");
            if (isOnList) {
                calcTotalAmount();
            }
            this.end();
        }
    }

    /**
     * 获取物料属性值
     *
     * @return Object
     */
    private Object getMatPropValue(DynamicObject material, String key) {
        if (material == null)
            return null;
        // Handles two shapes of material object. A bd_material record is the master itself; any
        // other type is read through its masterid reference. Example: key "taxrate" on a
        // non-bd_material object reads "masterid.taxrate".
        String typeName = material.getDataEntityType().getName();
        if ("masterid".equals(key)) {
            return "bd_material".equals(typeName) ? material : material.get("masterid");
        }
        return "bd_material".equals(typeName) ? material.get(key) : material.get("masterid." + key);
    }

    private void changeTaxRateID(DynamicObject taxRate, int rowIndex) {
        IDataModel model = this.getModel();
        // Copies the numeric rate from the selected tax-rate record into the row's taxrate field,
        // or 0 when the selection is cleared.
        if (taxRate != null) {
            model.setValue("taxrate", taxRate.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", 0, rowIndex);
        }
    }

    private void changeExChangeRate(Object newValue) {
        // A null rate is treated as zero. The converted amounts are rounded to the "currency"
        // field's amtprecision, or to 10 places when that field is empty.
        BigDecimal exChangeRate = newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue;

        // 折本位数
        int currencyPrecision = 10;
        DynamicObject bill = this.getModel().getDataEntity(true);

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency != null)
            currencyPrecision = currency.getInt("amtprecision");
        boolean isTax = bill.getBoolean("istax");
        DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("billentry");

        BigDecimal curAmountAndTax = BigDecimal.ZERO;
        BigDecimal curAmount = BigDecimal.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;

        // Uses the exchange type to choose how AmountHelper applies the rate.
        String exchangetype = (String) this.getModel().getValue("exchangetype");
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject row = entryRows.get(i);

            BigDecimal amount = row.getBigDecimal("amount");// 金额
            BigDecimal taxAmount = row.getBigDecimal("taxamount");// 税额
            BigDecimal amountAndTax = row.getBigDecimal("amountandtax");// 价税合计

            // Tax is always converted directly. The second amount is derived instead of converted,
            // so curamount + curtaxamount equals curamountandtax exactly, even after rounding.
            curTaxAmount = AmountHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangetype);

            // Tax-inclusive bills convert amountandtax and subtract the converted tax.
            // Tax-exclusive bills convert amount and add the converted tax.
            if (isTax) {// 含税
                curAmountAndTax = AmountHelper.getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision, exchangetype);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = AmountHelper.getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangetype);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }

            // Values are written straight onto the row objects, which fires no property events.
            // The grid is refreshed once after the loop.
            row.set("curamount", curAmount);
            row.set("curtaxamount", curTaxAmount);
            row.set("curamountandtax", curAmountAndTax);
        }
        this.getView().updateView("billentry");
    }

    private void changeAmountField(int rowIndex) {
        // Convenience overload for ordinary recalculation, with isCalDiscountRate set to FALSE.
        // Only the discountamount branch passes TRUE.
        changeAmountField(rowIndex, Boolean.FALSE);
    }

    private void changeAmountField(int rowIndex, Boolean isCalDiscountRate) {
        IDataModel model = this.getModel();
        // 重新计算行金额
        AmountHelper.setAmount(model, rowIndex, isCalDiscountRate);
        // 更新价格
        this.getView().updateView("price", rowIndex);
        // AmountHelper.setAmount has already recalculated the row. These refreshes push price,
        // priceandtax, discountrate and discountamount back to the grid.
        this.getView().updateView("priceandtax", rowIndex);
        this.getView().updateView("discountrate", rowIndex);
        this.getView().updateView("discountamount", rowIndex);
    }

    private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Reads both discount fields from the model, so it works whether discounttype or
        // discountrate triggered the call. fieldName decides which of the two is restored on
        // rejection.
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);

        // With DISRATE and a rate present, the rate field is enabled and a value above 100 is
        // refused. Example: entering 120 restores the previous value and shows the range tip.
        if (discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // 折扣方式为折扣率
            view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
            double rate = discountRate.doubleValue();
            if (rate > 100) {
                model.setValue(fieldName, oldValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。", "MatContractTplPlugin_1", "scmc-conm-formplugin", new Object[0]));
                return;
            }
        } else if (discountRate != null && (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType))) {
            if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
            }
            double amount = discountRate.doubleValue();
            boolean isTax = (boolean) model.getValue("istax");
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                if (amount > priceAndTax.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。", "MatContractTplPlugin_2", "scmc-conm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣额”时，单位折扣(率)不能大于含税单价。", "MatContractTplPlugin_8", "scmc-conm-formplugin", new Object[0]));
                    }
                    return;
                }
            } else {
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                if (amount > price.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于单价。", "MatContractTplPlugin_3", "scmc-conm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣额”时，单位折扣(率)不能大于单价。", "MatContractTplPlugin_9", "scmc-conm-formplugin", new Object[0]));
                    }
                    return;
                }
            }
        } else {
            // Any other combination, such as no type or a null rate, clears the rate and disables
            // its cell. The caller still runs changeAmountField afterwards, even after a rejection
            // here.
            model.setValue("discountrate", null, rowIndex);
            view.setEnable(Boolean.FALSE, rowIndex, "discountrate");
        }
    }

    /**
     * 折扣额规则判断
     *
     * @param fieldName
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void changeDiscountAmount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        String discountType = (String) model.getValue("discounttype", rowIndex);
        // Only the fixed-discount type is checked. The entered amount is rounded half-up to the
        // settlement precision, which falls back to 10 places without a currency, before it is
        // compared.
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
            // 结算币
            DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
            int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
            // 如果折扣额大于按数量和单价算出的价税合计，提示错误
            BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountamount", rowIndex);
            discountAmount = discountAmount.setScale(settleAmtPrecision, 4);
            BigDecimal amountAndTax = BigDecimal.ZERO;
            boolean isTax = (boolean) this.getModel().getValue("istax");
            // The row total is qty × priceandtax on tax-inclusive bills. Otherwise it is qty ×
            // price × (1 + taxrate/100), with a null tax rate treated as 0. Example: qty 2, price
            // 50, rate 13 gives 113.00.
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
                if (qty != null && priceAndTax != null)
                    // 最多保留小数位结算金额精度位数
                    amountAndTax = (qty.multiply(priceAndTax)).setScale(settleAmtPrecision, 4);
            } else {
                BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
                if (qty != null && price != null) {
                    BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
                    if (taxRate == null) {
                        taxRate = BigDecimal.ZERO;
                    }
                    amountAndTax = ((qty.multiply(price)).multiply(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100")))))// 数量*单价*(1+税率)
                            .setScale(settleAmtPrecision, 4);// 最多保留小数位结算金额精度位数
                }
            }
            // A discount above the computed total is replaced with the old value. When qty or the
            // price is null, the total stays 0, so any positive discount is refused.
            if (discountAmount.compareTo(amountAndTax) > 0) {
                model.setValue(fieldName, oldValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。", "MatContractTplPlugin_10", "scmc-conm-formplugin", new Object[0]));
                return;
            }
        }
    }

    private boolean isCanChangeAmount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        // Runs before amounts are recalculated for price, priceandtax or taxrate changes. Only
        // rows with a unit or fixed discount and a non-null rate are checked.
        Object discountType = model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        if (discountRate != null && (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType))) {
            boolean isTax = (boolean) model.getValue("istax");

            // Gift rows are exempt. For other rows a price below the unit discount restores the
            // changed field and returns false, which stops propertyChanged.
            boolean ispresent = (boolean) model.getValue("ispresent", rowIndex);
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                if (!ispresent && priceAndTax.doubleValue() < discountRate.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，含税单价不能小于单位折扣(率)。", "MatContractTplPlugin_6", "scmc-conm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣额”时，含税单价不能小于单位折扣(率)。", "MatContractTplPlugin_11", "scmc-conm-formplugin", new Object[0]));
                    }
                    return false;
                }
            } else {
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                if (!ispresent && price.doubleValue() < discountRate.doubleValue()) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，单价不能小于单位折扣(率)。", "MatContractTplPlugin_7", "scmc-conm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣额”时，单价不能小于单位折扣(率)。", "MatContractTplPlugin_12", "scmc-conm-formplugin", new Object[0]));
                    }
                    return false;
                }
            }
        }
        return true;
    }

    private void changeSettleCur(DynamicObject oldSettleCur, DynamicObject newSettleCur) {
        // Row amounts are recalculated only when both currencies are set and their amount or price
        // precision differs. AmountHelper.getAmountPlan(view) runs in every case.
        if (oldSettleCur != null && newSettleCur != null) {
            if (oldSettleCur.getInt("amtprecision") != newSettleCur.getInt("amtprecision") ||

                    oldSettleCur.getInt("priceprecision") != newSettleCur.getInt("priceprecision")) {

                int entryRowCount = this.getModel().getEntryRowCount("billentry");
                for (int i = 0; i < entryRowCount; i++) {
                    changeAmountField(i);
                }
            }
        }

        AmountHelper.getAmountPlan(this.getView());
    }

    // 取消含税，重新计算折扣率是否大于单价
    private void changeIsNotTax(Object newValue) {
        // Acts only when the bill switches to tax-exclusive, because the discount must then fit
        // under the net price instead of priceandtax.
        boolean isTax = (boolean) newValue;
        if (isTax)
            return;

        IDataModel model = this.getModel();
        int rows = model.getEntryRowCount("billentry");

        if (rows > 0) {
            StringBuilder incorrectRowIndexs = new StringBuilder();
            for (int i = 0; i < rows; i++) {
                String discountType = (String) model.getValue("discounttype", i);
                BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", i);

                // Only UNITDIS and FIXEDDIS rows with a rate are checked. For an offending row,
                // UNITDIS rows lose their rate and FIXEDDIS rows lose their discount amount.
                if (discountRate == null || !(DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)))
                    continue;

                double amount = discountRate.doubleValue();
                BigDecimal price = (BigDecimal) model.getValue("price", i);

                if (amount > price.doubleValue()) {
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        model.setValue("discountrate", null, i);
                    } else {
                        model.setValue("discountamount", null, i);
                    }
                    // Collects 1-based row numbers separated by commas. The last comma is cut off
                    // for the message; for example rows 2 and 5 produce "2,5".
                    incorrectRowIndexs.append(i + 1).append(',');
                }
            }
            if (incorrectRowIndexs != null && incorrectRowIndexs.length() > 0) {
                String errorMsg = String.format(ResManager.loadKDString("物料明细行“%s”不符合规则，当前折扣方式下，单位折扣(率)不能大于单价，请重新录入。", "MatContractTplPlugin_4", "scmc-conm-formplugin", new Object[0]),
                        incorrectRowIndexs.substring(0, incorrectRowIndexs.length() - 1));
                this.getView().showTipNotification(errorMsg);
                return;
            }
        }
    }

    // 变更是否含税单重新设置各个金额字段
    private void changeIsTax(Object newValue) {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("billentry");
        // Recalculates every non-gift row after istax changes. Gift rows are skipped and keep
        // their values.
        for (int i = 0; i < entryRowCount; i++) {
            boolean isPresent = (boolean) model.getValue("ispresent", i);
            if (isPresent)
                continue;
            // 重新计算行金额
            changeAmountField(i);
        }
    }

    private void changeIsPresent(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        // A null value does nothing. Unchecking the gift flag resets the discount to none with
        // rate 0 and disables the rate cell; checking it recalculates the row.
        if (newValue == null)
            return;
        boolean isPresent = (boolean) newValue;
        if (!isPresent) {
            model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
            model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, "discountrate");
        } else {
            changeAmountField(rowIndex);
        }
    }

    private void calcTotalAmount() {
        IDataModel model = this.getModel();
        // AmountHelper returns a map from header field key to summed value, using
        // billentrychangetype to decide which rows count. Each entry is written with setValue, so
        // its change events are not suppressed unless a begin() is active.
        for (Map.Entry<String, BigDecimal> entry : AmountHelper.calcTotalAmount(model.getDataEntity(true), "billentrychangetype").entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 控制propertyChange事件
     */
    private void begin() {
        // Stores "false" under "ppcvar", which makes propertyChanged return immediately. It must
        // be paired with end(), or later user edits are ignored as well.
        this.getPageCache().put("ppcvar", "false");
    }

    /**
     * 控制propertyChange事件
     */
    private void end() {
        // Stores "true" under "ppcvar", which re-enables propertyChanged. A single flag is used,
        // so an end() inside another begin()/end() pair also ends the outer suppression.
        this.getPageCache().put("ppcvar", "true");
    }

    /**
     * 执行管控信息必填
     */
    private void excCtrlMustInput(Object newValue) {
        // newValue is the execution-control "type" object. Its excutecontrol value chooses which
        // of totalallamount, qty and price must be entered; a null type, or a value matching no
        // branch, leaves the current settings.
        if (newValue != null) {
            String contCtrl = ((DynamicObject) newValue).getString("excutecontrol");
            AmountEdit amountEdit = this.getControl("totalallamount");
            QtyEdit qtyEdit = this.getControl("qty");
            AmountEdit priceEdit = this.getControl("price");

            // Each branch sets all three flags, so switching from one control type to another
            // never leaves a stale required field. For example, AMOUNT_QTY requires totalallamount
            // and qty but not price.
            if (ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(true);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(false);
            }
            if (ExcuteControlEnum.QTY.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(true);
                priceEdit.setMustInput(false);
            }
            if (ExcuteControlEnum.PRICE.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(true);
            }
            if (ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(true);
                qtyEdit.setMustInput(true);
                priceEdit.setMustInput(false);
            }
            if (ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(true);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(true);
            }
            if (ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(true);
                qtyEdit.setMustInput(true);
                priceEdit.setMustInput(true);
            }
            if (ExcuteControlEnum.NOCONTROL.getValue().equals(contCtrl)) {
                amountEdit.setMustInput(false);
                qtyEdit.setMustInput(false);
                priceEdit.setMustInput(false);
            }
        }
    }

    // 支持业务折扣
    public static boolean isSupportDiscount() {
        // Looks up the application-level parameter record numbered "DISCOUNT001" from the cache on
        // every call.
        QFilter paramFilter = new QFilter("number", "=", "DISCOUNT001");
        DynamicObject discountParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam", new QFilter[] { paramFilter });
        // Returns false only when the record exists and its enable value is exactly "0". A missing
        // record or any other value allows discounts.
        if (discountParam == null || !"0".equals(discountParam.getString("enable"))) {// 参数不存在或未关闭时支持折扣
            return true;
        } else {
            return false;
        }
    }

}
