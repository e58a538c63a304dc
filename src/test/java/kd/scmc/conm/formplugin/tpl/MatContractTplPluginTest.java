/*
 * Drives the purchase contract form through the host's in-memory view and model, and checks how
 * the plug-in reacts to edits: material defaults, F7 filters, quantity rounding and unit
 * conversion, price, tax and discount arithmetic, entry totals, must-input flags, duplicate scope
 * orgs, the total discount dialog and batch fill. Every test starts from the two-row bill that
 * open() builds. Edits go through the model, so the plug-in's change handlers run. Results are
 * read back field by field through is(). Tips, client calls and operation outcomes are matched as
 * strings in the view's event log through saw().
 */
package kd.scmc.conm.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormModel;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.scmc.conm.formplugin.TestData;

/** Two rows, with tax, CNY: 3 box x 11.3 (13%) = 33.9 and 1.234 kg x 7.77 (6%) = 9.59. */
public class MatContractTplPluginTest {
    /**
     * Set again by every open(), so no test sees another test's bill; a test may replace v with
     * another view, while m stays the model of the first bill.
     */
    private FormView v;
    private FormModel m;

    @Before
    public void open() {
        // Header values go in before any row exists. New rows take their purchase org from org 100
        // (P01, as newRowTakesTheBillOrg shows), and istax and isentrysumamt decide how row
        // amounts and header totals are worked out.
        TestData.load("matlines");
        v = Host.open("conm_purcontract", new HashMap<>());
        m = v.getModel();
        m.setValue("org", 100L);
        m.setValue("settlecurrency", 1L);
        m.setValue("istax", true);
        m.setValue("isentrysumamt", true);
        m.createNewEntryRow("billentry");
        m.createNewEntryRow("billentry");
        set("material", 41L, 0, "qty", "3", 0, "priceandtax", "11.3", 0);
        set("material", 42L, 1, "qty", "1.234", 1, "priceandtax", "7.77", 1);
    }

    /**
     * Reads the arguments as key, value, row triples and sets them in the given order. Order
     * matters because each set runs the plug-in's handlers; for example, a discount type goes in
     * before its rate. The row must be an Integer, and a count not divisible by three runs past
     * the end of the array.
     */
    private void set(Object... a) {
        for (int i = 0; i < a.length; i += 3) {
            m.setValue((String) a[i], a[i + 1], (Integer) a[i + 2]);
        }
    }

    /**
     * A negative row reads a header field and any other row reads an entry field; the value passes
     * through Host.plain before the asserts compare it with literals.
     */
    private Object p(String key, int row) {
        return Host.plain(row < 0 ? m.getValue(key) : m.getValue(key, row));
    }

    /** Fields and rows given as "key row value" triples (row -1: header). */
    private void is(Object... a) {
        for (int i = 0; i < a.length; i += 3) {
            // The message key#row names the failing field when one of several checks in a call
            // fails.
            assertEquals(a[i] + "#" + a[i + 1], a[i + 2], p((String) a[i], (Integer) a[i + 1]));
        }
    }

    /**
     * The event log is not cleared within a test, so a match may come from any earlier step.
     */
    private boolean saw(String event) {
        return v.events().contains(event);
    }

    private BeforeF7SelectEvent f7(String key, int row) {
        // The current row is set first so the F7 handler works on the row under test; the returned
        // event carries the list parameter and the cancel flag.
        m.setEntryCurrentRowIndex("billentry", row);
        return ((BasedataEdit) v.getControl(key)).fireBeforeF7Select(row);
    }

    private void batchFill(String field) {
        // Row 0 is the source: its cell for the field is focused before the toolbar's batch fill
        // item is clicked.
        m.setEntryCurrentRowIndex("billentry", 0);
        ((EntryGrid) v.getControl("billentry")).focus(0, field);
        ((Toolbar) v.getControl("tbmainentry")).fireItemClick("batchfillentry");
    }

