/*
 * Tests the tree mode of the template editor. The field tree "" lists the bill's fields, tree "2"
 * lists terms, tree "1" shows inserted variables and tree "3" shows inserted terms. Toolbar items
 * insert or remove bookmarks in the office document, and search boxes step through matching nodes.
 * Entry-field inserts first open "conm_varsettings" and are finished by its callback. insert picks
 * the toolbar from the item name and returns the first bookmark key, or null when none exists.
 */
package kd.scmc.conm.formplugin.basedata;

import static kd.scmc.conm.formplugin.basedata.TplFixture.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.*;
import kd.bos.host.*;

public class TemplateVarTreePluginTest {
	private FormView v;

	@Before
	public void open() {
		load(true);
		v = editor("21");
	}

	private TreeView t(String n) {
		return v.getControl("treeviewap" + n);
	}

	private Map<String, Object> marks() {
		return office(v).bookmarks();
	}

	private void inserted() {
		// Simulates the document reporting its bookmarks. After these two events both inserted
		// trees and the variable entry reflect the list.
		office(v).fireBookmarks("initInsertedTermTree", Arrays.asList("variablea_1", "variableb_billentry", "variablex_billno", "term5_201"));
		office(v).fireBookmarks("initInsertedVariableTree", null);
	}

	private DynamicObjectCollection vars() {
		return v.getModel().getEntryEntity("varentity");
	}

	private void check(String n, String... ids) {
		Arrays.stream(ids).forEach(t(n)::checkNode);
	}

	private String insert(String item) {
		item(v, item.startsWith("var") ? "toolbarap1" : "toolbarap3", item);
		// Each test inserts into an empty document, so the first key is the bookmark just added.
		return marks().isEmpty() ? null : marks().keySet().iterator().next();
	}

	private void remove(String n, String node) {
		t(n).clickNode(node);
		// Tree "1" removes through var_remove on toolbarap2; any other tree removes through
		// term_remove on toolbarap5.
		item(v, "1".equals(n) ? "toolbarap2" : "toolbarap5", "1".equals(n) ? "var_remove" : "term_remove");
	}

	private void tip(String text) {
		insert("var_insert");
		// A refused insert must end with the given tip as its last event.
		assertEquals("tip: " + text, v.events().get(v.events().size() - 1));
	}

	private void checkEntryFields(int max) {
		// Walks billentry's children, replacing any node that has children by those children. It
		// skips nodes already checked and checks up to max more fields.
		t("").node("billentry").getChildren().stream().flatMap(n -> n.getChildren() == null ? Arrays.asList(n).stream() : n.getChildren().stream())
				.filter(n -> !t("").getTreeState().getCheckedNodeIds().contains(n.getId())).limit(max).forEach(n -> check("", n.getId()));
	}

	@Test
	public void buildsTheFieldAndTermTrees() {
		assertNotNull(t("").node("supplier.name"));
		// The id field is not offered, and term 203 is missing from the term tree.
		assertNull(t("").node("id"));
		assertTrue(t("2").node("202") != null && t("2").node("203") == null);
		assertTrue(!v.isVisible("varflex") && v.isVisible("flexpanelap2"));
	}

	@Test
	public void showsTheInsertedVariablesAndTerms() {
		inserted();
		assertFalse(t("1").isRootVisible());
		assertEquals("订货供应商.名称", t("1").node("variablea_1").getText());
		// A table variable's children are its columns, the first being the sequence column.
		assertEquals("序号", t("1").node("variableb_billentry").getChildren().get(0).getText());
		assertEquals(2, vars().size());
		assertEquals("付款", t("3").node("term5_201").getText());
	}

	@Test
	public void insertsAHeaderVariable() {
		check("", "billno");
		String key = insert("var_insert");
		assertTrue(key.matches("variable\\w{6}_billno"));
		assertEquals("${合同编号}", marks().get(key));
		// A header insert clears the checks. billno adds no variable row, but supplier.name adds
		// one whose key ends in digits and whose srcfield holds the path.
		assertTrue(t("").getTreeState().getCheckedNodeIds().isEmpty() && vars().isEmpty());
		check("", "supplier.name");
		insert("var_insert");
		assertTrue(vars().get(0).getString("varnum").matches("variable\\w{6}_\\d+"));
		assertEquals("supplier.name", vars().get(0).getString("srcfield"));
	}

