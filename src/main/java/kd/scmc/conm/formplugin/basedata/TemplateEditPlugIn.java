/*
 * Edits a contract template's Word document in an embedded WebOffice control, where the user
 * places bookmarks for fields of the linked contract entity and for contract terms. On new data it
 * loads the template named by the "templateID" show parameter and opens the attachment row named
 * by "entryid", or a blank Word document if there is none. When the "treevariable" system
 * parameter is off, it fills the field list and requests all bookmarks; that callback rebuilds the
 * inserted-variable rows. Uploaded saves reach afterUpload, which updates the current attachment
 * row or adds a new versioned row. The page cache carries entryid, isUpdate, version and fileType
 * between these separate requests.
 */
package kd.scmc.conm.formplugin.basedata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.mscon.common.utils.MetaDataHelper;
import kd.scmc.conm.business.helper.MetaDataParseHelper;
import kd.scmc.conm.utils.CommonUtils;

/**
 * <h1> 合同模板——编辑插件</h1>
 */
public class TemplateEditPlugIn extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener, WebOfficeDataListener {

    private static final Log log = LogFactory.getLog(ContractPreviewPlugin.class);

    /** 对象属性 **/
    private MainEntityType contractEntityType;

    @Override
    public void registerListener(EventObject e) {
        // Connects the toolbar, the term insert button, the hyperlink columns of the three grids
        // and the WebOffice upload and data events to this plugin; without the data listener the
        // bookmark list requested in initContractField would never reach initVariable.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_terminsert");
        // 变量列表 事件监听
        EntryGrid grid = this.getControl("entry_contentity");
        grid.addHyperClickListener(this);
        // 已插入的变量 事件监听
        EntryGrid markGrid = this.getControl("entry_varcontract");
        markGrid.addHyperClickListener(this);
        // 已插入的条款 事件监听
        EntryGrid termGrid = this.getControl("entry_varterm");
        termGrid.addHyperClickListener(this);
        // 上传文件 事件监听
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        // The entry id is kept in the page cache because later requests such as getFileName and
        // afterUpload read it from there, and setAttachmentFile replaces it after a save-as so
        // that the next plain Save targets the new row.
        this.getPageCache().put("entryid", (String) param.getCustomParam("entryid"));

        // Besides returning the template, this call resolves contractEntityType, which
        // initContractField and initVariable both depend on, so it has to run before them.
        DynamicObject parentDataEntity = this.loadParentDataEntity();
        // 打开文档
        this.openWebOffice(parentDataEntity);

        // The parameter is read for the current organization; only when it is false is the flat
        // field list built and its panel shown instead of flexpanelap2.
        Boolean treeVariable = (Boolean) SysParamHelper.getSysParam4conm(RequestContext.get().getOrgId(),"treevariable");
        if(!treeVariable){
            // 初始化变量字段
            this.initContractField(parentDataEntity);
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"varflex"});
        }
    }

    private Object getOperateDefaultName(String key) {
        // Returns the text shown in a grid's link column: the field's default value from metadata,
        // or a localized fallback when that default is empty; a key not listed here yields null.
        Object defValue = null;
        switch (key) {
            case "operation":
                //插入变量
                TextProp textPropOp = (TextProp) getModel().getProperty("operation");
                defValue = textPropOp.getDefValue();
                if (StringUtils.isEmpty((String) defValue)) {
                    defValue = ResManager.loadKDString("插入变量", "TemplateEditPlugIn_3", "scmc-conm-formplugin");
                }
                break;
            case "var_location":
                TextProp textPropLoc = (TextProp) getModel().getProperty("var_location");
                defValue = textPropLoc.getDefValue();
                if (StringUtils.isEmpty((String) defValue)) {
                    defValue = ResManager.loadKDString("定位变量", "TemplateEditPlugIn_7", "scmc-conm-formplugin");
                }
                break;
            case "var_del":
                TextProp textPropDel = (TextProp) getModel().getProperty("var_del");
                defValue = textPropDel.getDefValue();
                if (StringUtils.isEmpty((String) defValue)) {
                    defValue = ResManager.loadKDString("删除变量", "TemplateEditPlugIn_8", "scmc-conm-formplugin");
                }
                break;
            case "term_location":
                TextProp textPropT_Loc = (TextProp) getModel().getProperty("term_location");
                defValue = textPropT_Loc.getDefValue();
                if (StringUtils.isEmpty((String) defValue)) {
                    defValue = ResManager.loadKDString("定位条款", "TemplateEditPlugIn_9", "scmc-conm-formplugin");
                }
                break;
            case "term_del":
                TextProp textPropT_Del = (TextProp) getModel().getProperty("term_del");
                defValue = textPropT_Del.getDefValue();
                if (StringUtils.isEmpty((String) defValue)) {
                    defValue = ResManager.loadKDString("删除条款", "TemplateEditPlugIn_10", "scmc-conm-formplugin");
                }
                break;
        }
        return defValue;
    }

    // 列表点击事件
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 变量列表 点击事件
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Each field belongs to one grid: operation to entry_contentity, var_location and var_del
        // to entry_varcontract, term_location and term_del to entry_varterm, so rowIndex always
        // refers to that grid.
        switch (fieldName) {
            // 插入变量
            case "operation":
                this.insertVariable(rowIndex);
                break;
            // 定位变量 (已插入变量)
            case "var_location":
                this.locateMark(rowIndex, "varkey");
                break;
            // 删除变量 (已插入变量)
            case "var_del":
                // The bookmark key is read from the row before the row is deleted; swapping these
                // two steps would read the key of a different row.
                this.deleteMark(rowIndex, "varkey");
                // 同时删除 前台实体行
                this.getModel().deleteEntryRow("entry_varcontract", rowIndex);
                break;
            // 定位条款 (已插入条款)
            case "term_location":
                this.locateMark(rowIndex, "vartermkey");
                break;
            // 删除条款 (已插入条款)
            case "term_del":
                this.deleteMark(rowIndex, "vartermkey");
                // 同时删除 前台实体行
                this.getModel().deleteEntryRow("entry_varterm", rowIndex);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The control key is lowercased before comparison, so a differently cased key still
        // matches.
        if (Objects.equals("btn_terminsert", key.toLowerCase())) {
            this.insertTerm();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The file name is looked up from a freshly loaded template and the cached entry id; it is
        // null when no entry id is cached or no attachment row matches.
        String fileName = this.getFileName();
        switch (evt.getItemKey().toLowerCase()) {
            case "btn_save":
                // 保存
                this.getView().getPageCache().put("isUpdate", "true");//后台标志更新
                WebOffice webOffice = this.getControl("webofficeap");
                // With a known file name the document is saved under it and the switch ends;
                // otherwise control falls through into savenew, so a document without a name gets
                // the save-as dialog.
                if (StringUtils.isNotEmpty(fileName)) {
                    webOffice.save(fileName);
                    break;
                }
            case "savenew":
                // 另存为
                FormShowParameter parameter = new FormShowParameter();
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.Modal);
                parameter.setOpenStyle(openStyle);
                parameter.setFormId("conm_filesave");
                // The extension is cut off at the last dot before the name is offered in the
                // dialog, for example "contract.docx" becomes "contract".
                parameter.setCustomParam("filename", fileName != null && !fileName.isEmpty() ? fileName.substring(0, fileName.lastIndexOf('.')) : "");

                // The action id savenew routes the dialog's result to closedCallBack, which
                // performs the actual save under the chosen name and version.
                CloseCallBack closeCallBack = new CloseCallBack();
                closeCallBack.setActionId("savenew");
                closeCallBack.setClassName(this.getPluginName());
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请上传文档。", "TemplateEditPlugIn_0", "scmc-conm-formplugin"));
            return;
        }
        // Only the first uploaded entry is used; its map supplies the temporary url, the file name
        // and the uid.
        Map<String, Object> urlData = (Map<String, Object>) urls[0];
        // 临时文件tempUrl    获取以某个初始流开始的输入流
        String tempUrl = (String) urlData.get("url");
        log.info("临时文件tempUrl : " + tempUrl);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        int size;
        try (InputStream in = tempFileCache.getInputStream(tempUrl)) {
            // The byte count comes from available() on the temporary file stream and is later
            // written to the attachment's size field; a read failure aborts the upload with a
            // business exception.
            size = in.available();  //获取文件字节数
        } catch (IOException e) {
            String errInfo = String.format(ResManager.loadKDString("文件字节数读取失败，%s。","TemplateEditPlugIn_2","scmc-conm-formplugin"), e.getMessage());
            throw new KDBizException(errInfo);
        }
        if (StringUtils.isEmpty(tempUrl)) {
            //if nothing to load, just return
            return;
        }
        // Only uploads coming from the webofficeap control are stored.
        if (Objects.equals("webofficeap", evt.getCallbackKey())) {
            // 保存文件到文件服务器
            String fileName = (String) urlData.get("name");
            // The temporary file is moved to the file service under the conm_template form; an
            // empty returned url is treated as failure and nothing is written.
            String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, "conm", "conm_template", "weboffice", fileName, true, true);
            if (StringUtils.isEmpty(url)) {
                this.getView().showErrorNotification(ResManager.loadKDString("上传文件失败，请稍后再试或联系系统管理员。","TemplateEditPlugIn_1","scmc-conm-formplugin"));
                return;
            }
            //附件入库
            DynamicObject template = this.loadParentDataEntity();
            DynamicObjectCollection entryentity = template.getDynamicObjectCollection("attachmententry");
            DynamicObject attachment=null; // 附件
            String isUpdate=this.getPageCache().get("isUpdate");
            String entryid = this.getPageCache().get("entryid");
            // A plain Save with a cached entry id updates the matching attachment row in place; a
            // save-as, which set isUpdate to false, or a missing entry id adds a new row instead.
            if("true".equalsIgnoreCase(isUpdate) && StringUtils.isNotEmpty(entryid)){
                for (DynamicObject entry : entryentity) {
                    // 获取 文档的分录id
                    if (entryid.equalsIgnoreCase(entry.getPkValue().toString())) {
                        //更新附件实体
                        entry.set("modifydate", new Date());
                        entry.set("filemodifier", RequestContext.get().getUserId());
                        DynamicObjectCollection file = entry.getDynamicObjectCollection("attachmentfile");
                        // With no file linked yet a new bd_attachment is created and linked;
                        // otherwise the linked attachment is reloaded and only its url and size
                        // are repointed, so its id stays the same.
                        if(file!=null && file.size()<=0){
                            DynamicObject newFile=file.addNew();
                            attachment = this.getBdAttachment((String) urlData.get("uid"), (String) urlData.get("name"), url, size);
                            newFile.set("fbasedataid", attachment);
                        }else if(file!=null && file.size()>0){
                            Object fbasedataid = file.get(0).getDynamicObject("fbasedataid").getPkValue();
                            attachment = BusinessDataServiceHelper.loadSingle(fbasedataid, "bd_attachment");
                            attachment.set("url",url);
                            attachment.set("size",size);
                            entry.set("filename",entry.getString("filename"));
                        }
                        // Syncs the row's variable sub-entries with the form's variables before
                        // the template is saved.
                        updateTemplateSubEntry(entry);
                        break;
                    }
                }
            }else{
                attachment = this.getBdAttachment((String) urlData.get("uid"), (String) urlData.get("name"), url, size);
                this.setAttachmentFile(urlData, template, attachment);
            }
            log.info("get parentView template DataEntity : " + template);
            // The attachment is saved first and the template only when that save returns results,
            // so the template is not stored when the attachment save returns nothing.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{attachment});
            if (save != null && save.length > 0) {
                SaveServiceHelper.save(new DynamicObject[]{template});
                this.getView().showSuccessNotification(ResManager.loadKDString("保存合同模版文件成功。", "TemplateEditPlugIn_11", "scmc-conm-formplugin"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("合同模版文件保存失败。", "TemplateEditPlugIn_12", "scmc-conm-formplugin"));
            }
        }
    }

    // 更变子分录数据
    private void updateTemplateSubEntry(DynamicObject entry) {
        // Makes the sub-entry rows of one attachment row match the form's varentity by varnum in
        // two passes: first drop sub rows missing from varentity, then append varentity rows
        // missing from the sub-entry. For example, sub rows {a, b} and varentity {b, c} give {b}
        // after the first pass and {b, c} after the second.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection varEntity = dataEntity.getDynamicObjectCollection("varentity");

        DynamicObjectCollection subEntry = entry.getDynamicObjectCollection("subentryentity");
        // 去掉 子分录中删除的 数据
        Iterator<DynamicObject> iterator = subEntry.iterator();
        while (iterator.hasNext()) {
            DynamicObject subVarRow = iterator.next();
            String subVarNum = subVarRow.getString("varnum");
            boolean has = false;
            for (DynamicObject varRow : varEntity) {
                String varNum = varRow.getString("varnum");
                if (varNum.equals(subVarNum)) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                iterator.remove();
            }
        }
        // 新插入的 变量同步到 子分录
        for (DynamicObject varRow : varEntity) {
            String varNum = varRow.getString("varnum");
            boolean has = false;
            for (DynamicObject subRow : subEntry) {
                String subVarNum = subRow.getString("varnum");
                if (varNum.equals(subVarNum)) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                DynamicObject newRow = subEntry.addNew();
                newRow.set("varnum", varNum);
                newRow.set("srcfield", varRow.getString("srcfield"));
                // The variable's settings value is copied into the sub row's settings_tag field.
                newRow.set("settings_tag", varRow.getString("settings"));
                newRow.set("vartype", varRow.getString("vartype"));
            }
        }
    }

    /**
     * 初始化变量字段
     */
    private void initContractField(DynamicObject parentDataEntity) {
        // 获取所有单头字段 (字段编码、名称)
        Map<String, String> fields = MetaDataParseHelper.getHeadVisField(contractEntityType);
        // 有物料明细 就增加
        EntityType entryType = contractEntityType.getAllEntities().get("billentry");
        // Lists every visible header field of the contract entity, plus the billentry entry as a
        // single item under its display name when the entity has one, in entry_contentity with an
        // insert link.
        if (null != entryType) {
            fields.put("billentry", entryType.getDisplayName().getLocaleValue());
        }
        log.info("实体包含物料明细分录。" + (entryType != null));

        // Rows are added straight to the data entity rather than through the model, which is why
        // the grid is refreshed with updateView at the end.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection varEntry = dataEntity.getDynamicObjectCollection("entry_contentity");
        // 插入变量
        Object operation = getOperateDefaultName("operation");
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            DynamicObject fieldRow = varEntry.addNew();
            fieldRow.set("name", entry.getValue());
            fieldRow.set("key", entry.getKey());
            fieldRow.set("operation", operation);
        }
        WebOffice webOffice = this.getControl("webofficeap");
        // Requests all bookmarks of the open document; the result arrives later in
        // onGetAllBookmarks with the id initVariable, not as a return value.
        webOffice.getAllBookmarks("initVariable");

        this.getView().updateView("entry_contentity");
    }

    // 打开文档
    private void openWebOffice(DynamicObject parentDataEntity) {
        // A missing or zero templateID shows an error and opens no document, whereas
        // loadParentDataEntity throws in the same case.
        FormShowParameter param = this.getView().getFormShowParameter();
        Object billId = param.getCustomParam("templateID");
        String entryid = (String) param.getCustomParam("entryid");
        if (billId == null || Objects.equals(billId, 0L)) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取参数信息失败，请稍后再试。", "TemplateEditPlugIn_6", "scmc-conm-formplugin"));
            return;
        }
        WebOffice webOffice = this.getControl("webofficeap");
        //找到分录上的文件信息
        String fileUrl = null;
        String fileType = null;
        // Looks for the attachment row whose primary key matches entryid and takes the url and
        // type of the bd_attachment linked in its first file; a row without files leaves both
        // null.
        if (StringUtils.isNotEmpty(entryid)) {
            DynamicObjectCollection entryEntity = parentDataEntity.getDynamicObjectCollection("attachmententry");
            for (DynamicObject entry : entryEntity) {
                // 获取 文档的分录id
                if (entryid.equalsIgnoreCase(entry.getPkValue().toString())) {
                    DynamicObjectCollection file = entry.getDynamicObjectCollection("attachmentfile");
                    if (file != null && file.size() > 0) {
                        Object fbasedataid = file.get(0).getDynamicObject("fbasedataid").getPkValue();
                        DynamicObject bd_attachment = BusinessDataServiceHelper.loadSingle(fbasedataid, "bd_attachment");
                        fileUrl = bd_attachment.getString("url");
                        fileType = bd_attachment.getString("type");
                    }
                    break;
                }
            }
        }
        // A stored file is opened by turning its relative url into a real path, URL-encoding it as
        // UTF-8 and building a full attachment URL; its type is cached so save-as can reuse the
        // extension. Without a stored file a blank Word document opens and no type is cached.
        if (!StringUtils.isEmpty(fileUrl)) {
            // 打开文件服务器文档
            String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileUrl);
            // 获取绝对路径
            String fullUrl = UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(realPath, "utf-8"));
            log.info("相对路径 ： " + fileUrl + ", 绝对路径 : " + fullUrl);
            this.getView().getPageCache().put("fileType",fileType);
            webOffice.open(fullUrl);
        } else {
            // 创建一个新的word文档
            webOffice.openNew(WebOfficeFileType.word);
        }
    }

    // 定位已插入的 变量 或条款
    private void locateMark(int rowIndex, String key) {
        // Reads the bookmark key from the given column of the clicked row and moves the document
        // cursor to that bookmark.
        String markKey = (String) this.getModel().getValue(key, rowIndex);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.locateMark(markKey);
    }

    //删除 变量标记
    private void deleteMark(int rowIndex, String key) {
        // Removes only the bookmark from the document; the grid row is deleted by the caller.
        String markKey = (String) this.getModel().getValue(key, rowIndex);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.deleteMarks(Collections.singletonList(markKey));
    }

    /**
     * Copies the clicked field into a new row at index 0 of entry_varcontract, so the newest
     * variable is listed first, and places a matching bookmark in the document.
     */
    private void insertVariable(int rowIndex) {
        // 插入变量
        String name = (String) this.getModel().getValue("name", rowIndex);
        String number = (String) this.getModel().getValue("key", rowIndex);
        // 插入已选变量
        int row = this.getModel().insertEntryRow("entry_varcontract", 0);
        // The key is "variable", six characters of a generated short id, an underscore, then the
        // field key; initVariable later splits it at the first underscore to recover the type and
        // the field key.
        String key = "variable" + Uuid8.generateShortUuid().substring(0, 6) + "_" + number;
        this.getModel().setValue("varname", name, row);
        this.getModel().setValue("varnumber", number, row);
        this.getModel().setValue("varkey", key, row);
        this.getModel().setValue("varvalue", getMarkValue(name), row);
        this.getModel().setValue("var_location", getOperateDefaultName("var_location"), row);
        this.getModel().setValue("var_del", getOperateDefaultName("var_del"), row);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addMarks(new WebOfficeMark(key, getMarkValue(name)));
    }

    private String getMarkValue(String name) {
        // Wraps the name as the placeholder text written into the document, for example "Amount"
        // becomes "${Amount}".
        return "${" + name + '}';
    }

    // 插入条款
    private void insertTerm() {
        // A term must be selected; otherwise a tip is shown and nothing is inserted.
        DynamicObject term = (DynamicObject) this.getModel().getValue("term");
        if (term == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合同条款。", "TemplateEditPlugIn_4", "scmc-conm-formplugin"));
            return;
        }
        String markValue = term.getString("termcontent");
        // The key is "term", the current time in milliseconds, an underscore and the term's
        // primary key; initVariable reads the part after the first underscore back as the term
        // reference.
        String key = "term" + System.currentTimeMillis() + "_" + term.getPkValue();
        int row = this.getModel().insertEntryRow("entry_varterm", 0);
        this.getModel().setValue("varterm", term.getPkValue(), row);
        this.getModel().setValue("vartermkey", key, row);
        this.getModel().setValue("term_location", getOperateDefaultName("term_location"), row);
        this.getModel().setValue("term_del", getOperateDefaultName("term_del"), row);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addMarks(new WebOfficeMark(key, markValue));
    }

    /**
     * 获取页面参数 （合同模板的实体ID）
     *
     * @return 合同模板DY
     */
    private DynamicObject loadParentDataEntity() {
        // Loads the template from storage on every call, so each request works on a fresh copy; a
        // missing or zero templateID throws a business exception.
        FormShowParameter param = this.getView().getFormShowParameter();
        Object billId = param.getCustomParam("templateID");
        if (billId == null || Objects.equals(billId, 0L)) {
            throw new KDBizException(ResManager.loadKDString("获取参数信息失败，请稍后再试。", "TemplateEditPlugIn_6", "scmc-conm-formplugin"));
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingle(billId, "conm_template");
        DynamicObject contEntity = template.getDynamicObject("contentity");
        // 加载合同模板对应合同单据的 实体
        if (contractEntityType == null && contEntity != null) {
            this.contractEntityType = MetadataServiceHelper.getDataEntityType(contEntity.getString("number"));
        }
        return template;
    }

    /**
     * 获取主文件名称
     */
    private String getFileName() {
        // Returns the filename of the attachment row matching the cached entry id, or null when
        // there is no entry id or no matching row.
        DynamicObject parentDataEntity = this.loadParentDataEntity();
        String entryid = this.getPageCache().get("entryid");
        if(StringUtils.isNotEmpty(entryid)) {
            DynamicObjectCollection entryEntity = parentDataEntity.getDynamicObjectCollection("attachmententry");
            for (DynamicObject entry : entryEntity) {
                // 获取 文档的分录id
                if (entryid.equalsIgnoreCase(entry.getPkValue().toString())) {
                    return entry.getString("filename");
                }
            }
        }
        return null;
    }

    // 初始化变量
    private void initVariable(List<String> bookmarks) {
        // Rebuilds the term and variable grids from the document's bookmark names; a null or empty
        // list leaves them untouched.
        if (bookmarks == null || bookmarks.isEmpty()) {
            return;
        }
        DynamicObject template=this.loadParentDataEntity();
        FormShowParameter param = this.getView().getFormShowParameter();
        String entryid = (String) param.getCustomParam("entryid");
        Map<String,Map<String,String>> bookMarkMapping = new HashMap<>();//书签变量映射
        if (StringUtils.isNotEmpty(entryid)) {
            bookMarkMapping = this.getBookMarkMapping(template,entryid);
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection varList = dataEntity.getDynamicObjectCollection("entry_varcontract");
        for (String mark : bookmarks) {
            // A name is split at its first underscore: the text before it is the type and the rest
            // is the value. Names without an underscore or with an empty type are skipped; a name
            // made of "variable", six characters, "_" and "billno" gives the value "billno".
            if (StringUtils.isEmpty(mark) || !mark.contains("_")) {
                continue;
            }
            String type = mark.substring(0, mark.indexOf('_'));
            if (StringUtils.isEmpty(type)) {
                continue;
            }
            String value = mark.substring(mark.indexOf('_') + 1);
            // Types are tested with contains, and "term" is tested before "variable".
            if (type.contains("term")) {
                int row = this.getModel().createNewEntryRow("entry_varterm");
                this.getModel().setValue("varterm", value, row);
                this.getModel().setValue("vartermkey", mark, row);
                this.getModel().setValue("term_location", getOperateDefaultName("term_location"), row);
                this.getModel().setValue("term_del", getOperateDefaultName("term_del"), row);
            } else if (type.contains("variable")) {
                // The mapping is keyed by the sub-entry varnum and looked up with the full
                // bookmark name; for vartype "A" the stored srcfield replaces the value used for
                // the caption and the variable number.
                Map<String, String> markInfo = bookMarkMapping.get(mark);
                if(markInfo!=null){
                    String varType = markInfo.get("vartype");
                    // 变量类型为 A 时，取变量的原字段名来构建 caption
                    if("A".equals(varType)){
                        value = markInfo.get("srcfield");
                    }
                }
                String varDisplayName = MetaDataHelper.buildFullCaption(contractEntityType, value);
                // Variable rows are added straight to the data entity while term rows go through
                // the model, so only entry_varcontract needs the explicit updateView below.
                DynamicObject var = varList.addNew();
                var.set("varnumber", value);
                var.set("varname", varDisplayName);
                var.set("varkey", mark);
                var.set("varvalue", getMarkValue(varDisplayName));
                var.set("var_location", getOperateDefaultName("var_location"));
                var.set("var_del", getOperateDefaultName("var_del"));
            }
        }
        this.getView().updateView("entry_varcontract");
    }

    /**
     * 初始化变量 书签回调方法
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        // Only the bookmark list requested with id initVariable is handled here.
        if (Objects.equals("initVariable", e.getId())) {
            this.initVariable(e.getBookmarks());
        }
    }

    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {

    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {

    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {

    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {

    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {

    }

    // 弹窗事件监听
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The savenew action comes from the save-as dialog; null return data, as when the dialog
        // is closed without confirming, ends here with nothing saved.
        switch (actionId) {
            case "savenew":
                HashMap<String,String> returnData = (HashMap)closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                // Setting isUpdate to false makes afterUpload add a new attachment row instead of
                // overwriting the current one.
                this.getView().getPageCache().put("isUpdate", "false");//后台标志更新
                WebOffice webOffice = this.getControl("webofficeap");
                // 另存为版本号
                String version=returnData.get("version");
                // The chosen version is cached for setAttachmentFile, which runs when the uploaded
                // file arrives in afterUpload.
                this.getPageCache().put("version",version);
                // 文档类型
                String fileType = this.getView().getPageCache().get("fileType");
                // The extension comes from the opened file's cached type and is "doc" when none
                // was cached, as for a blank new document.
                if(StringUtils.isEmpty(fileType)){
                    fileType="doc";
                }
                webOffice.save(returnData.get("filename")+"."+fileType);
                break;
        }
    }

    // 附件分录保存附件
    private void setAttachmentFile(Map<String, Object> urlData, DynamicObject template, DynamicObject attachment) {
        // Appends a new attachment row for a save-as, stamped with the cached version, current
        // user and time, a newly generated id and the uploaded file.
        DynamicObjectCollection entryentity = template.getDynamicObjectCollection("attachmententry");
        // The count is taken before addNew, so seq equals the number of existing rows; with two
        // rows the new one gets seq 2.
        int size= entryentity.size();
        DynamicObject entry = entryentity.addNew();
        for (DynamicObject row:entryentity){
            String version=row.getString("version");
            // A version that already exists on a row rejects the whole save with a business
            // exception.
            if(version.equals(this.getPageCache().get("version"))){
                throw new KDBizException(ResManager.loadKDString("模版保存失败，版本号已存在。","TemplateEditPlugIn_13","scmc-conm-formplugin"));
            }
        }
        entry.set("version",this.getPageCache().get("version"));
        // The version is removed from the cache once used, so a later save does not reuse it.
        this.getPageCache().remove("version");
        entry.set("modifydate", new Date());
        entry.set("filename", urlData.get("name"));
        entry.set("filemodifier", RequestContext.get().getUserId());
        String entryid = String.valueOf(DB.genLongId("conm_template.attachmententry"));
        // The new row id replaces the cached entry id, so a following plain Save updates this row.
        this.getPageCache().put("entryid", entryid);
        entry.set("id", entryid);
        DynamicObjectCollection attachmentField = entry.getDynamicObjectCollection("attachmentfile");
        DynamicObject newFile = attachmentField.addNew();
        newFile.set("fbasedataid", attachment);
        entry.set("attachmentfile", attachmentField);
        entry.set("entrynum", template.getString("number"));
        entry.set("rowenablestatus", Boolean.TRUE);
        entry.set("seq",size);
        updateTemplateSubEntry(entry);
    }

    /**
     * Builds an unsaved bd_attachment with a freshly generated id and a random UUID as its number;
     * the caller is responsible for saving it.
     */
    private DynamicObject getBdAttachment(String uid, String fileName, String url, int size) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        long attachmentId = DB.genLongId("bd_attachment");
        attachment.set("id", attachmentId);
        attachment.set("name", fileName);
        attachment.set("uid", uid);
        attachment.set("url", url);
        // The type is the text after the last dot, for example "a.docx" gives "docx"; a name
        // without a dot is used whole, since lastIndexOf returns -1.
        attachment.set("type", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
        attachment.set("creator", RequestContext.get().getUserId());
        attachment.set("createtime", new Date());
        attachment.set("tempfile", "1");
        attachment.set("number", UUID.randomUUID().toString());
        attachment.set("status", "B");
        attachment.set("size", size);
        return attachment;
    }

    //获取已经插入的书签变量映射信息
    private Map<String,Map<String, String>> getBookMarkMapping(DynamicObject template,String entryId){
        // The templateID check is repeated here and throws the same business exception as
        // loadParentDataEntity.
        FormShowParameter param = this.getView().getFormShowParameter();
        Object billId = param.getCustomParam("templateID");
        if (billId == null || Objects.equals(billId, 0L)) {
            throw new KDBizException(ResManager.loadKDString("获取参数信息失败，请稍后再试。", "TemplateEditPlugIn_6", "scmc-conm-formplugin"));
        }
        Map<String,Map<String,String>> bookMarkMapping = new HashMap<>();//书签变量映射
        // Maps each sub-entry varnum of the attachment row matching entryId to its srcfield and
        // vartype; the map stays empty when no row matches.
        if (StringUtils.isNotEmpty(entryId)) {
            DynamicObjectCollection entryEntity = template.getDynamicObjectCollection("attachmententry");
            for (DynamicObject entry : entryEntity) {
                // 获取 文档的分录id
                if (entryId.equalsIgnoreCase(entry.getPkValue().toString())) {
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subEntry:subEntrys){
                        Map<String,String> bookMarkInfo = new HashMap<>();
                        bookMarkInfo.put("srcfield",subEntry.getString("srcfield"));
                        bookMarkInfo.put("vartype",subEntry.getString("vartype"));
                        bookMarkMapping.put(subEntry.getString("varnum"),bookMarkInfo);
                    }
                    break;
                }
            }
        }
        return bookMarkMapping;
    }

}
