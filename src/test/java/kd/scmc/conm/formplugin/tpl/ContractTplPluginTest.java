/*
 * Tests the purchase contract form against the "contracttpl" data set. It covers F7 guards; the
 * cascades set off by type, template, version, business mode, term and pay-plan changes; import
 * defaults; state operations with confirmations; template documents; and signed attachments. f7
 * fires a lookup's before-select event, val reads a field and reduces base data to its primary
 * key, count counts exact event lines, and fresh and bill open a new or stored bill. Many
 * assertions join several values with | so one check covers a fixed sequence of fields.
 */
package kd.scmc.conm.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;
import kd.scmc.conm.formplugin.TestData;

public class ContractTplPluginTest {
    /**
     * Confirmation logged before bizvalid; counting it shows how many times the question was
     * asked.
     */
    private static final String ASK = "confirm [bizvalid]: 当前操作时间小于合同起始日期，是否提前生效？";
    /**
     * Message logged when bizterminate is refused because of the bill's statuses.
     */
    private static final String REFUSED = "message: 请选择“已生效/已失效”、“未终止”且非“变更中”的有效数据进行终止操作。";

    static BeforeF7SelectEvent f7(FormView v, String key) {
        return ((BasedataEdit) v.getControl(key)).fireBeforeF7Select(-1);
    }

    static Object pk(Object o) {
        // Entity values such as base data become their primary key; anything else, including
        // strings, numbers and null, is returned unchanged.
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    static Object val(FormView v, String key) {
        return pk(v.getModel().getValue(key));
    }

    static int count(FormView v, String event) {
        // Counts exact matches only, so a test can tell one tip from the same tip logged twice.
        return Collections.frequency(v.events(), event);
    }

    private static FormView fresh() {
        return Host.open("conm_purcontract", Collections.emptyMap());
    }

    private static FormView bill(long id) {
        return Host.edit("conm_purcontract", id);
    }

    private static void set(FormView v, String key, Object value) {
        v.getModel().setValue(key, value);
    }

    @Before
    public void setUp() {
        TestData.load("contracttpl");
    }

    @Test
    public void f7NeedsCategoryTypeAndAnEnabledTemplate() {
        FormView v = fresh();
        // On a new bill all three lookups are cancelled, and the three tips together are logged
        // three times.
        assertTrue(f7(v, "type").isCancel() && f7(v, "template").isCancel() && f7(v, "templateversion").isCancel());
        assertEquals(3, count(v, "tip: 请先维护合同种类信息。") + count(v, "tip: 请选择“合同类型”。") + count(v, "tip: 请选择合同模板信息。"));
        set(v, "category", 1L);
        set(v, "type", 21L);
        set(v, "template", 32L);
        // With category 1, type 21 and template 32, the type and template lookups pass, but the
        // version lookup is refused with the disabled-template tip; template 31 lets it through.
        assertFalse(f7(v, "type").isCancel() || f7(v, "template").isCancel());
        assertTrue(f7(v, "templateversion").isCancel());
        assertEquals(1, count(v, "tip: 合同模板已禁用，请重新选择。"));
        set(v, "template", 31L);
        assertFalse(f7(v, "templateversion").isCancel());
    }

    @Test
    public void typeChangeClearsTemplateAndSetsPropertyAndStatuses() {
        FormView v = bill(1001);
        set(v, "iselecsignature", true);
        set(v, "type", 22L);
        assertNull(val(v, "template"));
        assertNull(val(v, "templateversion"));
        assertEquals("B|E|E|E|false", val(v, "conmprop") + "|" + val(v, "signstatus") + "|" + val(v, "reviewstatus") + "|"
                + val(v, "filingstatus") + "|" + val(v, "iselecsignature"));
    }

    @Test
    public void templateGivesItsEnabledDefaultVersion() {
        FormView v = bill(1002);
        set(v, "template", 31L);
        assertEquals(312L, val(v, "templateversion"));
        set(v, "template", 32L);
        assertNull(val(v, "templateversion"));
    }

    @Test
    public void versionChosenFromTheListSetsVersionAndTemplate() {
        FormView v = bill(1001);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(311L));
        // Closing the "Template" child form with version 311 selected sets that version and its
        // template 31, and caches the template id as the string "31" under oldTemplateId.
        v.childClosed("Template", rows);
        assertEquals(311L, val(v, "templateversion"));
        assertEquals(31L, val(v, "template"));
        assertEquals("31", v.getPageCache().get("oldTemplateId"));
        // a version of another template: that template, and the chosen version rather than its default
        rows.set(0, new ListSelectedRow(332L));
        v.childClosed("Template", rows);
        assertEquals(33L, val(v, "template"));
        assertEquals(332L, val(v, "templateversion"));
    }

