/*
 * Opens the purchase change-contract list with a custom "license" parameter and checks the form
 * show parameter. Only the string "true" leads to isIgnoreLicense set to Boolean.TRUE; passing a
 * Boolean TRUE leaves no isIgnoreLicense key at all.
 */
package kd.scmc.conm.formplugin.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.scmc.conm.formplugin.TestData;

public class XPurContractListPluginTest {
    private static FormShowParameter openList(Object license) {
        return Host.openList("conm_xpurcontract", Collections.singletonMap("license", license)).getFormShowParameter();
    }

    @Test
    public void licenseTrueIsPassedOnAsIgnoreLicense() {
        TestData.load("changebills");
        assertEquals(Boolean.TRUE, openList("true").getCustomParam("isIgnoreLicense"));
        assertFalse(openList(Boolean.TRUE).getCustomParams().containsKey("isIgnoreLicense"));
    }
}
