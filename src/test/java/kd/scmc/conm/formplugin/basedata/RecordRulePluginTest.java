/*
 * Exercises the record-rule form "conm_recordrule". Choosing a record bill builds the mapping
 * entry from that bill's fields. Clicking a perform-field caption opens the "botp_selectfield"
 * tree, whose choice comes back through the "performfieldcallback" close callback. Auto-match
 * fills rows that have no perform field, and the option entry picks one of the perform bill's
 * operations through "conm_option_list". rules sets both bills, click focuses and clicks a cell,
 * pick adds the picker's reply, and shown gives the last form opened.
 */
package kd.scmc.conm.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.scmc.conm.formplugin.TestData;

public class RecordRulePluginTest {
    private FormView view;

    @Before
    public void open() {
        TestData.load("recordrules");
        view = Host.open("conm_recordrule", Collections.emptyMap());
    }

    private Object v(String field, int row) {
        return view.getModel().getValue(field, row);
    }

    private void rules(String recordBill, String performBill) {
        view.getModel().setValue("recordbill", recordBill);
        view.getModel().setValue("performbill", performBill);
    }

    /** Clicks the field (a clickable cell) on a row of its entry. */
    private void click(String entry, String field, int row) {
        // Both the model's current row and the grid focus are set, so the click lands on the given
        // row whichever of the two the handler reads.
        view.getModel().setEntryCurrentRowIndex(entry, row);
        ((EntryGrid) view.getControl(entry)).focus(row, field);
        ((kd.bos.form.control.Control) view.getControl(field)).fireClick();
    }

    private FormShowParameter shown() {
        List<FormShowParameter> forms = view.shownForms();
        // Returns null when no form has been shown yet.
        return forms.isEmpty() ? null : forms.get(forms.size() - 1);
    }

    private void pick(int row, String path) {
        click("mappingentity", "performfieldname", row);
        // Stands in for the tree dialog closing: the path passed is what the user chose, such as
        // "customer.name".
        view.childClosed("performfieldcallback", path);
    }

    @Test
    public void recordBillBuildsTheMapping() {
        view.getModel().setValue("recordbill", "ar_finarbill");
        // ar_finarbill yields 27 rows. Header fields get the caption prefix "单据头." and entry
        // fields get their entry's caption, as row 3 customer and row 18 entry.qty show.
        // conm_purendagrt yields only four fields, and setting the bill to null empties the entry.
        assertEquals(27, view.getModel().getEntryRowCount("mappingentity"));
        assertEquals("customer|单据头.客户", v("recordfield", 3) + "|" + v("recordfieldname", 3));
        assertEquals("entry.qty|明细.数量", v("recordfield", 18) + "|" + v("recordfieldname", 18));
        view.getModel().setValue("recordbill", "conm_purendagrt");
        assertEquals("id,billno,template,templateversion", String.join(",", fields()));
        view.getModel().setValue("recordbill", null);
        assertEquals(0, view.getModel().getEntryRowCount("mappingentity"));
    }

    @Test
    public void contractBillMappingNamesItsOperator() {
        view.getModel().setValue("recordbill", "conm_salcontract");
        // The row is found by key, because its position depends on the bill's field order.
        int row = fields().indexOf("operator");
        assertEquals("单据头.销售员", v("recordfieldname", row));
    }

    private List<String> fields() {
        List<String> out = new java.util.ArrayList<>();
        view.getModel().getEntryEntity("mappingentity").forEach(r -> out.add(r.getString("recordfield")));
        return out;
    }

    @Test
    public void loadingTopsUpTheMapping() {
        // Saved rule 11 is opened for edit. Its rows are topped up to the full 27 without
        // duplicating customer, which it already maps to customer in row 0.
        view = Host.edit("conm_recordrule", 11L);
        List<String> keys = fields();
        assertEquals(27, keys.size());
        assertEquals("customer|customer", keys.get(0) + "|" + v("performfield", 0));
        assertEquals(keys.indexOf("customer"), keys.lastIndexOf("customer"));
    }

    @Test
    public void pickedPerformFieldComesFromATreeOfTheRecordFieldsType() {
        rules("ar_finarbill", "conm_salcontract");
        click("mappingentity", "performfieldname", 18);
        // For row 18 (entry.qty) the tree offers qty and taxrate but neither customer nor
        // materialname. The chosen "qty" is stored with its entry prefix as billentry.qty, and its
        // caption uses the entry's name.
        assertEquals("botp_selectfield|performfieldcallback", shown().getFormId() + "|" + shown().getCloseCallBack().getActionId());
        String tree = (String) shown().getCustomParams().get("treenodes");
        assertTrue(tree.contains("\"id\":\"qty\"") && tree.contains("\"id\":\"taxrate\""));
        assertFalse(tree.contains("\"id\":\"customer\"") || tree.contains("\"id\":\"materialname\""));
        view.childClosed("performfieldcallback", "qty");
        assertEquals("billentry.qty|物料明细.数量", v("performfield", 18) + "|" + v("performfieldname", 18));
    }

