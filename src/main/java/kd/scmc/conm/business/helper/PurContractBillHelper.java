/*
 * Fills blank fields of purchase contract bills in place: first from the supplier, then from the
 * delivering supplier, then from the contract party, and finally the settlement currency,
 * settlement type and entry tax rates. Each header value goes through fill, which sets a field
 * only while it is blank, so the first source to supply a value wins. The sales helper reuses fill
 * and completeSettlement, passing the customer as the partner.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 采购合同数据补全
 */
public class PurContractBillHelper {

    /**
     * 补全 API 传入的采购合同上界面会带出而未传的值（只填空字段）：供应商带出的供货、结算、收款供应商、乙方信息、
     * 结算方式、结算币，供货联系人和地址，合同主体带出的甲方信息，分录税率（并重算该行金额）。
     */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (supplier != null) {
                fill(bill, "providersupplier", SupplierHelper.getSupplierOriginal(supplier, "deliversupplierid"));
                fill(bill, "invoicesupplier", SupplierHelper.getSupplierOriginal(supplier, "invoicesupplierid"));
                fill(bill, "receivesupplier", SupplierHelper.getSupplierOriginal(supplier, "receivingsupplierid"));
                fill(bill, "party2nd", supplier.getLocaleString("name").getLocaleValue());
                fill(bill, "contactperson2nd", supplier.getString("linkman"));
                fill(bill, "phone2nd", supplier.getString("bizpartner_phone"));
            }
            // This is read after the supplier block, so a delivering supplier that was just
            // derived from the supplier also yields its linkman and address.
            DynamicObject provider = bill.getDynamicObject("providersupplier");
            if (provider != null) {
                fill(bill, "providerlinkman", SupplierHelper.linkman(provider));
                fill(bill, "provideraddress", SupplierHelper.getAddress(provider));
            }
            DynamicObject parties = bill.getDynamicObject("contparties");
            if (parties != null) {
                fill(bill, "party1st", parties.getLocaleString("name").getLocaleValue());
                fill(bill, "contactperson1st", parties.getString("contacts"));
                fill(bill, "phone1st", parties.getString("phone"));
            }
            // Runs even when there is no supplier, because the contract currency and the default
            // settlement type can still fill blanks.
            completeSettlement(bill, supplier);
        }
    }

    /** 字段为空时赋值 */
    static void fill(DynamicObject obj, String key, Object value) {
        // Blank means what CommonUtils.isNull says: null, whitespace-only text, or an empty
        // collection or map. A null value never clears a field.
        if (value != null && CommonUtils.isNull(obj.get(key))) {
            obj.set(key, value);
        }
    }

    /**
     * 采购、销售合同共同的补全：伙伴（供应商或客户）的结算币（其次合同币别）、结算方式，分录税率。
     */
    static void completeSettlement(DynamicObject bill, DynamicObject partner) {
        if (partner != null) {
            fill(bill, "settlecurrency", partner.getDynamicObject("settlementcyid"));
        }
        // The partner's settlement currency is tried first. This second fill on the same key only
        // takes effect if that left the field blank, so the contract currency is the fallback.
        fill(bill, "settlecurrency", bill.getDynamicObject("currency"));
        fill(bill, "settletype", settleType(partner));
        completeRows(bill, partner);
    }

    /** 伙伴的结算方式（仍可用时），否则默认可用的结算方式 */
    private static DynamicObject settleType(DynamicObject partner) {
        QFilter enable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        DynamicObject own = partner == null ? null : partner.getDynamicObject("settlementtypeid");
        // The partner's own settlement type is returned only if a fresh load by id finds it still
        // enabled.
        if (own != null && BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id",
                new QFilter[] {new QFilter("id", "=", own.getPkValue()), enable}) != null) {
            return own;
        }
        // Otherwise it uses the enabled settlement type marked as default, read through the cache.
        // This is null when none matches, and fill then does nothing.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id",
                new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE), enable});
    }

    /** 没有税率的物料行取物料（其次伙伴）的税率并重算金额，有行重算且按明细汇总时重算合计 */
    private static void completeRows(DynamicObject bill, DynamicObject partner) {
        boolean changed = false;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            DynamicObject material = row.getDynamicObject("material");
            // Rows whose tax rate was already given keep it and are not recalculated.
            if (material == null || row.getDynamicObject("taxrateid") != null) {
                continue;
            }
            // The tax rate of the material's master record takes precedence. The partner's tax
            // rate is used only when that is missing, and a row with neither stays untouched.
            DynamicObject taxRate = material.getDynamicObject("masterid.taxrate");
            taxRate = taxRate == null && partner != null ? partner.getDynamicObject("taxrate") : taxRate;
            if (taxRate != null) {
                row.set("taxrateid", taxRate);
                // The numeric rate is copied next to the rate reference before the row's amounts
                // are recalculated.
                row.set("taxrate", taxRate.getBigDecimal("taxrate"));
                AmountHelper.setRowAmount(bill, row);
                changed = true;
            }
        }
        // Header totals are recalculated only when at least one row got a tax rate and the bill
        // sums its amounts from the entries. Each returned entry is written straight onto the
        // header, replacing the previous value even if it was filled.
        if (changed && bill.getBoolean("isentrysumamt")) {
            for (Map.Entry<String, BigDecimal> total : AmountHelper.calcTotalAmount(bill, "billentrychangetype").entrySet()) {
                bill.set(total.getKey(), total.getValue());
            }
        }
    }
}
