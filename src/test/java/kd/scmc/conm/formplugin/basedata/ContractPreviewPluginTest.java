package kd.scmc.conm.formplugin.basedata;

import static kd.scmc.conm.formplugin.basedata.TplFixture.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.host.FileFolder;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.sdk.scmc.conm.extpoint.IWebOfficePlugin;

public class ContractPreviewPluginTest {
    private FormView bill;
    private FormView v;

    @Before
    public void open() {
        load(false);
        v = preview(100L);
    }

    @After
    public void clear() {
        PluginProxy.clear();
    }

    private FormView preview(long billId) {
        bill = Host.edit("conm_purcontract", billId);
        bill.invokeOperation("officeedit");
        return Host.open("conm_contractpreview", bill.shownForms().get(0).getCustomParams());
    }

    private void fill() {
        office(v).fireBookmarks("replaceMark", Arrays.asList("variablea_1", "variableb_billentry", "variablec_billno", "variabled_billentry", "variablee_framenum", "term1_201"));
    }

    private Object mark(String key) {
        return office(v).bookmarks().get(key);
    }

    private List<DynamicObject> files(String panel) {
        return Store.get().query("bos_attachment", new QFilter[] {new QFilter("fattachmentpanel", "=", panel)});
    }

    private static String text(DynamicObject file) throws Exception {
        return new String(Files.readAllBytes(FileFolder.file(file.getString("ffileid")).toPath()));
    }

    private static Map<String, String> saved(String type) {
        Map<String, String> m = new HashMap<>();
        m.put("type", type);
        m.put("filename", "CT001");
        return m;
    }

    @Test
    public void opensTheTemplateVersionFile() {
        assertTrue(office(v).document().endsWith("/conm/t.docx"));
        assertEquals("docx", v.getPageCache().get("openFileType"));
        assertEquals(bill.getPageId(), v.getPageCache().get("parentPageId"));
        assertTrue(logged(v, "getAllBookmarks replaceMark"));
    }

    @Test
    public void fillsTheVariablesFromTheBillOnScreen() {
        bill.getModel().setValue("billno", "CT009");
        fill();
        assertEquals("华东", mark("variablea_1"));
        assertEquals("[[\"No\",\"Q\"],[\"1\",\"2\"]]", JSON.toJSONString(mark("variableb_billentry")));
        assertEquals("CT009", mark("variablec_billno"));
        String[][] mat = (String[][]) mark("variabled_billentry");
        assertEquals(Arrays.asList("1", "M01", "钢", "2"), Arrays.asList(mat[1]).subList(0, 4));
        assertEquals("    ", mark("variablee_framenum"));
        assertNull(mark("term1_201"));
    }

    @Test
    public void letsTheExtensionPointFillFirst() {
        PluginProxy.register("SCMC_CONM_CONTRACT_WEBOFFICE", new IWebOfficePlugin() {
            public Object replaceMark(DynamicObject b, String mark) {
                return mark.endsWith("billno") ? "No." + b.getString("billno") : mark.endsWith("_1") ? new String[][] {{"x"}} : null;
            }
        });
        item(v, "toolbarap", "btn_replace");
        fill();
        assertEquals("No.CT001", mark("variablec_billno"));
        assertEquals("x", ((String[][]) mark("variablea_1"))[0][0]);
        assertEquals("No", ((String[][]) mark("variableb_billentry"))[0][0]);
        PluginProxy.register("SCMC_CONM_CONTRACT_WEBOFFICE", new IWebOfficePlugin() {
            public Object replaceMark(DynamicObject b, String mark) {
                return 1;
            }
        });
        fill();
        assertTrue(logged(v, "error: WebOffice扩展插件replaceMark方法的返回值类型必须为String[][]或者String。"));
    }

