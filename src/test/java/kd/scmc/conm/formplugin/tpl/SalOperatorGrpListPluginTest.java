package kd.scmc.conm.formplugin.tpl;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.host.FormView;
import kd.bos.host.Host;

public class SalOperatorGrpListPluginTest {
    @Test
    public void salesListShowsOnlyTheUsersGroupsContracts() throws Exception {
        ContractTplPluginTest.load();
        FormView list = Host.openList("conm_salcontract", Collections.emptyMap());
        assertTrue(list.events().contains("list filters: [operatorgroup in [82] OR (operator.operatorid = 100)]"));
        assertTrue(list.events().contains("list rows: [2001]"));
    }
}
