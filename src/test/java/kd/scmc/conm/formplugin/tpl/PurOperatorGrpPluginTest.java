package kd.scmc.conm.formplugin.tpl;

/** Purchase groups (CGZ): org 4 offers the operators of every CGZ group it may use, org 1 (isolated) the user's. */
public class PurOperatorGrpPluginTest extends OperatorGrpCases {
    public PurOperatorGrpPluginTest() {
        super("conm_purcontract", new long[] {1001, 811, 81, 812, 81}, "[811, 812, 851]", "[811, 812]");
    }
}
