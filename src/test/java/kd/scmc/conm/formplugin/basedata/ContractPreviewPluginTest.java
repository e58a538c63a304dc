/*
 * Exercises the contract preview form that a contract's officeedit operation opens. The tests
 * cover which template document it loads, how bookmarks are filled from the bill and from the
 * WebOffice extension point, draft saving, reloading, generating and overwriting the signing
 * attachment, a failed cooperation sync, PDF output, and refusal when template data is missing.
 * Each test starts with the fixture's load, clears the registered extension plugins and opens a
 * preview of purchase contract 100. The fields bill and v are replaced whenever a test opens
 * another preview.
 */
package kd.scmc.conm.formplugin.basedata;

import static kd.scmc.conm.formplugin.basedata.TplFixture.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.host.*;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.scmc.conm.extpoint.IWebOfficePlugin;

public class ContractPreviewPluginTest {
	private FormView bill;
	private FormView v;

	@Before
	public void open() {
		load(false);
		PluginProxy.clear();
		v = preview(100L);
	}

	private void bar(String item) {
		item(v, "toolbarap", item);
	}

	private FormView preview(long billId) {
		return preview("conm_purcontract", billId);
	}

	/**
	 * Opens the bill for editing, runs officeedit, and opens the preview with the custom
	 * parameters of the first form that the operation showed.
	 */
	private FormView preview(String form, long billId) {
		bill = Host.edit(form, billId);
		bill.invokeOperation("officeedit");
		return Host.open("conm_contractpreview", bill.shownForms().get(0).getCustomParams());
	}

