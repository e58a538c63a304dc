/*
 * A one-off data upgrade form that backfills contract fields, starts upgrade operations and moves
 * template attachment files. Every button press first shows a Yes/No confirmation whose callback
 * id is the button key. After a Yes, confirmCallBack uses that key to pick the upgrade. Each
 * branch writes a progress or result text into the "updateres" field, except btn10, which shows a
 * notification. The btn8 branch saves template versions for all six contract types in one
 * transaction, then copies attachment files on a background thread.
 */
package kd.scmc.conm.formplugin.basedata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.TemplateHelper;

public class DataUpdateTestPlugin extends AbstractFormPlugin {
	private static Log log = LogFactory.getLog(DataUpdateTestPlugin.class);

	private String isToContinue() {
		return ResManager.loadKDString("升级操作不可逆,是否继续?", "DataUpdateTestPlugin_0",
				"scmc-conm-formplugin", new Object[0]);
	}

	/**
	 * Contract entity ids handled by btn8, in this order, both in the transactional version update
	 * and in the background file move.
	 */
	private static final String[] formIds = new String[] { "conm_purcontract", "conm_pursupagrt", "conm_purendagrt",
			"conm_salcontract", "conm_salsupagrt", "conm_salendagrt" };

	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btn1", "btn2", "btn3", "btn4", "btn5", "btn6", "btn7", "btn8", "btn9",
				"btn10" });
	}

	/**
	 * The click is cancelled here and the work moves to confirmCallBack, so nothing is changed
	 * unless the user answers Yes.
	 */
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);

		super.click(evt);

		Control c = (Control) evt.getSource();
		// The key is lowercased, so a control keyed "BTN3" still matches "btn3" below and becomes
		// the callback id "btn3".
		String key = c.getKey().toLowerCase();

		if ((Objects.equals("btn1", key)) || (Objects.equals("btn2", key)) || (Objects.equals("btn3", key))
				|| (Objects.equals("btn4", key)) || (Objects.equals("btn5", key)) || (Objects.equals("btn6", key))
				|| (Objects.equals("btn7", key)) || (Objects.equals("btn8", key)) || (Objects.equals("btn9", key))
				|| (Objects.equals("btn10", key))) {
			// The callback id carries the button key into confirmCallBack, which switches on it.
			getView().showConfirm(isToContinue(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
			evt.setCancel(true);
		}
	}

	/**
	 * Left empty: all upgrade work starts from the confirmation dialog, not from the click event.
	 */
	public void click(EventObject evt) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// A No or a closed dialog leaves all data untouched.
		if (e.getResult() != MessageBoxResult.Yes) {
			return;
		}

		OperationResult res = null;
		StringBuilder sb = null;
		Object[] savedBills = null;
		switch (e.getCallBackId()) {
		case "btn1":
			updateSalContractParty1st(false);
			break;
		case "btn2":
			updateSalContractParty1st(true);
			break;
		case "btn3":
			updatePurContractParty2nd(false);
			break;
		case "btn4":
			updatePurContractParty2nd(true);
			break;
		case "btn5":
			// Runs the form operation with this key and shows its success flag and message, for
			// example "true" plus the message the operation returned.
			res = getView().invokeOperation("purcontract_purorder");
			getModel().setValue("updateres", String.format(
					ResManager.loadKDString("升级%1$s, 信息 : %2$s。", "DataUpdateTestPlugin_1",
							"scmc-conm-formplugin", new Object[0]),
					Boolean.valueOf(res.isSuccess()), res.getMessage()));
			break;
		case "btn6":
			res = getView().invokeOperation("salcontract_salorder");

			getModel().setValue("updateres", String.format(
					ResManager.loadKDString("升级%1$s, 信息 : %2$s。", "DataUpdateTestPlugin_1",
							"scmc-conm-formplugin", new Object[0]),
					Boolean.valueOf(res.isSuccess()), res.getMessage()));
			break;
		case "btn7":
			// Only success or failure is shown here; the operation's message text is not copied
			// into the result.
			res = getView().invokeOperation("template_attachment");

			sb = new StringBuilder();
			if (res.isSuccess()) {
				sb.append(ResManager.loadKDString("合同模版已成功升级。", "DataUpdateTestPlugin_2",
						"scmc-conm-formplugin", new Object[0]));
			} else {
				sb.append(ResManager.loadKDString("合同模版升级失败。", "DataUpdateTestPlugin_3",
						"scmc-conm-formplugin", new Object[0]));
			}
			getModel().setValue("updateres", sb.toString());

			break;
		case "btn8":
			StringBuilder logSb = new StringBuilder();

			// Running number for the log lines, counted for every entity whether or not it had
			// data, so a log reads like "1.conm_purcontract ..., 2.conm_pursupagrt ...".
			int i = 1;
			// All six updateContractTemplate saves share this transaction, so one failing entity
			// rolls back the versions already saved for the earlier ones.
			TXHandle tx = TX.required("scmc-conm-dataupdate");
			try {
				for (String formId : formIds) {
					savedBills = updateContractTemplate(formId);
					if ((savedBills != null) && (savedBills.length > 0)) {
						logSb.append(String.format(
								ResManager.loadKDString("%1$d.%2$s升级成功。", "DataUpdateTestPlugin_4",
										"scmc-conm-formplugin", new Object[0]),
								new Object[] { Integer.valueOf(i++), formId }));

						getModel().setValue("updateres", logSb.toString());
					} else {
						logSb.append(String.format(
								ResManager.loadKDString("%1$d.%2$s没有可升级的数据。",
										"DataUpdateTestPlugin_5", "scmc-conm-formplugin", new Object[0]),
								new Object[] { Integer.valueOf(i++), formId }));
					}
				}
			} catch (Exception ex) {
				tx.markRollback();
				logSb.append(String.format(
						ResManager.loadKDString("升级失败：%1$s", "DataUpdateTestPlugin_6", "scmc-conm-formplugin", new Object[0]),
						new Object[] { ex.getMessage() }));

				getModel().setValue("updateres", logSb.toString());
				// Leaves the switch after the finally block has closed the rolled-back
				// transaction, so the asynchronous file move below is not started.
				break;
			} finally {
				tx.close();
			}

			// The file move is started only when the versions above were saved, not after a rollback.
			logSb.append(ResManager.loadKDString("已开启合同附件异步升级，请在后台查看升级日志。", "DataUpdateTestPlugin_11",
					"scmc-conm-formplugin", new Object[0]));
			logSb.append("\n");
			getModel().setValue("updateres", logSb.toString());

			// The request context is captured on the calling thread and copied into the worker, so
			// the pool thread runs the loads and uploads with the same user and tenant context.
			RequestContext context = RequestContext.get();
			ThreadPools.executeOnce("scmc-conm-dataupdate", new Runnable() {
				public void run() {
					RequestContext.copyAndSet(context);
					for (String formId : formIds) {
						DataUpdateTestPlugin.this.moveFile(formId);
					}
				}
			});
			break;
		case "btn9":
			// Calls the named business service method with four null arguments and ignores its
			// return value; the fixed finished message is shown whatever the service did.
			DispatchServiceHelper.invokeBizService("scmc", "conm", "RowNumUpGrade", "beforeExecuteSqlWithResult",
					new Object[] { null, null, null, null });

			getModel().setValue("updateres", ResManager.loadKDString("升级结束。",
					"DataUpdateTestPlugin_12", "scmc-conm-formplugin", new Object[0]));
			break;
		case "btn10":
			DispatchServiceHelper.invokeBizService("scmc", "conm", "PurContractAllOrderAmountUpGrade",
					"beforeExecuteSqlWithResult", new Object[] { null, null, null, null });

			// Unlike the other branches, the result is shown as a notification and "updateres" is
			// left unchanged.
			getView().showSuccessNotification(
					ResManager.loadKDString("升级结束。", "DataUpdateTestPlugin_12", "scmc-conm-formplugin", new Object[0]));
		}
	}

	/**
	 * Copies each contract's generated template document from its template-level path to a path
	 * that also contains the template version. Runs on the background thread started by btn8,
	 * after the template versions were saved.
	 */
	private void moveFile(String formId) {
		AttachmentFileService afs = new AttachmentFileService();
		DynamicObject[] bills = BusinessDataServiceHelper.load(formId, "id ,billno,template,templateversion",
				QFilter.isNotNull("template").toArray());

		for (DynamicObject bill : bills) {
			String billno = bill.getString("billno");
			// Getting the old path needs a template. A bill without one is skipped here unless its
			// bill number is empty.
			if ((bill.getDynamicObject("template") == null) && (StringUtils.isNotEmpty(billno))) {
				continue;
			}

			String oldPath = getOldPath(bill);
			// A bill still without a template version has no new path and is skipped.
			if (afs.exists(oldPath) && (bill.getDynamicObject("templateversion") != null)) {
				try (InputStream inputStream = afs.getInputStream(oldPath)) {
					String fileName = getFileName(bill);
					String newPath = getNewPath(bill);
					FileItem fileItem = new FileItem(fileName, newPath, inputStream);
					// An existing file at the new path is not replaced by a new file, so running
					// the move again does not create extra copies.
					fileItem.setCreateNewFileWhenExists(false);
					afs.upload(fileItem);
				} catch (IOException e) {
					// An IOException ends the loop for this entity, and the remaining entities on
					// the worker thread are not processed.
					throw new KDBizException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Builds /entity/templateId/fileName. For example, conm_purcontract, template 100 and bill
	 * CT001 give "/conm_purcontract/100/CT001" plus the suffix from TemplateHelper.
	 */
	private String getOldPath(DynamicObject bill) {
		DynamicObject template = bill.getDynamicObject("template");
		return '/' + bill.getDataEntityType().getName() + '/' + template.getPkValue() + '/' + getFileName(bill);
	}

	/**
	 * Builds the same path as getOldPath with the version id inserted. Version 200 in the example
	 * above gives "/conm_purcontract/100/200/CT001" plus the suffix.
	 */
	private String getNewPath(DynamicObject bill) {
		DynamicObject template = bill.getDynamicObject("template");
		DynamicObject version = bill.getDynamicObject("templateversion");

		return '/' + bill.getDataEntityType().getName() + '/' + template.getPkValue() + '/' + version.getPkValue() + '/'
				+ getFileName(bill);
	}

	/**
	 * The file name is the bill number followed by the document suffix from TemplateHelper, and
	 * both paths end in it.
	 */
	private String getFileName(DynamicObject bill) {
		StringBuilder sb = new StringBuilder();
		String billno = bill.getString("billno");
		sb.append(billno).append(TemplateHelper.getDocFileSuffix());
		return sb.toString();
	}

	/**
	 * Sets the template version on contracts whose template has a URL and whose version is still
	 * 0. The version is taken from the template's newest attachment entry. Returns the saved
	 * objects, or an empty array when no contract matches, which btn8 reports as nothing to
	 * upgrade.
	 */
	private Object[] updateContractTemplate(String entity) {
		try {
			DynamicObject[] contracts = BusinessDataServiceHelper.load(entity,
					"id ,billno,template.number,template.url,template.attachmententry.id,template.attachmententry.modifydate,templateversion",
					QFilter.isNotNull("template.url")
							.and(new QFilter("templateversion", "=", Integer.valueOf(0))).toArray());

			if ((contracts == null) || (contracts.length <= 0)) {
				return new Object[0];
			}
			for (DynamicObject contract : contracts) {
				DynamicObject template = contract.getDynamicObject("template");
				if (template != null) {
					DynamicObjectCollection attachmententry = template.getDynamicObjectCollection("attachmententry");
					// A template without attachment entries leaves the contract's version at 0,
					// but the contract is still passed to the save below.
					if ((attachmententry == null) || (attachmententry.size() < 1)) {
						continue;
					}

					List<Date> modifyDates = attachmententry.stream()
							.map(entry -> entry.getDate("modifydate")).collect(Collectors.toList());
					// The newest entry is picked by modification date. When dates tie, for example
					// d1 < d2 == d3, the first of the tied entries in collection order wins.
					Date maxDate = Collections.max(modifyDates);

					List<DynamicObject> latestEntries = attachmententry.stream()
							.filter(entry -> entry.getDate("modifydate").equals(maxDate))
							.collect(Collectors.toList());
					contract.set("templateversion", latestEntries.get(0));
				}

			}

			return SaveServiceHelper.save(contracts);
		} catch (Exception e) {
			// The entity id is prefixed to the message so that btn8's failure text shows which
			// contract type broke the transaction.
			throw new KDBizException(
					entity + "：errorInfo:" + e.getMessage());
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ((Objects.equals("purcontract_purorder", e.getOperateKey())) && e.getOperationResult().isSuccess()) {
		}
		if ((Objects.equals("salcontract_salorder", e.getOperateKey())) && e.getOperationResult().isSuccess()) {
		}
	}

	/**
	 * Fills an empty second-party text on purchase contracts with the supplier name. isXBill
	 * chooses conm_xpurcontract instead of conm_purcontract.
	 */
	private void updatePurContractParty2nd(boolean isXBill) {
		QFilter blankPartyFilter = new QFilter("party2nd", "=", " ");
		// party2nd matches when it is a single space or null. This filter and the non-zero
		// supplier filter are both applied.
		blankPartyFilter.or("party2nd", "is null", "");
		QFilter supplierFilter = new QFilter("supplier", "!=", 0);

		String entityName = isXBill ? "conm_xpurcontract" : "conm_purcontract";

		DynamicObject[] purContracts = BusinessDataServiceHelper.load(entityName,
				"id, org, billno, supplier, party2nd", new QFilter[] { blankPartyFilter, supplierFilter });
		if ((purContracts == null) || (purContracts.length == 0)) {
			getView().showTipNotification(ResManager.loadKDString("未找到甲方的单据记录。",
					"DataUpdateTestPlugin_7", "scmc-conm-formplugin", new Object[0]));
			getModel().setValue("updateres", ResManager.loadKDString("未找到甲方的单据记录。",
					"DataUpdateTestPlugin_7", "scmc-conm-formplugin", new Object[0]));
			return;
		}
		for (DynamicObject bill : purContracts) {
			// The supplier name is stored in the current locale's value, so the stored text
			// depends on the language of the user running the upgrade.
			bill.set("party2nd", bill.getDynamicObject("supplier").getLocaleString("name").getLocaleValue());
		}

		SaveServiceHelper.update(purContracts);

		getModel().setValue("updateres", parsPurRes(purContracts));
	}

	/**
	 * The returned text is the entity name on its first line, then one numbered line per bill
	 * starting at 1, each with id, bill number, organization and supplier name.
	 */
	private String parsPurRes(DynamicObject[] purContracts) {
		if ((purContracts == null) || (purContracts.length == 0)) {
			return ResManager.loadKDString("没有可升级的数据。", "DataUpdateTestPlugin_8",
					"scmc-conm-formplugin", new Object[0]);
		}
		StringBuilder logStr = new StringBuilder();
		logStr.append(purContracts[0].getDataEntityType().getName());
		logStr.append("\r\n");

		for (int i = 0; i < purContracts.length; i++) {
			DynamicObject bill = purContracts[i];
			logStr.append(String.format(
					ResManager.loadKDString("%1$s、单据“%2$s,%3$s,%4$s”升级更新成功，取到的供应商“%5$s”。",
							"DataUpdateTestPlugin_9", "scmc-conm-formplugin", new Object[0]),
					new Object[] { Integer.valueOf(i + 1), bill.getPkValue(), bill.get("billno"), bill.get("org.name"),
							bill.get("supplier.name") }));

			logStr.append("\r\n");
		}
		return logStr.toString();
	}

	/**
	 * Same backfill as updatePurContractParty1st's purchase counterpart, but it copies the
	 * customer name into the empty first-party field of sales contracts.
	 */
	private void updateSalContractParty1st(boolean isXBill) {
		QFilter blankPartyFilter = new QFilter("party1st", "=", " ");
		blankPartyFilter.or("party1st", "is null", "");
		QFilter customerFilter = new QFilter("customer", "!=", 0);

		String entityName = isXBill ? "conm_xsalcontract" : "conm_salcontract";

		DynamicObject[] salContracts = BusinessDataServiceHelper.load(entityName, "id, org, billno, customer, party1st",
				new QFilter[] { blankPartyFilter, customerFilter });
		if ((salContracts == null) || (salContracts.length == 0)) {
			getView().showTipNotification(ResManager.loadKDString("未找到甲方的单据记录。",
					"DataUpdateTestPlugin_7", "scmc-conm-formplugin", new Object[0]));
			getModel().setValue("updateres", ResManager.loadKDString("未找到甲方的单据记录。",
					"DataUpdateTestPlugin_7", "scmc-conm-formplugin", new Object[0]));
			return;
		}
		for (DynamicObject bill : salContracts) {
			bill.set("party1st", bill.getDynamicObject("customer").getLocaleString("name").getLocaleValue());
		}

		SaveServiceHelper.update(salContracts);

		getModel().setValue("updateres", parsSalRes(salContracts));
	}

	/**
	 * Same report as parsPurRes, without the entity header line. It throws on empty input, but its
	 * caller has already returned when nothing was found.
	 */
	private String parsSalRes(Object[] salContracts) {
		if ((salContracts == null) || (salContracts.length == 0)) {
			throw new KDBizException(ResManager.loadKDString("没有可升级的数据。",
					"DataUpdateTestPlugin_8", "scmc-conm-formplugin", new Object[0]));
		}
		StringBuilder logStr = new StringBuilder();
		for (int i = 0; i < salContracts.length; i++) {
			DynamicObject bill = (DynamicObject) salContracts[i];
			logStr.append(String.format(
					ResManager.loadKDString("%1$s、单据 “%2$s,%3$s,%4$s”升级更新成功， 取到的客户“%5$s”。",
							"DataUpdateTestPlugin_10", "scmc-conm-formplugin", new Object[0]),
					new Object[] { Integer.valueOf(i + 1), bill.getPkValue(), bill.get("billno"), bill.get("org.name"),
							bill.get("customer.name") }));

			logStr.append("\r\n");
		}
		return logStr.toString();
	}
}
