/*
 * Checks the select-configuration toolbar item on stored sales change bill 41. selconfig makes the
 * given entry row current in the model, focuses it in the grid, clicks the item and returns
 * whether the click went through. Rows 0 to 4 of bill 41 cover a cancelled row, changed rows
 * blocked by linked quantities, and rows allowed to open the product configuration form.
 */
package kd.scmc.conm.formplugin.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.scmc.conm.formplugin.TestData;

public class XSalContractPluginTest {
    /**
     * Quantity tip logged when a row with linked order or receivable quantity is refused; counted
     * with equals, so it must match the whole event line.
     */
    static final String QTY_TIP = "tip: 当关联订货数量和关联应收数量均为0时，才能变更配置号。";
    private FormView view;

    @Before
    public void setUp() {
        TestData.load("changebills");
        view = Host.edit("conm_xsalcontract", 41L);
    }

    private boolean selconfig(int row) {
        view.getModel().setEntryCurrentRowIndex("billentry", row);
        ((EntryGrid) view.getControl("billentry")).focus(row, null);
        return ((Toolbar) view.getControl("tbmainentry")).fireItemClick("selconfig");
    }

    @Test
    public void selconfigRefusedOnCancelledAndChangedRows() {
        // Row 0 is refused with the cancelled-row tip and row 1 with the quantity tip; row 2 goes
        // through and opens pdm_productconfig as the first shown form.
        assertFalse(selconfig(0));
        assertTrue(view.events().contains("tip: 取消行不允许选配。"));
        assertFalse(selconfig(1));
        assertTrue(view.events().contains(QTY_TIP));
        assertTrue(selconfig(2));
        assertEquals("pdm_productconfig", view.shownForms().get(0).getFormId());
    }

    @Test
    public void joinedOrderQtyAloneBlocksOnlyChangedRows() {
        // Row 3 logs the quantity tip exactly once and row 4 opens a form, so exactly one form has
        // been shown in this test.
        assertFalse(selconfig(3));
        assertEquals(1, view.events().stream().filter(QTY_TIP::equals).count());
        assertTrue(selconfig(4));
        assertEquals(1, view.shownForms().size());
    }
}
