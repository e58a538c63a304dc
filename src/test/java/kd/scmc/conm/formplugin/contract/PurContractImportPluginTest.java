/*
 * Checks how the purchase contract import fills in and validates rows. Each test builds a row from
 * a field fragment with the shared imp helper, usually behind the common PC prefix. It then reads
 * results with v, or passes the fragment to refused together with the exact refusal text expected.
 * The tests cover the suppliers defaulted from the ordering supplier, references given by id,
 * business-group isolation on org P300, completion of bills created with billcretype 1, and the
 * range, function and contact checks for each supplier.
 */
package kd.scmc.conm.formplugin.contract;

import static kd.scmc.conm.formplugin.tpl.BillTplImportPluginTest.PC;
import static kd.scmc.conm.formplugin.tpl.BillTplImportPluginTest.imp;
import static kd.scmc.conm.formplugin.tpl.BillTplImportPluginTest.refused;
import static kd.scmc.conm.formplugin.tpl.BillTplImportPluginTest.v;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.scmc.conm.formplugin.TestData;

public class PurContractImportPluginTest {
    private static final String F = "conm_purcontract";

    /**
     * Reloads the imports data set before every test, so a row imported by one test cannot affect
     * another.
     */
    @Before
    public void setUp() {
        TestData.load("imports");
    }

    @Test
    public void supplierDefaultsItsSupplySettleAndReceiveSuppliers() {
        // Only the ordering supplier S1 is given. S2 in the other three slots shows that the
        // supply, settlement and receiving suppliers come from S1's settings rather than being
        // copies of S1.
        FormView view = imp(F, PC + "'supplier':#S1");
        assertEquals("S1|S2|S2|S2", v(view, "supplier") + "|" + v(view, "providersupplier") + "|" + v(view, "invoicesupplier")
                + "|" + v(view, "receivesupplier"));
    }

    @Test
    public void orgAndSupplierGivenByIdAreLoaded() {
        // Both references use importprop id, so they are looked up by primary key (org 100,
        // supplier 71). The defaulted supply supplier S2 shows the supplier was loaded in full,
        // not just matched.
        FormView view = imp(F, "'org':{'id':100,'importprop':'id'},'billtype':#PC,'supplier':{'id':'71','importprop':'id'}");
        assertEquals("S1|S2", v(view, "supplier") + "|" + v(view, "providersupplier"));
    }

    @Test
    public void groupIsolationNeedsPurchaserAndGroup() {
        // P300 has business-group isolation. Without a purchaser the import is refused for the
        // purchaser, with purchaser 911 it is refused for the group, and with both it passes.
        String p300 = "'org':#P300,'billtype':#PC,'exratedate':'2024-03-01',";
        refused(F, p300, "当前采购组织已启用业务组数据隔离，请填写采购员。");
        refused(F, p300 + "'operator':{'id':'911','importprop':'id'}", "当前采购组织已启用业务组数据隔离，请填写采购组。");
        FormView view = imp(F, p300 + "'operator':{'id':'911','importprop':'id'},'operatorgroup':{'id':'91','importprop':'id'}");
        assertEquals("P300|CG1", v(view, "org") + "|" + v(view, "operatorgroup"));
    }

    @Test
    public void resetsCollaborationAndCompletesApiBills() {
        // billcretype 1 is the case the test name calls API bills. The row deliberately sets
        // collaboration to true, sets confirmstatus to C, and gives the operator only by its
        // number OP1.
        FormView view = imp(F, "'billcretype':'1'," + PC + "'istax':true,'supplier':#S1,'iscollaconsult':true,'confirmstatus':'C',"
                + "'operator':{'operatornumber':'OP1','importprop':'operatornumber'},'billentry':[{'material':{'id':52},'qty':2,'priceandtax':113}]");
        // The collaboration values from the row are reset to false and E. Operator OP1 resolves to
        // 911, which brings group CG1, and the second party is filled from supplier S1.
        assertEquals("false|E|911|CG1|一号供应商", v(view, "iscollaconsult") + "|" + v(view, "confirmstatus") + "|" + v(view, "operator")
                + "|" + v(view, "operatorgroup") + "|" + v(view, "party2nd"));
        DynamicObject row = view.getModel().getEntryRowEntity("billentry", 0);
        // Trace: qty 2 at price-and-tax 113 gives 226 with tax included. At the 13 percent rate
        // the amount is 226 / 1.13 = 200 and the tax is 226 - 200 = 26.
        assertEquals("13|200|26", v(row, "taxrate") + "|" + v(row, "amount") + "|" + v(row, "taxamount"));
    }

    @Test
    public void checksEachSupplierRangeFunctionAndSupplyContact() {
        // A fully valid combination: S2 orders and supplies, its contact is found by phone 1381,
        // and S3 both settles and receives.
        FormView view = imp(F, PC + "'supplier':#S2,'providersupplier':#S2,'providerlinkman':{'phone':'1381','importprop':'phone'},"
                + "'invoicesupplier':#S3,'receivesupplier':#S3");
        // The supply contact given by phone comes back as id 81.
        assertEquals("81|S3|S3", v(view, "providerlinkman") + "|" + v(view, "invoicesupplier") + "|" + v(view, "receivesupplier"));
        // From here each refused call changes one field of an otherwise valid row, so every check
        // is matched by its own exact message.
        refused(F, PC + "'supplier':#S4", "订货供应商“S4”不在该采购组织的使用范围内。");
        refused(F, PC + "'supplier':#S3", "订货供应商“S3”没有采购职能，不允许导入。");
        // s1 is the valid base for the dependent-supplier checks. S4 fails the assignment to org
        // P100, while S3 and S5 each lack one of the functions needed.
        String s1 = PC + "'supplier':#S1,";
        // Phone 1000 matches no contact of S2, while phone 1399 is refused with an "already
        // exists" message, so the two contact failures are told apart.
        refused(F, s1 + "'providersupplier':#S2,'providerlinkman':{'phone':'1000','importprop':'phone'}", "供货供应商“S2”的供货联系人电话“1000”不存在。");
        refused(F, s1 + "'providersupplier':#S2,'providerlinkman':{'phone':'1399','importprop':'phone'}", "供货供应商“S2”的送货联系人电话“1399”已存在。");
        refused(F, s1 + "'providersupplier':#S4", "供货供应商编码“S4”未分配给采购组织“P100”。");
        refused(F, s1 + "'providersupplier':#S3", "供货供应商“S3”没有供货职能，不允许导入。");
        refused(F, s1 + "'invoicesupplier':#S4", "结算供应商编码“S4”未分配给采购组织“P100”。");
        refused(F, s1 + "'invoicesupplier':#S5", "结算供应商“S5”没有结算职能，不允许导入。");
        refused(F, s1 + "'receivesupplier':#S4", "收款供应商编码“S4”未分配给采购组织“P100”。");
        refused(F, s1 + "'receivesupplier':#S5", "收款供应商“S5”没有收款职能，不允许导入。");
    }
}
