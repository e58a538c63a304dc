/*
 * Looks up partner data used to complete contracts: linked partners held on a supplier, the first
 * valid address in bd_address, and the linkman from the partner's linkman entries. address takes
 * the name of the partner field to filter on, so the same query serves any partner type kept in
 * bd_address.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商
 */
public class SupplierHelper {

    /**
     * 供应商的首个有效地址（bd_address）的详细地址；没有时为 null。
     */
    public static String getAddress(DynamicObject supplier) {
        return address("supplierid", supplier);
    }

    /**
     * 供应商上关联的供应商（供货、结算、收款供应商等字段）。
     */
    public static DynamicObject getSupplierOriginal(DynamicObject supplier, String field) {
        return supplier == null ? null : supplier.getDynamicObject(field);
    }

    /** 伙伴的地址：bd_address 中该伙伴的首个有效地址 */
    static String address(String partnerField, DynamicObject partner) {
        if (partner == null) {
            return null;
        }
        DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "id,detailaddress",
                new QFilter[] {new QFilter(partnerField, "=", partner.getPkValue()), new QFilter("invalid", "=", Boolean.FALSE)});
        // Which address counts as first depends on the order load returns, because no sort is
        // given.
        return addresses.length == 0 ? null : addresses[0].getString("detailaddress");
    }

    /** 伙伴的联系人：默认且有效的联系人，否则首个有效联系人 */
    static Long linkman(DynamicObject partner) {
        // Returns null when the partner is null or when every linkman is invalid.
        Long first = null;
        if (partner != null) {
            for (DynamicObject linkman : partner.getDynamicObjectCollection("entry_linkman")) {
                if (linkman.getBoolean("invalid")) {
                    continue;
                }
                if (linkman.getBoolean("isdefault_linkman")) {
                    return (Long) linkman.getPkValue();
                }
                // Keeps the first valid linkman as a fallback while the loop goes on looking for a
                // default one; a valid default linkman returns at once.
                first = first == null ? (Long) linkman.getPkValue() : first;
            }
        }
        return first;
    }
}
