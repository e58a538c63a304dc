package kd.scmc.conm.formplugin.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;

public class XPurContractListPluginTest {
    @Before
    public void setUp() throws Exception {
        XContractTplPluginTest.load();
    }

    private static FormShowParameter openList(Object license) {
        return Host.openList("conm_xpurcontract", Collections.singletonMap("license", license)).getFormShowParameter();
    }

    @Test
    public void licenseTrueIsPassedOnAsIgnoreLicense() {
        assertEquals(Boolean.TRUE, openList("true").getCustomParam("isIgnoreLicense"));
    }

    @Test
    public void onlyTheStringTrueSetsTheFlag() {
        assertFalse(openList(Boolean.TRUE).getCustomParams().containsKey("isIgnoreLicense"));
        assertFalse(openList("TRUE").getCustomParams().containsKey("isIgnoreLicense"));
        assertFalse(openList(null).getCustomParams().containsKey("isIgnoreLicense"));
    }
}
