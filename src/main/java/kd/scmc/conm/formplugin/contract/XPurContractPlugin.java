/*
 * Sets which line fields of a purchase contract change bill are required (total amount, quantity,
 * price), based on the execution-control value of the chosen contract type. The rule is applied
 * again after binding data, after binding the entry grid, when the type changes, and after submit,
 * unsubmit, audit or unaudit. When the helper reports row cancellation for this entity, the
 * "deleterow" button first sets the quantity of each selected row to zero.
 */
package kd.scmc.conm.formplugin.contract;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.utils.CommonUtils;

public class XPurContractPlugin extends AbstractFormPlugin implements EntryGridBindDataListener{

	private static final String DELETEROW = "deleterow";

	@SuppressWarnings("unused")
	private static final String BIZVALID = "bizvalid";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The entry toolbar sends clicks to beforeItemClick, and the bill grid sends bind events
		// to entryGridBindData.
		Toolbar toolbar = getView().getControl("tbmainentry");
		if (toolbar != null)
			toolbar.addItemClickListener(this);
		EntryGrid entryGrid = getView().getControl("billentry");
		if (entryGrid != null)
			entryGrid.addDataBindListener(this);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		IDataModel model = getModel();
		DynamicObject bill = getModel().getDataEntity(true);
		// With no bill or no bill type there is no entity name for the row-cancel lookup, so the
		// click goes ahead untouched.
		if (bill == null || bill.getDynamicObjectType() == null)
			return;
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case DELETEROW:
			// When row cancellation does not apply to this entity, "deleterow" keeps its normal
			// behavior. Otherwise each selected row gets quantity zero and the click is not
			// cancelled; for example, selected rows 0 and 2 both get qty 0.
			Boolean rowCancel = XContractHelper.isRowCancel(bill.getDynamicObjectType().getName());
			if (!rowCancel)
				break;
			EntryGrid entryGrid = getView().getControl("billentry");
			if (entryGrid == null)
				return;
			int[] selectRows = entryGrid.getSelectRows();
			for (int row : selectRows) {
				model.setValue("qty", BigDecimal.ZERO, row);
			}

		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		excCtrlMustInput(getModel().getValue("type"));
	}

	// 单据必录字段执行控制
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		EntryGridBindDataListener.super.entryGridBindData(e);
		excCtrlMustInput(getModel().getValue("type"));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Page-cache flags stop all handling: "ppcvar" equal to "false", or "stopChange" equal to
		// "true". A missing flag lets the change through.
		if("false".equals(getPageCache().get("ppcvar")))
			return;
		if("true".equals(getPageCache().get("stopChange")))
			return;
		ChangeData[] valueSet = e.getChangeSet();
		for (int i = 0; i < valueSet.length; i++) {
			if(!CommonUtils.isRealChanged(valueSet[i]))
				continue;
			Object newValue = valueSet[i].getNewValue();
			int rowIndex = valueSet[i].getRowIndex();
			String propName = e.getProperty().getName();
			// The name is lowercased with the request locale before it is matched against "type".
			propName = propName.toLowerCase(RequestContext.get().getLang().getLocale());
			switch (propName) {
			case "type":
				excCtrlMustInput(newValue);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("submit".equals(operateKey) || "unsubmit".equals(operateKey)
				|| "audit".equals(operateKey) || "unaudit".equals(operateKey)) {
			// After these four status operations the required fields are set again from the type
			// now on the model.
			excCtrlMustInput(getModel().getValue("type"));
		}
	}

	/**
	 * 单据必录字段执行控制
	 *
	 * @param contractType 合同类型
	 */
	private void excCtrlMustInput(Object contractType) {
		// Nothing changes unless row cancellation applies and a contract type is set, so required
		// flags from an earlier call stay in place. Any execution-control value not matched below
		// also leaves them unchanged. QTY, AMOUNT and AMOUNT_QTY make all three fields optional.
		// AMOUNT_PRICE and AMOUNT_QTY_PRICE make only price required.
		if (getModel().getDataEntityType() == null)
			return;
		Boolean rowCancel = XContractHelper.isRowCancel(getModel().getDataEntityType().getName());
		if (contractType != null && rowCancel) {
			String contCtrl = ((DynamicObject) contractType).getString("excutecontrol");
			AmountEdit amountEdit = this.getControl("totalallamount");
			QtyEdit qtyEdit = this.getControl("qty");
			AmountEdit priceEdit = this.getControl("price");

			// 按数量控制：价税合计、数量、单价均非必录
			if (ExcuteControlEnum.QTY.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(false);
			}

			// 按金额控制：价税合计、数量、单价均非必录
			if (ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(false);
			}

			// 按金额和数量控制：价税合计、数量、单价均非必录
			if (ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(false);
			}

			// 按金额和单价控制：单价必录
			if (ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(true);
			}

			// 按金额、数量和单价控制：单价必录
			if (ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) {
				amountEdit.setMustInput(false);
				qtyEdit.setMustInput(false);
				priceEdit.setMustInput(true);
			}
		}
	}

}
