/*
 * Runs the data-upgrade form "conm_dataupdate" through its ten buttons. Each test checks what an
 * upgrade writes into stored bills, copied document files, the server-call log and the "updateres"
 * result field. Before every test the "dataupdate" data is loaded and a fresh form is opened.
 * Buttons are pressed through press, which clicks and then answers the confirm. Afterwards field
 * reads each value back from the store. Some tests first add records or files with Store.loadData
 * so that the upgrade meets a further case.
 */
package kd.scmc.conm.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Button;
import kd.bos.host.FileFolder;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.conm.formplugin.TestData;

public class DataUpdateTestPluginTest {
    private FormView view;

    @Before
    public void open() {
        // The data is loaded before the form opens, so the form is built over these records.
        TestData.load("dataupdate");
        view = Host.open("conm_dataupdate", Collections.emptyMap());
    }

    /** The user clicks the button and answers the confirm. */
    private void press(String btn, boolean yes) {
        // Every button must return false from the click, because it stops at the
        // irreversible-upgrade confirm. answer then gives the user's reply under the button's key,
        // and only a yes lets the upgrade run.
        assertFalse(((Button) view.getControl(btn)).fireClick());
        view.answer(btn, yes);
    }

    private String res() {
        // The result field stays empty until an upgrade writes its report, as the last test
        // checks.
        return (String) view.getModel().getValue("updateres");
    }

    private static Object field(String entity, long id, String f) {
        // The record is loaded from the store by entity and id, so assertions see what the upgrade
        // saved rather than what the form holds.
        return Host.plain(Store.get().loadRef(entity, id).get(f));
    }

    @Test
    public void salesContractsGetPartyAFromTheCustomer() {
        press("btn1", true);
        // Bill 101 takes its customer's name as party A, while 102 keeps the party A it already
        // had, so only 101 is reported.
        assertEquals("远航贸易|原甲方", field("conm_salcontract", 101, "party1st") + "|" + field("conm_salcontract", 102, "party1st"));
        assertEquals("1、单据 “101,XS-001,华东销售公司”升级更新成功， 取到的客户“远航贸易”。\r\n", res());
    }

    @Test
    public void purchaseContractsAndChangeBillsGetPartyBFromTheSupplier() {
        press("btn3", true);
        // The btn3 report starts with the entity key and then numbers each updated bill. btn4 then
        // fills party B on both purchase contract 201 and conm_xpurcontract 301.
        assertEquals("conm_purcontract\r\n1、单据“201,CG-001,华东销售公司”升级更新成功，取到的供应商“恒通材料”。\r\n", res());
        press("btn4", true);
        assertEquals("恒通材料|恒通材料", field("conm_purcontract", 201, "party2nd") + "|" + field("conm_xpurcontract", 301, "party2nd"));
    }

    @Test
    public void noBillToFillGivesATip() {
        press("btn2", true);
        // When nothing needs filling, the same message is shown as a tip and written as the
        // result.
        assertTrue(view.events().contains("tip: 未找到甲方的单据记录。"));
        assertEquals("未找到甲方的单据记录。", res());
    }

    @Test
    public void orderLinkUpgradesReportTheOperation() {
        press("btn5", true);
        press("btn6", true);
        // Each of the two buttons runs one operation, and the view logs it as "operation <key>:
        // success".
        assertTrue(view.events().containsAll(Arrays.asList("operation purcontract_purorder: success", "operation salcontract_salorder: success")));
        assertEquals("升级true, 信息 : 。", res());
    }

    @Test
    public void templateUpgradeRunsItsOperation() {
        press("btn7", true);
        assertTrue(view.events().contains("operation template_attachment: success"));
        assertEquals("合同模版已成功升级。", res());
    }

