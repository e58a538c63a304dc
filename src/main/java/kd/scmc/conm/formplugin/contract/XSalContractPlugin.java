/*
 * Guards the "selconfig" button on the entry toolbar of a sales contract change bill against the
 * focused line's change type. A cancelled line can never be configured. An updated line can be
 * configured only while its linked order quantity and linked receivable base quantity are both
 * zero.
 */
package kd.scmc.conm.formplugin.contract;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.scmc.conm.enums.ChangeTypeEnum;

public class XSalContractPlugin extends AbstractBillPlugIn {

	public static final String SELCONFIG = "selconfig";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar tbmainentry = this.getView().getControl("tbmainentry");
		if (tbmainentry != null)
			tbmainentry.addItemClickListener(this);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemKey = e.getItemKey();
		switch (itemKey) {
			case SELCONFIG:
				// 选配之前需要检查
				// 取消行不能进行选配；变更行仅在关联订货数量和关联应收基本数量均为0时才能进行选配。
				if (e.isCancel()) {
					break;
				}
				AbstractGrid billentry = this.getControl("billentry");
				int focusEntryRow = billentry.getEntryState().getFocusRow();
				// With no focused row (-1) no check runs and the click goes ahead.
				if (focusEntryRow != -1) {
					String changetype = (String) this.getModel().getValue("billentrychangetype", focusEntryRow);
					if (ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
						this.getView().showTipNotification(ResManager.loadKDString("取消行不允许选配。", "XSalContractTplPlugin_0", "scmc-conm-formplugin", new Object[] { }));
						e.setCancel(true);
						break;
					}
					if (ChangeTypeEnum.UPDATE.getValue().equals(changetype)) {
						BigDecimal joinorderqty = (BigDecimal) this.getModel().getValue("joinorderqty", focusEntryRow);
						BigDecimal arjoinbaseqty = (BigDecimal) this.getModel().getValue("arjoinbaseqty", focusEntryRow);
						// A null quantity counts as zero, so only a non-zero value blocks; for
						// example, order quantity 0 with receivable quantity 5 cancels the click.
						// Lines with any other change type pass.
						if ((joinorderqty != null && joinorderqty.compareTo(BigDecimal.ZERO) != 0)
								|| (arjoinbaseqty != null && arjoinbaseqty.compareTo(BigDecimal.ZERO) != 0)) {
							this.getView().showTipNotification(ResManager.loadKDString("当关联订货数量和关联应收数量均为0时，才能变更配置号。", "XSalContractTplPlugin_1", "scmc-conm-formplugin", new Object[] { }));
							e.setCancel(true);
							break;
						}
					}
					break;
				}
				break;

			default:
				break;
		}
	}
}
