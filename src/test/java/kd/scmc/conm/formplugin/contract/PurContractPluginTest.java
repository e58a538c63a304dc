/*
 * Drives the purchase contract form through the host. Tests open a new bill, import a row, or edit
 * stored bills 201 and 202, and set values through the model so the form's change handlers run.
 * They then check derived fields, F7 lookup filters, toolbar guards and operations. The helpers
 * read values either raw or as primary keys. f7 turns a before-F7 event into either the list
 * filter text or "cancel" followed by the message logged last.
 */
package kd.scmc.conm.formplugin.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.scmc.conm.formplugin.TestData;

public class PurContractPluginTest {
    private static final String F = "conm_purcontract";
    /**
     * What f7 returns when a lookup is refused because no purchase org is set: the "cancel "
     * prefix plus the logged tip.
     */
    private static final String ORG = "cancel tip: 请选择采购组织。";
    /**
     * Reassigned by open, importRow and Host.edit; every helper acts on whichever form was opened
     * most recently.
     */
    private FormView view;

    @Before
    public void setUp() {
        TestData.load("purcontract");
    }

    /**
     * Opens a blank bill first and sets org afterwards, so the org change handling runs. Passing
     * null leaves org empty for the guard tests.
     */
    private void open(Long org) {
        view = Host.open(F, new HashMap<>());
        set("org", org);
    }

    private void set(String key, Object value) {
        view.getModel().setValue(key, value);
    }

    private Object val(String key) {
        return view.getModel().getValue(key);
    }

