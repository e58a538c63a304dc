/*
 * Imports single rows into the purchase contract form through the test host and checks what the
 * import resolves, fills in, computes or refuses. imp turns a compact row notation into JSON, v
 * reads a header or entry field back in printed form, and refused checks both the cancellation
 * message and that nothing was saved. Before each test the "imports" data set is loaded; it
 * supplies the orgs, bill types, operators, templates, versions, materials and rates that the rows
 * refer to by number or id.
 */
package kd.scmc.conm.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.scmc.conm.formplugin.TestData;

public class BillTplImportPluginTest {
    /** Header of a purchase row: org P100, bill type PC. */
    public static final String PC = "'org':#P100,'billtype':#PC,'exratedate':'2024-03-01',";

    /** Imports one row; ' stands for ", #X for the base data {number X}. */
    public static FormView imp(String form, String row) {
        // Quotes are replaced first, then each #word becomes a base-data reference by number; for
        // example "'org':#P100" becomes {"org":{"number":"P100","importprop":"number"}}. The \w+
        // match stops at the following comma or brace.
        return Host.importRow(form, JSON.parseObject(("{" + row + "}").replace('\'', '"')
                .replaceAll("#(\\w+)", "{\"number\":\"$1\",\"importprop\":\"number\"}")));
    }

    /** A field of the imported bill as printed: base data by number (or id), decimals plain. */
    public static Object v(FormView view, String key) {
        return v(view.getModel().getDataEntity(), key);
    }

    public static Object v(DynamicObject o, String key) {
        return Host.plain(o.get(key));
    }

    /** The row is refused (nothing saved) with this message. */
    public static void refused(String form, String row, String message) {
        FormView view = imp(form, row);
        // Takes the first event starting with "import cancelled:", or "" if there is none, so a
        // missing refusal fails the contains check and shows the empty text.
        String error = view.events().stream().filter(e -> e.startsWith("import cancelled:")).findFirst().orElse("");
        assertTrue(error, error.contains(message));
        assertEquals(0L, view.getModel().getDataEntity().getPkValue());
    }

    @Before
    public void setUp() {
        TestData.load("imports");
    }

    @Test
    public void creationTypeTwoSkipsChecksAndCompletionAndTypesGiveTheStatuses() {
        // With creation type 2, org P200 (refused in a normal import) and bill status C are kept
        // exactly as given.
        FormView skipped = imp("conm_purcontract", "'billcretype':'2','org':#P200,'billstatus':'C'");
        assertEquals("P200", v(skipped, "org"));
        assertEquals("C", v(skipped, "billstatus"));
        // A row giving only type T1 gets review status A, sign status E and filing status A.
        FormView typed = imp("conm_purcontract", PC + "'type':#T1");
        assertEquals("A", v(typed, "reviewstatus"));
        assertEquals("E", v(typed, "signstatus"));
        assertEquals("A", v(typed, "filingstatus"));
    }

    @Test
    public void resolvesOperatorTemplateVersionAndRowOrg() {
        // Operator number OP1 resolves to id 911 with group CG1, and version 1.0 of template TPL1
        // to 1211. The entry row, which names no org, gets the header org P100 as its purchasing
        // org.
        FormView view = imp("conm_purcontract", PC + "'operator':{'operatornumber':'OP1','importprop':'operatornumber'},"
                + "'template':#TPL1,'templateversion':{'version':'1.0','importprop':'version'},'billentry':[{'material':{'id':52}}]");
        assertEquals(911L, v(view, "operator"));
        assertEquals("CG1", v(view, "operatorgroup"));
        assertEquals(1211L, v(view, "templateversion"));
        assertEquals("P100", v(view.getModel().getEntryRowEntity("billentry", 0), "entrypurorg"));
    }

    @Test
    public void completesLifecycleRateScopeAmountsAndTotals() {
        FormView view = imp("conm_purcontract", PC + "'bizmode':'A','suitscope':'B','billstatus':'C','validstatus':'B',"
                + "'istax':true,'isentrysumamt':true,'currency':#CNY,'settlecurrency':#USD,'billentry':[{'material':{'id':52},"
                + "'taxrateid':{'id':13},'qty':2,'priceandtax':113,'discounttype':'A','discountrate':10}]");
        // Bill status C and valid status B both come back as A, scope B becomes A, and creation
        // type 1, rate 7.1 and exchange type A are filled in.
        assertEquals("A|A|A|1|7.1|A", v(view, "billstatus") + "|" + v(view, "validstatus") + "|" + v(view, "suitscope")
                + "|" + v(view, "billcretype") + "|" + v(view, "exchangerate") + "|" + v(view, "exchangetype"));
        DynamicObject row = view.getModel().getEntryRowEntity("billentry", 0);
        // Worked through: price 100 is 113 / 1.13; the discount is 2 × 113 × 10% = 22.6; amount
        // with tax is 226 − 22.6 = 203.4; the amount is 203.4 / 1.13 = 180, so tax is 23.4; the
        // converted amount is 180 × 7.1 = 1278.
        assertEquals("100|22.6|180|23.4|203.4|1278", v(row, "price") + "|" + v(row, "discountamount") + "|" + v(row, "amount")
                + "|" + v(row, "taxamount") + "|" + v(row, "amountandtax") + "|" + v(row, "curamount"));
        // With a single row, the header totals equal that row's amount, tax and amount with tax.
        assertEquals("180|23.4|203.4", v(view, "totalamount") + "|" + v(view, "totaltaxamount") + "|" + v(view, "totalallamount"));
    }

