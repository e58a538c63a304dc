/*
 * Completes sales contract bills the way the purchase helper does. The customer fills the
 * receiving, paying and settlement customers and the first-party details; the receiving customer
 * fills the linkman and receiving address; the contract party fills the second-party details. All
 * header filling goes through PurContractBillHelper.fill, so only blank fields change, and
 * completeSettlement then handles currency, settlement type and entry tax rates with the customer
 * as partner.
 */
package kd.scmc.conm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 销售合同数据补全
 */
public class SalContractBillHelper {

    /**
     * 补全 API 传入的销售合同上界面会带出而未传的值（只填空字段）：客户带出的收货、付款、结算客户、甲方信息、
     * 结算方式、结算币，收货联系人和地址，合同主体带出的乙方信息，分录税率（并重算该行金额）。
     */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObject customer = bill.getDynamicObject("customer");
            if (customer != null) {
                PurContractBillHelper.fill(bill, "reccustomer", CustomerHelper.getCustomerOriginal(customer, "delivercustomerid"));
                PurContractBillHelper.fill(bill, "payingcustomer", CustomerHelper.getCustomerOriginal(customer, "paymentcustomerid"));
                PurContractBillHelper.fill(bill, "settlecustomer", CustomerHelper.getCustomerOriginal(customer, "invoicecustomerid"));
                // Unlike the purchase side, here the customer is the first party and the contract
                // party is the second.
                PurContractBillHelper.fill(bill, "party1st", customer.getLocaleString("name").getLocaleValue());
                PurContractBillHelper.fill(bill, "contactperson1st", customer.getString("linkman"));
                PurContractBillHelper.fill(bill, "phone1st", customer.getString("bizpartner_phone"));
            }
            // This is read after the customer block, so a receiving customer that was just derived
            // from the customer is used too.
            DynamicObject recCustomer = bill.getDynamicObject("reccustomer");
            if (recCustomer != null) {
                PurContractBillHelper.fill(bill, "reclinkman", CustomerHelper.getLinkman(recCustomer));
                PurContractBillHelper.fill(bill, "receiveaddress", CustomerHelper.getAddress(recCustomer));
            }
            DynamicObject parties = bill.getDynamicObject("contparties");
            if (parties != null) {
                PurContractBillHelper.fill(bill, "party2nd", parties.getLocaleString("name").getLocaleValue());
                PurContractBillHelper.fill(bill, "contactperson2nd", parties.getString("contacts"));
                PurContractBillHelper.fill(bill, "phone2nd", parties.getString("phone"));
            }
            PurContractBillHelper.completeSettlement(bill, customer);
        }
    }
}
