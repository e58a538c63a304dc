/*
 * Gathers the primary keys of the bills and passes them, together with the form id, the operation
 * and extra data, to the sync method of the cooperation service. It then reduces the answer to a
 * success flag.
 */
package kd.scmc.conm.business.service.cooperate.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * 合同协同：把单据的变更（如附件增加）同步到供应商协同
 */
public class CooperateServiceExecutor {

    /**
     * 调用协同服务同步单据；服务应答 success 为 false 时失败，无应答视为成功。
     */
    public static CooperateResponse sync(List<DynamicObject> bills, String formId, String operate, Map<String, Object> data) {
        List<Object> billIds = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        Object answer = DispatchServiceHelper.invokeBizService("scm", "scp", "ConmCooperateService", "sync", formId, operate,
                billIds, data);
        // A map answer is read at its success key, and any other answer is judged as it is. So
        // null, a missing key or any non-Boolean value counts as success; only Boolean.FALSE means
        // failure.
        Object success = answer instanceof Map ? ((Map<?, ?>) answer).get("success") : answer;
        return new CooperateResponse(!Boolean.FALSE.equals(success));
    }
}