    @Test
    public void materialSetsTheRowDefaultsAndResetsTheRest() {
        // Row 0 is 3 × 11.3 = 33.9. Swapping in material 42 gives the 6% rate, base unit 23 and no
        // aux unit, and zeroes the price, so the header total falls to row 1's 9.59. Clearing the
        // material empties the fields derived from it.
        is("materialmasterid", 0, "M01", "materialname", 0, "螺栓", "taxrateid", 0, 11L, "taxrate", 0, "13",
                "baseunit", 0, 21L, "auxunit", 0, 22L, "amountandtax", 0, "33.9");
        m.setValue("material", 42L, 0);
        is("materialmasterid", 0, "M02", "taxrate", 0, "6", "baseunit", 0, 23L, "auxunit", 0, null,
                "priceandtax", 0, "0", "amountandtax", 0, "0", "totalallamount", -1, "9.59");
        m.setValue("material", null, 0);
        is("materialmasterid", 0, null, "taxrateid", 0, null, "baseunit", 0, null);
    }

    @Test
    public void f7FiltersNeedAMaterialAndTheBillDate() {
        // Units offered are the material's base and aux units, 21 and 22; the version F7 gets 31
        // both as its material custom param and as its filter.
        assertEquals(Arrays.asList(21L, 22L), TestData.ids("bd_measureunits",
                Arrays.asList(((ListShowParameter) f7("unit", 0).getFormShowParameter()).getListFilterParameter().getFilter())));
        ListShowParameter version = (ListShowParameter) f7("materialversion", 0).getFormShowParameter();
        assertEquals(31L, version.getCustomParams().get("material"));
        assertEquals("material = 31", version.getListFilterParameter().getFilter().toString());
        // Tax rates follow the bill date: the earlier date offers 11 and 12, the later one only
        // 11.
        m.setValue("biztime", "2020-06-01");
        ListShowParameter rates = (ListShowParameter) f7("taxrateid", 0).getFormShowParameter();
        assertEquals(Arrays.asList(11L, 12L), TestData.ids("bd_taxrate", rates.getListFilterParameter().getQFilters()));
        m.setValue("biztime", "2021-06-01");
        rates = (ListShowParameter) f7("taxrateid", 0).getFormShowParameter();
        assertEquals(Arrays.asList(11L), TestData.ids("bd_taxrate", rates.getListFilterParameter().getQFilters()));
        // With row 1's material cleared, both the unit F7 and the version F7 are cancelled, and a
        // tip asks for a material.
        m.setValue("material", null, 1);
        assertTrue(f7("unit", 1).isCancel());
        assertTrue(f7("materialversion", 1).isCancel());
        assertTrue(saw("tip: 请选择物料信息。"));
    }

    @Test
    public void quantitiesFollowUnitPrecisionAndConversion() {
        is("baseqty", 0, "36", "auxqty", 0, "3");
        // Row 0 converts at 12 base units per box (3 → 36), and aux equals qty. Entering 2.345
        // rounds it to 2.35, and base becomes 2.35 × 12 = 28.2 → 28. Aux is taken back from base,
        // 28 / 12 → 2.33, and the amount is 2.35 × 11.3 = 26.555 → 26.56.
        m.setValue("qty", "2.345", 0);
        is("qty", 0, "2.35", "baseqty", 0, "28", "auxqty", 0, "2.33", "amountandtax", 0, "26.56");
        // Setting aux to 1.5 gives base 18, qty 1.5 and amount 16.95. Setting base to 30 moves
        // only aux, 30 / 12 = 2.5, and leaves qty at 1.5.
        m.setValue("auxqty", "1.5", 0);
        is("baseqty", 0, "18", "qty", 0, "1.5", "amountandtax", 0, "16.95");
        m.setValue("baseqty", "30", 0);
        is("auxqty", 0, "2.5", "qty", 0, "1.5");
        // With the base unit 21 as the unit, qty 1.5 becomes 2 and base equals qty.
        m.setValue("unit", 21L, 0);
        is("qty", 0, "2", "baseqty", 0, "2");
        // Row 1's kg quantity keeps three decimals and is cut to 3.456, not rounded to 3.457.
        m.setValue("qty", "3.4567", 1);
        is("qty", 1, "3.456", "baseqty", 1, "3.456");
    }

