/*
 * Tests the operation picker "conm_option_list". It takes a list of operations as the "value"
 * parameter and shows one row of type, key and name per operation. On OK it returns the focused
 * row's key and name and then closes. reset sets the context language to en_US, so names are shown
 * in that language where one exists.
 */
package kd.scmc.conm.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class RecordRuleOptionListPluginTest {
    /**
     * Three operations: save has only a zh_CN name, audit has zh_CN and en_US names, and x has no
     * name at all. The single quotes are turned into double quotes before parsing.
     */
    private static final String OPS = "[{'key':'save','type':'save','name':{'zh_CN':'保存'}},"
            + "{'key':'audit','type':'audit','name':{'zh_CN':'审核','en_US':'Audit'}},{'key':'x','type':'donothing','name':{}}]";

    @Before
    public void reset() {
        Host.reset();
        // Host.reset runs first, so the language setting loaded here is the one the opened form
        // sees.
        Store.get().loadData(JSON.parseObject("{'_context':{'lang':'en_US'}}"));
    }

    private FormView open(Object value) {
        return Host.open("conm_option_list", Collections.singletonMap("value", value));
    }

    private static String rows(FormView view) {
        StringBuilder sb = new StringBuilder();
        view.getModel().getEntryEntity("entryentity").forEach(r -> sb.append(r.getString("ftype")).append(':')
                .append(r.getString("fcode")).append(':').append(r.getString("fname")).append(';'));
        return sb.toString();
    }

    @Test
    public void listsTheOperationsInTheUsersLanguage() {
        FormView view = open(JSON.parseArray(OPS.replace('\'', '"')));
        // save falls back to its zh_CN name because it has no en_US entry, audit shows "Audit",
        // and x shows an empty name.
        assertEquals("save:save:保存;audit:audit:Audit;donothing:x:;", rows(view));
        // The page cache keeps the full list as a JSON array, so OK can map the focused row back
        // to its operation.
        assertEquals(3, JSON.parseArray(view.getPageCache().get("value")).size());
    }

    @Test
    public void okReturnsTheFocusedOperation() {
        FormView view = open(JSON.parseArray(OPS.replace('\'', '"')));
        ((EntryGrid) view.getControl("entryentity")).focus(1, null);
        ((Button) view.getControl("btnok")).fireClick();
        assertEquals("{\"optionkey\":\"audit\",\"optionname\":\"Audit\"}", JSON.toJSONString(view.returnedData()));
        assertTrue(view.isClosed());
    }

    @Test
    public void noListGivesNoRowsAndNoFocusReturnsNothing() {
        // A value that is not a list gives no rows and caches "[]". OK with no focused row returns
        // an empty map but still closes the form.
        FormView view = open("not a list");
        assertEquals("", rows(view));
        assertEquals("[]", view.getPageCache().get("value"));
        ((Button) view.getControl("btnok")).fireClick();
        assertEquals("{}", JSON.toJSONString(view.returnedData()));
        assertTrue(view.isClosed());
    }
}