    @Test
    public void billTypeCannotBeCleared() {
        FormView v = bill(1001);
        set(v, "billtype", null);
        assertEquals(11L, val(v, "billtype"));
        assertEquals(1, count(v, "tip: 单据类型不能为空。"));
    }

    @Test
    public void bizModeSetsScopeAndClearsScopeRows() {
        FormView v = bill(1002);
        v.getModel().createNewEntryRow("suitentry");
        v.getModel().setValue("suitorg", 1L, 0);
        set(v, "bizmode", "C");
        assertEquals(0, v.getModel().getEntryRowCount("suitentry"));
        assertEquals("B", val(v, "suitscope"));
        assertTrue(v.isEnable("suitscope"));
        v.getModel().createNewEntryRow("suitentry");
        set(v, "suitscope", "A");
        assertEquals(0, v.getModel().getEntryRowCount("suitentry"));
        set(v, "bizmode", "B");
        assertFalse(v.isEnable("suitscope"));
    }

    @Test
    public void termFillsContentAndGroupAndACopyDropsEmptyTerms() {
        FormView v = bill(1002);
        v.getModel().createNewEntryRow("termentry");
        // Term 51 fills content "30 days" and group 61. Clearing the term clears the group, and
        // the content may come back as null or empty, so "null" is stripped before comparing.
        v.getModel().setValue("term", 51L, 0);
        assertEquals("30 days", v.getModel().getValue("termcontent", 0));
        assertEquals(61L, pk(v.getModel().getValue("termgroup", 0)));
        v.getModel().setValue("term", null, 0);
        assertNull(v.getModel().getValue("termgroup", 0));
        assertEquals("", String.valueOf(v.getModel().getValue("termcontent", 0)).replace("null", ""));
        // A copy of bill 1001 ends up with one term row and sign status A.
        FormView copy = Host.copy("conm_purcontract", 1001L);
        assertEquals(1, copy.getModel().getEntryRowCount("termentry"));
        assertEquals("A", val(copy, "signstatus"));
    }

    @Test
    public void statusesAndButtonsFollowTheType() {
        FormView v = fresh();
        set(v, "category", 1L);
        set(v, "type", 21L);
        // Type 21 gives statuses A, A, A and shows filing-apply and review but not filing; type 23
        // gives E, E, A and reverses all three buttons.
        assertEquals("AAA", "" + val(v, "signstatus") + val(v, "reviewstatus") + val(v, "filingstatus"));
        assertTrue(v.isVisible("bar_filingapply") && !v.isVisible("bar_filing") && v.isVisible("bar_review"));
        set(v, "type", 23L);
        assertEquals("EEA", "" + val(v, "signstatus") + val(v, "reviewstatus") + val(v, "filingstatus"));
        assertTrue(!v.isVisible("bar_filingapply") && v.isVisible("bar_filing") && !v.isVisible("bar_review"));
    }