	@Test
	public void insertsATableAfterItsColumnSettings() {
		check("", "materialname", "qty");
		insert("var_insert");
		FormShowParameter shown = v.shownForms().get(0);
		// The settings dialog is opened as its own view from the shown parameters, and its
		// returned data is handed back through the close callback.
		FormView settings = Host.open(shown.getFormId(), shown.getCustomParams());
		settings.getModel().setValue("displayname", "品名", 1);
		((Button) settings.getControl("btnok")).fireClick();
		v.childClosed(shown.getCloseCallBack().getActionId(), settings.returnedData());
		// "seq" is placed before the checked columns, and the type is "B". The bookmark value is a
		// 2D array whose first row holds the captions, including the edited "品名".
		assertEquals("[\"seq\",\"materialname\",\"qty\"] B", vars().get(0).getString("srcfield") + " " + vars().get(0).getString("vartype"));
		String key = vars().get(0).getString("varnum");
		assertArrayEquals(new String[] {"序号", "品名", "物料明细.数量"}, ((String[][]) marks().get(key))[0]);
		assertFalse(t("1").node(key).getChildren().get(1).isCheckable());
	}

	@Test
	public void removesAVariableOrTheTableOfAColumn() {
		inserted();
		// Removing column qty removes its whole table variable variableb_billentry, just as
		// removing a header variable removes that one bookmark.
		remove("1", "qty");
		remove("1", "variablex_billno");
		assertEquals("[variablea_1, term5_201]", marks().keySet().toString());
		assertNull(t("1").node("variableb_billentry"));
		assertEquals(2, vars().size());
	}

	@Test
	public void insertsTheCheckedTerm() {
		assertNull(insert("term_insert"));
		assertTrue(logged(v, "tip: 未勾选条款"));
		check("2", "201", "202");
		// After checking 201 and 202, only 202 remains checked, and that is the term inserted.
		assertEquals("[202]", t("2").getTreeState().getCheckedNodeIds().toString());
		String key = insert("term_insert");
		assertTrue(key.matches("term\\d+_202"));
		assertEquals("一年", marks().get(key));
		assertEquals("质保", t("3").node(key).getText());
	}

	@Test
	public void removesTheSelectedTerms() {
		inserted();
		remove("3", "term5_201");
		assertNull(t("3").node("term5_201"));
		assertFalse(marks().containsKey("term5_201"));
	}

	@Test
	public void locatesTheBookmarkOfANode() {
		inserted();
		// Clicking column "seq" locates its table's bookmark, while node "0" adds no event, so
		// four clicks give three locate events.
		t("1").clickNode("variablea_1");
		t("1").clickNode("seq");
		t("3").clickNode("0");
		t("3").clickNode("term5_201");
		String ev = v.events().subList(v.events().size() - 3, v.events().size()).toString();
		assertEquals("[variablea_1, variableb_billentry, term5_201]", ev.replace("weboffice webofficeap locateMark ", ""));
	}

	@Test
	public void searchStepsThroughTheMatchesAndWraps() {
		List<Object> focused = new ArrayList<>();
		// "价税合计" matches three fields, so the fourth Enter wraps back to the first.
		for (int i = 0; i < 4; i++) {
			((Search) v.getControl("searchap")).fireEnter("价税合计");
			focused.add(t("").getTreeState().getFocusNode().get("id"));
		}
		assertEquals("[totalallamount, amountandtax, curamountandtax, totalallamount]", focused.toString());
		((Search) v.getControl("searchap11")).fireEnter("质保");
		assertEquals("202", t("2").getTreeState().getFocusNode().get("id"));
		((Search) v.getControl("searchap")).fireEnter("无此字段");
		assertTrue(logged(v, "tip: 未找到搜索项。"));
	}

	@Test
	public void refusesVariableInsertsOutsideTheRules() {
		// Refusals in order: nothing checked, header fields checked together with another field,
		// fields from different entries, 20 more entry fields giving the length tip, then 99 more
		// giving the limit of 40. No settings dialog is shown.
		tip("未勾选变量");
		check("", "billno", "framenum");
		tip("单据头字段不允许批量插入。");
		check("", "framenum", "qty");
		tip("请选择同一分录内的变量。");
		check("", "billno");
		checkEntryFields(20);
		tip("变量插入失败，请调整变量来源字段长度。");
		checkEntryFields(99);
		tip("“物料明细”批量插入字段数量应≤40。");
		assertTrue(v.shownForms().isEmpty());
	}
}
