package kd.scmc.conm.formplugin.tpl;

/** Sales groups (XSZ): org 4 offers the operators of every XSZ group it may use, org 1 (isolated) the user's. */
public class SalOperatorGrpPluginTest extends OperatorGrpCases {
    public SalOperatorGrpPluginTest() {
        super("conm_salcontract", new long[] {2001, 821, 82, 831, 83}, "[821, 831]", "[821]");
    }
}
