/*
 * Tests the record-scheme form "conm_recordscheme". Each entry row picks a perform bill, then a
 * record rule limited to that bill's rules, and the rule brings its record bill into the row. Each
 * lookup is checked by running the F7's list filters over the test data with TestData.ids. open
 * adds one empty row, so row 0 exists in every test.
 */
package kd.scmc.conm.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.scmc.conm.formplugin.TestData;

public class RecordSchemePluginTest {
    private FormView view;

    @Before
    public void open() {
        TestData.load("recordrules");
        view = Host.open("conm_recordscheme", Collections.emptyMap());
        view.getModel().createNewEntryRow("entryentity");
    }

    /** The user is on the row and sets the value. */
    private void set(String field, Object value, int row) {
        // Mimics the user: current row, then focus, then value, so change handlers see the edited
        // row.
        view.getModel().setEntryCurrentRowIndex("entryentity", row);
        ((EntryGrid) view.getControl("entryentity")).focus(row, field);
        view.getModel().setValue(field, value, row);
    }

    private Object pk(String field, int row) {
        DynamicObject o = (DynamicObject) view.getModel().getValue(field, row);
        // Gives the base-data primary key, or null when the field is empty.
        return o == null ? null : o.getPkValue();
    }

    private BeforeF7SelectEvent f7(String field, int row) {
        view.getModel().setEntryCurrentRowIndex("entryentity", row);
        // Firing the F7 event builds the lookup's filters without opening it, so tests can inspect
        // or cancel it.
        return ((BasedataEdit) view.getControl(field)).fireBeforeF7Select(row);
    }

    /** The pks of the records of the lookup's entity that pass its filters. */
    private List<Object> lookup(String entity, BeforeF7SelectEvent e) {
        return TestData.ids(entity, ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters());
    }

    @Test
    public void rulesAreThoseOfTheRowsPerformBill() {
        set("performbill", "conm_salcontract", 0);
        // Only rules 11 and 13 have conm_salcontract as their perform bill in the test data.
        assertEquals("[11, 13]", lookup("conm_recordrule", f7("recordrule", 0)).toString());
    }

    @Test
    public void eachPerformBillOnce() {
        set("performbill", "conm_salcontract", 0);
        view.getModel().createNewEntryRow("entryentity");
        set("performbill", "ar_finarbill", 1);
        // The perform-bill lookup on row 1 offers neither conm_salcontract, which is taken by row
        // 0, nor ar_finarbill, which is row 1's own value.
        assertEquals("[conm_purcontract, pm_purorderbill, conm_purendagrt]", lookup("bos_entityobject", f7("performbill", 1)).toString());
    }

    @Test
    public void theRuleBringsItsRecordBill() {
        set("performbill", "conm_salcontract", 0);
        set("recordrule", 13L, 0);
        // Rule 13 records onto conm_purcontract, so that becomes the row's record bill, and
        // clearing the rule clears it again.
        assertEquals("conm_purcontract", pk("recordbill", 0));
        set("recordrule", null, 0);
        assertNull(pk("recordbill", 0));
    }

    @Test
    public void anotherPerformBillResetsTheRow() {
        set("performbill", "conm_salcontract", 0);
        set("recordrule", 11L, 0);
        set("performbill", "conm_purcontract", 0);
        // A new perform bill clears both the rule and the record bill it brought.
        assertEquals("conm_purcontract|null|null", pk("performbill", 0) + "|" + pk("recordrule", 0) + "|" + pk("recordbill", 0));
    }

    @Test
    public void ruleLookupNeedsAPerformBill() {
        // With no perform bill on the row, the rule lookup is cancelled and a tip asks for one.
        BeforeF7SelectEvent e = f7("recordrule", 0);
        assertTrue(e.isCancel());
        assertEquals("[tip: 请填写履行单据。]", view.events().toString());
    }
}
