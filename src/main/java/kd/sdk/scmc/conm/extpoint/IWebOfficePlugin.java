package kd.sdk.scmc.conm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同文本（WebOffice）填充扩展点 SCMC_CONM_CONTRACT_WEBOFFICE
 */
public interface IWebOfficePlugin {
    /**
     * 书签取值：返回 String 填入书签文本，String[][] 在书签处插入表格，null 走标准取值。
     *
     * @param bill 合同数据（副本）
     * @param mark 书签名（variable 开头）
     */
    default Object replaceMark(DynamicObject bill, String mark) {
        return null;
    }
}