    @Test
    public void payPlanFollowsTotalRateAndAmount() {
        FormView v = bill(1002);
        set(v, "totalallamount", "1000");
        v.getModel().createNewEntryRow("payentry");
        // With total 1000, rate 30 on row 0 and amount 700 on row 1, row 1's rate is derived as
        // 700 / 1000 × 100 = 70. Raising the total to 2000 recomputes amounts from rates: 30%
        // gives 600 and 70% gives 1400.
        v.getModel().setValue("payrate", "30", 0);
        v.getModel().createNewEntryRow("payentry");
        v.getModel().setValue("payamount", "700", 1);
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) v.getModel().getValue("payrate", 1)));
        set(v, "totalallamount", "2000");
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) v.getModel().getValue("payamount", 0)));
        assertEquals(0, new BigDecimal("1400").compareTo((BigDecimal) v.getModel().getValue("payamount", 1)));
        // the rounding remainder goes to the last row with a rate, not to a new empty row
        set(v, "settlecurrency", 5L);
        v.getModel().setValue("payrate", "50", 1);
        v.getModel().setValue("payrate", "50", 0);
        set(v, "totalallamount", "100.01");
        v.getModel().createNewEntryRow("payentry");
        assertEquals("50.01|50.00|0.00", v.getModel().getValue("payamount", 0) + "|" + v.getModel().getValue("payamount", 1) + "|"
                + v.getModel().getValue("payamount", 2));
    }

    @Test
    public void deletingSelectedPlanRowsRecomputesThePlan() {
        FormView v = bill(1002);
        set(v, "settlecurrency", 5L);
        set(v, "totalallamount", "10");
        // With a total of 10, rates of 33.33, 33.33 and 33.34 give amounts 3.33, 3.33 and 3.34.
        // The last row's 3.34 is checked before deleting.
        for (String rate : new String[] {"33.33", "33.33", "33.34"}) {
            v.getModel().setValue("payrate", rate, v.getModel().createNewEntryRow("payentry"));
        }
        assertEquals("3.34", Host.plain(v.getModel().getValue("payamount", 2)));
        ((EntryGrid) v.getControl("payentry")).focus(0, null);
        // Deleting focused row 0 leaves two rows; the former last row, now at index 1, keeps rate
        // 33.34, and its amount is recomputed to 33.34% of 10 = 3.334, shown as 3.33.
        v.invokeOperation("deleteentry_pay");
        assertEquals(2, v.getModel().getEntryRowCount("payentry"));
        assertEquals("33.34 3.33", Host.plain(v.getModel().getValue("payrate", 1)) + " " + Host.plain(v.getModel().getValue("payamount", 1)));
    }

    @Test
    public void importedBillGetsHeadDefaultsButAnApiBillDoesNot() {
        // An import with creation type 2 gets head defaults: category 1, type 21, property A, sign
        // status A, party A 1, parties 71, currencies 5 and rate table 6.
        FormView v = Host.importRow("conm_purcontract", JSON.parseObject("{\"billcretype\":\"2\",\"org\":{\"number\":\"O1\",\"importprop\":\"number\"},\"billtype\":{\"number\":\"PC\",\"importprop\":\"number\"}}"));
        assertEquals("1|21|A|A|1|71|5|5|6", val(v, "category") + "|" + val(v, "type") + "|" + val(v, "conmprop") + "|"
                + val(v, "signstatus") + "|" + val(v, "parta") + "|" + val(v, "contparties") + "|" + val(v, "currency") + "|"
                + val(v, "settlecurrency") + "|" + val(v, "exratetable"));
        // An import with creation type 1 gets no such defaults, so party A and type stay empty.
        FormView api = Host.importRow("conm_purcontract", JSON.parseObject("{\"billcretype\":\"1\",\"org\":{\"number\":\"O1\",\"importprop\":\"number\"},\"billtype\":{\"number\":\"PC\",\"importprop\":\"number\"},\"exratedate\":\"2024-01-01\"}"));
        assertNull(val(api, "parta"));
        assertNull(val(api, "type"));
    }

    @Test
    public void stateOperationsConfirmFirstAndRunOnYes() {
        FormView v = bill(1001);
        // bizvalid on bill 1001 first stops at the question; answering yes runs it exactly once.
        assertFalse(v.invokeOperation("bizvalid").isSuccess());
        assertEquals(1, count(v, ASK));
        v.answer("bizvalid", true);
        assertEquals(1, count(v, "operation bizvalid: success"));
        v.invokeOperation("bizinvalid");
        // bizinvalid answered no asks once and never runs; bizterminate on bill 1001 is refused
        // outright with no question.
        v.answer("bizinvalid", false);
        assertEquals(1, count(v, "confirm [bizinvalid]: 合同失效后无法重新生效，是否失效？"));
        assertEquals(0, count(v, "operation bizinvalid: success"));
        v.invokeOperation("bizterminate");
        assertEquals(1, count(v, REFUSED));
        FormView valid = bill(1002);
        // Bill 1002 passes the status check, asks before terminating and runs on yes.
        valid.invokeOperation("bizterminate");
        valid.answer("bizterminate", true);
        assertEquals(1, count(valid, "confirm [bizterminate]: “终止”操作后，终止状态不可撤销，是否终止操作？"));
        assertEquals(1, count(valid, "operation bizterminate: success"));
    }

    @Test
    public void bizvalidAsksOnlyForAFutureStartInTheListedStatuses() {
        FormView v = bill(1001);
        set(v, "signstatus", "E");
        set(v, "reviewstatus", "C");
        // With sign status E, review statuses C and E each lead to the question, so it is asked
        // twice.
        v.invokeOperation("bizvalid");
        set(v, "reviewstatus", "E");
        v.invokeOperation("bizvalid");
        assertEquals(2, count(v, ASK));
        set(v, "reviewstatus", "A");
        // Review status A runs bizvalid without asking, and so does a start date in 2000 with sign
        // status C; the count stays at two.
        assertTrue(v.invokeOperation("bizvalid").isSuccess());
        set(v, "signstatus", "C");
        set(v, "biztimebegin", "2000-01-01");
        assertTrue(v.invokeOperation("bizvalid").isSuccess());
        assertEquals(2, count(v, ASK));
    }

    @Test
    public void terminateChecksTheSavedStatuses() {
        FormView v = bill(1001);
        set(v, "validstatus", "C");
        v.invokeOperation("bizterminate");
        FormView changing = bill(1003);
        changing.invokeOperation("bizterminate");
        assertEquals(2, count(v, REFUSED) + count(changing, REFUSED));
    }

    @Test
    public void tdaPutsTheVersionFileInPageCache() {
        FormView v = fresh();
        set(v, "category", 1L);
        set(v, "type", 21L);
        set(v, "template", 31L);
        // A new, unsaved bill cannot run tda and gets a message to save first.
        assertFalse(v.invokeOperation("tda").isSuccess());
        assertEquals(1, count(v, "message: 请先保存单据后再试。"));
        FormView saved = bill(1001);
        // On saved bill 1001, tda stores JSON under the page cache big object contractAtt; the
        // first entry of its data array carries the version file's uid, creator, file name and
        // url.
        saved.invokeOperation("tda");
        Map<?, ?> att = (Map<?, ?>) JSON.parseObject(saved.getPageCache().getBigObject("contractAtt")).getJSONArray("data").get(0);
        assertEquals("tu1|Bo|v2.docx|/t/v2.docx", att.get("uid") + "|" + att.get("creatorName") + "|" + att.get("fileName") + "|" + att.get("url"));
        set(saved, "templateversion", 311L);
        // After switching to version 311, tdahistory leaves contractAtt empty.
        saved.invokeOperation("tdahistory");
        assertNull(saved.getPageCache().getBigObject("contractAtt"));
    }

    @Test
    public void officeeditOpensTheContractDocument() {
        FormView v = bill(1001);
        // officeedit shows conm_contractpreview with billId, entityId and a requestId; the app
        // cache maps that requestId to this view's page id.
        v.invokeOperation("officeedit");
        FormShowParameter shown = v.shownForms().get(0);
        assertEquals("conm_contractpreview", shown.getFormId());
        assertEquals(1001L, shown.getCustomParams().get("billId"));
        assertEquals("conm_purcontract", shown.getCustomParams().get("entityId"));
        assertEquals(v.getPageId(), ConmAppCacheHelper.get((String) shown.getCustomParams().get("requestId"), String.class));
        set(v, "templateversion", null);
        // With the version cleared, officeedit logs a tip and shows no second form.
        v.invokeOperation("officeedit");
        assertEquals(1, count(v, "tip: 请选择模版版本。"));
        assertEquals(1, v.shownForms().size());
    }

    private static String upload(FormView v, String name) {
        // The one-byte file goes to the temp file cache; its url, name, a freshly generated uid
        // and size 1 are handed to the panel, and the uid is returned so the stored row can be
        // looked up.
        Map<String, Object> file = new HashMap<>();
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(new byte[] {1})));
        file.put("name", name);
        file.put("uid", AttachmentServiceHelper.generateUid());
        file.put("size", 1L);
        ((AttachmentPanel) v.getControl("signattachment")).upload(file);
        return (String) file.get("uid");
    }

    private static int stored(String uid) {
        // Counts bos_attachment rows whose fnumber equals the uid: 1 once the upload is stored, 0
        // otherwise.
        return Store.get().query("bos_attachment", new QFilter("fnumber", "=", uid).toArray()).size();
    }

    @Test
    public void signedAttachmentsAreBoundOnceSavedAndDeletedOnRemove() {
        FormView unsaved = fresh();
        // On an unsaved bill the upload is not stored, but its uid is kept in the page cache under
        // "TampAttCache" plus the page id.
        String early = upload(unsaved, "a.pdf");
        assertEquals(0, stored(early));
        assertTrue(unsaved.getPageCache().get("TampAttCache" + unsaved.getPageId()).contains(early));
        FormView v = bill(1001);
        // On saved bill 1001 the upload is stored at once and not kept in that cache entry, and
        // removing it by file name deletes the stored row.
        String uid = upload(v, "s.pdf");
        assertEquals(1, stored(uid));
        assertFalse(v.getPageCache().get("TampAttCache" + v.getPageId()).contains(uid));
        ((AttachmentPanel) v.getControl("signattachment")).remove("s.pdf");
        assertEquals(0, stored(uid));
    }
}
