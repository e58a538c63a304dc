/*
 * Computes contract line amounts, entry totals and payment-plan amounts on the bill's data
 * objects. setAmount and setRowAmount both go through calcRow. calcRow fills an AmountInfo from
 * the bill header and one billentry row, passes it to BillTplImportPlugin.getAmount, writes prices
 * and discounts back to the row, and returns the info so writeAmounts can store the six amount
 * fields through a setter the caller chooses. calcTotalAmount sums those stored amounts.
 * getAmountPlan spreads the tax-inclusive total over the payentry rows and keeps a snapshot in the
 * page cache between calls to tell which column the user edited.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.DiscountTypeEnum;
import kd.scmc.conm.enums.ExChangeTypeEnum;
import kd.scmc.conm.formplugin.tpl.BillTplImportPlugin;
import kd.scmc.conm.formplugin.tpl.BillTplImportPlugin.AmountInfo;

/**
 * 合同金额计算
 */
public class AmountHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);
    /** 付款计划上次计算结果（行id:比例:金额;...），用于判断用户改的是比例还是金额 */
    private static final String PAY_PLAN_CACHE = "conm_payplan";

    /**
     * 结算币金额折本位币：直接汇率乘、间接汇率除，按本位币精度四舍五入；无汇率时为 0。
     */
    public static BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal rate, int precision, String exchangeType) {
        // A null amount, a null rate or a zero rate gives zero; the zero check also keeps the
        // indirect branch from dividing by zero.
        if (amount == null || rate == null || rate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        if (ExChangeTypeEnum.INDIRECTRATE.getValue().equals(exchangeType)) {
            // Indirect rates divide: amount 100, rate 6.5 and precision 2 give 15.38, while the
            // direct branch below gives 650.00.
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 按引入的金额规则（BillTplImportPlugin.getAmount）重算物料明细一行。单价、折扣直接写入行数据（调用方刷新），
     * 金额经模型赋值以触发合计。isCalDiscountRate：折扣额为录入值，按其反算单位折扣。
     */
    public static void setAmount(IDataModel model, int rowIndex, Boolean isCalDiscountRate) {
        AmountInfo info = calcRow(model.getDataEntity(), model.getEntryRowEntity("billentry", rowIndex), isCalDiscountRate);
        // Amounts go through model.setValue for the row index so the model's change handling sees
        // them, unlike the price and discount fields that calcRow has already set on the row.
        writeAmounts(info, (key, value) -> model.setValue(key, value, rowIndex));
    }

    /** 重算一行并全部写入行数据 */
    static void setRowAmount(DynamicObject bill, DynamicObject row) {
        // With isCalDiscountRate false, the stored discount rate is used as it is, and all six
        // amounts are set straight on the row object.
        writeAmounts(calcRow(bill, row, Boolean.FALSE), row::set);
    }

    /** 金额、税额、价税合计及其折本金额 */
    private static void writeAmounts(AmountInfo info, BiConsumer<String, BigDecimal> setter) {
        setter.accept("amount", info.getAmount());
        setter.accept("taxamount", info.getTaxAmount());
        setter.accept("amountandtax", info.getAmountAndTax());
        setter.accept("curamount", info.getCurAmount());
        setter.accept("curtaxamount", info.getCurTaxAmount());
        setter.accept("curamountandtax", info.getCurAmountAndTax());
    }

    /** 计算一行金额，单价、含税单价、单位折扣和折扣额写入行数据 */
    private static AmountInfo calcRow(DynamicObject bill, DynamicObject row, Boolean isCalDiscountRate) {
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject currency = bill.getDynamicObject("currency");
        BigDecimal qty = nz(row.getBigDecimal("qty"));
        BigDecimal taxRate = nz(row.getBigDecimal("taxrate"));
        String discountType = row.getString("discounttype");
        BigDecimal discountRate = nz(row.getBigDecimal("discountrate"));

        AmountInfo info = new AmountInfo();
        info.setTax(bill.getBoolean("istax"));
        if (Boolean.TRUE.equals(isCalDiscountRate) && DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)
                && qty.signum() != 0) {
            // The entered discount amount covers the whole line. When the bill is not
            // tax-inclusive, it is spread over qty grossed up by the tax rate. Example: discount
            // amount 20, qty 10 and tax rate 13 give base 11.3 and unit discount 1.7699115044;
            // with istax the result is 20 / 10 = 2.
            BigDecimal base = info.isTax() ? qty : qty.multiply(BigDecimal.ONE.add(taxRate.divide(HUNDRED)));
            discountRate = nz(row.getBigDecimal("discountamount")).divide(base, 10, RoundingMode.HALF_UP);
        }
        info.setQty(qty);
        info.setPrice(nz(row.getBigDecimal("price")));
        info.setPriceAndTax(nz(row.getBigDecimal("priceandtax")));
        info.setTaxRate(taxRate);
        info.setDiscountType(discountType == null ? "" : discountType);
        info.setDiscountRate(discountRate);
        // A missing currency falls back to 10 decimal places, so the amounts are then kept to 10
        // places instead of being rounded to a currency precision.
        info.setSettleAmtPrecision(settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision"));
        info.setSettlePricePrecision(10);
        info.setCurrencyAmtPrecision(currency == null ? 10 : currency.getInt("amtprecision"));
        info.setExChangeRate(bill.getBigDecimal("exchangerate"));
        info.setExchangetype(bill.getString("exchangetype"));
        BillTplImportPlugin.getAmount(info);

        // These writes come after getAmount because it may derive the price from the tax-inclusive
        // price, or the reverse, and the discount amount from the rate.
        row.set("price", info.getPrice());
        row.set("priceandtax", info.getPriceAndTax());
        // The back-calculated unit discount is stored so the next recalculation of this row starts
        // from it.
        row.set("discountrate", discountRate);
        row.set("discountamount", info.getDiscountAmount());
        return info;
    }

    /**
     * 物料明细合计（金额、税额、价税合计），变更类型为取消的行不计。
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, String changeTypeField) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        BigDecimal amountAndTax = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            // The property check lets the method run on entries that lack the change-type field;
            // in that case no row is skipped.
            if (changeTypeField != null && row.getDynamicObjectType().getProperty(changeTypeField) != null
                    && ChangeTypeEnum.CANCEL.getValue().equals(row.getString(changeTypeField))) {
                continue;
            }
            amount = amount.add(nz(row.getBigDecimal("amount")));
            taxAmount = taxAmount.add(nz(row.getBigDecimal("taxamount")));
            amountAndTax = amountAndTax.add(nz(row.getBigDecimal("amountandtax")));
        }
        // LinkedHashMap keeps the three totals in a fixed order for callers that iterate the map.
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        totals.put("totalamount", amount);
        totals.put("totaltaxamount", taxAmount);
        totals.put("totalallamount", amountAndTax);
        return totals;
    }

    /**
     * 按价税合计重算付款计划：金额 = 价税合计 × 比例%；用户改了金额（或只录了金额）的行反算比例。
     * 比例合计为 100 时尾差计入最后一个有比例的行。
     */
    public static void getAmountPlan(IFormView view) {
        IDataModel model = view.getModel();
        // A null total counts as zero, so every rate-driven row gets amount zero and amount-driven
        // rows keep their rates.
        BigDecimal total = nz((BigDecimal) model.getValue("totalallamount"));
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        int precision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
        IPageCache pageCache = view.getPageCache();
        Map<String, String> last = new HashMap<>();
        String cached = pageCache.get(PAY_PLAN_CACHE);
        // The cache holds "pk:rate:amount;" for each row, written at the end of the previous call;
        // splitting on the first colon leaves "rate:amount" as the value.
        if (cached != null && !cached.isEmpty()) {
            for (String item : cached.split(";")) {
                int colon = item.indexOf(':');
                last.put(item.substring(0, colon), item.substring(colon + 1));
            }
        }
        DynamicObjectCollection rows = model.getEntryEntity("payentry");
        BigDecimal rateSum = BigDecimal.ZERO;
        BigDecimal amountSum = BigDecimal.ZERO;
        DynamicObject lastRateRow = null;
        for (DynamicObject row : rows) {
            BigDecimal rate = nz(row.getBigDecimal("payrate"));
            BigDecimal amount = nz(row.getBigDecimal("payamount"));
            String prev = last.get(String.valueOf(row.getPkValue()));
            boolean amountInput;
            if (prev == null) {
                // A row not in the snapshot counts as amount-driven only if it has an amount but
                // no rate.
                amountInput = rate.signum() == 0 && amount.signum() != 0;
            } else {
                String[] old = prev.split(":");
                // A row in the snapshot counts as amount-driven when its rate is unchanged and its
                // amount has changed; compareTo ignores scale, so 30 and 30.00 match.
                amountInput = rate.compareTo(new BigDecimal(old[0])) == 0 && amount.compareTo(new BigDecimal(old[1])) != 0;
            }
            if (!amountInput) {
                // Example: total 2000, rate 25 and precision 2 give amount 500.00. Only rows with
                // a nonzero rate can receive the rounding remainder.
                amount = total.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                if (rate.signum() != 0) {
                    lastRateRow = row;
                }
            } else if (total.signum() != 0) {
                // In reverse, amount 500 of total 2000 gives rate 25.00; with a zero total the
                // entered rate is kept.
                rate = amount.multiply(HUNDRED).divide(total, 2, RoundingMode.HALF_UP);
            }
            row.set("payrate", rate);
            row.set("payamount", amount);
            rateSum = rateSum.add(rate);
            amountSum = amountSum.add(amount);
        }
        // Example: total 10.01 and two rows at 50% each give 5.01 and 5.01, which sum to 10.02.
        // The rates add to 100, so the last rate row becomes 5.00 and the plan sums to 10.01.
        // Rates summing to anything else leave the remainder in place.
        if (lastRateRow != null && rateSum.compareTo(HUNDRED) == 0) {
            lastRateRow.set("payamount", lastRateRow.getBigDecimal("payamount").add(total.subtract(amountSum)));
        }
        // The snapshot is taken after all changes, including the remainder, so the next call
        // compares against what the user now sees.
        StringBuilder snapshot = new StringBuilder();
        for (DynamicObject row : rows) {
            snapshot.append(row.getPkValue()).append(':').append(nz(row.getBigDecimal("payrate")).toPlainString())
                    .append(':').append(nz(row.getBigDecimal("payamount")).toPlainString()).append(';');
        }
        pageCache.put(PAY_PLAN_CACHE, snapshot.toString());
        // Rows were changed on the data objects directly, so the entry is refreshed explicitly.
        view.updateView("payentry");
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