    @Test
    public void unitWithoutConversionRoundsUpAndGivesNoBaseQty() {
        // Unit 24 has no conversion: 3.01 goes up to 3.1, base stays 0, and the amount is 3.1 ×
        // 11.3 = 35.03.
        m.setValue("unit", 24L, 0);
        m.setValue("qty", "3.01", 0);
        is("qty", 0, "3.1", "baseqty", 0, "0", "amountandtax", 0, "35.03");
    }

    @Test
    public void priceAndTaxRateGiveTheAmountsAndAPriceBelowTheDiscountIsRefused() {
        // Row amounts come from the price with tax. Row 0: 11.3 / 1.13 = 10, and 33.9 − 30 = 3.9
        // tax. Row 1: 9.59 / 1.06 → 9.05, with 0.54 tax.
        is("price", 0, "10", "taxamount", 0, "3.9", "amount", 0, "30", "taxamount", 1, "0.54", "amount", 1, "9.05");
        // Rate 12 (6%) gives a price of 11.3 / 1.06 kept to ten decimals, an amount of 33.9 / 1.06
        // → 31.98 and 1.92 tax.
        m.setValue("taxrateid", 12L, 0);
        is("taxrate", 0, "6", "price", 0, "10.6603773585", "taxamount", 0, "1.92", "amount", 0, "31.98");
        set("discounttype", "B", 0, "discountrate", "5", 0);
        // Type B takes 5 off each unit: (11.3 − 5) × 3 = 18.9. A price with tax of 4, below that
        // 5, is refused and 11.3 comes back.
        is("amountandtax", 0, "18.9");
        m.setValue("priceandtax", "4", 0);
        assertTrue(saw("tip: 折扣方式为“单位折扣额”时，含税单价不能小于单位折扣(率)。"));
        is("priceandtax", 0, "11.3", "amountandtax", 0, "18.9");
    }

    @Test
    public void discountTypeAndRateAreChecked() {
        set("discounttype", "A", 0, "discountrate", "120", 0);
        // For type A, a rate of 120 is outside 0 to 100, so a tip is shown and the rate is reset
        // to 0.
        assertTrue(saw("tip: 折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。"));
        is("discountrate", 0, "0");
        // 12.5% of 33.9 = 4.2375 → 4.24, leaving 29.66.
        m.setValue("discountrate", "12.5", 0);
        is("discountamount", 0, "4.24", "amountandtax", 0, "29.66");
        // Switching to type C while the rate of 12.5 is above the 11.3 price with tax is refused,
        // and type A stays.
        m.setValue("discounttype", "C", 0);
        assertTrue(saw("tip: 折扣方式为“折扣额”时，单位折扣(率)不能大于含税单价。"));
        is("discounttype", 0, "A");
        set("discountrate", "2", 0, "discounttype", "C", 0);
        // Under type C, a rate of 2 per unit gives 2 × 3 = 6 off and 27.9. An amount of 999
        // exceeds 3 × 11.3 and is refused. An amount of 8.88 gives back 8.88 / 3 = 2.96 per unit
        // and 25.02.
        is("discountamount", 0, "6", "amountandtax", 0, "27.9");
        m.setValue("discountamount", "999", 0);
        assertTrue(saw("tip: 折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。"));
        is("discountamount", 0, "6");
        m.setValue("discountamount", "8.88", 0);
        is("discountrate", 0, "2.96", "amountandtax", 0, "25.02");
    }