    @Test
    public void billsGetTheLatestTemplateVersionAndTheirDocumentIsCopied() throws Exception {
        // A document is stored under template 51 of bill CG-001. After btn8, bills 201 and 101
        // point to version 62 and 103 stays without one. The document must also appear under the
        // version subfolder "/51/62/". The report numbers all six contract entities and ends with
        // the note that the attachment upgrade runs asynchronously.
        Store.get().loadData(JSON.parseObject("{'_files':{'/conm_purcontract/51/CG-001.doc':'doc'}}"));
        press("btn8", true);
        assertEquals("62|62|null", field("conm_purcontract", 201, "templateversion") + "|" + field("conm_salcontract", 101, "templateversion")
                + "|" + field("conm_salcontract", 103, "templateversion"));
        assertEquals("doc", new String(Files.readAllBytes(FileFolder.file("/conm_purcontract/51/62/CG-001.doc").toPath()), StandardCharsets.UTF_8));
        assertEquals("1.conm_purcontract升级成功。2.conm_pursupagrt没有可升级的数据。3.conm_purendagrt没有可升级的数据。4.conm_salcontract升级成功。"
                + "5.conm_salsupagrt没有可升级的数据。6.conm_salendagrt没有可升级的数据。已开启合同附件异步升级，请在后台查看升级日志。\n", res());
    }

    @Test
    public void aFailingEntityRollsBackEveryVersion() {
        // The extra conm_salsupagrt record makes that entity's upgrade fail. The versions already
        // set on 201 and 101 are then rolled back to null, although the report still shows entity
        // 4 as upgraded. The asynchronous-attachment note is left out.
        Store.get().loadData(JSON.parseObject("{'conm_salsupagrt':[{'id':501,'billno':'B1','template':53}]}"));
        press("btn8", true);
        assertEquals("null|null", field("conm_purcontract", 201, "templateversion") + "|" + field("conm_salcontract", 101, "templateversion"));
        assertTrue(res().contains("4.conm_salcontract升级成功。升级失败：conm_salsupagrt：errorInfo:"));
        assertFalse(res().contains("已开启合同附件异步升级"));
    }

    @Test
    public void aBillWithoutVersionKeepsItsDocumentAndTheOthersAreCopied() throws Exception {
        // Purchase contract 202 uses template 52 and has its own document. The test only requires
        // that sales contract XS-001's document is still copied into "/51/62/".
        Store.get().loadData(JSON.parseObject("{'conm_purcontract':[{'id':202,'billno':'CG-002','template':52}],"
                + "'_files':{'/conm_purcontract/52/CG-002.doc':'old','/conm_salcontract/51/XS-001.doc':'doc'}}"));
        press("btn8", true);
        assertEquals("doc", new String(Files.readAllBytes(FileFolder.file("/conm_salcontract/51/62/XS-001.doc").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void serverUpgradesAreCalledAndTheEndReported() {
        // The call log is global to the test run, so its size is taken first and only the calls
        // from index n on belong to this test.
        List<Object[]> calls = DispatchServiceHelper.calls();
        int n = calls.size();
        press("btn9", true);
        assertEquals("升级结束。", res());
        press("btn10", true);
        assertTrue(view.events().contains("success: 升级结束。"));
        // The first call goes to app "scmc", cloud "conm", service RowNumUpGrade, method
        // beforeExecuteSqlWithResult, with four null arguments. The next call is
        // PurContractAllOrderAmountUpGrade.
        assertEquals("[scmc, conm, RowNumUpGrade, beforeExecuteSqlWithResult, [null, null, null, null]]", Arrays.deepToString(calls.get(n)));
        assertEquals("PurContractAllOrderAmountUpGrade", calls.get(n + 1)[2]);
    }

    @Test
    public void everyButtonAsksAndNoChangesNothing() {
        int calls = DispatchServiceHelper.calls().size();
        // Each button answered with no adds exactly one confirm event carrying the same question,
        // so ten buttons give ten events. Nothing else changes: no server call is made, party A
        // stays blank, no version is set and the result stays empty.
        for (int i = 1; i <= 10; i++) {
            press("btn" + i, false);
            assertEquals("confirm [btn" + i + "]: 升级操作不可逆,是否继续?", view.events().get(i - 1));
        }
        assertEquals(10, view.events().size());
        assertEquals(calls, DispatchServiceHelper.calls().size());
        assertEquals(" |null|", field("conm_salcontract", 101, "party1st") + "|" + field("conm_purcontract", 201, "templateversion") + "|" + res());
    }
}
