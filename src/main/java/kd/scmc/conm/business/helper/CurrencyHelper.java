/*
 * Reads an organisation's base currency and default exchange-rate table, and finds the rate
 * between two currencies in a table for a date.
 */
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

/**
 * 币别与汇率：组织的本位币和汇率表（bd_orgcurrency），汇率表中的汇率（bd_exrate）
 */
public class CurrencyHelper {

    /**
     * 组织的本位币 baseCurrencyID 与默认汇率表 exchangeRateTableID；没有时为空 Map。
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        // Keys are added only for the fields present, so callers must handle a missing key as well
        // as an empty map.
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache("bd_orgcurrency", "basecurrency,exratetable",
                new QFilter[] {new QFilter("org", "=", orgId)});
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
     * 原币折目标币的汇率 exchangeRate 与换算方式 quoteType（true 为间接汇率）：取汇率表中该日有效、生效日最晚的汇率；
     * 同币别为 1；找不到时为空 Map。
     */
    public static Map<String, Object> getExchangeRateMap(long srcCurrencyId, long tgtCurrencyId, long exRateTableId, Date date) {
        Map<String, Object> result = new HashMap<>(2);
        // The same currency short-circuits to rate 1 with direct quotation, without a query.
        if (srcCurrencyId == tgtCurrencyId) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("srccurrency", "=", srcCurrencyId));
        filters.add(new QFilter("tgtcurrency", "=", tgtCurrencyId));
        // Only positive rates qualify, so a rate that is found can be used as a divisor.
        filters.add(new QFilter("excval", ">", 0));
        // A zero table id searches rates in all tables.
        if (exRateTableId != 0L) {
            filters.add(new QFilter("exratetable", "=", exRateTableId));
        }
        if (date != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            // With a date, a rate qualifies if it took effect on or before that date and either
            // has no expiry date or expires on or after it; without a date, every effective date
            // qualifies.
            filters.add(QFilter.isNull("expdate").or(new QFilter("expdate", ">=", date)));
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,quotetype",
                filters.toArray(new QFilter[0]), "effectdate desc");
        if (!rates.isEmpty()) {
            result.put("exchangeRate", rates.get(0).getBigDecimal("excval"));
            result.put("quoteType", rates.get(0).getBoolean("quotetype"));
        }
        return result;
    }
}