    /**
     * Returns the referenced object's primary key, or null for an empty field, so assertions
     * compare ids instead of whole objects.
     */
    private Object pk(String key) {
        Object v = val(key);
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    /**
     * Each value is followed by a bar, so three empty fields render as null|null|null|.
     */
    private String texts(String... keys) {
        StringBuilder s = new StringBuilder();
        for (String k : keys) {
            s.append(val(k)).append('|');
        }
        return s.toString();
    }

    /**
     * The event log must not be empty here, because index size - 1 is read directly.
     */
    private String last() {
        return view.events().get(view.events().size() - 1);
    }

    /**
     * Header fields pass row -1 and entry fields pass a row index. A cancelled event gives "cancel
     * " plus the tip just logged. Otherwise the filter of the list being shown is rendered as
     * text.
     */
    private String f7(String key, int row) {
        BeforeF7SelectEvent e = ((BasedataEdit) view.getControl(key)).fireBeforeF7Select(row);
        return e.isCancel() ? "cancel " + last() : ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().toString();
    }

    private void importRow(String json) {
        view = Host.importRow(F, JSON.parseObject(json));
    }

    @Test
    public void importedBillTakesSettlementTypeAndFirstParty() {
        // billcretype 2 with org and supplier given by number. contparties 91 is the same party
        // that contractPartyFillsFirstParty sets by hand.
        importRow("{'billcretype':'2','org':{'number':'PO1'},'supplier':{'number':'S1'},'contparties':{'id':91}}");
        // Settlement type 33 is the one supplier 61 brings in orderingSupplierFillsItsDependants.
        assertEquals(33L, pk("settletype"));
        assertEquals("甲方公司|李四|0755-1|", texts("party1st", "contactperson1st", "phone1st"));
    }

    @Test
    public void everyLookupNeedsThePurchaseOrg() {
        open(null);
        // The supplier and contract-party lookups are both refused with the same org tip while org
        // is empty.
        assertEquals(ORG, f7("supplier", -1));
        assertEquals(ORG, f7("contparties", -1));
    }

    @Test
    public void orderingSupplierLookupAddsVmiForType130() {
        open(1L);
        // Without a type, the ordering supplier list keeps only suppliers not on purchase hold
        // whose business functions include 1. Setting type 21 adds a condition that they be
        // VMI-enabled.
        assertEquals("filters [purchasehold = '0' AND (bizfunction like '%1%')]", f7("supplier", -1));
        set("type", 21L);
        assertEquals("filters [purchasehold = '0' AND (bizfunction like '%1%'), enablevmi = true]", f7("supplier", -1));
    }

    @Test
    public void dependentSupplierLookupsNeedTheOrderingSupplier() {
        open(1L);
        // The settlement supplier lookup is refused until an ordering supplier exists.
        assertEquals("cancel tip: 请选择订货供应商。", f7("invoicesupplier", -1));
        set("supplier", 61L);
        // With supplier 61 set, the supply, settlement and receiving lookups filter on functions
        // 4, 2 and 3. Only the supply lookup also requires status C, enable 1 and supplier status
        // ZCGYS.
        assertEquals("filters [status = 'C' AND (enable = '1') AND (bizfunction like '%4%') AND (supplier_status.number = 'ZCGYS')]",
                f7("providersupplier", -1));
        assertEquals("filters [bizfunction like '%2%']", f7("invoicesupplier", -1));
        assertEquals("filters [bizfunction like '%3%']", f7("receivesupplier", -1));
    }

    @Test
    public void supplyContactLookupListsValidLinkmen() {
        open(1L);
        assertEquals("cancel tip: 请选择供货供应商。", f7("providerlinkman", -1));
        set("providersupplier", 62L);
        // The contact list is limited to supplier 62 and to the ids 622 and 623.
        assertEquals("filters [] filter supplierid = 62 AND (id in [622, 623])", f7("providerlinkman", -1));
    }

    @Test
    public void supplyAddressPickAndTyping() {
        open(1L);
        set("providersupplier", 62L);
        ((Control) view.getControl("provideraddress")).fireClick();
        // Clicking the address field opens a list of supplier 62's addresses that are not flagged
        // invalid.
        assertEquals("filters [supplierid in '62', invalid = '0']",
                ((ListShowParameter) view.shownForms().get(0)).getListFilterParameter().toString());
        set("provideraddress", "南山区二号");
        set("provideraddressf7", 81L);
        // Picking address 81 replaces the typed text with that address's full text.
        assertEquals("深圳市南山区一号", val("provideraddress"));
        set("provideraddress", "南山区三号");
        // Typing a different address text clears the picked reference.
        assertNull(val("provideraddressf7"));
    }

    @Test
    public void partyOrgAndInvoiceTypeLookups() {
        open(1L);
        // The party and applicable-org lookups have no filter. The invoice business type lookup
        // keeps only entries whose mulbiz holds 141.
        assertEquals("filters []", f7("contparties", -1));
        view.getModel().createNewEntryRow("suitentry");
        assertEquals("filters []", f7("suitorg", 0));
        assertEquals("filters [mulbiz.fbasedataid.id = '141']", f7("invoicebiztype", -1));
    }

    @Test
    public void drawNeedsAnOrg() {
        open(null);
        Toolbar bar = view.getControl("tbmain");
        // fireItemClick reports false when the draw click is cancelled, and the org tip is logged.
        // Once org is set the same click goes through.
        assertFalse(bar.fireItemClick("bar_draw"));
        assertEquals("tip: 请选择采购组织。", last());
        set("org", 1L);
        assertTrue(bar.fireItemClick("bar_draw"));
    }

    @Test
    public void orderingSupplierFillsItsDependants() {
        open(1L);
        set("currency", 41L);
        set("supplier", 61L);
        // Supplier 61 sets the supply and settlement suppliers to 62 and the receiving supplier to
        // 61, so each dependant follows its own setting.
        assertEquals(Arrays.asList(62L, 62L, 61L), Arrays.asList(pk("providersupplier"), pk("invoicesupplier"), pk("receivesupplier")));
        assertEquals("供应商甲|张三|13800000000|", texts("party2nd", "contactperson2nd", "phone2nd"));
        // Settlement currency comes out as 42, not the bill currency 41 set just before, so here
        // it comes from the supplier.
        assertEquals(Arrays.asList(33L, 42L, 131L), Arrays.asList(pk("settletype"), pk("settlecurrency"), pk("invoicebiztype")));
    }

    @Test
    public void supplySupplierBringsDefaultContactAndAddress() {
        open(1L);
        set("providersupplier", 62L);
        // Supply supplier 62 brings contact 623 and that address text as defaults.
        assertEquals(623L, pk("providerlinkman"));
        assertEquals("深圳市南山区一号", val("provideraddress"));
    }

    @Test
    public void contractPartyFillsFirstParty() {
        open(1L);
        set("contparties", 91L);
        assertEquals("甲方公司|李四|0755-1|", texts("party1st", "contactperson1st", "phone1st"));
        set("contparties", null);
        // Clearing the party clears all three first-party fields.
        assertEquals("null|null|null|", texts("party1st", "contactperson1st", "phone1st"));
    }

    @Test
    public void materialBringsUnitAndSupplierTaxRate() {
        open(1L);
        set("supplier", 61L);
        view.getModel().createNewEntryRow("billentry");
        set("deliveraddress", "旧地址");
        set("material", 101L);
        // The unit comes from material 101, and the tax rate 51 comes from supplier 61 as the test
        // name says.
        assertEquals(Arrays.asList(121L, 51L), Arrays.asList(pk("unit"), pk("taxrateid")));
        // Changing the material also clears the delivery address typed into the row.
        assertNull(val("deliveraddress"));
    }

    @Test
    public void prepayNodeFollowsIsPrepay() {
        open(1L);
        set("type", 21L);
        view.getModel().createNewEntryRow("payentry");
        // With type 21, a new payment row starts with an empty prepay node. It holds A while
        // isprepay is true and is empty again once isprepay is switched off.
        assertEquals("", val("pretimepoint"));
        set("isprepay", true);
        assertEquals("A", val("pretimepoint"));
        set("isprepay", false);
        assertEquals("", val("pretimepoint"));
    }

    @Test
    public void ledgerButtonAndLedgerBill() {
        view = Host.edit(F, 201L);
        // Bill 201 has a downstream ledger, so the button is visible and the operation opens
        // er_contractbill 5001.
        assertEquals(Boolean.TRUE, view.isVisible("ledger"));
        view.invokeOperation("ledger");
        BillShowParameter shown = (BillShowParameter) view.shownForms().get(0);
        assertEquals("er_contractbill 5001", shown.getFormId() + " " + shown.getPkId());
    }

    @Test
    public void renewRefusedWhenARenewalExists() {
        view = Host.edit(F, 201L);
        // Renewal fails because bill 201 already has the renewal CG-002.
        assertFalse(view.invokeOperation("renew").isSuccess());
        assertTrue(view.events().contains("tip: 下游已有续签合同“CG-002”，无法再次续签。"));
    }

    @Test
    public void payByPerformanceConfirmsThenRunsAndRefreshes() {
        view = Host.edit(F, 201L);
        // The first call only asks for confirmation and reports failure. Answering yes then runs
        // the operation and afterwards a refresh.
        assertFalse(view.invokeOperation("payaccordsetting").isSuccess());
        assertTrue(view.events().contains("confirm [payaccordsetting]: CG-001单据“按履约支付”将由“否”更改为“是”，允许付款金额超过单据价税合计，是否继续？"));
        view.answer("payaccordsetting", true);
        int ran = view.events().indexOf("operation payaccordsetting: success");
        // The refresh must be logged after the successful run, which checks the order of the two
        // steps.
        assertTrue(ran > 0 && view.events().indexOf("operation refresh: success") > ran);
    }

    @Test
    public void refreshDropsUnsavedChangesSoPayByPerformanceAsks() {
        view = Host.edit(F, 201L);
        set("billno", "CG-001A");
        // Refresh discards the changed number, so the confirmation still names CG-001 instead of
        // refusing the operation as unsaved.
        view.invokeOperation("refresh");
        view.invokeOperation("payaccordsetting");
        assertTrue(view.events().contains("confirm [payaccordsetting]: CG-001单据“按履约支付”将由“否”更改为“是”，允许付款金额超过单据价税合计，是否继续？"));
    }

    @Test
    public void newBillSavedByItsOperationTakesPayByPerformance() {
        open(1L);
        set("billno", "CG-003");
        // A new bill saved through the save operation counts as saved, so the confirmation names
        // CG-003.
        view.invokeOperation("save");
        view.invokeOperation("payaccordsetting");
        assertTrue(view.events().contains("confirm [payaccordsetting]: CG-003单据“按履约支付”将由“否”更改为“是”，允许付款金额超过单据价税合计，是否继续？"));
    }

    @Test
    public void settlementFallsBackAndClearedSupplierKeepsIt() {
        open(1L);
        set("currency", 41L);
        set("supplier", 63L);
        // Supplier 63 gives settlement type 31, and settlement currency falls back to the bill
        // currency 41.
        assertEquals(Arrays.asList(31L, 41L), Arrays.asList(pk("settletype"), pk("settlecurrency")));
        set("supplier", null);
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(pk("providersupplier"), pk("invoicesupplier"), pk("receivesupplier")));
        assertEquals("null|null|null|", texts("party2nd", "contactperson2nd", "phone2nd"));
        // Clearing the supplier empties the three dependants and the second party but keeps the
        // settlement type and currency.
        assertEquals(Arrays.asList(31L, 41L), Arrays.asList(pk("settletype"), pk("settlecurrency")));
        // With the isdraw page-cache flag set, supplier 61 still sets settlement type 33. The
        // settlement currency stays 41 and the invoice type 132 chosen by hand is kept, unlike the
        // 42 and 131 that supplier 61 gives otherwise.
        view.getPageCache().put("isdraw", "true");
        set("invoicebiztype", 132L);
        set("supplier", 61L);
        assertEquals(Arrays.asList(33L, 41L, 132L), Arrays.asList(pk("settletype"), pk("settlecurrency"), pk("invoicebiztype")));
    }

