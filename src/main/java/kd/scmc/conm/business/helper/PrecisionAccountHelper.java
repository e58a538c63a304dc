/*
 * Rounds a quantity to the precision of a unit of measure, using the rounding mode stored on the
 * unit. The model-based method reads the unit from an entry row and hands over to round.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 按计量单位精度与舍入方式（precisionaccount："1" 四舍五入，"2" 舍位，"3" 进位）处理数量
 */
public class PrecisionAccountHelper {

    /**
     * 按分录行上单位字段的精度处理数量；数量为空时返回空。
     */
    public static BigDecimal dealWithprecision(IDataModel model, String unitField, int rowIndex, BigDecimal qty) {
        if (qty == null) {
            return null;
        }
        return round(qty, (DynamicObject) model.getValue(unitField, rowIndex));
    }

    static BigDecimal round(BigDecimal qty, DynamicObject unit) {
        // A null unit leaves the quantity as it is, unrounded.
        if (qty == null || unit == null) {
            return qty;
        }
        String account = unit.getString("precisionaccount");
        // Any code other than "2" or "3", null included, falls back to half-up. For example, 2.345
        // at precision 2 gives 2.35 half-up, 2.34 down and 2.35 up.
        RoundingMode mode = "2".equals(account) ? RoundingMode.DOWN : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
        return qty.setScale(unit.getInt("precision"), mode);
    }
}