    @Test
    public void businessDiscountOffLeavesTheDiscountAmountAlone() {
        // With DISCOUNT001 disabled, 999 is kept and the row stays at 33.9. Once it is enabled
        // again in the store, without reopening the bill, 8 gives 33.9 − 8 = 25.9.
        Store.get().loadData(JSON.parseObject("{\"sbs_scmcapplevelparam\":[{\"id\":71,\"number\":\"DISCOUNT001\",\"enable\":\"0\"}]}"));
        m.setValue("discounttype", "C", 0);
        m.setValue("discountamount", "999", 0);
        is("discountamount", 0, "999", "amountandtax", 0, "33.9");
        Store.get().loadData(JSON.parseObject("{\"sbs_scmcapplevelparam\":[{\"id\":71,\"number\":\"DISCOUNT001\",\"enable\":\"1\"}]}"));
        m.setValue("discountamount", "8", 0);
        is("discountamount", 0, "8", "amountandtax", 0, "25.9");
    }

    @Test
    public void taxExcludedFixedDiscountIsCheckedAgainstQtyTimesPriceWithTax() {
        // Without tax, the cap is still qty × price with tax, 3 × 11.3 = 33.9. 33.91 is refused,
        // while exactly 33.9 gives 10 per unit, the pre-tax price, and zeroes the row.
        m.setValue("istax", false);
        m.setValue("discounttype", "C", 0);
        m.setValue("discountamount", "33.91", 0);
        assertTrue(saw("tip: 折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。"));
        m.setValue("discountamount", "33.9", 0);
        is("discountrate", 0, "10", "amount", 0, "0", "amountandtax", 0, "0");
    }

    @Test
    public void giftRowHasAFullDiscountAndLosesItWhenCleared() {
        // Marking row 1 as a gift sets type A at 100%, so the row counts 0 and the total is row
        // 0's 33.9. Unmarking sets type NULL and rate 0, restores 9.59 and 43.49, and leaves the
        // rate disabled.
        m.setValue("ispresent", true, 1);
        is("discounttype", 1, "A", "discountrate", 1, "100", "amountandtax", 1, "0", "totalallamount", -1, "33.9");
        m.setValue("ispresent", false, 1);
        is("discounttype", 1, "NULL", "discountrate", 1, "0", "amountandtax", 1, "9.59", "totalallamount", -1, "43.49");
        assertFalse(v.isEnable("discountrate#1"));
    }

    @Test
    public void taxSwitchedOffClearsUnitDiscountsAbovePriceAndRecalculates() {
        set("discounttype", "B", 0, "discountrate", "2", 0, "discounttype", "B", 1, "discountrate", "7.5", 1);
        // Type B with 2 off each unit: (11.3 − 2) × 3 = 27.9.
        is("amountandtax", 0, "27.9");
        // Without tax, row 2's unit discount of 7.5 is above its pre-tax price, so it is cleared
        // with a tip that counts rows from 1. Row 0 becomes (10 − 2) × 3 = 24, plus 13% makes
        // 27.12, with 2 × 3 × 1.13 = 6.78 off.
        m.setValue("istax", false);
        assertTrue(saw("tip: 物料明细行“2”不符合规则，当前折扣方式下，单位折扣(率)不能大于单价，请重新录入。"));
        is("discountrate", 1, "0", "amount", 0, "24", "discountamount", 0, "6.78", "amountandtax", 0, "27.12");
    }

    @Test
    public void exchangeRateAndSettleCurrencyRecalculate() {
        m.setValue("currency", 1L);
        // Rate 6.8321 multiplies: 33.9 → 231.61, 3.9 → 26.65 and 30 → 204.96. Exchange type B
        // divides instead, for example 33.9 / 6.8321 → 4.96.
        m.setValue("exchangerate", "6.8321");
        is("curamountandtax", 0, "231.61", "curtaxamount", 0, "26.65", "curamount", 0, "204.96");
        m.setValue("exchangetype", "B");
        is("curamountandtax", 0, "4.96", "curtaxamount", 0, "0.57", "curamount", 0, "4.39");
        // Settle currency 3 rounds row 1 to whole amounts, 9.59 → 10, and its local amount is 10 /
        // 6.8321 → 1.46. The client is told to set the discountrate column's sc property to 2.
        m.setValue("settlecurrency", 3L);
        is("amountandtax", 1, "10", "taxamount", 1, "1", "amount", 1, "9", "curamountandtax", 1, "1.46");
        assertTrue(saw("client billentry.setColEditorProp[discountrate, sc, 2]"));
    }

