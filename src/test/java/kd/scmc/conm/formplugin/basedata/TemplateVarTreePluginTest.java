package kd.scmc.conm.formplugin.basedata;

import static kd.scmc.conm.formplugin.basedata.TplFixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.Host;

public class TemplateVarTreePluginTest {
    private FormView v;

    @Before
    public void open() {
        load(true);
        v = editor("21");
    }

    private TreeView tree(String key) {
        return v.getControl(key);
    }

    private void inserted() {
        office(v).fireBookmarks("initInsertedTermTree", Arrays.asList("variablea_1", "variableb_billentry", "variablex_billno", "term5_201"));
        office(v).fireBookmarks("initInsertedVariableTree", null);
    }

    private DynamicObjectCollection varEntity() {
        return v.getModel().getEntryEntity("varentity");
    }

    private void check(String tree, String... ids) {
        Arrays.stream(ids).forEach(tree(tree)::checkNode);
    }

    private boolean tip(String bar, String item, String text) {
        item(v, bar, item);
        return logged(v, "tip: " + text);
    }

    @Test
    public void buildsTheFieldAndTermTrees() {
        TreeNode fields = tree("treeviewap").roots().get(0);
        assertEquals("conm_purcontract", fields.getId());
        assertNotNull(fields.getTreeNode("supplier.name"));
        assertNull(fields.getTreeNode("id"));
        TreeNode terms = tree("treeviewap2").roots().get(0);
        assertEquals("已选条款", terms.getText());
        assertEquals(Arrays.asList("201", "202"), Arrays.asList(terms.getChildren().get(0).getId(), terms.getChildren().get(1).getId()));
        assertTrue(!v.isVisible("varflex") && v.isVisible("flexpanelap2"));
    }

    @Test
    public void showsTheInsertedVariablesAndTerms() {
        inserted();
        assertFalse(tree("treeviewap1").isRootVisible());
        assertEquals("订货供应商.名称", tree("treeviewap1").node("variablea_1").getText());
        assertEquals("序号", tree("treeviewap1").node("variableb_billentry").getChildren().get(0).getText());
        assertEquals("合同编号", tree("treeviewap1").node("variablex_billno").getText());
        assertEquals("B", varEntity().get(1).getString("vartype"));
        assertEquals("付款", tree("treeviewap3").node("term5_201").getText());
    }

    @Test
    public void insertsAHeaderVariable() {
        check("treeviewap", "billno");
        item(v, "toolbarap1", "var_insert");
        String key = office(v).bookmarks().keySet().iterator().next();
        assertTrue(key.matches("variable\\w{6}_billno"));
        assertEquals("${合同编号}", office(v).bookmarks().get(key));
        assertNotNull(tree("treeviewap1").node(key));
        assertTrue(tree("treeviewap").getTreeState().getCheckedNodeIds().isEmpty());
        assertEquals(0, varEntity().size());
        check("treeviewap", "supplier.name");
        item(v, "toolbarap1", "var_insert");
        assertTrue(varEntity().get(0).getString("varnum").matches("variable\\w{6}_\\d+"));
        assertEquals("supplier.name", varEntity().get(0).getString("srcfield"));
    }

    @Test
    public void insertsATableAfterItsColumnSettings() {
        check("treeviewap", "materialname", "qty");
        item(v, "toolbarap1", "var_insert");
        FormShowParameter shown = v.shownForms().get(0);
        assertEquals("varSetting", shown.getCloseCallBack().getActionId());
        FormView settings = Host.open(shown.getFormId(), shown.getCustomParams());
        settings.getModel().setValue("displayname", "品名", 1);
        settings.<kd.bos.form.control.Button>getControl("btnok").fireClick();
        v.childClosed("varSetting", settings.returnedData());
        assertEquals("[\"seq\",\"materialname\",\"qty\"]", varEntity().get(0).getString("srcfield"));
        assertEquals("B", varEntity().get(0).getString("vartype"));
        String key = varEntity().get(0).getString("varnum");
        assertArrayEquals(new String[] {"序号", "品名", "物料明细.数量"}, ((String[][]) office(v).bookmarks().get(key))[0]);
        assertFalse(tree("treeviewap1").node(key).getChildren().get(1).isCheckable());
    }

