/*
 * Keeps a rule that maps each field of a chosen record bill to a field of a chosen perform bill,
 * along with a list of options taken from the perform bill's operations. Choosing a record bill
 * rebuilds the mapping entry with one row per header field and one per field of each entry.
 * Opening a saved rule appends rows for any record-bill fields that have no row yet. A row's
 * perform field is either picked in a modal property-tree dialog, whose answer arrives in
 * closedCallBack, or filled by the toolbar auto-match from same-named fields. Both dialogs write
 * to the current row of their entry, and changing the perform bill clears the options and every
 * row's perform field caption.
 */
package kd.scmc.conm.formplugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.conm.utils.CommonUtils;

/**
 * @Description 登记规则与履行单据关系单据插件
 */
public class RecordRulePlugin extends AbstractFormPlugin implements ItemClickListener, RowClickEventListener {

    /**
     * 履行单据
     */
    private static final String PERFORMBILL = "performbill";

    /** 映射分录字段 */
    public static final String PERFORMFIELDNAME = "performfieldname";
    /**
     * The perform field holds the key path stored for a row, such as a bare field key or an entry
     * key and field key joined by a dot. The name fields hold the captions shown to the user.
     */
    public static final String PERFORMFIELD = "performfield";
    public static final String MAPPINGENTITY = "mappingentity";
    public static final String OPTIONENTITY = "optionentity";
    public static final String TBAR_MAPPINGENTITY = "tbar_mappingentity";
    /**
     * The record field holds either a header field key or an entry key and a field key joined by a
     * dot, as built in createMappingEntity and updateMappingEntity.
     */
    public static final String RECORDBILL = "recordbill";
    public static final String RECORDFIELD = "recordfield";
    public static final String RECORDFIELDNAME = "recordfieldname";

    /** 展示履行单据字段界面回调标识 */
    public static final String PERFORMFIELDCALLBACK = "performfieldcallback";
    /** 字段选取窗口标识 */
    public static final String BOTP_SELECTFIELD = "botp_selectfield";
    /** 属性树节点集合 */
    public static final String TREENODES = "treenodes";
    /** 自动带出按钮标识 */
    public static final String BTN_AUTOMATCHFIELD = "btn_automatchfield";

    /** 选项*/
    public static final String OPTIONKEY = "optionkey";
    /**
     * The option name field opens the option list on click, and its callback fills both the option
     * key and the option name on the current option row.
     */
    public static final String OPTIONNAME = "optionname";
    public static final String OPTIONNAMECALLBACK = "optionnamecallback";