    @Test
    public void rowWithoutRateDateIsSavedWithToday() {
        FormView view = imp("conm_purcontract", "'org':#P100,'billtype':#PC");
        // A row without an exchange-rate date is still saved, and the date is set to today,
        // compared as a java.sql.Date.
        assertEquals(java.sql.Date.valueOf(java.time.LocalDate.now()), view.getModel().getValue("exratedate"));
        assertTrue(view.events().contains("operation save: success"));
    }

    @Test
    public void refusesRowsOutOfPermissionTypeOrOperatorRange() {
        // Org P200 is outside the user's permitted orgs, and bill type SC does not fit this form;
        // both rows are refused and nothing is saved.
        refused("conm_purcontract", "'org':#P200", "主业务组织“P200”不在用户权限范围内。");
        refused("conm_purcontract", "'org':#P100,'billtype':#SC", "单据类型不符，无法导入。");
        // An unknown operator number is not logged as a refused row but thrown as a
        // KDBizException, so it is checked with try and fail.
        try {
            imp("conm_purcontract", PC + "'operator':{'operatornumber':'OP9','importprop':'operatornumber'}");
            fail();
        } catch (KDBizException e) {
            assertEquals("主业务组织可选范围内找不到“operatornumber”为“OP9”的业务员。", e.getMessage());
        }
    }

    @Test
    public void orgGivenByIdIsCheckedForPermission() {
        // An org given by id also goes through the permission check, and the message quotes the id
        // 200.
        refused("conm_purcontract", "'org':{'id':'200','importprop':'id'}", "主业务组织“200”不在用户权限范围内。");
    }

    @Test
    public void rowWithoutTaxFlagChecksUnitDiscountAgainstPrice() {
        // With no istax flag, unit discount type B at 12 is compared with the price of 10 and
        // refused; the message counts rows from 1.
        refused("conm_purcontract", PC + "'billentry':[{'price':10,'discounttype':'B','discountrate':12}]",
                "物料明细第1行，“单位折扣(率)”不能大于“单价”。");
    }

    @Test
    public void refusesUnitDiscountsAbovePriceAndUnknownOrDuplicateTemplateVersions() {
        // With istax true the same check uses priceandtax instead, and discount type C is checked
        // against price when istax is false.
        refused("conm_purcontract", PC + "'istax':true,'billentry':[{'priceandtax':10,'discounttype':'B','discountrate':12}]",
                "物料明细第1行，“单位折扣(率)”不能大于“含税单价”。");
        refused("conm_purcontract", PC + "'istax':false,'billentry':[{'price':10,'discounttype':'C','discountrate':12}]",
                "物料明细第1行，“单位折扣(率)”不能大于“单价”。");
        // Version 3.0 of TPL1 matches nothing and version 2.0 matches more than one version; both
        // rows are refused with their own messages.
        refused("conm_purcontract", PC + "'template':#TPL1,'templateversion':{'version':'3.0','importprop':'version'}",
                "合同模版“TPL1”的版本号“3.0”不存在。");
        refused("conm_purcontract", PC + "'template':#TPL1,'templateversion':{'version':'2.0','importprop':'version'}",
                "合同模版“TPL1”的版本号“2.0”重复。");
    }

    @Test
    public void fillsOrgCurrencyAllOrgScopeClampsRateDiscountsAndPricesGifts() {
        // With bizmode C and no currencies given, both currencies default to CNY at rate 1 and
        // scope B. The discount rate of 120 is clamped to 100, so row 0's amount is 3 × 10 less
        // 100% = 0. The gift row is also set to type A at 100, so the total with tax is 0.
        FormView view = imp("conm_purcontract", PC + "'bizmode':'C','istax':false,'isentrysumamt':true,'billentry':["
                + "{'material':{'id':52},'qty':3,'price':10,'discounttype':'A','discountrate':120},"
                + "{'material':{'id':52},'qty':1,'price':5,'ispresent':true}]");
        assertEquals("CNY|CNY|1|B", v(view, "currency") + "|" + v(view, "settlecurrency") + "|" + v(view, "exchangerate")
                + "|" + v(view, "suitscope"));
        for (int i = 0; i < 2; i++) {
            DynamicObject row = view.getModel().getEntryRowEntity("billentry", i);
            assertEquals("A|100|0", v(row, "discounttype") + "|" + v(row, "discountrate") + "|" + v(row, "amount"));
        }
        assertEquals("0", v(view, "totalallamount"));
    }
}
