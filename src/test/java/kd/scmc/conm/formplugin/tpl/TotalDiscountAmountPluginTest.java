/*
 * Tests the total discount dialog on its own. Opened with the currency custom param "7", it loads
 * that currency and a hint, returns the entered amount on OK and closes. It refuses an empty, too
 * large or negative amount and stays open.
 */
package kd.scmc.conm.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class TotalDiscountAmountPluginTest {
    private FormView view;

    @Before
    public void open() {
        // Clears the store first, so currency 7 with two decimals is the only data loaded.
        Host.reset();
        Store.get().loadData(JSON.parseObject("{\"bd_currency\": [{\"id\": 7, \"number\": \"CNY\", \"amtprecision\": 2}]}"));
        view = Host.open("conm_discountamount", Collections.singletonMap("currency", "7"));
    }

    @Test
    public void opensWithCurrencyAndHintAndReturnsAValidAmount() {
        // The param is the string "7", yet the loaded currency's pk is 7L.
        assertEquals(7L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        assertTrue(((String) view.getModel().getValue("textareafield")).startsWith("注意"));
        view.getModel().setValue("discountamount", "150.5");
        view.invokeOperation("btnok");
        // compareTo ignores scale, so a returned 150.50 passes as well.
        assertEquals(0, new BigDecimal("150.5").compareTo((BigDecimal) ((Map<?, ?>) view.returnedData()).get("discountamount")));
        assertTrue(view.isClosed());
    }

    @Test
    public void refusesZeroAndAmountsOutOfRange() {
        view.invokeOperation("btnok");
        assertTrue(view.events().contains("tip: 请录入总折扣额。"));
        // 10^13 is one above the allowed maximum of 9999999999999.
        view.getModel().setValue("discountamount", "10000000000000");
        view.invokeOperation("btnok");
        assertTrue(view.events().contains("tip: “总折扣额”的值超出限定范围[0,9999999999999]。"));
        // No tip is asserted for -1, but nothing is returned and the dialog stays open.
        view.getModel().setValue("discountamount", "-1");
        view.invokeOperation("btnok");
        assertNull(view.returnedData());
        assertFalse(view.isClosed());
    }
}
