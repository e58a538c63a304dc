/*
 * Drives stored purchase change bill 31, opened fresh before each test, through entry-row
 * deletion, contract-type changes, and save and submit. It checks quantities, row counts and the
 * must-input flags. mustInput packs the flags of totalallamount, qty and price into one string in
 * that order, so "falsefalsetrue" means only price is required. The page cache keys stopChange and
 * ppcvar are set by hand to show when type changes stop updating those flags.
 */
package kd.scmc.conm.formplugin.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.scmc.conm.formplugin.TestData;

public class XPurContractPluginTest {
    private FormView view;

    @Before
    public void setUp() {
        TestData.load("changebills");
        view = Host.edit("conm_xpurcontract", 31L);
    }

    private BigDecimal qty(int row) {
        return (BigDecimal) view.getModel().getValue("qty", row);
    }

    private String mustInput() {
        // The leading "" turns + into string concatenation, so three booleans become text such as
        // "falsefalsetrue".
        return "" + ((FieldEdit) view.getControl("totalallamount")).isMustInput() + ((FieldEdit) view.getControl("qty")).isMustInput()
                + ((FieldEdit) view.getControl("price")).isMustInput();
    }

    @Test
    public void deleteRowKeepsSelectedRowsWithQtyZero() {
        Toolbar bar = view.getControl("tbmainentry");
        // With no row focused, the first delete click still succeeds, but row 1 keeps quantity 5.
        assertTrue(bar.fireItemClick("deleterow"));
        assertEquals(0, BigDecimal.valueOf(5).compareTo(qty(1)));
        view.getModel().setEntryCurrentRowIndex("billentry", 1);
        ((EntryGrid) view.getControl("billentry")).focus(1, null);
        // After row 1 is made current and focused, delete keeps both rows and sets row 1's
        // quantity to zero instead of removing it, while row 0 keeps 5.
        assertTrue(bar.fireItemClick("deleterow"));
        assertEquals(2, view.getModel().getEntryRowCount("billentry"));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(1)));
        assertEquals(0, BigDecimal.valueOf(5).compareTo(qty(0)));
    }

    @Test
    public void mustInputFollowsExecutionControl() {
        // Types 12 and 15 make only price required; type 14 makes none of the three required.
        view.getModel().setValue("type", 12L);
        assertEquals("falsefalsetrue", mustInput());
        view.getModel().setValue("type", 14L);
        assertEquals("falsefalsefalse", mustInput());
        view.getModel().setValue("type", 15L);
        assertEquals("falsefalsetrue", mustInput());
    }

    @Test
    public void mustInputReappliedAfterSubmitNotSaveAndNotWhileChangesStopped() {
        int from = view.events().size();
        // Save must not log the qty flag update, but submit must; both checks scan every event
        // from the index taken before save.
        view.invokeOperation("save");
        assertFalse(view.events().subList(from, view.events().size()).contains("must input false: qty"));
        view.invokeOperation("submit");
        assertTrue(view.events().subList(from, view.events().size()).contains("must input false: qty"));
        // With stopChange set to "true", switching to type 12 leaves price optional even though
        // type 12 otherwise requires it.
        view.getPageCache().put("stopChange", "true");
        view.getModel().setValue("type", 12L);
        assertEquals("falsefalsefalse", mustInput());
        view.getPageCache().put("stopChange", "false");
        // With stopChange "false" but ppcvar "false", moving to type 11 and back to 12 still
        // leaves all three flags off.
        view.getPageCache().put("ppcvar", "false");
        view.getModel().setValue("type", 11L);
        view.getModel().setValue("type", 12L);
        assertEquals("falsefalsefalse", mustInput());
    }
}
