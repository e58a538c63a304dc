/*
 * Wraps the file list of a contract template attachment. data starts as an empty list, not null,
 * so a freshly created instance serializes with an empty array.
 */
package kd.scmc.conm.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 合同模板附件信息（以 JSON 放入页面缓存 contractAtt）
 */
public class ContractAtt {
    private List<ContractAttData> data = new ArrayList<>();

    public List<ContractAttData> getData() {
        return data;
    }

    public void setData(List<ContractAttData> data) {
        this.data = data;
    }
}