    @Test
    public void performFieldPathsAndRefusals() {
        rules("ar_finarbill", "conm_salcontract");
        // A header path is kept as given and an entry field gets the "billentry." prefix, so
        // material.masterid becomes billentry.material.masterid.
        pick(3, "customer");
        pick(2, "customer.name");
        pick(15, "material.masterid");
        assertEquals("customer|customer.name|billentry.material.masterid",
                v("performfield", 3) + "|" + v("performfield", 2) + "|" + v("performfield", 15));
        assertEquals("订货客户.名称", v("performfieldname", 2));
        // Neither reply is accepted, so rows 2 and 3 keep their earlier fields. The four-level
        // path gives the tip that at most 3 levels may be chosen.
        pick(2, "customer.name.x");
        pick(3, "nosuchfield");
        assertEquals("customer.name|customer", v("performfield", 2) + "|" + v("performfield", 3));
        assertTrue(view.events().contains("tip: 已选择的属性层级不能超过3级。"));
        // The new row 27 has no record field, so clicking it opens no picker and instead asks for
        // the perform bill, record bill and record field.
        view.getModel().createNewEntryRow("mappingentity");
        int before = view.shownForms().size();
        click("mappingentity", "performfieldname", 27);
        assertEquals(before, view.shownForms().size());
        assertTrue(view.events().contains("tip: 请选择履行单据、登记单据和登记单据字段。"));
    }

    @Test
    public void clearingTheCaptionClearsTheField() {
        rules("ar_finarbill", "conm_salcontract");
        pick(3, "customer");
        // Clearing the caption also clears the stored field path.
        view.getModel().setValue("performfieldname", null, 3);
        assertNull(v("performfield", 3));
    }

    @Test
    public void autoMatchFillsEmptyRowsByKey() {
        rules("ar_finarbill", "conm_salcontract");
        pick(18, "price");
        ((Toolbar) view.getControl("tbar_mappingentity")).fireItemClick("btn_automatchfield");
        assertEquals("customer|订货客户", v("performfield", 3) + "|" + v("performfieldname", 3));
        assertEquals("billentry.taxrate|物料明细.税率(%)", v("performfield", 21) + "|" + v("performfieldname", 21));
        assertEquals("billentry.price", v("performfield", 18));
        assertEquals("", v("performfield", 9));
    }

    @Test
    public void chosenOperationFillsTheOptionRow() {
        rules("ar_finarbill", "conm_salcontract");
        view.getModel().createNewEntryRow("optionentity");
        click("optionentity", "optionname", 0);
        assertEquals("conm_option_list|optionnamecallback", shown().getFormId() + "|" + shown().getCloseCallBack().getActionId());
        // The picker receives the perform bill's operations, audit among them. The reply map's
        // optionkey and optionname fill the row.
        assertTrue(shown().getCustomParams().get("value").toString().contains("key=audit"));
        Map<String, Object> back = new HashMap<>();
        back.put("optionkey", "audit");
        back.put("optionname", "审核");
        view.childClosed("optionnamecallback", back);
        assertEquals("audit|审核", v("optionkey", 0) + "|" + v("optionname", 0));
    }

    @Test
    public void anotherPerformBillEmptiesTheOptionsAndPerformFields() {
        rules("ar_finarbill", "conm_salcontract");
        view.getModel().createNewEntryRow("optionentity");
        pick(3, "customer");
        // Changing the perform bill removes every option row and clears the perform fields already
        // picked.
        view.getModel().setValue("performbill", "conm_purcontract");
        assertEquals(0, view.getModel().getEntryRowCount("optionentity"));
        assertNull(v("performfield", 3));
    }

    @Test
    public void autoMatchAndOptionsNeedTheirBills() {
        // With only the record bill set, auto-match asks for both bills, and the option click asks
        // for the perform bill. With pm_purorderbill as perform bill, the option click still shows
        // no form.
        view.getModel().setValue("recordbill", "ar_finarbill");
        ((Toolbar) view.getControl("tbar_mappingentity")).fireItemClick("btn_automatchfield");
        view.getModel().createNewEntryRow("optionentity");
        click("optionentity", "optionname", 0);
        assertEquals("[tip: 请选择履行单据和登记单据。, tip: 请选择履行单据。]", view.events().toString());
        view.getModel().setValue("performbill", "pm_purorderbill");
        click("optionentity", "optionname", 0);
        assertNull(shown());
    }
}
