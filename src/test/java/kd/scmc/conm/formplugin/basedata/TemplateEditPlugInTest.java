/*
 * Tests the contract-template editor opened by TplFixture's editor for version "21" of template 11
 * in list mode. The document and bookmarks are read through office(v). Variables and terms are
 * inserted as bookmarks from hyperlinks and buttons, then located, deleted or listed from the
 * document's bookmarks. Saving writes over the current version or, through the save dialog, adds a
 * new version row.
 */
package kd.scmc.conm.formplugin.basedata;

import static kd.scmc.conm.formplugin.basedata.TplFixture.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.*;
import kd.bos.form.control.*;
import kd.bos.host.*;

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

	private void insertTerm(Object term) {
		v.getModel().setValue("term", term);
		((Button) v.getControl("btn_terminsert")).fireClick();
	}

	private DynamicObjectCollection versions() {
		// Each row of the stored attachment entry of template 11 is one version.
		return Store.get().loadRef("conm_template", 11L).getDynamicObjectCollection("attachmententry");
	}

	private void saveAs(String name, String version) {
		// The savenew item opens the save dialog, whose reply gives the file name and version.
		// upload then supplies the document content "v2", which completes the save.
		item(v, "toolbarap", "savenew");
		v.childClosed("savenew", new HashMap<>(com.alibaba.fastjson.JSON.parseObject("{\"filename\":\"" + name + "\",\"version\":\"" + version + "\"}")));
		upload(v, "v2");
	}

	@Test
	public void opensTheVersionFileInListMode() {
		// List mode shows the "varflex" panel and hides "flexpanelap2". The first field row is
		// billno with its insert action, and the last row is the entry billentry.
		assertTrue(office(v).document().endsWith("/conm/t.docx"));
		assertTrue(v.isVisible("varflex") && !v.isVisible("flexpanelap2"));
		assertEquals("billno 合同编号 插入变量", val("key", 0) + " " + val("name", 0) + " " + val("operation", 0));
		assertEquals("billentry", val("key", v.getModel().getEntryRowCount("entry_contentity") - 1));
	}

	@Test
	public void listsTheDocumentsVariablesAndTerms() {
		// Variable bookmarks become rows whose value wraps the field caption in "${...}". The term
		// bookmark's row references term 201.
		office(v).fireBookmarks("initVariable", Arrays.asList("variablea_1", "variablex_billno", "term5_201"));
		assertEquals("订货供应商.名称", val("varname", 0));
		assertEquals("${订货供应商.名称}", val("varvalue", 0));
		assertEquals("${合同编号}", val("varvalue", 1));
		assertEquals(201L, ((DynamicObject) val("varterm", 0)).getPkValue());
	}

	@Test
	public void insertsAVariable() {
		link("entry_contentity", "operation", 0);
		String key = (String) val("varkey", 0);
		// The key is "variable", six word characters, then "_billno", and the bookmark text is
		// "${合同编号}".
		assertTrue(key.matches("variable\\w{6}_billno"));
		assertEquals("${合同编号}", office(v).bookmarks().get(key));
	}

	@Test
	public void locatesAndDeletesAVariable() {
		link("entry_contentity", "operation", 1);
		// Locating logs a locateMark for the row's key. Deleting removes both the bookmark and the
		// row.
		link("entry_varcontract", "var_location", 0);
		assertTrue(logged(v, "locateMark " + val("varkey", 0)));
		link("entry_varcontract", "var_del", 0);
		assertTrue(office(v).bookmarks().isEmpty());
		assertEquals(0, v.getModel().getEntryRowCount("entry_varcontract"));
	}

	@Test
	public void insertsATermOnlyWhenOneIsChosen() {
		// With no term chosen only a tip is logged. Term 202 gets a key of "term", digits, then
		// "_202", and its bookmark holds the term text.
		insertTerm(null);
		assertTrue(logged(v, "tip: 请选择合同条款。"));
		insertTerm(202L);
		assertTrue(((String) val("vartermkey", 0)).matches("term\\d+_202"));
		assertEquals("一年", office(v).bookmarks().get(val("vartermkey", 0)));
	}

	@Test
	public void locatesAndDeletesATerm() {
		insertTerm(201L);
		link("entry_varterm", "term_location", 0);
		assertTrue(logged(v, "locateMark " + val("vartermkey", 0)));
		link("entry_varterm", "term_del", 0);
		assertTrue(office(v).bookmarks().isEmpty());
		assertEquals(0, v.getModel().getEntryRowCount("entry_varterm"));
	}

	@Test
	public void savesOverTheCurrentVersionAndSyncsItsVariables() {
		office(v).fireBookmarks("initInsertedVariableTree", Arrays.asList("variablea_1"));
		item(v, "toolbarap", "btn_save");
		// "new text" is 8 bytes, which is the size expected on attachment 301. The version row
		// records modifier 10 and one synced variable, and the stored URL lies under
		// ".../weboffice/2/".
		upload(v, "new text");
		assertTrue(logged(v, "success: 保存合同模版文件成功。"));
		assertEquals(10L, versions().get(0).getDynamicObject("filemodifier").getPkValue());
		assertEquals(1, versions().get(0).getDynamicObjectCollection("subentryentity").size());
		DynamicObject file = Store.get().loadRef("bd_attachment", 301L);
		assertEquals("/conm/conm_template/weboffice/2/t.docx 8", file.getString("url") + " " + file.getInt("size"));
	}

	@Test
	public void savesAsANewVersionThroughTheSaveDialog() {
		saveAs("t2", "V2");
		// The save dialog is prefilled with the current file name "t".
		assertEquals("t", v.shownForms().get(0).getCustomParam("filename"));
		DynamicObject row = versions().get(2);
		assertEquals("V2 t2.docx", row.getString("version") + " " + row.getString("filename"));
		// The new row is index 2, after the two existing versions. The page cache now holds its
		// pk, so later saves target the new version.
		assertEquals(String.valueOf(row.getPkValue()), v.getPageCache().get("entryid"));
		assertEquals("docx", row.getDynamicObjectCollection("attachmentfile").get(0).getString("fbasedataid.type"));
	}

	@Test
	public void refusesAnExistingVersionOrNoTemplateAndSavesANamelessRowAsNew() {
		// Reusing version V1 throws and adds no row. Version 22 has no file name, so saving it
		// opens the dialog with an empty name rather than writing over it. Opening with no
		// parameters throws.
		assertEquals("模版保存失败，版本号已存在。", thrown(() -> saveAs("t2", "V1")));
		assertEquals(2, versions().size());
		v = editor("22");
		assertEquals("new word", office(v).document());
		item(v, "toolbarap", "btn_save");
		assertNull(office(v).saveName());
		assertEquals("", v.shownForms().get(0).getCustomParam("filename"));
		assertEquals("获取参数信息失败，请稍后再试。", thrown(() -> Host.open("conm_templateedit", new HashMap<>())));
	}
}
