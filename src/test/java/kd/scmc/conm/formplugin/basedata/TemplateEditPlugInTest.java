package kd.scmc.conm.formplugin.basedata;

import static kd.scmc.conm.formplugin.basedata.TplFixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class TemplateEditPlugInTest {
    private FormView v;

    @Before
    public void open() {
        load(false);
        v = editor("21");
    }

    private Object val(String field, int row) {
        return v.getModel().getValue(field, row);
    }

    private void link(String entry, String field, int row) {
        ((EntryGrid) v.getControl(entry)).fireHyperLinkClick(field, row);
    }

    private DynamicObject template() {
        return Store.get().loadRef("conm_template", 11L);
    }

    @Test
    public void opensTheVersionFileInListMode() {
        assertTrue(office(v).document().endsWith("/conm/t.docx"));
        assertEquals("docx", v.getPageCache().get("fileType"));
        assertTrue(v.isVisible("varflex") && !v.isVisible("flexpanelap2"));
        DynamicObjectCollection vars = v.getModel().getEntryEntity("entry_contentity");
        assertEquals("billno", vars.get(0).getString("key"));
        assertEquals("合同编号", vars.get(0).getString("name"));
        assertEquals("插入变量", vars.get(0).getString("operation"));
        assertEquals("物料明细", vars.get(vars.size() - 1).getString("name"));
    }

    @Test
    public void listsTheDocumentsVariablesAndTerms() {
        office(v).fireBookmarks("initVariable", Arrays.asList("variablea_1", "variablex_billno", "term5_201"));
        assertEquals("supplier.name", val("varnumber", 0));
        assertEquals("订货供应商.名称", val("varname", 0));
        assertEquals("${合同编号}", val("varvalue", 1));
        assertEquals(201L, ((DynamicObject) val("varterm", 0)).getPkValue());
        assertEquals("term5_201", val("vartermkey", 0));
    }

    @Test
    public void insertsAVariable() {
        link("entry_contentity", "operation", 0);
        String key = (String) val("varkey", 0);
        assertTrue(key.matches("variable\\w{6}_billno"));
        assertEquals("定位变量", val("var_location", 0));
        assertEquals("${合同编号}", office(v).bookmarks().get(key));
    }

    @Test
    public void locatesAndDeletesAVariable() {
        link("entry_contentity", "operation", 1);
        String key = (String) val("varkey", 0);
        link("entry_varcontract", "var_location", 0);
        assertTrue(logged(v, "locateMark " + key));
        link("entry_varcontract", "var_del", 0);
        assertFalse(office(v).bookmarks().containsKey(key));
        assertEquals(0, v.getModel().getEntryRowCount("entry_varcontract"));
    }

    @Test
    public void insertsATermOnlyWhenOneIsChosen() {
        ((Button) v.getControl("btn_terminsert")).fireClick();
        assertTrue(logged(v, "tip: 请选择合同条款。"));
        v.getModel().setValue("term", 202L);
        ((Button) v.getControl("btn_terminsert")).fireClick();
        String key = (String) val("vartermkey", 0);
        assertTrue(key.matches("term\\d+_202"));
        assertEquals("一年", office(v).bookmarks().get(key));
    }

    @Test
    public void locatesAndDeletesATerm() {
        v.getModel().setValue("term", 201L);
        ((Button) v.getControl("btn_terminsert")).fireClick();
        String key = (String) val("vartermkey", 0);
        link("entry_varterm", "term_location", 0);
        assertTrue(logged(v, "locateMark " + key));
        link("entry_varterm", "term_del", 0);
        assertTrue(office(v).bookmarks().isEmpty());
        assertEquals(0, v.getModel().getEntryRowCount("entry_varterm"));
    }

    @Test
    public void savesOverTheCurrentVersionAndSyncsItsVariables() {
        office(v).fireBookmarks("initInsertedVariableTree", Arrays.asList("variablea_1"));
        item(v, "toolbarap", "btn_save");
        assertEquals("t.docx", office(v).saveName());
        upload(v, "new text");
        assertTrue(logged(v, "success: 保存合同模版文件成功。"));
        DynamicObject row = template().getDynamicObjectCollection("attachmententry").get(0);
        assertEquals(10L, row.getDynamicObject("filemodifier").getPkValue());
        assertEquals(1, row.getDynamicObjectCollection("subentryentity").size());
        DynamicObject file = Store.get().loadRef("bd_attachment", 301L);
        assertEquals(8, file.getInt("size"));
        assertEquals("/conm/conm_template/weboffice/2/t.docx", file.getString("url"));
    }

    @Test
    public void savesAsANewVersionThroughTheSaveDialog() {
        item(v, "toolbarap", "savenew");
        assertEquals("t", v.shownForms().get(0).getCustomParam("filename"));
        v.childClosed("savenew", ret("t2", "V2"));
        upload(v, "v2");
        DynamicObjectCollection rows = template().getDynamicObjectCollection("attachmententry");
        DynamicObject row = rows.get(2);
        assertEquals("V2", row.getString("version"));
        assertEquals("t2.docx", row.getString("filename"));
        assertEquals(String.valueOf(row.getPkValue()), v.getPageCache().get("entryid"));
        DynamicObject file = row.getDynamicObjectCollection("attachmentfile").get(0).getDynamicObject("fbasedataid");
        assertEquals("docx", file.getString("type"));
    }

    private static Map<String, String> ret(String name, String version) {
        Map<String, String> m = new HashMap<>();
        m.put("filename", name);
        m.put("version", version);
        return m;
    }

    @Test
    public void refusesAnExistingVersionAndSavesANamelessRowAsNew() {
        item(v, "toolbarap", "savenew");
        v.childClosed("savenew", ret("t2", "V1"));
        try {
            upload(v, "x");
            fail();
        } catch (KDBizException e) {
            assertEquals("模版保存失败，版本号已存在。", e.getMessage());
        }
        assertEquals(2, template().getDynamicObjectCollection("attachmententry").size());
        v = editor("22");
        assertEquals("new word", office(v).document());
        item(v, "toolbarap", "btn_save");
        assertNull(office(v).saveName());
        assertEquals("conm_filesave", v.shownForms().get(0).getFormId());
        assertEquals("", v.shownForms().get(0).getCustomParam("filename"));
    }

    @Test(expected = KDBizException.class)
    public void refusesToOpenWithoutATemplate() {
        kd.bos.host.Host.open("conm_templateedit", new HashMap<>());
    }
}
