/*
 * Checks how the sales contract import fills in and validates rows, mirroring the purchase side
 * with customers in place of suppliers. Each test builds a row from a field fragment with the
 * shared imp helper, usually behind the SC prefix. It reads results back with v, or passes the
 * fragment to refused together with the exact refusal text expected. The imports data set is
 * reloaded before each test.
 */
package kd.scmc.conm.formplugin.contract;

import static kd.scmc.conm.formplugin.tpl.BillTplImportPluginTest.imp;
import static kd.scmc.conm.formplugin.tpl.BillTplImportPluginTest.refused;
import static kd.scmc.conm.formplugin.tpl.BillTplImportPluginTest.v;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.scmc.conm.formplugin.TestData;

public class SalContractImportPluginTest {
    private static final String F = "conm_salcontract";
    /**
     * The common row prefix: org P100, bill type SC and an exchange-rate date.
     */
    private static final String SC = "'org':#P100,'billtype':#SC,'exratedate':'2024-03-01',";

    @Before
    public void setUp() {
        TestData.load("imports");
    }

    @Test
    public void customerDefaultsItsReceivingSettleAndPayingCustomers() {
        // Only ordering customer C1 is given. C2 in the receiving, settlement and paying slots
        // shows those values are derived, not copied.
        FormView view = imp(F, SC + "'customer':#C1");
        assertEquals("C1|C2|C2|C2", v(view, "customer") + "|" + v(view, "reccustomer") + "|" + v(view, "settlecustomer")
                + "|" + v(view, "payingcustomer"));
    }

    @Test
    public void orgAndCustomerGivenByIdAreLoaded() {
        // Both references use importprop id (org 100, customer 101), and the defaulted receiving
        // customer C2 shows the customer was fully loaded.
        FormView view = imp(F, "'org':{'id':100,'importprop':'id'},'billtype':#SC,'customer':{'id':'101','importprop':'id'}");
        assertEquals("C1|C2", v(view, "customer") + "|" + v(view, "reccustomer"));
    }

    @Test
    public void groupIsolationNeedsSalesmanAndGroup() {
        // On P300 the import is refused first for the salesman, then, with salesman 921, for the
        // group. It passes once group 92 is also given, which loads as XS1.
        String p300 = "'org':#P300,'exratedate':'2024-03-01',";
        refused(F, p300, "当前销售组织已启用业务组数据隔离，请填写销售员。");
        refused(F, p300 + "'operator':{'id':'921','importprop':'id'}", "当前销售组织已启用业务组数据隔离,请填写销售组。");
        FormView view = imp(F, p300 + "'operator':{'id':'921','importprop':'id'},'operatorgroup':{'id':'92','importprop':'id'}");
        assertEquals("P300|XS1", v(view, "org") + "|" + v(view, "operatorgroup"));
    }

    @Test
    public void cleansProductLineAndConfiguredCodeAndCompletesApiBills() {
        // Row 1 gives only a configured code. Row 2 gives a product line as well, so the two rows
        // are cleaned differently.
        FormView view = imp(F, "'billcretype':'1'," + SC + "'istax':true,'customer':#C1,'billentry':["
                + "{'material':{'id':53},'configuredcode':{'id':62},'qty':2,'priceandtax':113},"
                + "{'material':{'id':55},'productline':{'id':63},'configuredcode':{'id':62},'qty':1,'priceandtax':50}]");
        DynamicObject m1 = view.getModel().getEntryRowEntity("billentry", 0);
        DynamicObject m2 = view.getModel().getEntryRowEntity("billentry", 1);
        assertEquals("61|null|63|62", v(m1, "productline") + "|" + v(m1, "configuredcode") + "|" + v(m2, "productline")
                + "|" + v(m2, "configuredcode"));
        // The first party comes from C1. Row 1 traces as 2 x 113 = 226 with tax, and 226 / 1.13 =
        // 200 at the 13 percent rate.
        assertEquals("一号客户|13|200", v(view, "party1st") + "|" + v(m1, "taxrate") + "|" + v(m1, "amount"));
    }

    @Test
    public void checksEachCustomerRangeFunctionAndReceivingContact() {
        // A fully valid combination: C2 orders and receives, its contact is found by phone 1381
        // (id 111), and C3 settles and pays.
        FormView view = imp(F, SC + "'customer':#C2,'reccustomer':#C2,'reclinkman':{'phone':'1381','importprop':'phone'},"
                + "'settlecustomer':#C3,'payingcustomer':#C3");
        assertEquals("111|C3|C3", v(view, "reclinkman") + "|" + v(view, "settlecustomer") + "|" + v(view, "payingcustomer"));
        // For the ordering customer, the range failure message names no org, unlike the
        // dependent-customer messages below.
        refused(F, SC + "'customer':#C4", "订货客户编码“C4”未分配给销售组织。");
        refused(F, SC + "'customer':#C3", "订货客户“C3”没有销售职能，不允许导入。");
        // c1 is the valid base. Each following case changes one dependent customer or the contact
        // and matches that check's own message.
        String c1 = SC + "'customer':#C1,";
        refused(F, c1 + "'reccustomer':#C2,'reclinkman':{'phone':'1000','importprop':'phone'}", "客户“C2”的联系人电话“1000”不存在。");
        // Phone 1000 matches no contact of C2, while phone 1399 is refused as already existing, so
        // the two contact failures are told apart.
        refused(F, c1 + "'reccustomer':#C2,'reclinkman':{'phone':'1399','importprop':'phone'}", "客户“C2”的联系人电话“1399”已存在。");
        refused(F, c1 + "'reccustomer':#C4", "收货客户编码“C4”未分配给销售组织“P100”。");
        refused(F, c1 + "'reccustomer':#C3", "收货客户“C3”没有收货职能，不允许导入。");
        refused(F, c1 + "'settlecustomer':#C4", "结算客户编码“C4”未分配给销售组织“P100”。");
        refused(F, c1 + "'settlecustomer':#C5", "结算客户“C5”没有结算职能，不允许导入。");
        refused(F, c1 + "'payingcustomer':#C4", "付款客户编码“C4”未分配给销售组织“P100”。");
        refused(F, c1 + "'payingcustomer':#C5", "付款客户“C5”没有付款职能。不允许导入。");
    }
}