    @Test
    public void entryTotalsSkipCancelledRowsAndFollowDeletes() {
        // The totals are 30 + 9.05, 3.9 + 0.54 and 33.9 + 9.59; a row with change type C drops out
        // of them.
        is("totalamount", -1, "39.05", "totaltaxamount", -1, "4.44", "totalallamount", -1, "43.49");
        m.setValue("billentrychangetype", "C", 1);
        is("totalamount", -1, "30", "totaltaxamount", -1, "3.9", "totalallamount", -1, "33.9");
        // With isentrysumamt off, the totals stay put when a price changes. Switching it back on
        // recomputes them: 22.6 × 3 = 67.8. Deleting row 0 then leaves only the dropped row, so
        // the total is 0.
        m.setValue("isentrysumamt", false);
        m.setValue("priceandtax", "22.6", 0);
        is("totalallamount", -1, "33.9");
        m.setValue("isentrysumamt", true);
        is("totalamount", -1, "60", "totalallamount", -1, "67.8");
        m.deleteEntryRow("billentry", 0);
        is("totalallamount", -1, "0");
    }

    @Test
    public void executionControlSetsMustInput() {
        // Contract type 62 makes only qty required, and type 61 all three fields. The saved bill
        // 900 opened for edit also requires all three; mustInput reads the replaced v, while m
        // keeps the first model.
        m.setValue("type", 62L);
        assertEquals(Arrays.asList(false, true, false), mustInput());
        m.setValue("type", 61L);
        assertEquals(Arrays.asList(true, true, true), mustInput());
        v = Host.edit("conm_purcontract", 900L);
        assertEquals(Arrays.asList(true, true, true), mustInput());
    }

    private List<Boolean> mustInput() {
        List<Boolean> out = new ArrayList<>();
        for (String k : new String[] {"totalallamount", "qty", "price"}) {
            out.add(((FieldEdit) v.getControl(k)).isMustInput());
        }
        return out;
    }

    @Test
    public void duplicateScopeOrgIsClearedUnlessTheOtherRowIsCancelled() {
        // Two scope rows with org 100 clash, so the second is cleared with a tip naming row 1.
        // Once row 0 has change type C, the same org is accepted.
        m.createNewEntryRow("suitentry");
        m.createNewEntryRow("suitentry");
        m.setValue("suitorg", 100L, 0);
        m.setValue("suitorg", 100L, 1);
        assertTrue(saw("tip: 当前输入的行与第1行组织编码重复，请重新选择。"));
        assertNull(m.getValue("suitorg", 1));
        m.setValue("suitentrychangetype", "C", 0);
        m.setValue("suitorg", 100L, 1);
        is("suitorg", 1, "P01");
    }

    @Test
    public void newRowTakesTheBillOrg() {
        // Rows take the header org's purchase org, and after the org changes the new row 2 gets
        // P02.
        is("entrypurorg", 0, "P01", "entrypurorg", 1, "P01");
        m.setValue("org", 101L);
        m.createNewEntryRow("billentry");
        is("entrypurorg", 2, "P02");
        // An imported bill with billcretype 2 and org P01 fills entrypurorg on its rows too.
        FormView imported = Host.importRow("conm_purcontract", JSON.parseObject("{\"billcretype\":\"2\",\"org\":{\"number\":\"P01\"},"
                + "\"billentry\":[{\"material\":{\"id\":41}},{\"material\":{\"id\":42}}]}"));
        assertEquals("P01", Host.plain(imported.getModel().getValue("entrypurorg", 1)));
    }