    /**
     * 注册事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // The name fields, not the key fields, get click listeners, so clicking a caption opens
        // the matching picker.
        addClickListeners(PERFORMFIELDNAME);
        addClickListeners(OPTIONNAME);
        addItemClickListeners(TBAR_MAPPINGENTITY);
    }

    /**
     * 处理绑定数据完成事件
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Runs after an existing rule is loaded, so that rows are added for record-bill fields
        // that were not mapped when the rule was saved.
        updateMappingEntity();
    }

    /**
     * 为映射分录补充尚未添加的登记单据字段
     */
    private void updateMappingEntity(){
        // Does nothing when the mapping entry or the record bill is null. The record bill's
        // primary key is used as the entity number for loading its metadata.
        Optional.ofNullable(getModel().getValue(MAPPINGENTITY)).ifPresent(mappingEntity -> Optional.ofNullable(getModel().getValue(RECORDBILL)).ifPresent(recordBill->{
            MainEntityType recordEntityType = MetadataServiceHelper.getDataEntityType(((DynamicObject)recordBill).getPkValue().toString());
            DynamicObjectCollection entrys = (DynamicObjectCollection) mappingEntity;
            // New rows are written at index size, size+1 and so on. This assumes createNewEntryRow
            // appends at the end; for example, with 5 existing rows the first added field goes to
            // row 5.
            AtomicInteger rowIndex = new AtomicInteger(entrys.size());
            // Keys are collected once, before any rows are added, so a field is compared only
            // against rows that already existed.
            List<String> keys = entrys.stream().map(entry->entry.getString(RECORDFIELD)).collect(Collectors.toList());
            recordEntityType.getFields().forEach((fieldKey,value)->{
                if (!keys.contains(fieldKey)){
                    getModel().createNewEntryRow(MAPPINGENTITY);
                    getModel().setValue(RECORDFIELD, fieldKey, rowIndex.get());
                    DynamicProperty fieldProperty = (DynamicProperty) recordEntityType.findProperty(fieldKey);
                    // The header caption is formatted from a localized resource pattern with the
                    // field's display name substituted for %s.
                    getModel().setValue(RECORDFIELDNAME, String.format(ResManager.loadKDString("单据头.%s", "RecordRulePlugin_4", "scmc-conm-formplugin"), fieldProperty.getDisplayName()), rowIndex.get());
                    rowIndex.getAndIncrement();
                }
            });
            recordEntityType.getAllEntities().forEach((key, entityType)->{
                // Only entry entities are scanned, and entities whose name ends in "_lk" are
                // skipped. Header fields were handled above.
                if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {
                    Map<String, IDataEntityProperty> entityTypeFields = entityType.getFields();
                    entityTypeFields.forEach((fieldKey, value) -> {
                        // An entry field's key is prefixed with its entry key, for example
                        // "billentry.qty", so it matches the format used by createMappingEntity.
                        String keyStr = key + "." + fieldKey;
                        if (!keys.contains(keyStr)) {
                            getModel().createNewEntryRow(MAPPINGENTITY);
                            getModel().setValue(RECORDFIELD, keyStr, rowIndex.get());
                            DynamicProperty fieldProperty = (DynamicProperty) recordEntityType.findProperty(fieldKey);
                            getModel().setValue(RECORDFIELDNAME, entityType.getDisplayName() + "." + fieldProperty.getDisplayName(), rowIndex.get());
                            rowIndex.getAndIncrement();
                        }
                    });
                }
            });
        }));
    }

    /**
     * 字段值修改事件监听
     * @param e 属性值修改事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        for (ChangeData changeData : valueSet) {
            if(CommonUtils.isRealChanged(changeData)) {
                Object newValue = changeData.getNewValue();
                switch (fieldName) {
                    case PERFORMBILL:
                        // Options are listed from the perform bill's operations (see
                        // openOptionList), so changing the perform bill clears the option entry,
                        // and the mapping rows' perform fields, which name fields of the old bill.
                        if (getModel().getEntryRowCount(OPTIONENTITY) != 0) {
                            getModel().deleteEntryData(OPTIONENTITY);
                        }
                        for (int row = 0; row < getModel().getEntryRowCount(MAPPINGENTITY); row++) {
                            getModel().setValue(PERFORMFIELDNAME, null, row);
                        }
                        break;
                    // Changing the record bill throws away all mapping rows, including any perform
                    // fields already chosen, and rebuilds them from the new bill. Clearing the
                    // record bill leaves the entry empty.
                    case RECORDBILL:
                        if (getModel().getEntryRowCount(MAPPINGENTITY) != 0) {
                            getModel().deleteEntryData(MAPPINGENTITY);
                        }
                        if (!CommonUtils.isNull(newValue)) {
                            createMappingEntity((String) ((DynamicObject) newValue).getPkValue());
                        }
                        break;
                    case PERFORMFIELDNAME:
                        // When a caption is cleared, either by the user or by the perform-bill
                        // reset above, the stored key on the same row is cleared as well.
                        if (CommonUtils.isNull(newValue)) {
                            getModel().setValue(PERFORMFIELD, null, changeData.getRowIndex());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 根据登记单据创建履行单据与登记单据字段映射关系单据模板分录
     * @param pkValue 登记单据实体标识
     */
    private void createMappingEntity(String pkValue){
        // Called only after the mapping entry has been emptied, so row indexes start at 0 and run
        // across header fields and then entry fields. Any failure while loading metadata is shown
        // as a tip instead of being thrown.
        try {
            MainEntityType recordEntityType = MetadataServiceHelper.getDataEntityType(pkValue);
            Map<String, IDataEntityProperty> fields = recordEntityType.getFields();
            if (!fields.isEmpty()) {
                // Rows are batch-created for the header fields first. The shared counter then
                // keeps running through each entry's batch, so a bill with 3 header fields puts
                // the first entry field at row 3.
                getModel().batchCreateNewEntryRow(MAPPINGENTITY, fields.size());
                AtomicInteger rowIndex = new AtomicInteger(0);
                fields.forEach((fieldKey, value)->{
                    getModel().setValue(RECORDFIELD, fieldKey, rowIndex.get());
                    DynamicProperty fieldProperty = (DynamicProperty) recordEntityType.findProperty(fieldKey);
                    getModel().setValue(RECORDFIELDNAME, String.format(ResManager.loadKDString("单据头.%s", "RecordRulePlugin_4", "scmc-conm-formplugin"), fieldProperty.getDisplayName()), rowIndex.get());
                    rowIndex.getAndIncrement();
                });
                Map<String, EntityType> entityTypes = recordEntityType.getAllEntities();
                entityTypes.forEach((key, entityType) -> {
                    // The same filter as in updateMappingEntity: only entry entities, skipping
                    // names ending in "_lk".
                    if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {
                        Map<String, IDataEntityProperty> entityTypeFields = entityType.getFields();
                        getModel().batchCreateNewEntryRow(MAPPINGENTITY, entityTypeFields.size());
                        entityTypeFields.forEach((fieldKey, value) -> {
                            getModel().setValue(RECORDFIELD, key + "." + fieldKey, rowIndex.get());
                            DynamicProperty fieldProperty = (DynamicProperty) recordEntityType.findProperty(fieldKey);
                            getModel().setValue(RECORDFIELDNAME, entityType.getDisplayName() + "." + fieldProperty.getDisplayName(), rowIndex.get());
                            rowIndex.getAndIncrement();
                        });
                    }
                });
            }
        }catch (Exception e){
            getView().showTipNotification(e.getMessage());
        }
    }


