/*
 * Drives the sales contract form through the host. Tests open a new bill, import a row, or edit
 * stored bills 301 and 302, and set values through the model so the change handlers run. They then
 * check filled fields, F7 filters, the product-configuration flow, and the match, renew and
 * pre-invoicing operations. f7 fires against row 0 of an entry when one is named. op can pass a
 * pre-invoicing mode through the operation options.
 */
package kd.scmc.conm.formplugin.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.scmc.conm.formplugin.TestData;

public class SalContractPluginTest {
    private static final String F = "conm_salcontract";
    /**
     * The org tip logged whenever something needs a sales org. f7 results prefix it with "cancel
     * ".
     */
    private static final String ORG = "tip: 请选择销售组织。";
    private FormView view;

    @Before
    public void setUp() {
        TestData.load("salcontract");
    }

    /**
     * Org is set after the blank bill opens so its change handling runs. null leaves it empty for
     * the guard tests.
     */
    private void open(Long org) {
        view = Host.open(F, new HashMap<>());
        set("org", org);
    }

    private void set(String key, Object value) {
        view.getModel().setValue(key, value);
    }

    private Object pk(String key) {
        Object v = view.getModel().getValue(key);
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    private Object val(String key) {
        return view.getModel().getValue(key);
    }

    /** The filters of an F7 (as the runner's f7 does), or "cancel" and the last message. */
    private String f7(String key, String entry) {
        if (entry != null) {
            // Entry fields act on the current row, so row 0 is made current before the event is
            // fired for row 0.
            view.getModel().setEntryCurrentRowIndex(entry, 0);
        }
        BeforeF7SelectEvent e = ((BasedataEdit) view.getControl(key)).fireBeforeF7Select(entry == null ? -1 : 0);
        return e.isCancel() ? "cancel " + last() : ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().toString();
    }

    private String last() {
        return view.events().get(view.events().size() - 1);
    }

    /**
     * The form opened most recently; callers check first that one was opened.
     */
    private FormShowParameter shown() {
        return view.shownForms().get(view.shownForms().size() - 1);
    }

    private boolean item(String bar, String key) {
        return ((Toolbar) view.getControl(bar)).fireItemClick(key);
    }

    /**
     * The mode, such as onlytax or allamount, travels as PreOriginalParam. A null mode sends
     * options without it.
     */
    private void op(String key, String mode) {
        OperateOption o = OperateOption.create();
        if (mode != null) {
            o.setVariableValue("PreOriginalParam", mode);
        }
        view.invokeOperation(key, o);
    }

    /**
     * Always writes the material to row 0, so it is meant for the first row added. A null material
     * leaves that row without one.
     */
    private void row(Long material) {
        view.getModel().createNewEntryRow("billentry");
        view.getModel().setValue("material", material, 0);
    }

    @Test
    public void importedBillTakesSettleTypeOfCustomerAndSecondParty() {
        // Org and customer are given by number. contparties 132 is the party that
        // contractPartyFillsAndClearsSecondParty sets by hand.
        view = Host.importRow(F, JSON.parseObject("{\"billcretype\":\"2\",\"org\":{\"number\":\"S01\",\"importprop\":\"number\"},\"customer\":{\"number\":\"C100\",\"importprop\":\"number\"},"
                + "\"contparties\":{\"id\":132}}"));
        // Settlement type 21 matches what customer 100 brings when set by hand.
        assertEquals(21L, pk("settletype"));
        assertEquals("合同主体乙 钱七 010-3", val("party2nd") + " " + val("contactperson2nd") + " " + val("phone2nd"));
    }

    @Test
    public void everyF7NeedsTheSalesOrg() {
        open(null);
        // Every header lookup in the list, and the material lookup in the entry, is refused with
        // the same org tip while org is empty.
        for (String key : new String[] {"customer", "contparties", "linkman", "receiveaddressf7"}) {
            assertEquals("cancel " + ORG, f7(key, null));
        }
        assertEquals("cancel " + ORG, f7("material", "billentry"));
        view.getModel().createNewEntryRow("suitentry");
        set("org", 1L);
        // The applicable-org lookup has no filter once org is set.
        assertEquals("filters []", f7("suitorg", "suitentry"));
    }

    @Test
    public void receiptSettleOrgF7OffersCompaniesOfOrgAndInventoryOrg() {
        open(1L);
        row(null);
        view.getModel().setValue("entryinvorg", 2L, 0);
        view.getModel().createNewEntryRow("payentry");
        // With sales org 1 and row inventory org 2, the receipt settlement org list holds ids 1
        // and 3.
        assertEquals("filters [] filter id in [1, 3]", f7("recentrysettleorg", "payentry"));
        // The lookup leaves 3 in the page cache under the key 2falsetrue.
        assertEquals("3", view.getPageCache().get("2falsetrue"));
    }

    @Test
    public void customerF7Filters() {
        open(1L);
        // Ordering customers must not be blocked for orders and must have function 1. The
        // settlement lookup is refused until a customer exists.
        assertEquals("filters [blockedorder = '0' AND (bizfunction like '%1%')]", f7("customer", null));
        assertEquals("cancel tip: 请选择订货客户。", f7("settlecustomer", null));
        set("customer", 100L);
        // Receiving, settlement and paying customers filter on functions 4, 2 and 3. Only the
        // receiving lookup also requires status C, enable 1 and customer status ZSKH.
        assertEquals("filters [status = 'C' AND (enable = '1') AND (bizfunction like '%4%') AND (customerstatus.number = 'ZSKH')]",
                f7("reccustomer", null));
        assertEquals("filters [bizfunction like '%2%']", f7("settlecustomer", null));
        assertEquals("filters [bizfunction like '%3%']", f7("payingcustomer", null));
    }

    @Test
    public void receivingContactF7OffersValidContactsOfReceivingCustomer() {
        open(1L);
        assertEquals("cancel tip: 请选择收货客户。", f7("reclinkman", null));
        set("reccustomer", 101L);
        // Before a receiving customer is set, the lookup is refused. With customer 101 it is
        // limited to that customer and contact id 112.
        assertEquals("filters [] filter customerid = 101 AND (id in [112])", f7("reclinkman", null));
    }

    @Test
    public void receivingAddressClickPickAndTyping() {
        open(1L);
        set("reccustomer", 101L);
        ((kd.bos.form.control.Control) view.getControl("receiveaddress")).fireClick();
        // Clicking the address field opens bd_address, filtered to customer 101's addresses that
        // are not invalid.
        assertEquals("bd_address filters [customerid in '101', invalid = '0']",
                ((ListShowParameter) shown()).getBillFormId() + " " + ((ListShowParameter) shown()).getListFilterParameter());
        set("receiveaddressf7", 123L);
        assertEquals("上海市徐汇路3号", val("receiveaddress"));
        set("receiveaddress", "浦西路2号");
        // Picking address 123 writes its text. Typing other text then clears the picked reference.
        assertNull(val("receiveaddressf7"));
    }

    @Test
    public void materialF7ByContractType() {
        open(1L);
        row(null);
        // Without a type the material lookup is refused. Type 152 adds no filter, and type 151
        // filters on a service attribute.
        assertEquals("cancel tip: 请选择合同类型。", f7("material", "billentry"));
        set("type", 152L);
        assertEquals("filters []", f7("material", "billentry"));
        set("type", 151L);
        assertEquals("filters [masterid.serviceattribute.fbasedataid_id = 1194029708862343168]", f7("material", "billentry"));
    }

    @Test
    public void configuredCodeF7ByRowMaterial() {
        open(1L);
        row(null);
        assertEquals("filters []", f7("configuredcode", "billentry"));
        view.getModel().setValue("material", 191L, 0);
        // The filter uses 181, not the row's material id 191.
        assertEquals("filters [material = 181]", f7("configuredcode", "billentry"));
    }

    @Test
    public void drawNeedsTheSalesOrg() {
        open(null);
        // The draw click is cancelled and tipped while org is empty, and goes through once org 1
        // is set.
        assertFalse(item("tbmain", "bar_draw"));
        assertEquals("tip: 请选择销售组织。", last());
        set("org", 1L);
        assertTrue(item("tbmain", "bar_draw"));
    }

    @Test
    public void orderingCustomerFillsRelatedFields() {
        open(1L);
        set("customer", 100L);
        // Customer 100 fills receiving customer 101, contact 112, paying customer 102, settlement
        // customer 103, settlement type 21 and settlement currency 31.
        assertEquals("101 112 102 103 21 31", pk("reccustomer") + " " + pk("reclinkman") + " " + pk("payingcustomer") + " "
                + pk("settlecustomer") + " " + pk("settletype") + " " + pk("settlecurrency"));
        // The first party and the receiving address also come from customer 100 and its receiving
        // side.
        assertEquals("华东客户 张三 021-1 上海市浦东路1号", val("party1st") + " " + val("contactperson1st") + " " + val("phone1st")
                + " " + val("receiveaddress"));
    }

    @Test
    public void receivingCustomerFillsAndClearsContactAndAddress() {
        open(1L);
        set("reccustomer", 101L);
        // Receiving customer 101 brings contact 112 and an address. Clearing the customer clears
        // both.
        assertEquals("112 上海市浦东路1号", pk("reclinkman") + " " + val("receiveaddress"));
        set("reccustomer", null);
        assertEquals("null null", pk("reclinkman") + " " + val("receiveaddress"));
    }

    @Test
    public void contractPartyFillsAndClearsSecondParty() {
        open(1L);
        set("contparties", 132L);
        // Party 132 fills the second party. Clearing it sets all three fields back to null.
        assertEquals("合同主体乙 钱七 010-3", val("party2nd") + " " + val("contactperson2nd") + " " + val("phone2nd"));
        set("contparties", null);
        assertEquals("nullnullnull", val("party2nd") + "" + val("contactperson2nd") + val("phone2nd"));
    }

    @Test
    public void materialChangeRefillsRow() {
        open(1L);
        set("customer", 100L);
        row(191L);
        view.getModel().setValue("configuredcode", 201L, 0);
        assertEquals("161 171 41", pk("unit") + " " + pk("productline") + " " + pk("taxrateid"));
        view.getModel().setValue("material", 192L, 0);
        // Changing the material to 192 clears the configured code, product line and unit set for
        // 191.
        assertNull(pk("configuredcode"));
        assertNull(pk("productline"));
        assertNull(pk("unit"));
    }

    @Test
    public void selectConfigurationOpensFormAndWritesReturnedCode() {
        open(1L);
        row(191L);
        view.getModel().setValue("entryinvorg", 2L, 0);
        ((EntryGrid) view.getControl("billentry")).focus(0, null);
        assertTrue(item("tbmainentry", "selconfig"));
        Map<String, Object> p = shown().getCustomParams();
        // The configuration form receives the row's inventory org 2, the value 181, configcode 0
        // and issale 2. It closes back with action id selconfig.
        assertEquals("pdm_productconfig selconfig 2 181 0 2", shown().getFormId() + " " + shown().getCloseCallBack().getActionId()
                + " " + p.get("org") + " " + p.get("material") + " " + p.get("configcode") + " " + p.get("issale"));
        HashMap<String, Long> back = new HashMap<>();
        back.put("configCodeBack", 201L);
        // Closing with configCodeBack 201 writes that code into the row.
        view.childClosed("selconfig", back);
        assertEquals(201L, pk("configuredcode"));
    }

    @Test
    public void renewRefusedWhenARenewalExists() {
        view = Host.edit(F, 301L);
        // Bill 301 already has renewal SC-002, so renewing it fails. Bill 302 renews.
        assertFalse(view.invokeOperation("renew").isSuccess());
        assertTrue(view.events().contains("tip: 下游已有续签合同“SC-002”，无法再次续签。"));
        view = Host.edit(F, 302L);
        assertTrue(view.invokeOperation("renew").isSuccess());
    }

    @Test
    public void matchAmountOpensMatchForm() {
        view = Host.edit(F, 301L);
        op("matchamount", null);
        // The match form receives the bill's number, customer, currency, receipt settlement org
        // and business date as display values under these keys.
        assertEquals("conm_recmatch {wftypenumber=HXLB_HTYSKPP_Recplanentry, billno=SC-001, customer=付款客户, settlecurrency=人民币, "
                + "recentrysettleorg=销售公司, biztime=2024-03-05}", shown().getFormId() + " " + shown().getCustomParams());
    }

    @Test
    public void matchAmountWithoutReceiptPlanRowsTips() {
        open(1L);
        op("matchamount", null);
        // A blank bill has no receipt plan rows with a settlement org, so the operation is
        // cancelled with that tip.
        assertEquals("operation matchamount: cancelled", last());
        assertTrue(view.events().contains("tip: 请先维护收款计划分录行的结算组织，再匹配预收款。"));
    }

    @Test
    public void matchRecordOpensRecordList() {
        view = Host.edit(F, 301L);
        op("matchrecord", null);
        // The record list is opened on conm_scmatch with the bill number as a parameter.
        assertEquals("conm_scmatch SC-001", ((ListShowParameter) shown()).getBillFormId() + " " + shown().getCustomParam("billno"));
    }

    @Test
    public void preInvoicingThroughServiceAndByPush() {
        view = Host.edit(F, 301L);
        op("preinvoicing", "onlytax");
        // The onlytax mode opens an original bill whose srcbillid is 301.
        DynamicObject orig = Store.get().loadRef("sim_original_bill", ((BillShowParameter) shown()).getPkId());
        assertEquals("sim_original_bill 301", shown().getFormId() + " " + orig.get("srcbillid"));
        op("preinvoicing", "allamount");
        DynamicObject ar = Store.get().loadRef("ar_finarbill", ((BillShowParameter) shown()).getPkId());
        // The allamount mode pushes to a receivable that points back to 301 and carries 2 entry
        // rows.
        assertEquals("ar_finarbill 301 2", shown().getFormId() + " " + ar.get("sourcebillid") + " " + ar.getDynamicObjectCollection("entry").size());
    }

    @Test
    public void selectConfigurationGuards() {
        open(1L);
        // With no row focused the action is refused. Each later step fixes one condition and meets
        // the next tip.
        assertFalse(item("tbmainentry", "selconfig"));
        assertEquals("tip: 请选择一条物料分录，再进行选配。", last());
        row(null);
        ((EntryGrid) view.getControl("billentry")).focus(0, null);
        assertFalse(item("tbmainentry", "selconfig"));
        assertEquals("tip: 请先维护物料，再进行选配。", last());
        view.getModel().setValue("material", 192L, 0);
        assertFalse(item("tbmainentry", "selconfig"));
        // Material 192 is not a configured part, so it is refused with its own tip.
        assertEquals("tip: 请选择配置属性为“配置件”的物料，再进行选配。", last());
        ((EntryGrid) view.getControl("billentry")).focus(0, null, 1);
        // Focusing with a third argument brings back the one-row tip.
        assertFalse(item("tbmainentry", "selconfig"));
        assertEquals("tip: 请选择一条物料分录，再进行选配。", last());
        // No guard case opens a form.
        assertTrue(view.shownForms().isEmpty());
    }

    @Test
    public void customerFallbacksAndClearing() {
        open(1L);
        set("currency", 32L);
        set("customer", 100L);
        set("customer", 104L);
        // Customer 104 replaces 100. Settlement type 22 comes from it, settlement currency falls
        // back to bill currency 32, and the three dependent customers are cleared.
        assertEquals("22 32 null null null", pk("settletype") + " " + pk("settlecurrency") + " " + pk("reccustomer") + " "
                + pk("payingcustomer") + " " + pk("settlecustomer"));
        set("customer", null);
        // Clearing the customer writes that text to the first party and keeps the settlement type
        // and currency.
        assertEquals("散户 22 32", val("party1st") + " " + pk("settletype") + " " + pk("settlecurrency"));
    }

    @Test
    public void operationErrorPaths() {
        view = Host.edit(F, 302L);
        op("matchamount", null);
        // Bill 302 has no receipt plan row with a settlement org, so match amount only tips.
        assertTrue(view.events().contains("tip: 请先维护收款计划分录行的结算组织，再匹配预收款。"));
        op("preinvoicing", "allamount");
        // The allamount push from bill 302 fails, and its reason is passed through in the tip.
        assertEquals("tip: 销售合同下推财务应收单失败，失败原因：请选择要下推的分录行。", last());
        op("preinvoicing", null);
        // Deleting the stored bill makes the next onlytax run report the source bill as not found.
        Store.get().delete(F, 302L);
        op("preinvoicing", "onlytax");
        assertEquals("tip: source bill conm_salcontract 302 not found", last());
        // None of the failed runs opens a form.
        assertTrue(view.shownForms().isEmpty());
    }
}
