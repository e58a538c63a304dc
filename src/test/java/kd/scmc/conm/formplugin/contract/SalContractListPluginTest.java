/*
 * Checks the sales contract list: opened normally, select-all fetches only primary keys, but
 * opened with lookup set to "true" it fetches full rows. Host.reset runs first so earlier host
 * state does not affect the logged events.
 */
package kd.scmc.conm.formplugin.contract;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.FormView;
import kd.bos.host.Host;

public class SalContractListPluginTest {
    @Test
    public void selectAllFetchesKeysOnlyOutsideLookup() {
        Host.reset();
        FormView list = Host.openList("conm_salcontract", new HashMap<>());
        assertTrue(list.events().contains("list select-all fetches primary keys only"));
        Map<String, Object> lookup = new HashMap<>();
        lookup.put("lookup", "true");
        assertTrue(Host.openList("conm_salcontract", lookup).events().contains("list select-all fetches full rows"));
    }
}
