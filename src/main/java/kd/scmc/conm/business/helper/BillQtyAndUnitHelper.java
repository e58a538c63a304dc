/*
 * Converts quantities between a material's units and keeps the quantity fields of a billentry row
 * in step. toBaseRate turns each unit into a factor of base units, and getDesQtyConv divides the
 * source factor by the target one. setAuxBizQtyAndUnit applies that conversion only in the
 * directions the material's unitconvertdir allows.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数量与单位换算：物料多计量单位（bd_multimeasureunit）记录 1 个该单位 = 分子/分母 个基本单位
 */
public class BillQtyAndUnitHelper {

    /** 换算方向：基本单位到辅助单位、辅助单位到基本单位、双向 */
    private static final String DIR_BASE_TO_AUX = "A";
    private static final String DIR_AUX_TO_BASE = "B";
    private static final String DIR_BOTH = "C";

    /**
     * 按物料的单位换算把数量从源单位换到目标单位，按目标单位精度舍入；无法换算时为 0。
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (srcQty == null || srcUnit == null || desUnit == null) {
            return BigDecimal.ZERO;
        }
        // The same unit returns srcQty unchanged, without rounding to the unit's precision.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        BigDecimal srcRate = toBaseRate(material, srcUnit);
        BigDecimal desRate = toBaseRate(material, desUnit);
        if (srcRate == null || desRate == null) {
            return BigDecimal.ZERO;
        }
        // Factors are kept to 20 places before the final rounding. Example: with 1 box = 12 pieces
        // and base unit piece, 2 boxes give 2 × 12 / 1 = 24 pieces.
        return PrecisionAccountHelper.round(srcQty.multiply(srcRate).divide(desRate, 20, RoundingMode.HALF_UP), desUnit);
    }

    /**
     * 物料明细行辅助数量或基本数量改变后，按物料换算方向联动：改辅助数量带出基本数量和数量，改基本数量带出辅助数量。
     * 直接写入行数据，由调用方刷新界面。
     */
    public static void setAuxBizQtyAndUnit(IDataModel model, int rowIndex, String changedProp) {
        DynamicObject row = model.getEntryRowEntity("billentry", rowIndex);
        DynamicObject auxUnit = row.getDynamicObject("auxunit");
        DynamicObject master = row.getDynamicObject("materialmasterid");
        DynamicObject material = row.getDynamicObject("material");
        if (master == null && material != null) {
            // The material master falls back to material itself when it is already a bd_material
            // record, and otherwise to its masterid.
            master = "bd_material".equals(material.getDataEntityType().getName()) ? material : material.getDynamicObject("masterid");
        }
        if (auxUnit == null || master == null) {
            return;
        }
        String dir = master.getString("unitconvertdir");
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        // An aux change updates baseqty first and then derives qty from that rounded base
        // quantity, so qty follows baseqty rather than auxqty directly.
        if ("auxqty".equals(changedProp) && (DIR_AUX_TO_BASE.equals(dir) || DIR_BOTH.equals(dir))) {
            BigDecimal baseQty = getDesQtyConv(master, auxUnit, row.getBigDecimal("auxqty"), baseUnit);
            row.set("baseqty", baseQty);
            row.set("qty", getDesQtyConv(master, baseUnit, baseQty, row.getDynamicObject("unit")));
        } else if ("baseqty".equals(changedProp) && (DIR_BASE_TO_AUX.equals(dir) || DIR_BOTH.equals(dir))) {
            // A base change updates only auxqty; qty is left as it is.
            row.set("auxqty", getDesQtyConv(master, baseUnit, row.getBigDecimal("baseqty"), auxUnit));
        }
    }

    /** 1 个该单位折合的基本单位数；不能换算时为 null */
    private static BigDecimal toBaseRate(DynamicObject material, DynamicObject unit) {
        if (material == null) {
            return null;
        }
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        // The material's own base unit has factor 1 without a lookup.
        if (baseUnit != null && baseUnit.getPkValue().equals(unit.getPkValue())) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = BusinessDataServiceHelper.loadSingleFromCache("bd_multimeasureunit", "numerator,denominator",
                new QFilter[] {new QFilter("materialid", "=", material.getPkValue()), new QFilter("measureunitid", "=", unit.getPkValue())});
        // A missing, zero numerator or zero denominator means no conversion, and the caller then
        // returns zero.
        if (conv == null || conv.getBigDecimal("numerator").signum() == 0 || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 20, RoundingMode.HALF_UP);
    }
}