    @Test
    public void removesAVariableOrTheWholeTableOfAColumn() {
        inserted();
        tree("treeviewap1").clickNode("qty");
        item(v, "toolbarap2", "var_remove");
        assertNull(tree("treeviewap1").node("variableb_billentry"));
        tree("treeviewap1").clickNode("variablex_billno");
        item(v, "toolbarap2", "var_remove");
        assertEquals(Arrays.asList("variablea_1", "term5_201"), new java.util.ArrayList<>(office(v).bookmarks().keySet()));
        assertEquals(2, varEntity().size());
    }

    @Test
    public void insertsTheCheckedTerm() {
        assertTrue(tip("toolbarap3", "term_insert", "未勾选条款"));
        check("treeviewap2", "201", "202");
        assertEquals(Collections.singletonList("202"), tree("treeviewap2").getTreeState().getCheckedNodeIds());
        item(v, "toolbarap3", "term_insert");
        String key = office(v).bookmarks().keySet().iterator().next();
        assertTrue(key.matches("term\\d+_202"));
        assertEquals("一年", office(v).bookmarks().get(key));
        assertEquals("质保", tree("treeviewap3").node(key).getText());
    }

    @Test
    public void removesTheSelectedTerms() {
        inserted();
        tree("treeviewap3").clickNode("term5_201");
        item(v, "toolbarap5", "term_remove");
        assertNull(tree("treeviewap3").node("term5_201"));
        assertFalse(office(v).bookmarks().containsKey("term5_201"));
    }

    @Test
    public void locatesTheBookmarkOfANode() {
        inserted();
        tree("treeviewap1").clickNode("variablea_1");
        tree("treeviewap1").clickNode("seq");
        tree("treeviewap3").clickNode("0");
        tree("treeviewap3").clickNode("term5_201");
        List<String> ev = v.events();
        assertEquals(Arrays.asList("weboffice webofficeap locateMark variablea_1", "weboffice webofficeap locateMark variableb_billentry",
                "weboffice webofficeap locateMark term5_201"), ev.subList(ev.size() - 3, ev.size()));
    }

    @Test
    public void searchStepsThroughTheMatchesAndWraps() {
        Search s = v.getControl("searchap");
        String[] focused = new String[4];
        for (int i = 0; i < 4; i++) {
            s.fireEnter("价税合计");
            focused[i] = (String) tree("treeviewap").getTreeState().getFocusNode().get("id");
        }
        assertArrayEquals(new String[] {"totalallamount", "amountandtax", "curamountandtax", "totalallamount"}, focused);
        ((Search) v.getControl("searchap11")).fireEnter("质保");
        assertEquals("202", tree("treeviewap2").getTreeState().getFocusNode().get("id"));
        s.fireEnter("无此字段");
        assertTrue(logged(v, "tip: 未找到搜索项。"));
    }

    @Test
    public void refusesVariableInsertsOutsideTheRules() {
        assertTrue(tip("toolbarap1", "var_insert", "未勾选变量"));
        check("treeviewap", "billno", "framenum");
        assertTrue(tip("toolbarap1", "var_insert", "单据头字段不允许批量插入。"));
        check("treeviewap", "framenum", "qty");
        assertTrue(tip("toolbarap1", "var_insert", "请选择同一分录内的变量。"));
        check("treeviewap", "billno");
        TreeNode entry = tree("treeviewap").node("billentry");
        entry.getChildren().stream().filter(n -> n.getChildren() == null && !"qty".equals(n.getId())).limit(24).forEach(n -> check("treeviewap", n.getId()));
        assertTrue(tip("toolbarap1", "var_insert", "变量插入失败，请调整变量来源字段长度。"));
        entry.getChildren().stream().flatMap(n -> n.getChildren() == null ? java.util.stream.Stream.of(n) : n.getChildren().stream())
                .filter(n -> !tree("treeviewap").getTreeState().getCheckedNodeIds().contains(n.getId())).forEach(n -> check("treeviewap", n.getId()));
        assertTrue(tip("toolbarap1", "var_insert", "“物料明细”批量插入字段数量应≤40。"));
        assertTrue(v.shownForms().isEmpty());
    }
}