    @Test
    public void importDefaultsOnlyForImportAndOnlyWhenEmpty() {
        open(1L);
        // A bill opened by hand gets no settlement type until a supplier is set.
        assertNull(pk("settletype"));
        importRow("{'billcretype':'2','org':{'number':'PO1'},'supplier':{'number':'S2'}}");
        // Importing supplier S2 fills settlement type 31 but no first party, because the row has
        // no contparties.
        assertEquals(31L, pk("settletype"));
        assertEquals("null|null|null|", texts("party1st", "contactperson1st", "phone1st"));
        importRow("{'billcretype':'2','org':{'number':'PO1'},'supplier':{'number':'S1'},'settletype':{'id':31}}");
        // When the imported row already names settlement type 31, the default 33 of S1 does not
        // replace it.
        assertEquals(31L, pk("settletype"));
    }

    @Test
    public void supplyContactSkipsInvalidAndTakesFirstValid() {
        open(1L);
        set("providersupplier", 64L);
        // Supplier 64 gets contact 642 as its first valid contact, and no default address.
        assertEquals(642L, pk("providerlinkman"));
        assertNull(val("provideraddress"));
        set("providersupplier", null);
        // Clearing the supply supplier also clears its contact.
        assertNull(pk("providerlinkman"));
    }

    @Test
    public void materialLookupFollowsContractTypeForFarmServiceVmiAndMissingType() {
        open(1L);
        view.getModel().createNewEntryRow("billentry");
        set("type", 22L);
        // Type 22 restricts materials to one service attribute plus farm products. Type 23 uses
        // another service attribute, type 21 requires VMI, and an empty type refuses the lookup.
        assertEquals("filters [masterid.serviceattribute.fbasedataid_id = 1194029878949760000, masterid.farmproducts = true]",
                f7("material", 0));
        set("type", 23L);
        assertEquals("filters [masterid.serviceattribute.fbasedataid_id = 1194030110357899264]", f7("material", 0));
        set("type", 21L);
        assertEquals("filters [masterid.enablevmi = true]", f7("material", 0));
        set("type", null);
        assertEquals("cancel tip: 请选择合同类型。", f7("material", 0));
    }

