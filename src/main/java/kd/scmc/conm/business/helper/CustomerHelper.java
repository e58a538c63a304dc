/*
 * Provides customer lookups for contracts: the linkman and address lookups delegate to
 * SupplierHelper, the address one filtered by the customerid field, and getCustomerOriginal reads
 * a related customer field.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 客户
 */
public class CustomerHelper {

    /**
     * 客户的默认有效联系人（否则首个有效联系人）id；没有时为 null。
     */
    public static Object getLinkman(DynamicObject customer) {
        return SupplierHelper.linkman(customer);
    }

    /**
     * 客户的首个有效收货地址（bd_address）的详细地址；没有时为 null。
     */
    public static Object getAddress(DynamicObject customer) {
        return SupplierHelper.address("customerid", customer);
    }

    /**
     * 客户上关联的客户（收货、付款、结算客户等字段）。
     */
    public static DynamicObject getCustomerOriginal(DynamicObject customer, String field) {
        // A null customer gives null instead of failing.
        return customer == null ? null : customer.getDynamicObject(field);
    }
}
