/*
 * Holds the operator and operator group checks run against both the purchase and the sales
 * contract forms. Each subclass supplies its form id, its ids array and the operator lists
 * expected from the F7. Each test loads the contracttpl data, opens a new bill or edits one, and
 * reads fields and F7 parameters through the val and f7 helpers of ContractTplPluginTest.
 */
package kd.scmc.conm.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.scmc.conm.formplugin.tpl.ContractTplPluginTest.val;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.conm.formplugin.TestData;

/** The jobs PurOperatorGrpPlugin and SalOperatorGrpPlugin share, run on the form of each. */
public abstract class OperatorGrpCases {
    private final String form;
    /** bill with an operator, the user's operator and group, another operator and its group */
    private final long[] ids;
    /** operators offered under org 4 (org-wide) and org 1 (isolated) */
    private final String[] offered;

    /**
     * offered is read at index 0 for org 4 and at index 1 for org 1, each written as List.toString
     * prints ids, for example "[811, 812]".
     */
    OperatorGrpCases(String form, long[] ids, String... offered) {
        this.form = form;
        this.ids = ids;
        this.offered = offered;
    }

    @Before
    public void setUp() {
        TestData.load("contracttpl");
    }

    private FormView fresh() {
        return Host.open(form, Collections.emptyMap());
    }

    /**
     * The cast assumes the F7 shows a list; any other show parameter fails here.
     */
    private static List<QFilter> filters(FormView v, String key) {
        return ((ListShowParameter) ContractTplPluginTest.f7(v, key).getFormShowParameter()).getListFilterParameter().getQFilters();
    }

    private static String offered(FormView v, String key, String entity) {
        return TestData.ids(entity, filters(v, key)).toString();
    }

    @Test
    public void operatorGroupIsEnabledOnlyWithAnOperator() {
        // A new bill has no operator, so its group is disabled; bill ids[0] has one.
        assertFalse(fresh().isEnable("operatorgroup"));
        assertTrue(Host.edit(form, ids[0]).isEnable("operatorgroup"));
    }

    @Test
    public void importedBillGetsTheUsersGroupOperatorAndDept() {
        FormView v = Host.importRow(form, JSON.parseObject("{\"billcretype\":\"2\",\"org\":{\"number\":\"O1\",\"importprop\":\"number\"}}"));
        // Importing by org number gives the user's group ids[2], operator ids[1] and dept 2.
        assertEquals(ids[2] + "|" + ids[1] + "|2", val(v, "operatorgroup") + "|" + val(v, "operator") + "|" + val(v, "dept"));
    }

    @Test
    public void f7OffersTheOrgsOrTheUsersGroupsAndTheOrgsDepts() {
        FormView v = fresh();
        // Without an org, the operator F7 has no filter at all.
        assertTrue(filters(v, "operator").isEmpty());
        v.getModel().setValue("org", 4L);
        assertEquals(offered[0], offered(v, "operator", "bd_operator"));
        v.getModel().setValue("org", 1L);
        assertEquals(offered[1], offered(v, "operator", "bd_operator"));
        // The depts offered for operator ids[3] are 1, 2 and 3.
        v.getModel().setValue("operator", ids[3]);
        assertEquals("[1, 2, 3]", offered(v, "dept", "bos_org"));
    }

    @Test
    public void operatorGivesItsGroupAndDept() {
        FormView v = fresh();
        // The operator gives its group ids[4] and dept 3; clearing it clears both.
        v.getModel().setValue("operator", ids[3]);
        assertEquals(ids[4] + "|3", val(v, "operatorgroup") + "|" + val(v, "dept"));
        v.getModel().setValue("operator", null);
        assertNull(val(v, "operatorgroup"));
        assertNull(val(v, "dept"));
    }
}