    @Test
    public void materialWithOwnTaxRateKeepsItAndClearedMaterialClearsUnit() {
        open(1L);
        set("supplier", 61L);
        view.getModel().createNewEntryRow("billentry");
        set("material", 102L);
        // Material 102 has its own tax rate 52, which takes priority over the supplier's rate.
        assertEquals(52L, pk("taxrateid"));
        set("material", 101L);
        set("material", null);
        // Setting material 101 and then null shows that clearing the material also clears the
        // unit.
        assertNull(pk("unit"));
    }

    @Test
    public void noLedgerNoRenewalAndUnsavedPayByPerformance() {
        view = Host.edit(F, 202L);
        // Bill 202 has no ledger, so the button is hidden and the operation only logs a tip.
        assertEquals(Boolean.FALSE, view.isVisible("ledger"));
        view.invokeOperation("ledger");
        assertTrue(view.events().contains("tip: 下游无合同台账单据。"));
        assertTrue(view.invokeOperation("renew").isSuccess());
        view.invokeOperation("payaccordsetting");
        // Bill 202 already pays by performance, so the confirmation proposes switching it off.
        // Answering no leaves the operation unrun.
        assertTrue(view.events().contains("confirm [payaccordsetting]: CG-002单据“按履约支付”将由“是”更改为“否”，严格控制付款金额不允许超过单据价税合计，是否继续？"));
        view.answer("payaccordsetting", false);
        assertFalse(view.events().contains("operation payaccordsetting: success"));
        set("billno", "CG-002A");
        view.invokeOperation("payaccordsetting");
        // After the bill number is edited, the operation is cancelled with a save-or-refresh tip
        // instead of asking.
        assertEquals("operation payaccordsetting: cancelled", last());
        assertTrue(view.events().contains("tip: 请保存或刷新单据。"));
        open(1L);
        // An unsaved new bill is refused in the same way.
        assertFalse(view.invokeOperation("payaccordsetting").isSuccess());
        assertTrue(view.events().contains("tip: 请保存或刷新单据。"));
    }
}
