/*
 * Exercises the change-contract form through the test host. Each test loads the "changebills"
 * data, opens a new or stored purchase or sales change bill, and drives it by setting field
 * values, firing F7 lookups, running operations or clicking toolbar items. It then checks model
 * values and the host's event log. The helpers read results back: whether a lookup was cancelled,
 * the primary key of the chosen template version, and the events logged from a given index onward.
 * The template and version lookups and the edit-text operation are checked in the order their
 * guards apply.
 */
package kd.scmc.conm.formplugin.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.scmc.conm.formplugin.TestData;

public class XContractTplPluginTest {
    /**
     * Shared by two tests and matched against whole event lines, so it must equal the logged tip
     * character for character, including the "tip: " prefix.
     */
    static final String STATUS_TIP = "tip: 确认状态为“空”、“磋商中”、“已确认”或“未启用”时，才能进行编辑文本操作。";
    static final String TEMPLATE_TIP = "tip: 请选择变更单模板。";

    @Before
    public void setUp() {
        // Runs before each test; every bill, type, template and version id used below comes from
        // this data set.
        TestData.load("changebills");
    }

    private static boolean f7Cancelled(FormView view, String field) {
        // Fires the before-F7 event with row index -1 and reports whether it was cancelled, which
        // is how a refused lookup shows up.
        return ((BasedataEdit) view.getControl(field)).fireBeforeF7Select(-1).isCancel();
    }

    private static Object versionId(FormView view) {
        // Yields the version's primary key, or null when the field is empty, so results compare
        // directly with plain longs such as 213L.
        DynamicObject v = (DynamicObject) view.getModel().getValue("xtemplateversion");
        return v == null ? null : v.getPkValue();
    }

    private static String lastEvents(FormView view, int from) {
        // Joins only events at or after index from; callers take from as events().size() just
        // before an operation, so the text holds exactly what that operation logged.
        return String.join("\n", view.events().subList(from, view.events().size()));
    }

    @Test
    public void templateF7NeedsAContractType() {
        FormView view = Host.open("conm_xpurcontract", Collections.emptyMap());
        // With no contract type the template lookup is refused with a tip asking for the type;
        // once type 11 is set the same lookup goes through.
        assertTrue(f7Cancelled(view, "xtemplate"));
        assertTrue(view.events().contains("tip: 请选择“合同类型”。"));
        view.getModel().setValue("type", 11L);
        assertFalse(f7Cancelled(view, "xtemplate"));
    }

    @Test
    public void versionF7NeedsAnEnabledTemplate() {
        FormView view = Host.open("conm_xsalcontract", Collections.emptyMap());
        // The version lookup first needs a template, then an enabled one: template 22 is refused
        // with the disabled-template tip, while template 21 passes.
        assertTrue(f7Cancelled(view, "xtemplateversion"));
        assertTrue(view.events().contains(TEMPLATE_TIP));
        view.getModel().setValue("xtemplate", 22L);
        assertTrue(f7Cancelled(view, "xtemplateversion"));
        assertTrue(view.events().contains("tip: 变更单模板已被禁用，请重新选择。"));
        view.getModel().setValue("xtemplate", 21L);
        assertFalse(f7Cancelled(view, "xtemplateversion"));
    }

    @Test
    public void changingTemplateSetsItsEnabledDefaultVersionOrClearsIt() {
        FormView view = Host.open("conm_xsalcontract", Collections.emptyMap());
        // Template 21 brings in version 213; switching to template 22 leaves the version empty.
        view.getModel().setValue("xtemplate", 21L);
        assertEquals(213L, versionId(view));
        view.getModel().setValue("xtemplate", 22L);
        assertNull(versionId(view));
        view.getModel().setValue("xtemplate", 21L);
        // Going back through template 21 first makes the version non-null, so the null check after
        // clearing the template really tests that clearing it empties the version.
        view.getModel().setValue("xtemplate", null);
        assertNull(versionId(view));
    }

    @Test
    public void editTextChecksStoredConfirmStatus() {
        FormView view = Host.edit("conm_xpurcontract", 31L);
        // With confirm status B set in the model, edit-text on bill 31 fails and logs the status
        // tip; bill 32, as stored, passes.
        view.getModel().setValue("confirmstatus", "B");
        assertFalse(view.invokeOperation("officeedit").isSuccess());
        assertTrue(view.events().contains(STATUS_TIP));
        assertTrue(Host.edit("conm_xpurcontract", 32L).invokeOperation("officeedit").isSuccess());
        view = Host.open("conm_xpurcontract", Collections.emptyMap());
        // A new bill flagged for collaborative consultation but without a template is stopped by
        // the template tip instead.
        view.getModel().setValue("iscollaconsult", true);
        assertFalse(view.invokeOperation("officeedit").isSuccess());
        assertTrue(view.events().contains(TEMPLATE_TIP));
    }

    @Test
    public void editTextStatusRulesThenTemplateAndVersion() {
        // Bills 34 and 35 pass edit-text as stored, covering further states that the status rule
        // accepts.
        assertTrue(Host.edit("conm_xpurcontract", 34L).invokeOperation("officeedit").isSuccess());
        assertTrue(Host.edit("conm_xpurcontract", 35L).invokeOperation("officeedit").isSuccess());
        FormView view = Host.edit("conm_xpurcontract", 31L);
        // With iscollaconsult off, bill 31 fails on the template check and logs no status tip, so
        // the status rule did not refuse it.
        view.getModel().setValue("iscollaconsult", false);
        assertFalse(view.invokeOperation("officeedit").isSuccess());
        assertTrue(view.events().contains(TEMPLATE_TIP));
        assertFalse(view.events().contains(STATUS_TIP));
        view = Host.edit("conm_xpurcontract", 33L);
        // Bill 33 is first stopped for lack of a template; after template 21 is set and the
        // version cleared, the next attempt must log exactly the version tip followed by the
        // cancellation, in that order.
        view.invokeOperation("officeedit");
        assertTrue(view.events().contains(TEMPLATE_TIP));
        view.getModel().setValue("xtemplate", 21L);
        view.getModel().setValue("xtemplateversion", null);
        int from = view.events().size();
        assertFalse(view.invokeOperation("officeedit").isSuccess());
        assertEquals("tip: 请选择变更单模板版本。\noperation officeedit: cancelled", lastEvents(view, from));
        // A new sales bill with nothing filled in also stops at the template tip.
        view = Host.open("conm_xsalcontract", Collections.emptyMap());
        assertFalse(view.invokeOperation("officeedit").isSuccess());
        assertTrue(view.events().contains(TEMPLATE_TIP));
    }

    @Test
    public void modifyPayRecomputesThePlan() {
        FormView view = Host.edit("conm_xpurcontract", 31L);
        // Clicking modify-row on the pay toolbar of bill 31 recomputes its plan to 300 and 700;
        // compareTo is used so that a different scale such as 300.00 still matches.
        assertTrue(((Toolbar) view.getControl("tbpayentry")).fireItemClick("modifyrow_pay"));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) view.getModel().getValue("payamount", 0)));
        assertEquals(0, new BigDecimal(700).compareTo((BigDecimal) view.getModel().getValue("payamount", 1)));
    }
}
