package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 币别与汇率：组织的本位币和汇率表（bd_orgcurrency），汇率表中的汇率（bd_exrate）
 */
public class CurrencyHelper {

    /**
     * 组织（其次所属法人）的本位币 baseCurrencyID 与默认汇率表 exchangeRateTableID；没有时为空 Map。
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        if (orgId == null || orgId == 0L) {
            return result;
        }
        DynamicObject acct = orgCurrency(orgId);
        if (acct == null) {
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            Object companyId = company == null ? null : company.get("id");
            acct = companyId == null || orgId.equals(companyId) ? null : orgCurrency(companyId);
        }
        if (acct == null) {
            return result;
        }
        DynamicObject baseCurrency = acct.getDynamicObject("basecurrency");
        DynamicObject rateTable = acct.getDynamicObject("exratetable");
        if (baseCurrency != null) {
            result.put("baseCurrencyID", (Long) baseCurrency.getPkValue());
        }
        if (rateTable != null) {
            result.put("exchangeRateTableID", (Long) rateTable.getPkValue());
        }
        return result;
    }

    /**
     * 原币折目标币的汇率 exchangeRate 与换算方式 quoteType（true 为间接汇率）：取汇率表中该日有效、生效日最晚的汇率，
     * 只有反向汇率时换算方式取反；同币别为 1；找不到时为空 Map。
     */
    public static Map<String, Object> getExchangeRateMap(long srcCurrencyId, long tgtCurrencyId, long exRateTableId, Date date) {
        Map<String, Object> result = new HashMap<>(2);
        if (srcCurrencyId == 0L || tgtCurrencyId == 0L) {
            return result;
        }
        if (srcCurrencyId == tgtCurrencyId) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        boolean reverse = false;
        DynamicObject rate = findRate(srcCurrencyId, tgtCurrencyId, exRateTableId, date);
        if (rate == null) {
            rate = findRate(tgtCurrencyId, srcCurrencyId, exRateTableId, date);
            reverse = true;
        }
        if (rate != null) {
            result.put("exchangeRate", rate.getBigDecimal("excval"));
            result.put("quoteType", rate.getBoolean("quotetype") != reverse);
        }
        return result;
    }

    private static DynamicObject orgCurrency(Object orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_orgcurrency", "basecurrency,exratetable",
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** 汇率表中原币到目标币、该日有效的汇率中生效日最晚的一条 */
    private static DynamicObject findRate(long srcCurrencyId, long tgtCurrencyId, long exRateTableId, Date date) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("srccurrency", "=", srcCurrencyId));
        filters.add(new QFilter("tgtcurrency", "=", tgtCurrencyId));
        filters.add(new QFilter("excval", ">", 0));
        if (exRateTableId != 0L) {
            filters.add(new QFilter("exratetable", "=", exRateTableId));
        }
        if (date != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(QFilter.isNull("expdate").or(new QFilter("expdate", ">=", date)));
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,quotetype",
                filters.toArray(new QFilter[0]), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0);
    }
}