    @Test
    public void totalDiscountIsSpreadByAmountWithTax() {
        // The dialog receives settle currency 1 as a custom param. Returning 43.5, above the 43.49
        // total, is refused with a tip.
        v.invokeOperation("discountamount");
        FormShowParameter shown = v.shownForms().get(v.shownForms().size() - 1);
        assertEquals("conm_discountamount", shown.getFormId());
        assertEquals(1L, shown.getCustomParams().get("currency"));
        v.childClosed("conm_discountamount", amount("43.5"));
        assertTrue(saw("tip: 整单“价格合计+折扣额”大于0时，总折扣额必须大于0且小于等于整单“价格合计+折扣额”（赠品除外）。"));
        v.invokeOperation("discountamount");
        // 10 is split by amount with tax: 10 × 33.9 / 43.49 = 7.795 → 7.79 on row 0 and the rest,
        // 2.21, on row 1. That gives 26.11, 7.38 and 33.49, and sets row 0 to type C.
        v.childClosed("conm_discountamount", amount("10"));
        is("discounttype", 0, "C", "discountamount", 0, "7.79", "discountamount", 1, "2.21",
                "amountandtax", 0, "26.11", "amountandtax", 1, "7.38", "totalallamount", -1, "33.49");
    }

    @Test
    public void theDiscountDialogShownByTheBillHandsItsTotalBackOnClose() {
        v.invokeOperation("discountamount");
        // Host.show opens the dialog from the parameter the bill showed, so its OK button hands
        // the amount back to the bill, which splits 10 as above.
        FormView dialog = Host.show(v.shownForms().get(0));
        dialog.getModel().setValue("discountamount", "10");
        dialog.invokeOperation("btnok");
        assertTrue(dialog.isClosed());
        is("discountamount", 0, "7.79", "discountamount", 1, "2.21");
    }

    @Test
    public void materialSwappedInTheSameUnitZerosTheRowForTheTotalDiscount() {
        // Swapping row 0's material resets its price to 0, so the whole 1 falls on row 1: 9.59 − 1
        // = 8.59.
        m.setValue("material", 43L, 0);
        v.invokeOperation("discountamount");
        v.childClosed("conm_discountamount", amount("1"));
        is("amountandtax", 0, "0", "discountamount", 1, "1", "amountandtax", 1, "8.59", "totalallamount", -1, "8.59");
    }

    @Test
    public void totalDiscountNeedsACurrencyAndANonGiftRow() {
        // With both rows as gifts the dialog is refused. With a non-gift row but no settle
        // currency it is refused again, and neither attempt shows a form.
        m.setValue("ispresent", true, 0);
        m.setValue("ispresent", true, 1);
        v.invokeOperation("discountamount");
        assertTrue(saw("tip: 赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。"));
        m.setValue("ispresent", false, 1);
        m.setValue("settlecurrency", null);
        v.invokeOperation("discountamount");
        assertTrue(saw("tip: 请录入结算币。"));
        assertTrue(v.shownForms().isEmpty());
    }

    private static Map<String, Object> amount(String value) {
        // Builds the map the bill receives when the dialog closes, with the amount as a
        // BigDecimal.
        Map<String, Object> data = new HashMap<>();
        data.put("discountamount", new BigDecimal(value));
        return data;
    }

    @Test
    public void batchFillCopiesTheFocusedDiscountDownPastGifts() {
        // A third row of 2 × 5 is added and row 1 is made a gift; row 0 gets type A at 5%.
        m.createNewEntryRow("billentry");
        set("material", 41L, 2, "qty", "2", 2, "priceandtax", "5", 2, "ispresent", true, 1);
        set("discounttype", "A", 0, "discountrate", "5", 0);
        // Filling only the rate leaves row 2 at 0 and gift row 1 at 100. Filling the type and then
        // the rate gives row 2 type A at 5%, so 2 × 5 × 5% = 0.5 off, while the gift keeps its
        // 100.
        batchFill("discountrate");
        is("discountrate", 1, "100", "discountrate", 2, "0");
        batchFill("discounttype");
        batchFill("discountrate");
        is("discounttype", 1, "A", "discountrate", 1, "100", "discounttype", 2, "A", "discountrate", 2, "5",
                "discountamount", 2, "0.5");
        // A cancelled batch fill is logged among the discount fills, while filling qty succeeds.
        assertTrue(saw("operation batchfillentry: cancelled"));
        batchFill("qty");
        assertTrue(saw("operation batchfillentry: success"));
    }
}