    /**
     * 单据编辑界面点击事件监听
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // The control key is lowercased before it is matched against the lowercase constants.
        String key = c.getKey().toLowerCase();
        switch (key){
            case PERFORMFIELDNAME:
                openPerformFieldList();
                break;
            case OPTIONNAME:
                openOptionList();
                break;
            default:
                break;
        }
    }

    /**
     * 单据编辑界面弹窗回调事件监听
     * @param e 回调事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Returns early when a dialog is closed without returning data, which leaves the row
        // unchanged.
        if (CommonUtils.isNull(returnData)) {
            return;
        }
        // The perform-field picker writes to whichever mapping row is current, the same row
        // openPerformFieldList read from.
        int row = getModel().getEntryCurrentRowIndex(MAPPINGENTITY);
        switch (actionId){
            case PERFORMFIELDCALLBACK:
                String fieldId = returnData.toString();
                Object performBill = getModel().getValue(PERFORMBILL);
                String performBillId = (String) ((DynamicObject)performBill).getPkValue();
                MainEntityType performBillMainType = MetadataServiceHelper.getDataEntityType(performBillId);
                // The caption is built from the path as it was selected, before any entry prefix
                // is added to the stored key below.
                String fieldCaption = EntityParseHelper.buildPropFullCaption(performBillMainType, fieldId);
                String[] sourceItems = fieldId.split("\\.");
                // Paths with more than two dot-separated segments are rejected with a tip, and
                // nothing is set.
                if(sourceItems.length > 2) {
                    getView().showTipNotification(ResManager.loadKDString("已选择的属性层级不能超过3级。", "RecordRulePlugin_0", "scmc-conm-formplugin"));
                    return;
                }else if(sourceItems.length > 1) {
                    // For a two-segment path such as "material.number", the first segment is
                    // looked up. If its parent is an entry rather than the bill itself, the entry
                    // key is put in front, giving "billentry.material.number".
                    IDataEntityProperty fieldProperty = performBillMainType.findProperty(sourceItems[0]);
                    String parentName = fieldProperty.getParent().getName();
                    if (!performBillId.equals(parentName)) {
                        fieldId = parentName.concat(".").concat(sourceItems[0]).concat(".").concat(sourceItems[1]);
                    }
                }else {
                    // For a single key such as "qty", the stored value becomes "billentry.qty"
                    // when the field lives in an entry. If the property is not found, nothing is
                    // set.
                    IDataEntityProperty fieldProperty = performBillMainType.findProperty(fieldId);
                    if(fieldProperty==null){
                        return;
                    }
                    String parentName = fieldProperty.getParent().getName();
                    if(!performBillId.equals(parentName)){
                        fieldId = parentName.concat(".").concat(fieldId);
                    }
                }
                getModel().setValue(PERFORMFIELD, fieldId, row);
                getModel().setValue(PERFORMFIELDNAME, fieldCaption, row);
                break;
            case OPTIONNAMECALLBACK:
                // Option data is written to the current option row, not the mapping row read
                // above.
                int index = getModel().getEntryCurrentRowIndex(OPTIONENTITY);
                // The option dialog is expected to return a map that holds the option key and
                // option name under the same keys as these fields.
                Map<String, String> map = (Map<String, String>) returnData;
                getModel().setValue(OPTIONKEY, map.get(OPTIONKEY), index);
                getModel().setValue(OPTIONNAME, map.get(OPTIONNAME), index);
                break;
            default:
                break;
        }

    }

    /**
     *监听映射分录工具栏按钮点击事件
     * @param evt 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (BTN_AUTOMATCHFIELD.equals(evt.getItemKey())){
            autoMatchFields();
        }
    }

    /**
     * 打开履行单据字段选择界面
     */
    private void openPerformFieldList(){
        // Reads the record field of the current mapping row. The tip appears when the perform bill
        // or that row's record field is empty.
        int row = getModel().getEntryCurrentRowIndex(MAPPINGENTITY);
        Object performBill = getModel().getValue(PERFORMBILL);
        Object recordBill = getModel().getValue(RECORDBILL);
        String recordFieldValue = (String) getModel().getValue(RECORDFIELD, row);
        if(CommonUtils.isNull(performBill) || CommonUtils.isNull(recordFieldValue)) {
            getView().showTipNotification(ResManager.loadKDString("请选择履行单据、登记单据和登记单据字段。", "RecordRulePlugin_1", "scmc-conm-formplugin"));
            return;
        }
        String performBillId = (String) ((DynamicObject) performBill).getPkValue();
        String recordBillId = (String) ((DynamicObject) recordBill).getPkValue();
        MainEntityType performBillMainType = MetadataServiceHelper.getDataEntityType(performBillId);
        MainEntityType recordBillMainType = MetadataServiceHelper.getDataEntityType(recordBillId);
        // Only the last segment of the record field is looked up, so "billentry.qty" searches the
        // record bill for "qty".
        IDataEntityProperty targetProperty = recordBillMainType.findProperty(recordFieldValue.substring(recordFieldValue.lastIndexOf('.') + 1));
        PropTreeBuildOption option;
        // For a big-integer target, the tree offers perform-bill properties of type BigIntProp or
        // LongProp. For any other target, it offers properties that match the target property
        // itself. In both cases parent entities, child entities and primary-key fields are
        // included.
        if (targetProperty instanceof BigIntProp){
            option = new PropTreeBuildOption(null, BigIntProp.class);
            option.setIncludeParentEntity(true);
            option.setIncludeChildEntity(true);
            option.setIncludePKField(true);
            option.addMatchedClassTypes(LongProp.class);
        }else {
            option = new PropTreeBuildOption(null, targetProperty);
            option.setIncludeParentEntity(true);
            option.setIncludeChildEntity(true);
            option.setIncludePKField(true);
        }
        TreeNode performBillNode = FormTreeBuilder.buildDynamicPropertyTree(performBillMainType, option);
        showSrcFieldForm(performBillNode);
    }

