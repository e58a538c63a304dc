/*
 * Narrows a sales list to the rows the current user may see through sales operator groups (type
 * XSZ). setFilter adds one filter that OperatorGroupFilterHelper builds from the list's entity,
 * the selected main orgs and the operatorgroup and operator fields. It adds nothing when the query
 * already targets specific ids.
 */
package kd.scmc.conm.formplugin.tpl;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;

 public class SalOperatorGrpListPlugin extends AbstractListPlugin  {
    @Override
	public void setFilter(SetFilterEvent e) {	
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		for (QFilter qf : qFilters) {
	    	// A non-null id filter means particular records are being loaded, so no group
	    	// restriction is added.
	    	if ("id".equals(qf.getProperty()) && null != qf.getValue()) {
	    		return;
	    	}
		}
		List<Long> orgIds;
		// When the list has no main-org filter, null is passed to the helper in place of an org id
		// list.
		if(e.getMainOrgQFilter() == null) {
			orgIds = null;
		} else {
			orgIds = (List<Long>) e.getMainOrgQFilter().getValue();
		}
		
		BillList billList = (BillList) e.getSource();
		String entityId = billList.getEntityId();
		String appId = "04FF=O0EMI=4";
		String appParamKey = "foperatorgroupisolate";
		String operGrpType = "XSZ";
		String viewType = "03";
		Long userId = UserServiceHelper.getCurrentUserId();
		
		// The last two arguments name the bill fields that hold the operator group and the
		// operator, and the filter built on them is appended to the query's filters.
		QFilter filter = OperatorGroupFilterHelper.getQFilterForShare(appId, entityId, appParamKey, operGrpType, viewType, userId, orgIds, "operatorgroup", "operator");
		e.getQFilters().add(filter);
	}
    @Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		
	}

}