	/**
	 * Makes the document report the given bookmarks to the replaceMark callback; the filled values
	 * land in the bookmark map that mark reads.
	 */
	private void fill(String... marks) {
		office(v).fireBookmarks("replaceMark", Arrays.asList(marks));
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

	/**
	 * Clicks the attachment button, then answers its child dialog with the chosen output type and
	 * the file name CT001.
	 */
	private void generate(String type) {
		bar("bar_attachment");
		v.childClosed("generateAttachment", new HashMap<>(JSON.parseObject("{\"type\":\"" + type + "\",\"filename\":\"CT001\"}")));
	}

	@Test
	public void opensTheTemplateVersionFile() {
		assertTrue(office(v).document().endsWith("/conm/t.docx"));
		assertEquals(bill.getPageId(), v.getPageCache().get("parentPageId"));
		// Opening the preview should already request every bookmark for filling.
		assertTrue(logged(v, "getAllBookmarks replaceMark"));
	}

	@Test
	public void fillsTheVariablesFromTheBillOnScreen() {
		bill.getModel().setValue("billno", "CT009");
		// Expected results are a base-data value, tables for the entry bookmarks, the billno just
		// edited on screen, four spaces for framenum, and nothing at all for term1_201.
		fill("variablea_1", "variableb_billentry", "variablec_billno", "variabled_billentry", "variablee_framenum", "term1_201");
		assertEquals("华东", mark("variablea_1"));
		assertEquals("[[\"No\",\"Q\"],[\"1\",\"2\"]]", JSON.toJSONString(mark("variableb_billentry")));
		assertEquals("CT009", mark("variablec_billno"));
		assertEquals("[1, M01, 钢, 2]", Arrays.asList(((String[][]) mark("variabled_billentry"))[1]).subList(0, 4).toString());
		assertEquals("    ", mark("variablee_framenum"));
		assertNull(mark("term1_201"));
	}

	@Test
	public void letsTheExtensionPointFillFirst() {
		PluginProxy.register("SCMC_CONM_CONTRACT_WEBOFFICE", new IWebOfficePlugin() {
			public Object replaceMark(DynamicObject b, String m) {
				// The plugin returns a table for names ending in _1, text for names ending in no,
				// an Integer for names ending in num, and null otherwise. A null lets
				// variableb_billentry fall back to the standard table, whose first cell is No.
				return m.endsWith("_1") ? new String[][] {{"x"}} : m.endsWith("no") ? "No." + b.getString("billno") : m.endsWith("num") ? 1 : null;
			}
		});
		bar("btn_replace");
		fill("variablea_1", "variableb_billentry", "variablec_billno");
		assertEquals("x", ((String[][]) mark("variablea_1"))[0][0]);
		assertEquals("No", ((String[][]) mark("variableb_billentry"))[0][0]);
		assertEquals("No.CT001", mark("variablec_billno"));
		fill("variablee_framenum");
		// The Integer answer is a type the form rejects, and it logs the rejection as an error.
		assertTrue(logged(v, "error: WebOffice扩展插件replaceMark方法的返回值类型必须为String[][]或者String。"));
	}

	@Test
	public void savesADraftThatOpensNextTime() {
		bar("bar_save");
		assertEquals("CT001.docx", office(v).saveName());
		upload(v, "draft");
		bar("bar_save");
		upload(v, "draft2");
		assertTrue(logged(v, "success: 保存成功"));
		// Saving twice must leave one temporary attachment, not two.
		assertEquals(1, files("tempattachment").size());
		v = Host.open("conm_contractpreview", bill.shownForms().get(0).getCustomParams());
		assertTrue(office(v).document().endsWith(files("tempattachment").get(0).getString("ffileid")));
		// The reopened preview loads the saved draft instead of the template and does not fill the
		// bookmarks again.
		assertFalse(logged(v, "getAllBookmarks"));
	}

	@Test
	public void reloadsFromTheTemplateOnlyWhenConfirmed() {
		bar("bar_reload");
		assertTrue(logged(v, "confirm [bar_reload]: 重新加载将按照模板重构数据，是否继续？"));
		// The event count lets the test show that declining adds no events and that confirming
		// adds exactly a close, an open and a bookmark request, in that order.
		int n = v.events().size();
		v.answer("bar_reload", false);
		assertEquals(n, v.events().size());
		v.answer("bar_reload", true);
		assertEquals("[weboffice webofficeap close, weboffice webofficeap open " + office(v).document()
				+ ", weboffice webofficeap getAllBookmarks replaceMark]", v.events().subList(n, n + 3).toString());
	}

	@Test
	public void generatesTheSigningAttachmentThenOverwritesIt() throws Exception {
		generate("doc");
		assertEquals("CT001", v.shownForms().get(0).getCustomParam("filename"));
		upload(v, "signed");
		assertTrue(logged(v, "success: 生成附件成功"));
		DynamicObject file = files("signattachment").get(0);
		// The generated file is stored under a binding path, named after the chosen file name with
		// the doc suffix.
		assertTrue(file.getString("ffileid").endsWith("/binding/CT001.doc"));
		assertEquals("signed", text(file));
		bar("bar_attachment");
		upload(v, "signed again");
		List<DynamicObject> now = files("signattachment");
		assertEquals(1, now.size());
		// Overwriting keeps the same attachment number and replaces the content and the size;
		// "signed again" is 12 bytes.
		assertEquals(file.getString("fnumber"), now.get(0).getString("fnumber"));
		assertEquals("signed again 12", text(now.get(0)) + " " + now.get(0).getInt("fattachmentsize"));
	}

	@Test
	public void aFailedSyncRollsBackWithoutReportingSuccess() {
		// Registering an object without a sync method makes the cooperation call fail. The finally
		// block removes it so that later tests get the normal service.
		DispatchServiceHelper.register("scp", "ConmCooperateService", new Object()); // a service that has no sync
		bill.getModel().setValue("billstatus", "C");
		try {
			generate("doc");
			upload(v, "signed");
		} finally {
			DispatchServiceHelper.register("scp", "ConmCooperateService", null);
		}
		assertTrue(logged(v, "tip: 生成附件失败"));
		// A failed sync must report failure and must not also report success.
		assertFalse(logged(v, "success: 生成附件成功"));
	}

	@Test
	public void convertsToPdfAndRefusesToOverwriteTwoFiles() throws Exception {
		generate("pdf");
		// Even for PDF output the editor saves a docx; the stored attachment is the converted
		// file, which is recognised by its %PDF header.
		assertEquals("CT001.docx", office(v).saveName());
		upload(v, "合同正文");
		DynamicObject pdf = files("signattachment").get(0);
		assertEquals("CT001.pdf", pdf.getString("fattachmentname"));
		assertTrue(text(pdf).startsWith("%PDF"));
		// A second signing file under a binding path for the same bill leaves the target
		// ambiguous, so the next overwrite is refused.
		Store.get().loadData(JSON.parseObject("{\"bos_attachment\":[{\"id\":9,\"finterid\":\"100\",\"fbilltype\":\"conm_purcontract\","
				+ "\"fattachmentpanel\":\"signattachment\",\"ffileid\":\"/x/binding/b.doc\"}]}"));
		bar("bar_attachment");
		assertTrue(logged(v, "tip: 路径下存在多个文件，无法自动覆盖"));
	}

	@Test
	public void refusesBillsWithoutTemplateFileOrVersion() {
		// Bill 102 has no template file, so the preview reports an error when it opens.
		v = preview(102L);
		assertTrue(logged(v, "error: 合同模板文件信息缺失，请先维护合同模板。"));
		v = preview(100L);
		bill.getModel().setValue("templateversion", null);
		assertEquals("模板版本为空", thrown(() -> fill("variablec_billno")));
		// Opening the preview without any parameters fails before any bookmark work is done.
		assertEquals("获取参数信息失败，请稍后再试。", thrown(() -> Host.open("conm_contractpreview", new HashMap<>())));
	}

	@Test
	public void changeBillOpensItsChangeTemplateVersionAndRefusesWithoutIt() {
		// A change bill opens its own change template document and saves under its own bill
		// number.
		v = preview("conm_xpurcontract", 110L);
		assertTrue(office(v).document().endsWith("/conm/x.docx"));
		fill("variablea_1");
		assertEquals("X1", mark("variablea_1"));
		bar("bar_save");
		assertEquals("X1.docx", office(v).saveName());
		bill.getModel().setValue("xtemplateversion", null);
		assertEquals("变更单模板版本为空。", thrown(() -> fill("variablea_1")));
		// Once xtemplate is cleared as well, the missing-template message replaces the
		// missing-version one.
		bill.getModel().setValue("xtemplate", null);
		assertEquals("变更单模板为空。", thrown(() -> fill("variablea_1")));
	}
}
