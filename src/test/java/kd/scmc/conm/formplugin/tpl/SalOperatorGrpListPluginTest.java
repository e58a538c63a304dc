/*
 * Opens the sales contract list with the contracttpl data and checks, through the event log, that
 * it is filtered to group 82 or operator user 100 and shows only bill 2001.
 */
package kd.scmc.conm.formplugin.tpl;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.scmc.conm.formplugin.TestData;

public class SalOperatorGrpListPluginTest {
    @Test
    public void salesListShowsOnlyTheUsersGroupsContracts() {
        TestData.load("contracttpl");
        FormView list = Host.openList("conm_salcontract", Collections.emptyMap());
        assertTrue(list.events().contains("list filters: [operatorgroup in [82] OR (operator.operatorid = 100)]"));
        assertTrue(list.events().contains("list rows: [2001]"));
    }
}
