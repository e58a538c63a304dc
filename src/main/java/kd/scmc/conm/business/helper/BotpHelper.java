/*
 * Builds target bills from the chosen source entry rows and saves them in one call. For each
 * distinct source bill, it loads the bill and creates one target on the first selected row. It
 * then copies same-named header fields and source references, and adds one target entry row per
 * selected source row through copy and setIfExists. targetEntryKey picks the target entry that
 * receives the rows. A missing source bill stops the run before anything is saved.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.conm.business.pojo.ReturnResultInfo;
import kd.scmc.conm.enums.StatusEnum;

/**
 * 下推：由源单分录行生成目标单（同名字段携带），并保存目标单
 */
public class BotpHelper {

    /** 不携带的字段：主键、行号、单据编号和单据状态由目标单自己产生 */
    private static final List<String> NOT_COPIED = Arrays.asList("id", "seq", "billno", "billstatus");

    /**
     * @param entryBillIds 源单分录行 id → 源单 id
     * @param ruleId 转换规则
     * @param operation 目标单操作（保存）
     * @return 成功时 successList 为目标单 id，每张源单一张目标单
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> entryBillIds, String ruleId, String srcEntity,
            String srcEntryKey, String tgtEntity, String operation, Map<String, Object> tgtHeadValues, boolean groupBySrcBill) {
        ReturnResultInfo result = new ReturnResultInfo();
        // An empty selection returns a result without success and with a message.
        if (entryBillIds.isEmpty()) {
            result.setMessage(ResManager.loadKDString("请选择要下推的分录行", "BotpHelper_1", "scmc-conm-business"));
            return result;
        }
        String tgtEntryKey = targetEntryKey(tgtEntity, srcEntryKey);
        List<DynamicObject> targets = new ArrayList<>();
        // LinkedHashSet visits each source bill once, in the order its first row appears in the
        // map.
        for (Long billId : new LinkedHashSet<>(entryBillIds.values())) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(billId, srcEntity);
            if (src == null) {
                result.setMessage(String.format(ResManager.loadKDString("源单“%s”不存在", "BotpHelper_2", "scmc-conm-business"), billId));
                result.setDetailMessage(srcEntity + " -> " + tgtEntity + " (" + ruleId + ")");
                // Returning here means targets built for earlier bills are not saved either.
                return result;
            }
            DynamicObject target = null;
            for (DynamicObject row : src.getDynamicObjectCollection(srcEntryKey)) {
                // Only rows whose id maps to this bill are taken; other rows of the same bill are
                // skipped.
                if (!billId.equals(entryBillIds.get(row.getPkValue()))) {
                    continue;
                }
                // The target is created lazily, so a bill with no matching rows yields no target.
                if (target == null) {
                    target = BusinessDataServiceHelper.newDynamicObject(tgtEntity);
                    copy(src, target);
                    // Source references are set after copy so they overwrite any same-named field
                    // copied from the source header.
                    setIfExists(target, "sourcebilltype", srcEntity);
                    setIfExists(target, "sourcebillid", billId);
                    setIfExists(target, "sourcebillno", src.get("billno"));
                    setIfExists(target, "billstatus", StatusEnum.SAVE.getValue());
                    targets.add(target);
                }
                // When the target type has no entry, only the header is produced.
                if (tgtEntryKey != null) {
                    DynamicObject tgtRow = target.getDynamicObjectCollection(tgtEntryKey).addNew();
                    copy(row, tgtRow);
                    setIfExists(tgtRow, "sourceentryid", row.getPkValue());
                }
            }
        }
        // This happens when none of the given entry ids belong to their mapped bills.
        if (targets.isEmpty()) {
            result.setMessage(ResManager.loadKDString("所选分录行不在源单中", "BotpHelper_3", "scmc-conm-business"));
            return result;
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        for (DynamicObject target : targets) {
            // Ids are read after the save call, one per target, in the order the source bills were
            // visited.
            result.getSuccessList().add(target.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }

    /** 目标单的分录：与源单分录同名的，否则第一个分录；没有分录时为 null */
    private static String targetEntryKey(String tgtEntity, String srcEntryKey) {
        // The entity map also holds the main entity under the target's own name, which the loop
        // below skips.
        Set<String> entities = MetadataServiceHelper.getDataEntityType(tgtEntity).getAllEntities().keySet();
        if (entities.contains(srcEntryKey)) {
            return srcEntryKey;
        }
        // The fallback is the first other key in the map's iteration order.
        for (String key : entities) {
            if (!key.equals(tgtEntity)) {
                return key;
            }
        }
        return null;
    }

    /** 同名字段携带（不含分录与多选字段） */
    private static void copy(DynamicObject src, DynamicObject target) {
        for (String key : src.getDataEntityType().getFields().keySet()) {
            Object value = src.get(key);
            // Entry collections are not copied here; the caller copies entry rows one by one.
            if (!NOT_COPIED.contains(key) && !(value instanceof DynamicObjectCollection)) {
                setIfExists(target, key, value);
            }
        }
    }

    private static void setIfExists(DynamicObject target, String key, Object value) {
        // Fields absent from the target type are skipped silently.
        if (target.getDataEntityType().getFields().containsKey(key)) {
            target.set(key, value);
        }
    }
}
