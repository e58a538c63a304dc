/*
 * Drives the operator, operator-group and department fields on a purchase-domain form.
 * registerListener hooks beforeF7Select onto the three base-data edits, so the operator and dept
 * lookups are narrowed by the form's org. propertyChanged copies the chosen operator's group, and
 * the main org of its user, into operatorgroup and dept. afterCreateNewData fills all three for a
 * non-API import when the current user belongs to an enabled purchase group (type CGZ) of the org.
 * afterBindData enables operatorgroup only once an operator is set. Both the import defaulting and
 * the lookup filters read org first and do nothing when it is empty.
 */
package kd.scmc.conm.formplugin.tpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.OperatorGroupHelper;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 功能表单-采购域：设置操作员组。
 */
public class PurOperatorGrpPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

  private static final Log LOGGER = LogFactory.getLog(PurOperatorGrpPlugin.class);
  /**
   * Group type code. It is matched against operatorgrouptype in the import query and passed to the
   * group helpers when the operator lookup is filtered.
   */
  private static final String GRPTYPE_CGZ = "CGZ";
  /**
   * Field on an operator row that holds its group id. It serves as a filter field in the lookup
   * and is read in propertyChanged to fill operatorgroup.
   */
  private static final String OPERATORGRPID = "operatorgrpid";


  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    // 获取基础行输入控件
    BasedataEdit operatorGroupEdit = this.getView().getControl("operatorgroup");
    // A control may be missing from the layout, so each listener is added only when getControl
    // returned it.
    if (operatorGroupEdit != null) {
      operatorGroupEdit.addBeforeF7SelectListener(this);
    }

    // 获取基础行输入控件
    BasedataEdit operatorEdit = this.getView().getControl("operator");
    if (operatorEdit != null) {
      operatorEdit.addBeforeF7SelectListener(this);
    }

    // 获取基础行输入控件
    BasedataEdit deptEdit = this.getView().getControl("dept");
    if (deptEdit != null) {
      deptEdit.addBeforeF7SelectListener(this);
    }
  }

  /**
   * 页面加载后的初始化
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    Object value = getModel().getValue("operator");
    // The group field is derived from the operator, so it stays disabled while operator is empty
    // and becomes editable once an operator is bound.
    getView().setEnable(value != null, "operatorgroup");
  }
  
  /**
   * 加载数据后执行
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // 判断是不是引入操作创建的单据
    IPageCache pageCache = this.getPageCache();
    String billcretype = pageCache.get("billcretype");
    // Bills that were not created by import return here, and no defaults are set.
    if (!BillImportHelper.isImport(billcretype)) {
      return;
    }
    // 如果是API则不使用默认值
    if (BillImportHelper.isAPI(billcretype)) {
      return;
    }
    
    IDataModel model = this.getModel();
    DynamicObject org = (DynamicObject) model.getValue("org");
    // Without an org there is no scope for the group query, so no defaults are set.
    if (org == null) {
      return;
    }
    
    // 找操作员分录列表中含有当前操作员的操作员组，如果存在设置相应字段值
    long userId = UserServiceHelper.getCurrentUserId();
    // The five filters narrow the query to groups that are visible to this org as base data, are
    // of type CGZ and are enabled, and that hold an entry row for the current user whose invalid
    // flag is false.
    QFilter filterOrg = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue());
    QFilter filterType = new QFilter("operatorgrouptype", QCP.equals, GRPTYPE_CGZ);
    QFilter filterEnableStatus = new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue());
    QFilter filterOperator = new QFilter("entryentity.operator.id", QCP.equals, UserServiceHelper.getCurrentUserId());
    QFilter filterInvalid = new QFilter("entryentity.invalid", QCP.equals, Boolean.FALSE);
    QFilter[] filters ={filterOrg,filterType,filterEnableStatus,filterOperator,filterInvalid };
    // queryOne yields a single row, or null when nothing matches. entryentity.id is the id of the
    // matched entry row, and the operator field takes that id as its value.
    DynamicObject groupRow = QueryServiceHelper.queryOne("bd_operatorgroup", "id, entryentity.id", filters );
    
    if (groupRow != null) {
        // The group id and the entry row id fill operatorgroup and operator. dept becomes the
        // current user's main org.
        model.setValue("operatorgroup", groupRow.get("id"));
        model.setValue("operator", groupRow.get("entryentity.id"));
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        model.setValue("dept", deptId);
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    // The cast assumes that the lookup opens as a list.
    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
    String name = e.getProperty().getName();
    DynamicObject org = (DynamicObject) getModel().getValue("org");
    // With no org, the lookup opens without any of the extra filters below.
    if (org == null) {
      return;
    }
    
    // operatorgroup also reaches this switch but matches no case, so its lookup keeps its default
    // filters.
    switch (name) {
        case "operator": // 操作员设置过滤条件
          // In every branch below, only rows whose invalid flag equals '0' are listed.
          QFilter invalidFilter = new QFilter("invalid", QCP.equals, '0');
          //判断是否开启采购合同的“作为操作员组隔离”
          try {
            // The isolation switch is read from this org's purchase-contract parameters. Any value
            // other than Boolean true, null included, takes the org-wide branch.
            Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId("conm_purcontract",(Long)org.getPkValue(),"foperatorgroupisolate");
            if(operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {
              // Isolation on: only operators in CGZ groups that the current user is allowed to see
              // for this org are listed.
              QFilter qFilter = OperatorGroupFilterHelper.getOperatorGroupByUserForAll(UserServiceHelper.getCurrentUserId(), org, GRPTYPE_CGZ);
              List<QFilter> list =  new ArrayList<>();
              list.add(qFilter.and(invalidFilter));
              // A new list is set here, which replaces any filters the lookup already had.
              showParameter.getListFilterParameter().setQFilters(list);
            } else {
              // Isolation off: any operator whose group is among the org's CGZ groups is listed.
              QFilter qFilter = new QFilter(OPERATORGRPID, QCP.in, OperatorGroupHelper.getOperatorGroupByOrg((Long) org.getPkValue(), GRPTYPE_CGZ));
              List<QFilter> list =  new ArrayList<>();
              list.add(qFilter.and(invalidFilter));
              showParameter.getListFilterParameter().setQFilters(list);
            }
          }catch (Exception ee) {
            // If reading the parameter or building the filter throws, the lookup falls back to all
            // CGZ-typed operators regardless of org, and only the exception message is logged.
            showParameter.getListFilterParameter().setFilter((new QFilter("opergrptype", QCP.equals, GRPTYPE_CGZ)).and(invalidFilter));
            LOGGER.error(ee.getMessage());
          }
          break;

        case "dept": // 操作员组织过滤条件
          // Starts from the org ids that getAllToOrg returns for this org. The chosen operator's
          // main org is then added, so that org is always offered.
          List<Long> deptIDs = OrgUnitServiceHelper.getAllToOrg("15", "01", (Long) org.getPkValue(), true);
          DynamicObject operator = (DynamicObject) getModel().getValue("operator");
          if (operator != null) {
            //根据操作员得到该操作员对应的主组织
            DynamicObject user = operator.getDynamicObject("operatorid");
            if (user != null) {
              Long userID = (Long) user.getPkValue();
              Long deptID = UserServiceHelper.getUserMainOrgId(userID);
              deptIDs.add(deptID);
            }
          }
          QFilter qFilter = new QFilter("id",QCP.in,deptIDs);
          // Unlike the operator case, this appends to the existing filters instead of replacing
          // them.
          showParameter.getListFilterParameter().getQFilters().add(qFilter);
          break;
    }
  }

  /**
   * propertyChanged 操作员与操作员组、部门联动
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Only the first entry of the change set is examined. A change that isRealChanged rejects is
    // ignored.
    if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
      return;
    }
    
    String propName = e.getProperty().getName();
    ChangeData changeData = e.getChangeSet()[0];
    Object newValue = changeData.getNewValue();
    
    //操作员变化时，更新操作员组织和操作员组。
    if (Objects.equals("operator", propName)) {
      DynamicObject operator = (DynamicObject) newValue;
      // Clearing the operator clears both derived fields.
      if(operator == null) {
        getModel().setValue("dept", null);
        getModel().setValue("operatorgroup", null);
        return;
      }
      
      // The group comes straight from the row's operatorgrpid. dept becomes the main org of the
      // user behind the operator, or null when the row has no user, so a previous dept is
      // overwritten in both cases.
      Long deptID = null;
      
      //根据操作员得到该操作员对应的操作员组
      getModel().setValue("operatorgroup", operator.getLong(OPERATORGRPID));
      
      //根据操作员得到该操作员对应的主组织
      Long userID = operator.get("operatorid") != null?
          (Long) ((DynamicObject) operator.get("operatorid")).getPkValue() : null;
      if(userID != null) {
    	deptID = UserServiceHelper.getUserMainOrgId(userID);

      }
      getModel().setValue("dept", deptID);
    }
  }
  
}