    @Test
    public void savesADraftThatOpensNextTime() {
        item(v, "toolbarap", "bar_save");
        assertEquals("CT001.docx", office(v).saveName());
        upload(v, "draft");
        item(v, "toolbarap", "bar_save");
        upload(v, "draft2");
        assertTrue(logged(v, "success: 保存成功"));
        assertEquals(1, files("tempattachment").size());
        String url = files("tempattachment").get(0).getString("ffileid");
        FormView again = Host.open("conm_contractpreview", bill.shownForms().get(0).getCustomParams());
        assertTrue(office(again).document().endsWith(url));
        assertFalse(logged(again, "getAllBookmarks"));
    }

    @Test
    public void reloadsFromTheTemplateOnlyWhenConfirmed() {
        item(v, "toolbarap", "bar_reload");
        assertTrue(logged(v, "confirm [bar_reload]: 重新加载将按照模板重构数据，是否继续？"));
        int n = v.events().size();
        v.answer("bar_reload", false);
        assertEquals(n, v.events().size());
        v.answer("bar_reload", true);
        assertEquals(Arrays.asList("weboffice webofficeap close", "weboffice webofficeap open " + office(v).document(),
                "weboffice webofficeap getAllBookmarks replaceMark"), v.events().subList(n, n + 3));
    }

    @Test
    public void generatesTheSigningAttachmentThenOverwritesIt() throws Exception {
        item(v, "toolbarap", "bar_attachment");
        assertEquals("CT001", v.shownForms().get(0).getCustomParam("filename"));
        v.childClosed("generateAttachment", saved("doc"));
        assertEquals("CT001.doc", office(v).saveName());
        upload(v, "signed");
        assertTrue(logged(v, "success: 生成附件成功"));
        DynamicObject file = files("signattachment").get(0);
        assertTrue(file.getString("ffileid").endsWith("/binding/CT001.doc"));
        assertEquals("signed", text(file));
        item(v, "toolbarap", "bar_attachment");
        upload(v, "signed again");
        List<DynamicObject> now = files("signattachment");
        assertEquals(1, now.size());
        assertEquals(file.getString("fnumber"), now.get(0).getString("fnumber"));
        assertNotEquals(file.getString("ffileid"), now.get(0).getString("ffileid"));
        assertEquals("signed again", text(now.get(0)));
        assertEquals(12, now.get(0).getInt("fattachmentsize"));
    }

    @Test
    public void convertsToPdfAndRefusesToOverwriteTwoFiles() throws Exception {
        item(v, "toolbarap", "bar_attachment");
        v.childClosed("generateAttachment", saved("pdf"));
        assertEquals("CT001.docx", office(v).saveName());
        upload(v, "合同正文");
        DynamicObject pdf = files("signattachment").get(0);
        assertEquals("CT001.pdf", pdf.getString("fattachmentname"));
        assertTrue(text(pdf).startsWith("%PDF"));
        Store.get().loadData(JSON.parseObject("{\"bos_attachment\":[{\"id\":9,\"finterid\":\"100\",\"fbilltype\":\"conm_purcontract\","
                + "\"fattachmentpanel\":\"signattachment\",\"ffileid\":\"/x/binding/b.doc\",\"fnumber\":\"u9\"}]}"));
        item(v, "toolbarap", "bar_attachment");
        assertTrue(logged(v, "tip: 路径下存在多个文件，无法自动覆盖"));
        assertEquals(1, v.shownForms().size());
    }

    @Test
    public void refusesBillsWithoutTemplateFileOrVersion() {
        v = preview(102L);
        assertTrue(logged(v, "error: 合同模板文件信息缺失，请先维护合同模板。"));
        v = preview(100L);
        bill.getModel().setValue("templateversion", null);
        try {
            fill();
            fail();
        } catch (KDBizException e) {
            assertEquals("模板版本为空", e.getMessage());
        }
        try {
            Host.open("conm_contractpreview", Collections.emptyMap());
            fail();
        } catch (KDBizException e) {
            assertEquals("获取参数信息失败，请稍后再试。", e.getMessage());
        }
    }
}
