/*
 * Lets a user insert field variables and terms as bookmarks into the WebOffice document of a
 * conm_template record, and lists what is already inserted. afterCreateNewData loads the template
 * named by the templateID parameter, builds the selectable field and term trees when the
 * treevariable system parameter is on, then asks the document for all bookmarks. onGetAllBookmarks
 * later rebuilds the inserted-variable and inserted-term trees from names prefixed "variable" or
 * "term". Toolbar items add or delete bookmarks, and entry fields go through a modal settings form
 * whose close callback inserts a table. The varentity rows map bookmark names to source fields,
 * and search progress lives in the page cache.
 */
package kd.scmc.conm.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.mscon.common.utils.MetaDataHelper;

/**
 * 模板定制变量树操作插件
 **/
public class TemplateVarTreePlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener, WebOfficeDataListener, TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {
    /**
     * Wires every control this plugin reacts to. The field tree treeviewap and term tree
     * treeviewap2 report checks, the inserted trees treeviewap1 and treeviewap3 report clicks, and
     * both search boxes report Enter. The data listener on webofficeap is what delivers the
     * asynchronous onGetAllBookmarks results requested in afterCreateNewData.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "toolbarap2", "toolbarap1", "toolbarap3", "toolbarap5");
        this.addClickListeners("btn_terminsert","var_insert");
        TreeView treeViewAp1 = this.getControl("treeviewap1");
        treeViewAp1.addTreeNodeClickListener(this);

        TreeView treeViewAp2 = this.getControl("treeviewap2");
        treeViewAp2.addTreeNodeCheckListener(this);

        TreeView treeviewap = this.getControl("treeviewap");
        treeviewap.addTreeNodeCheckListener(this);

        TreeView treeViewAp3 = this.getControl("treeviewap3");
        treeViewAp3.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        Search search2 = this.getControl("searchap11");
        search2.addEnterListener(this);

        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    /**
     * Tip text shown by nodeSearch when no tree node matches the search text.
     */
    private static String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("未找到搜索项。", "TemplateVarTreePlugin_2", "scmc-conm-formplugin");
    }

    /**
     * Rebuilds the relevant tree from metadata or the term table on every Enter rather than
     * reading the control, then hands it to nodeSearch with the key of the control to focus in.
     * Both boxes use the same nodeSearch cache keys, which depend only on the page id, so stepping
     * continues through the stored match list while the text is unchanged.
     */
    @Override
    public void search(SearchEnterEvent e) {
        Search searchAp = (Search) e.getSource();
        String key = searchAp.getKey();
        String searchText = e.getText();
        // Loads the template from the database on each search; it throws when the templateID
        // parameter is missing.
        DynamicObject template = this.getTemplateDataEntity();
        switch (key) {
            // searchap searches the selectable field tree of the template's entity; searchap11
            // searches the available term tree.
            case "searchap":
                TreeNode varNodeTree = this.getEntityTreeNode(template.getString("contentity.number"));
                if (varNodeTree != null) {
                    this.nodeSearch(searchText, varNodeTree, "treeviewap");
                }
                break;
            case "searchap11":
                TreeNode termNodeTree = this.getTermTreeNode();
                if (termNodeTree != null) {
                    this.nodeSearch(searchText, termNodeTree, "treeviewap2");
                }
                break;
            default:

                break;
        }
    }

    /**
     * Moves the document cursor to the bookmark behind a clicked node in one of the inserted
     * trees. In treeviewap1 a node whose parent id is the entity number is itself a bookmark (a
     * header field or an entry table), while a deeper node is a table column whose parent id is
     * the table's bookmark, so the parent is located instead.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        DynamicObject template = this.getTemplateDataEntity();
        TreeView treeView = (TreeView) evt.getSource();
        WebOffice webOffice = this.getControl("webofficeap");
        String key = treeView.getKey();
        if ("treeviewap1".equals(key)) {
            Object nodeId = evt.getNodeId();
            Object parentNodeId = evt.getParentNodeId();
            if (template.getString("contentity.number").equals(parentNodeId)) {
                //一级节点
                webOffice.locateMark((String) nodeId);
            } else {
                webOffice.locateMark((String) parentNodeId);
            }
        }
        // The root of the inserted-term tree has id "0" and no bookmark behind it; every other
        // node id is a term bookmark name.
        if ("treeviewap3".equals(key)) {
            Object nodeId = evt.getNodeId();
            if (!"0".equals(nodeId)) {
                //非根节点
                webOffice.locateMark((String) nodeId);
            }

        }
    }

    /**
     * Makes the available-term tree treeviewap2 single-select: checking a node unchecks every
     * other checked node, so term_insert normally sees one term. Checks in treeviewap fall through
     * the switch and stay multiple, which var_insert groups into one entry table.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        if (evt.getChecked()) {
            TreeView treeView = (TreeView) evt.getSource();
            String key = treeView.getKey();
            Object nodeId = evt.getNodeId();
            switch (key) {
                case "treeviewap2":
                    List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
                    // The newly checked node is taken out of the list so only the others get
                    // unchecked; when it was the only one, nothing is unchecked.
                    checkedNodeIds.remove(nodeId);
                    if (checkedNodeIds.size() > 0) {
                        treeView.uncheckNodes(checkedNodeIds);
                    }
                    break;
            }
        }

    }

    /**
     * The event id is the tag passed to getAllBookmarks, which routes the same full bookmark list
     * to the matching tree builder; each builder then filters by its own name prefix.
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        if ("initInsertedVariableTree".equals(e.getId())) {
            // 初始化已插入变量树
            this.initInsertedVariableTree(e.getBookmarks());
        }
        if ("initInsertedTermTree".equals(e.getId())) {
            // 初始化已插入条款树
            this.initInsertedTermTree(e.getBookmarks());
        }
    }

    /**
     * The remaining WebOffice and hyperlink callbacks do nothing; only the all-bookmarks result is
     * used.
     */
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {

    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {

    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {

    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {

    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * 获取模版信息
     *
     * @return DynamicObject
     */
    private DynamicObject getTemplateDataEntity() {
        // Reads the templateID custom parameter and loads the whole conm_template record from the
        // database on every call. A null id or a Long zero raises a KDBizException with a
        // localized retry message.
        FormShowParameter param = this.getView().getFormShowParameter();
        Object billId = param.getCustomParam("templateID");
        if (null == billId || Objects.equals(billId, 0L)) {
            throw new KDBizException(
                    ResManager.loadKDString("获取参数信息失败，请稍后再试。",
                            "TemplateEditPlugIn_6",
                            "scmc-conm-formplugin")
            );
        }
        return BusinessDataServiceHelper.loadSingle(billId, "conm_template");
    }

    /**
     * 初始化变量树下拉框
     *
     * @param entity
     */
    private void initInsertVariableTree(String entity) {
        // Builds the selectable field tree for the given entity number and adds it collapsed to
        // treeviewap, the tree var_insert reads checked nodes from.
        TreeNode srcBillNode = this.getEntityTreeNode(entity);
        srcBillNode.setIsOpened(false);
        TreeView tree = this.getView().getControl("treeviewap");
        tree.addNode(srcBillNode);
    }

    /**
     * 提取条款
     */
    private void initInsertedTermTree() {
        // Only requests the bookmark list; the document answers asynchronously through
        // onGetAllBookmarks with this tag, where the inserted-term tree is actually built.
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.getAllBookmarks("initInsertedTermTree");
    }

    /**
     * 获取已插入变量的书签
     */
    private void initInsertedVariableTree() {
        // Only requests the bookmark list; the tree is built when onGetAllBookmarks receives the
        // initInsertedVariableTree tag.
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.getAllBookmarks("initInsertedVariableTree");
    }

    /**
     * 初始化条款树（左侧可用条款树下拉框）
     */
    private void initInsertTermTree() {
        // Adds the available terms to treeviewap2; getTermTreeNode is called again on search and
        // on term_insert to read term content.
        TreeNode termRoot = this.getTermTreeNode();
        TreeView treeviewap2 = this.getControl("treeviewap2");
        treeviewap2.addNode(termRoot);
    }

    /**
     * Returns the declared maximum length of the template's srcfield text property, or null when
     * the property is not found, in which case var_insert refuses entry tables. The cast assumes
     * the property is a TextProp.
     */
    private static Integer getSrcFieldLength() {
        Integer len = null;
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType("conm_template").findProperty("srcfield");
        if (property != null) {
            len = ((TextProp) property).getMaxLenth();
        }

        return len;
    }

    /**
     * Runs once the form has data. The selectable trees are built only when the treevariable
     * parameter for the current org is true, which also swaps the varflex panel for flexpanelap2.
     * The two bookmark requests at the end run in every case, so the inserted trees are filled
     * even when the selectable trees are not.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        //分录Id
        this.getPageCache().put("entryid", (String) param.getCustomParam("entryid"));
        // 模板实体信息
        DynamicObject parentDataEntity = getTemplateDataEntity();
        //是否启用变量树
        Boolean treevariable = (Boolean) SysParamHelper.getSysParam4conm(RequestContext.get().getOrgId(), "treevariable");
        //变量树
        if (treevariable) {
            // 初始化该模板下可用的参数树
            initInsertVariableTree(parentDataEntity.getString("contentity.number"));
            // 初始化条款树
            this.initInsertTermTree();
            // 隐藏定制面板
            this.getView().setVisible(Boolean.FALSE, "varflex");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
        }
        //条款
        this.initInsertedTermTree();
        //已插入变量
        this.initInsertedVariableTree();
    }

    /**
     * Maps each bookmark name (varnum) saved under one attachment entry to its source field,
     * variable type, name and settings. The attachment row is found by comparing its primary key
     * as text with entryid, ignoring case, and the loop stops at the first match. An empty entryid
     * or no matching row gives an empty map, so every bookmark is then decoded from its own name;
     * a repeated varnum keeps the last sub-entry row.
     */
    private Map<String, Map<String, String>> getBookMarkMapping(DynamicObject template, String entryid) {

        Map<String, Map<String, String>> bookMarkMapping = new HashMap<>();
        if (StringUtils.isNotEmpty(entryid)) {
            DynamicObjectCollection entryEntity = template.getDynamicObjectCollection("attachmententry");
            for (DynamicObject entry : entryEntity) {
                if (entryid.equalsIgnoreCase(entry.getPkValue().toString())) {
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subEntry : subEntrys) {

                        Map<String, String> bookMarkInfo = new HashMap<>();
                        bookMarkInfo.put("srcfield", subEntry.getString("srcfield"));
                        bookMarkInfo.put("vartype", subEntry.getString("vartype"));
                        bookMarkInfo.put("varnum", subEntry.getString("varnum"));
                        // The sub-entry's settings_tag field is stored under the shorter key
                        // settings, which initInsertedVariableTree copies into varentity.
                        bookMarkInfo.put("settings", subEntry.getString("settings_tag"));

                        bookMarkMapping.put(subEntry.getString("varnum"), bookMarkInfo);

                    }
                    break;
                }

            }
        }

        return bookMarkMapping;
    }

    /**
     * 将所有已插入正文的书签变量添加到树状控件中
     *
     * @param bookMarks
     */
    private void initInsertedVariableTree(List<String> bookMarks) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Object billId = param.getCustomParam("templateID");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(billId, "conm_template");
        String entryid = (String) param.getCustomParam("entryid");
        if (null == billId || Objects.equals(billId, 0L)) {
            throw new KDBizException(
                    ResManager.loadKDString("获取参数信息失败，请稍后再试。",
                            "TemplateEditPlugIn_6",
                            "scmc-conm-formplugin")
            );
        }
        Map<String, Map<String, String>> bookMarkMapping = this.getBookMarkMapping(template, entryid);
        String entity = template.getString("contentity.number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        TreeNode root = new TreeNode("", entity, ResManager.loadKDString("已选变量", "TemplateVarTreePlugin_0", "scmc-conm-formplugin"));
        root.setIsOpened(true);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection varEntity = dataEntity.getDynamicObjectCollection("varentity");
        for (String bookMark : bookMarks) {
            if (bookMark.startsWith("variable")) {

                Map<String, String> bookMarkInfo = bookMarkMapping.get(bookMark);
                if (bookMarkInfo == null) {
                    // Without a saved row the field key is everything after the first underscore,
                    // for example variableAb12cd_billno gives billno; this matches the short names
                    // var_insert creates for header fields that need no varentity row.
                    String field = bookMark.substring(bookMark.indexOf('_') + 1);
                    if (StringUtils.isNotEmpty(field)) {
                        String caption = MetaDataHelper.buildFullCaption(mainEntityType, field);
                        TreeNode treeNode = new TreeNode(entity, bookMark, caption);
                        treeNode.setData(field);
                        root.addChild(treeNode);
                    }
                } else {
                    String varNum = bookMarkInfo.get("varnum");
                    String srcField = bookMarkInfo.get("srcfield");
                    String varType = bookMarkInfo.get("vartype");
                    String settings = bookMarkInfo.get("settings");

                    if ("A".equals(varType)) {
                        String caption = MetaDataHelper.buildFullCaption(mainEntityType, srcField);
                        root.addChild(new TreeNode(entity, bookMark, caption));
                    } else {
                        // srcfield of a table variable is the JSON id list written by
                        // closedCallBack, for example ["seq","qty","material.name"]; each key
                        // becomes a child of a node whose id is the bookmark.
                        List<String> tableFields = (List<String>) JSON.parseObject(srcField, List.class);
                        TreeNode entryNode = new TreeNode();
                        entryNode.setParentid(entity);
                        entryNode.setId(bookMark);
                        IDataEntityType entryPropParent = null;
                        for (String field : tableFields) {
                            // seq is the row-number column added by var_insert, not an entity
                            // property, so it gets a fixed caption instead of a metadata lookup.
                            if ("seq".equals(field)) {
                                entryNode.addChild(new TreeNode(bookMark, field, ResManager.loadKDString("序号", "TemplateVarTreePlugin_9", "scmc-conm-formplugin")));
                            } else {
                                String[] fieldSplit = null;
                                if (field.contains(".")) {
                                    fieldSplit = field.split("\\.");
                                } else {
                                    fieldSplit = new String[]{field};
                                }
                                // Only the first path segment is looked up, so material.name
                                // resolves through material; a key that is not found on the entity
                                // is left out of the node.
                                IDataEntityProperty entryProp = mainEntityType.findProperty(fieldSplit[0]);
                                if (entryProp != null) {
                                    // The entry node takes its title and data from the owner of
                                    // the first resolvable field, since var_insert only allows
                                    // fields from one owner per table.
                                    if (entryPropParent == null) {
                                        entryPropParent = entryProp.getParent();
                                    }
                                    String caption = MetaDataHelper.buildFullCaption(mainEntityType, field);
                                    entryNode.addChild(new TreeNode(bookMark, field, caption));
                                }
                            }
                        }
                        // If no listed field resolves, the table node is left out of the tree, but
                        // the varentity row below is still written.
                        if (entryPropParent != null) {
                            entryNode.setText(entryPropParent.getDisplayName().getLocaleValue());
                            entryNode.setData(entryPropParent.getName());
                            root.addChild(entryNode);
                        }
                    }
                    // Only bookmarks with a saved row are copied into varentity; name-decoded ones
                    // need no row because their field is in the name.
                    DynamicObject row = varEntity.addNew();
                    row.set("varnum", varNum);
                    row.set("srcfield", srcField);
                    row.set("vartype", varType);
                    row.set("settings", settings);
                }
            }
        }
        // The root is added and then hidden, so the first visible level holds the bookmarks
        // themselves.
        TreeView tree = this.getView().getControl("treeviewap1");
        tree.addNode(root);
        tree.setRootVisible(false);
        this.getView().updateView("varentity");
        this.getView().updateView("treeviewap1");
    }

    /**
     * 将实体及所有字段构造成树状结构，供列表字段选择
     */
    private TreeNode getEntityTreeNode(String entity) {
        MainEntityType sourceMainType = MetadataServiceHelper.getDataEntityType(entity);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
        parameter.setOnlyPhysicsField(true);
        Set<Class<?>> forbiden = new HashSet<>();
        forbiden.add(AttachmentProp.class);
        forbiden.add(PictureProp.class);
        forbiden.add(MulBasedataProp.class);
        parameter.setIncludePKField(false);
        parameter.setForbidClassType(forbiden);
        parameter.setForbidRefPropFieldTypes(forbiden);
        return EntityParseHelper.buildBillTreeNodes(parameter);
    }

    /**
     * 字段树搜索
     *
     * @param searchText
     * @param rootNode
     * @param key
     */
    private void nodeSearch(String searchText, TreeNode rootNode, String key) {
        List<TreeNode> treeNodes = null;
        IPageCache pageCache = this.getPageCache();
        String pageId = this.getView().getPageId();

        String searchNodesCacheKey = pageId + "_searchNodes";
        String matchNodesCacheKey = pageId + "_matchNodes";
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        String searchIndexCacheKey = pageId + "_searchIndex";

        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below, so the next call compares against
        // this one.
        pageCache.put(oldSearchTextCacheKey, searchText);

        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // On the very first search oldSearchText is null and the match cache is empty, so the
        // second condition triggers the initial lookup.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isEmpty(matchNodesCache)) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // With unchanged text the cached list is reused; searchNodes is preferred and
            // matchNodes is the fallback when it is empty.
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isEmpty(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // No match: the lookup is repeated and stored, the index reset, and a tip shown; no node
        // is focused.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
        } else {
            TreeView treeView = this.getView().getControl(key);
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // An index at or beyond the list size focuses nothing and leaves the stored index
                // as is.
                if (indexCache < treeNodes.size()) {
                    // The match is clicked, its parent shown and the node focused, so it becomes
                    // visible in the control.
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    indexCache++;
                    // After the last match the index wraps to 0; for three matches the stored
                    // index goes 1, 2, 0.
                    if (indexCache == treeNodes.size()) {
                        pageCache.put(searchIndexCacheKey, String.valueOf(0));
                    } else {
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    }
                }
            } else {
                // Without a stored index the first match is focused and the index stays 0, so the
                // next Enter focuses the same node again.
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The stepping list is written back each time, even when it came from the match cache.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 将所有已插入正文的书签条款添加到树状控件中
     *
     * @param bookMarks
     */
    private void initInsertedTermTree(List<String> bookMarks) {
        List<Object> termIds = new ArrayList<>();
        Map<String, String> termNameMap = new HashMap<>();

        for (String bookMark : bookMarks) {
            if (bookMark.startsWith("term")) {
                String value = bookMark.substring(bookMark.indexOf('_') + 1);
                termIds.add(Long.valueOf(value));
                // Keyed by id text; when two bookmarks carry the same term id, the later bookmark
                // wins and only one node is shown.
                termNameMap.put(value, bookMark);
            }
        }

        // Root id "0" matches the check in treeNodeClick that skips the root.
        TreeNode termRoot = new TreeNode("", "0", ResManager.loadKDString("已选条款", "TemplateVarTreePlugin_1", "scmc-conm-formplugin"));
        termRoot.setIsOpened(true);

        // The query is skipped when no term bookmark exists, leaving only the root.
        if (termIds.size() > 0) {
            QFilter idFilter = new QFilter("id", "in", termIds);
            DynamicObject[] terms = BusinessDataServiceHelper.load("conm_term", "number,name,termcontent", new QFilter[]{idFilter});
            for (DynamicObject term : terms) {
                String bookmark = termNameMap.get(term.getPkValue().toString());
                if (StringUtils.isNotEmpty(bookmark)) {
                    TreeNode node = new TreeNode("0", bookmark, term.getString("name"));
                    node.setData(term.getString("termcontent"));
                    termRoot.addChild(node);
                }
            }
        }

        TreeView insertedTermTree = this.getControl("treeviewap3");
        insertedTermTree.addNode(termRoot);
    }

    /**
     * 查询可用条款列表，构造成条款树
     *
     * @return
     */
    private TreeNode getTermTreeNode() {
        QFilter dataFilter = BaseDataServiceHelper.getBaseDataFilter("conm_term", RequestContext.get().getOrgId());
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        DynamicObject[] terms = BusinessDataServiceHelper.load("conm_term", "number,name,termcontent", new QFilter[]{dataFilter, enable, status});
        TreeNode termRoot = new TreeNode("", "0", ResManager.loadKDString("已选条款", "TemplateVarTreePlugin_1", "scmc-conm-formplugin"));
        termRoot.setIsOpened(true);
        for (DynamicObject term : terms) {
            TreeNode node = new TreeNode("0", String.valueOf(term.getPkValue()), term.getString("name"));
            node.setData(term.getString("termcontent"));
            termRoot.addChild(node);
        }
        return termRoot;
    }

    /**
     * Handles the toolbar items by lower-cased key. The template is loaded on every click, even
     * for items that do not use it, so a missing templateID fails any item.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        DynamicObject template = this.getTemplateDataEntity();
        String entity = template.getString("contentity.number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        switch (evt.getItemKey().toLowerCase()) {
            case "var_insert":
                //插入变量
                TreeView tree = this.getView().getControl("treeviewap");
                // Checked nodes are grouped by the type that owns their root field, either the
                // main entity for header fields or one entry type. Parent nodes are skipped, so
                // checking only parents gives an empty map and nothing happens, not even a tip.
                List<Map<String, Object>> selectedNodes = tree.getTreeState().getCheckedNodes();
                if (selectedNodes.size() > 0) {
                    Map<IDataEntityType, List<Map<String, Object>>> variableMap = new HashMap<>();
                    for (Map<String, Object> node : selectedNodes) {
                        Boolean isParent = (Boolean) node.get("isParent");
                        if (!isParent) {
                            String rootField = (String) node.get("id");
                            // For a reference path such as material.name only material is looked
                            // up, so the group is decided by the field that lives on the bill.
                            if (rootField.contains(".")) {
                                String[] split = rootField.split("\\.");
                                rootField = split[0];
                            }
                            IDataEntityProperty property = mainEntityType.findProperty(rootField);
                            if (property != null) {
                                IDataEntityType parent = property.getParent();
                                List<Map<String, Object>> variables = variableMap.get(parent);
                                if (variables == null) {
                                    variables = new ArrayList<>();
                                    variableMap.put(parent, variables);
                                }
                                variables.add(node);
                            }
                        }
                    }
                    // Fields from more than one owner are refused, so the loop below runs for a
                    // single group.
                    if (variableMap.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择同一分录内的变量。", "TemplateVarTreePlugin_8", "scmc-conm-formplugin"));
                        return;
                    }

                    //已插入树控件
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection varEntity = dataEntity.getDynamicObjectCollection("varentity");
                    TreeView insertedTree = this.getView().getControl("treeviewap1");
                    WebOffice office = this.getControl("webofficeap");

                    for (Map.Entry<IDataEntityType, List<Map<String, Object>>> entityMap : variableMap.entrySet()) {
                        IDataEntityType entityType = entityMap.getKey();
                        List<Map<String, Object>> variables = entityMap.getValue();
                        if (entityType instanceof MainEntityType) {
                            // Header fields become one bookmark each and are inserted one at a
                            // time.
                            if (variables.size() > 1) {
                                this.getView().showTipNotification(ResManager.loadKDString("单据头字段不允许批量插入。", "TemplateVarTreePlugin_6", "scmc-conm-formplugin"));
                                return;
                            }
                            for (Map<String, Object> variable : variables) {
                                String id = (String) variable.get("id");
                                String text = MetaDataHelper.buildFullCaption(mainEntityType, id);
                                // The prefix variable plus six uuid characters plus the underscore
                                // is 15 characters, so the 34 limit is passed by a field path
                                // longer than 19 characters; a 20-character key gives 35. Names
                                // kept as they are carry the field themselves, and
                                // initInsertedVariableTree recovers it from the suffix without a
                                // varentity row.
                                String bookmark = "variable" + Uuid8.generateShortUuid().substring(0, 6) + "_" + id;
                                // 书签名含"."或过长时改用时间戳命名，并在变量分录中记录来源字段
                                if (bookmark.contains(".") || bookmark.length() > 34) {
                                    bookmark = "variable" + Uuid8.generateShortUuid().substring(0, 6) + "_" + new Date().getTime();
                                    DynamicObject row = varEntity.addNew();
                                    row.set("varnum", bookmark);
                                    row.set("srcfield", id);
                                    row.set("vartype", "A");
                                }
                                // The document text is the full caption wrapped in ${}, and the
                                // tree node keeps the field path as data.
                                TreeNode treeNode = new TreeNode(entityType.getName(), bookmark, text);
                                treeNode.setData(id);
                                insertedTree.addNode(treeNode);
                                office.addMarks(new WebOfficeMark(bookmark, "${" + text + "}"));
                            }
                            // All checks in treeviewap are cleared after insertion, and varentity
                            // is refreshed to show any row added above.
                            List<String> selectedNodeId = tree.getTreeState().getCheckedNodeIds();
                            tree.uncheckNodes(selectedNodeId);
                            this.getView().updateView("varentity");
                        } else if (entityType instanceof EntryType) {
                            // An entry table is limited to 40 checked fields.
                            if (variables.size() > 40) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”批量插入字段数量应≤40。", "TemplateVarTreePlugin_7", "scmc-conm-formplugin"), entityType.getDisplayName().getLocaleValue()));
                                return;
                            }
                            // table lists the columns for the settings form and srcFields their
                            // keys; both start with the seq row-number column, so there is one
                            // more column than checked fields with an id.
                            List<Map<String, String>> table = new ArrayList<>();
                            List<String> srcFields = new ArrayList<>();
                            srcFields.add("seq");
                            Map<String, String> seqColnum = new HashMap<>();
                            seqColnum.put("id", "seq");
                            seqColnum.put("text", ResManager.loadKDString("序号", "TemplateVarTreePlugin_9", "scmc-conm-formplugin"));
                            table.add(seqColnum);
                            for (Map<String, Object> variable : variables) {
                                String id = (String) variable.get("id");
                                if (StringUtils.isNotEmpty(id)) {
                                    Map<String, String> colnum = new HashMap<>();
                                    String fullText = MetaDataHelper.buildFullCaption(mainEntityType, id);
                                    colnum.put("id", id);
                                    colnum.put("text", fullText);
                                    table.add(colnum);
                                    srcFields.add(id);
                                }
                            }

                            // 判断srcfield长度
                            Integer srcFieldLength = getSrcFieldLength();
                            // The JSON of the key list must fit the srcfield column before the
                            // form opens; for example ["seq","qty"] is 13 characters. A null
                            // maximum length also refuses the insert. The check runs on this list,
                            // before the settings form returns its own column list.
                            if (srcFieldLength != null && JSON.toJSONString(srcFields).length() <= srcFieldLength) {
                                // The modal conm_varsettings form receives the columns and entry
                                // details; its result comes back in closedCallBack under the
                                // varSetting action id, where the table and bookmark are created.
                                FormShowParameter parameter = new FormShowParameter();
                                parameter.setFormId("conm_varsettings");
                                parameter.setCustomParam("leafData", table);
                                parameter.setCustomParam("entryEntityName", entityType.getDisplayName().getLocaleValue());
                                parameter.setCustomParam("entryEntityNumber", entityType.getName());
                                parameter.setCustomParam("entityId", entity);
                                CloseCallBack varSetting = new CloseCallBack(this, "varSetting");
                                parameter.setCloseCallBack(varSetting);
                                OpenStyle openStyle = new OpenStyle();
                                openStyle.setShowType(ShowType.Modal);
                                parameter.setOpenStyle(openStyle);
                                this.getView().showForm(parameter);
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("变量插入失败，请调整变量来源字段长度。", "TemplateVarTreePlugin_3", "scmc-conm-formplugin"));
                                return;
                            }

                        }

                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未勾选变量", "TemplateVarTreePlugin_4", "scmc-conm-formplugin"));
                }
                break;
            case "var_remove":
                //移除变量
                TreeView insertedTree = this.getView().getControl("treeviewap1");
                Map<String, Object> focusNode = insertedTree.getTreeState().getFocusNode();
                if (focusNode != null) {
                    String focusNodeId = (String) focusNode.get("id");
                    Boolean isParent = (Boolean) focusNode.get("isParent");
                    String parentid = (String) focusNode.get("parentid");
                    WebOffice office = this.getControl("webofficeap");
                    if (!isParent && !template.getString("contentity.number").equals(parentid)) {
                        insertedTree.deleteNode(parentid);
                        office.deleteMarks(Collections.singletonList(parentid));
                    } else {
                        insertedTree.deleteNode(focusNodeId);
                        office.deleteMarks(Collections.singletonList(focusNodeId));
                    }
                }
                break;
            case "term_insert":
                //插入条款
                TreeView termTree = this.getView().getControl("treeviewap2");
                TreeView insertedTermTree = this.getView().getControl("treeviewap3");
                List<Map<String, Object>> checkedTerms = termTree.getTreeState().getCheckedNodes();
                if (checkedTerms.size() > 0) {
                    TreeNode termTreeNode = getTermTreeNode();
                    WebOffice office = this.getControl("webofficeap");
                    for (Map<String, Object> term : checkedTerms) {
                        String id = (String) term.get("id");
                        if (StringUtils.isNotEmpty(id)) {
                            TreeNode treeNode = termTreeNode.getTreeNode(id);
                            if (treeNode != null) {
                                String key = "term" + System.currentTimeMillis() + "_" + id;
                                office.addMarks(new WebOfficeMark(key, (String) treeNode.getData()));
                                termTree.uncheckNode(id);
                                insertedTermTree.addNode(new TreeNode("0", key, treeNode.getText()));
                            }
                        }
                    }
                } else {

                    this.getView().showTipNotification(ResManager.loadKDString("未勾选条款", "TemplateVarTreePlugin_5", "scmc-conm-formplugin"));
                }
                // treeviewap3 is refreshed even when nothing was checked.
                this.getView().updateView("treeviewap3");
                break;
            case "term_remove":
                //移除
                TreeView removeTermTree = this.getView().getControl("treeviewap3");
                List<String> removeTerms = removeTermTree.getTreeState().getSelectedNodeId();
                if (removeTerms.size() > 0) {
                    removeTermTree.deleteNodes(removeTerms);
                    WebOffice office = this.getControl("webofficeap");
                    office.deleteMarks(removeTerms);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if ("varSetting".equals(actionId)) {
            TreeView insertedTree = this.getView().getControl("treeviewap1");
            WebOffice webOffice = this.getControl("webofficeap");
            Map<String, Object> settingData = (Map<String, Object>) evt.getReturnData();
            if (settingData != null) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection varEntity = dataEntity.getDynamicObjectCollection("varentity");


                List<Map<String, String>> varList = (List<Map<String, String>>) settingData.get("table");
                String entryEntityName = (String) settingData.get("entryEntityName");
                String entryEntityNumber = (String) settingData.get("entryEntityNumber");
                String entityId = (String) settingData.get("entityId");

                // The bookmark is variable, six uuid characters, an underscore and the entry
                // number; it becomes the id of both the table node and the document table.
                String bookmark = "variable" + Uuid8.generateShortUuid().substring(0, 6) + "_" + entryEntityNumber;

                DynamicObject row = varEntity.addNew();
                row.set("varnum", bookmark);
                List<Map<String, String>> tableColumns = new ArrayList<>(varList.size());
                for (Map<String, String> column : varList) {
                    tableColumns.add(column);
                }
                // Column ids include seq when the returned table keeps it, and that is the key
                // initInsertedVariableTree treats as the row-number column.
                List<String> ids = tableColumns.stream().map(var -> var.get("id")).collect(Collectors.toList());
                row.set("srcfield", SerializationUtils.toJsonString(ids));
                row.set("settings", SerializationUtils.toJsonString(tableColumns));
                row.set("vartype", "B");

                // A single-row array holds the column captions; addTable receives it together with
                // the bookmark name.
                String[][] data = new String[1][tableColumns.size()];

                TreeNode entryNode = new TreeNode(entityId, bookmark, entryEntityName);
                entryNode.setData(entryEntityNumber);

                for (int i = 0; i < tableColumns.size(); i++) {
                    Map<String, String> column = tableColumns.get(i);
                    String id = column.get("id");
                    String fullText = column.get("text");
                    data[0][i] = fullText;
                    TreeNode entryPropNode = new TreeNode(bookmark, id, fullText);
                    // Column nodes cannot be checked; var_remove and treeNodeClick map them to
                    // their parent table bookmark.
                    entryPropNode.setCheckable(false);
                    entryNode.addChild(entryPropNode);
                }
                insertedTree.addNode(entryNode);
                webOffice.addTable(entryNode.getId(), data);

                // Checks in the field tree are cleared only after data is returned, so a settings
                // form closed without data keeps the selection.
                TreeView tree = this.getView().getControl("treeviewap");
                List<String> selectedNodeId = tree.getTreeState().getCheckedNodeIds();
                tree.uncheckNodes(selectedNodeId);
                this.getView().updateView("varentity");
            }

        }
    }
}