    /**
     * 生成选项列表
     */
    private void openOptionList(){
        Object performBill = getModel().getValue(PERFORMBILL);
        if(CommonUtils.isNull(performBill)) {
            getView().showTipNotification(ResManager.loadKDString("请选择履行单据。", "RecordRulePlugin_2", "scmc-conm-formplugin"));
            return;
        }
        String performBillId = (String) ((DynamicObject) performBill).getPkValue();
        // No dialog opens when the perform bill has no operation metadata. Otherwise that metadata
        // is passed to the option list under the "value" parameter, and the result comes back
        // through OPTIONNAMECALLBACK.
        Optional.ofNullable(EntityMetadataCache.getDataEntityOperate(performBillId)).ifPresent(dataEntityOperate -> {
            FormShowParameter parameter = new FormShowParameter();
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            parameter.setOpenStyle(openStyle);
            parameter.setFormId("conm_option_list");
            parameter.setCustomParam("value", dataEntityOperate);
            parameter.setCloseCallBack(new CloseCallBack(this, OPTIONNAMECALLBACK));
            getView().showForm(parameter);
        });

    }

    /**
     * 以模态方式打开字段选取界面
     * @param treeNodes 属性树
     */
    private void showSrcFieldForm(TreeNode treeNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOTP_SELECTFIELD);
        // The property tree is sent as a JSON string under the tree-nodes parameter, and the
        // selected field path is returned to closedCallBack under PERFORMFIELDCALLBACK.
        String nodesJson = SerializationUtils.toJsonString(treeNodes);
        showParameter.getCustomParams().put(TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, PERFORMFIELDCALLBACK));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 自动匹配登记单据字段
     */
    public void autoMatchFields() {
        DynamicObject performBill = (DynamicObject) getModel().getValue(PERFORMBILL);
        DynamicObject recordBill = (DynamicObject) getModel().getValue(RECORDBILL);
        if (CommonUtils.isNull(performBill) || CommonUtils.isNull(recordBill)) {
            getView().showTipNotification(ResManager.loadKDString("请选择履行单据和登记单据。", "RecordRulePlugin_3", "scmc-conm-formplugin"));
            return;
        }
        String performBillId = (String) performBill.getPkValue();
        String recordBillId = (String) recordBill.getPkValue();
        MainEntityType performBillMainType = MetadataServiceHelper.getDataEntityType(performBillId);
        MainEntityType recordBillMainType =MetadataServiceHelper.getDataEntityType(recordBillId);

        // Rows that already have a perform field are left as they are, so auto-match only fills
        // the gaps and never overwrites manual choices.
        IntStream.range(0, getModel().getEntryRowCount(MAPPINGENTITY)).forEach(rowIndex->{
            String performFieldKey= (String) getModel().getValue(PERFORMFIELD, rowIndex);
            if(!CommonUtils.isNull(performFieldKey)){
                return;
            }
            // A row is matched by the last segment of its record field. The perform bill is then
            // searched for a property with exactly that key, and the row is skipped if either bill
            // lacks it.
            String[] keyArray = getModel().getValue(RECORDFIELD, rowIndex).toString().split("\\.");
            String recordFieldKey = keyArray[keyArray.length-1];
            DynamicProperty targetField = (DynamicProperty) recordBillMainType.findProperty(recordFieldKey);
            if(targetField == null) {
                return;
            }
            DynamicProperty performField = (DynamicProperty) performBillMainType.findProperty(recordFieldKey);
            if(performField == null) {
                return;
            }
            String performFieldName = EntityParseHelper.buildPropFullCaption(performField);
            String parentName = performField.getParent().getName();
            String fieldName = performField.getName();
            // Like the picker callback, a perform field that lives in an entry is stored with its
            // entry key in front, for example "billentry.qty". A header field is stored as its
            // bare key.
            if(!performBillId.equals(parentName)) {
                fieldName = parentName.concat(".").concat(fieldName);
            }
            getModel().setValue(PERFORMFIELD, fieldName, rowIndex);
            getModel().setValue(PERFORMFIELDNAME, performFieldName, rowIndex);

        });


    }
}
