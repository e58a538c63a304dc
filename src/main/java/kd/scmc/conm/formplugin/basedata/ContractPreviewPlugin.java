/*
 * Opens a contract's Word document in a WebOffice control, fills its bookmarks from the calling
 * bill, and saves the edited file back as attachments of that bill. The bill is found in one of
 * two ways. A request id in the page's custom parameters can be turned into the parent page id,
 * which is then kept in the page cache; otherwise the bill is loaded by entity id and bill id. On
 * create, the form opens the newest saved temporary attachment, else one of two versioned template
 * paths, else the template file itself. Only in that last case does it ask for all bookmarks.
 * Toolbar clicks trigger bookmark filling, saving, reloading or attachment generation. Saves come
 * back through afterUpload, which reads the file name, type and attachment id that earlier steps
 * put into the page cache.
 */
package kd.scmc.conm.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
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
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FilePathService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.DynamicObjectHelper;
import kd.mpscmm.mscon.common.utils.MetaDataHelper;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;
import kd.scmc.conm.business.helper.FileHelper;
import kd.scmc.conm.business.helper.TemplateHelper;
import kd.scmc.conm.business.service.cooperate.impl.CooperateServiceExecutor;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;
import kd.scmc.conm.enums.BizConfirmStatusEnum;
import kd.scmc.conm.utils.CommonUtils;
import kd.sdk.scmc.conm.extpoint.IWebOfficePlugin;

/**
 * Registered for toolbar clicks, uploads and WebOffice data callbacks. WebOffice replies arrive
 * later, in afterUpload and onGetAllBookmarks, tagged with the id passed when the request was
 * made.
 */
public class ContractPreviewPlugin extends AbstractFormPlugin implements UploadListener, WebOfficeDataListener {
	private static final Log log = LogFactory.getLog(ContractPreviewPlugin.class);
	/**
	 * Key of the WebOffice control; afterUpload also compares it with the upload callback key to
	 * ignore uploads from other controls.
	 */
	private static final String WEBOFFICEAP = "webofficeap";
	/**
	 * Entity type of the parent bill, filled lazily by getParentDataEntity. getPath, getPathV2 and
	 * getBindingPath read it, so getParentDataEntity must run on this instance before they are
	 * called.
	 */
	private MainEntityType parentEntityType = null;

	@Override
	public void registerListener(EventObject e) {
		// Listeners are added here so the toolbar, upload and bookmark callbacks all reach this
		// plugin.
		super.registerListener(e);
		Toolbar toolbar = this.getControl("toolbarap");
		toolbar.addItemClickListener(this);

		WebOffice webOffice = this.getControl(WEBOFFICEAP);
		webOffice.addUploadListener(this);
		webOffice.addDataListener(this);
	}

	/**
	 * Bill types whose generated sign attachments syncAttach pushes to the cooperate service; any
	 * other bill type skips the sync and reports success.
	 */
	private static final HashSet<String> entitySet = new HashSet<>(10);
	static {
		entitySet.add("conm_purcontract");
		entitySet.add("conm_xpurcontract");
		entitySet.add("conm_pursupagrt");
		entitySet.add("conm_purendagrt");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String path3V = null;
		String path2V = null;
		String pathV = null;
		String fullUrl = null;

		// The three candidate paths are computed before any check, and getPathV3 may also write
		// openFileType into the page cache.
		DynamicObject parentDataEntity = getParentDataEntity();
		path3V = getPathV3(parentDataEntity);
		path2V = getPathV2(parentDataEntity);
		pathV = getPath(parentDataEntity);

		WebOffice webOffice = this.getControl(WEBOFFICEAP);
		FileService afs = FileServiceFactory.getAttachmentFileService();
		// path3V is null when the bill has no temporary attachment, so it needs the emptiness
		// check before exists is asked.
		if (StringUtils.isNotEmpty(path3V) && afs.exists(path3V)) {
			// Stored paths are URL-encoded as UTF-8 and expanded into full attachment URLs before
			// the control can open them.
			path3V = UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(path3V, "utf-8"));
			log.info("pathV3 = " + path3V);
			webOffice.open(path3V);
		} else if (afs.exists(path2V)) {
			path2V = UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(path2V, "utf-8"));
			log.info("pathV2 = " + path2V);
			webOffice.open(path2V);
		} else if (afs.exists(pathV)) {
			pathV = UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(pathV, "utf-8"));
			log.info("path = " + pathV);
			webOffice.open(pathV);
		} else {
			// Last resort is the template file itself; getFullUrl shows an error notification and
			// returns null when the template version or its file is missing.
			fullUrl = getFullUrl(parentDataEntity);
			log.info("fullUrl = " + fullUrl);
			webOffice.open(fullUrl);
			// Only the raw template gets its bookmarks filled on open; saved copies keep their
			// edited text until the user presses replace or reload.
			webOffice.getAllBookmarks("replaceMark");
		}
	}

	/**
	 * Builds /entity/templateId/versionId/fileName plus the doc suffix; change contracts use
	 * xtemplate and xtemplateversion. For example, entity conm_purcontract, template 11, version
	 * 22 and bill number P001 give /conm_purcontract/11/22/P001 followed by the suffix.
	 */
	private String getPath(DynamicObject parentDataEntity) {
		DynamicObject template = parentDataEntity.getDynamicObject("template");
		DynamicObject version = parentDataEntity.getDynamicObject("templateversion");
		String entity = parentDataEntity.getDynamicObjectType().getName();
		if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
			template = parentDataEntity.getDynamicObject("xtemplate");
			version = parentDataEntity.getDynamicObject("xtemplateversion");
		}
		// The entity segment comes from parentEntityType, not from the bill's own type name.
		return '/' + parentEntityType.getName() + '/' + template.getPkValue() + '/' + version.getPkValue() + '/'
				+ getFileName(parentDataEntity) + TemplateHelper.getDocFileSuffix(); // 带模版版本
	}

	/**
	 * Same as getPath with the bill's pk inserted after the entity; in the earlier example, bill
	 * pk 5 gives /conm_purcontract/5/11/22/P001 followed by the doc suffix.
	 */
	private String getPathV2(DynamicObject parentDataEntity) {
		DynamicObject template = parentDataEntity.getDynamicObject("template");
		DynamicObject version = parentDataEntity.getDynamicObject("templateversion");
		String entity = parentDataEntity.getDynamicObjectType().getName();
		if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
			template = parentDataEntity.getDynamicObject("xtemplate");
			version = parentDataEntity.getDynamicObject("xtemplateversion");
		}
		return '/' + parentEntityType.getName() + '/' + parentDataEntity.getPkValue() + '/' + template.getPkValue()
				+ '/' + version.getPkValue() + '/' + getFileName(parentDataEntity) + TemplateHelper.getDocFileSuffix(); // 带模版版本
	}

	/**
	 * Looks up this bill's attachments in the tempattachment panel, newest first, and uses only
	 * the first row. It returns that file's real storage path, or null when there are none.
	 */
	private String getPathV3(DynamicObject parentDataEntity) {
		// Matches on the pk as a string and on the bill's data entity name as bill type.
		QFilter qFilter = new QFilter("finterid", "=", parentDataEntity.getPkValue().toString())
				.and(new QFilter("fattachmentpanel", "=", "tempattachment"))
				.and(new QFilter("fbilltype", "=", parentDataEntity.getDataEntityType().getName()));
		DynamicObjectCollection bos_attachment = QueryServiceHelper.query("bos_attachment",
				"id,fattachmentname,fattachmentsize,ffileid,fnumber,fattachmentpanel,fextname,fcreatetime",
				qFilter.toArray(), "fcreatetime desc");
		List<Map<String, Object>> tempAttachments = new ArrayList<>();
		for (DynamicObject attach : bos_attachment) {
			Map<String, Object> fileInfo = new HashMap();
			fileInfo.put("url", attach.getString("ffileid"));
			fileInfo.put("createdate", attach.getDate("fcreatetime"));
			fileInfo.put("type", attach.getString("fextname"));
			tempAttachments.add(fileInfo);
		}
		if (tempAttachments != null && tempAttachments.size() > 0) {
			Map<String, Object> attachment = tempAttachments.get(0);
			if (attachment != null) {
				String url = (String) attachment.get("url");
				String type = (String) attachment.get("type");
				if (StringUtils.isNotEmpty(url)) {
					String realPath = new FilePathService().getRealPath(url);
					// Records the extension of the opened file so that bar_save and pdf generation
					// later save in the same format.
					getView().getPageCache().put("openFileType", type);
					return realPath;
				}
			}
		}
		return null;
	}

	/**
	 * Builds /binding/entity/billId/fileName.fileType, for example
	 * /binding/conm_purcontract/5/P001.pdf. It throws a business exception when the template
	 * reference is empty.
	 */
	private String getBindingPath(DynamicObject parentDataEntity, String fileType) {
		DynamicObject template = parentDataEntity.getDynamicObject("template");
		String entity = parentDataEntity.getDynamicObjectType().getName();
		if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
			template = parentDataEntity.getDynamicObject("xtemplate");
		}
		if (template == null) {
			throw new KDBizException(
					ResManager.loadKDString("获取合同模板文件信息失败，请维护合同模板文件信息。", "ContractPreviewPlugin_0",
							"scmc-conm-formplugin", new Object[0]));
		}
		return "/binding/" + parentEntityType.getName() + '/' + parentDataEntity.getPkValue() + '/'
				+ getFileName(parentDataEntity) + "." + fileType;
	}

	/**
	 * Removes every occurrence of each sequence listed in
	 * AttachmentServiceHelper.SPECIAL_CHARACTERS; uploadInputStream applies it to the bill pk
	 * before the pk becomes a path segment.
	 */
	private static String replaceSpeChar(String str) {
		for (int i = 0; i < AttachmentServiceHelper.SPECIAL_CHARACTERS.length; i++) {
			if (str.contains(AttachmentServiceHelper.SPECIAL_CHARACTERS[i])) {
				str = str.replace(AttachmentServiceHelper.SPECIAL_CHARACTERS[i], "");
			}
		}
		return str;
	}

	/**
	 * Resolves the bill's template version to the template's attachment entry whose id equals the
	 * version pk. It then reads that entry's first attached file for its url and type, and returns
	 * a URL the control can open, or null after an error notification.
	 */
	private String getFullUrl(DynamicObject parentDataEntity) {
		DynamicObject templateversion = parentDataEntity.getDynamicObject("templateversion");
		String entity = parentDataEntity.getDynamicObjectType().getName();
		if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
			templateversion = parentDataEntity.getDynamicObject("xtemplateversion");
		}
		if (templateversion == null) {
			getView().showErrorNotification(ResManager.loadKDString("获取模板版本失败，请重试。", "ContractPreviewPlugin_13",
					"scmc-conm-formplugin", new Object[0]));
			return null;
		}
		String templateUrl = "";
		String templateType = "";
		if (templateversion != null) {
			// Loads only the attachment entry files of the one template whose entry id matches the
			// version.
			DynamicObject template = BusinessDataServiceHelper.loadSingle("conm_template",
					"attachmententry.attachmentfile",
					new QFilter[] { new QFilter("attachmententry.id", "=", templateversion.getPkValue()) });
			if (template != null) {
				DynamicObjectCollection entrys = template.getDynamicObjectCollection("attachmententry");
				for (DynamicObject entry : entrys) {
					if (entry.getPkValue().equals(templateversion.getPkValue())) {
						DynamicObjectCollection attachmentfile = entry.getDynamicObjectCollection("attachmentfile");
						// When an entry has several files, only the first one is used as the
						// template.
						if (attachmentfile != null && attachmentfile.size() >= 1) {
							DynamicObject file = attachmentfile.get(0);
							DynamicObject fbasedataid = file.getDynamicObject("fbasedataid");
							templateType = fbasedataid.getString("type");
							templateUrl = fbasedataid.getString("url");
						}
					}
				}
			}
		}
		if (StringUtils.isEmpty(templateUrl)) {
			getView().showErrorNotification(ResManager.loadKDString("合同模板文件信息缺失，请先维护合同模板。", "ContractPreviewPlugin_4",
					"scmc-conm-formplugin", new Object[0]));
			return null;
		}
		// An empty type leaves any earlier openFileType in place.
		if (StringUtils.isNotEmpty(templateType)) {
			getView().getPageCache().put("openFileType", templateType);
		}
		// URLs already under the domain context are returned unchanged; any other URL is encoded
		// and expanded like the stored paths.
		if (templateUrl.startsWith(UrlService.getDomainContextUrl())) {
			return templateUrl;
		}
		return UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(templateUrl, "utf-8"));
	}

	@Override
	public void itemClick (ItemClickEvent evt) {
		super.itemClick(evt);
		WebOffice wo = this.getControl(WEBOFFICEAP);

		// Item keys are lowercased, so toolbar keys match regardless of case.
		String key = evt.getItemKey().toLowerCase();
		switch (key) {
			case "btn_replace":
				// The reply arrives in onGetAllBookmarks with id replaceMark.
				wo.getAllBookmarks("replaceMark");
				break;
			case "bar_attachment": {
				DynamicObject parentEntity = getParentDataEntity();
				// Keeps only sign attachments whose real path contains /binding/, which is the
				// segment uploadInputStream puts into generated files.
				DynamicObjectCollection bos_attachment = FileHelper.getAttachmentFile(parentEntity,
						"signattachment");
				List<DynamicObject> list = getFileByPath(bos_attachment, "/binding/");
				int size = list.size();
                /* 无附件显示保存表单，由用户选择文件类型。*/
				if (size == 0) {
					showSaveForm();
                /* 多个附件提示用户无法自动覆盖。*/
				} else if (size > 1) {
					this.getView().showTipNotification(ResManager
							.loadKDString("\u8def\u5f84\u4e0b\u5b58\u5728\u591a\u4e2a\u6587\u4ef6\uff0c\u65e0\u6cd5\u81ea\u52a8\u8986\u76d6",	"", "", new Object[0]));
                /* 单个直接自动覆盖。*/
				} else if (size == 1) {
					coverSignAttachment(wo, list.get(0));
				}
				break;
			}
			case "bar_save": {
				// Saves in the type of the opened file, falling back to doc when none was
				// recorded.
				String fileType = this.getView().getPageCache().get("openFileType");
				if (StringUtils.isEmpty(fileType)) {
					fileType = "doc";
				}
				// The second argument travels back as the id of the uploaded item, and afterUpload
				// uses it to choose its branch.
				wo.save(getFileName(getParentDataEntity()) + "." + fileType, key);
				break;
			}
			case "bar_reload" :
				// The confirm carries callback id bar_reload, which confirmCallBack checks before
				// reloading.
				this.getView().showConfirm(ResManager.loadKDString("重新加载将按照模板重构数据，是否继续？", "ContractPreviewPlugin_1",
						"scmc-conm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
				break;
		}
	}

	private void coverSignAttachment(WebOffice webOffice, DynamicObject attachment) {
        /* 非空判断。*/
		if (attachment != null) {
			String fileName = attachment.getString("fattachmentname");
            /* 非空判断。*/
			if (StringUtils.isEmpty(fileName)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u83b7\u53d6\u6587\u4ef6\u540d\u79f0\u9519\u8bef", "", "", new Object[0]));
				return;
			}
            /* 文件名和文件类型放入缓存中。*/
			this.getView().getPageCache().put("fileName", fileName.substring(0, fileName.lastIndexOf('.')));
			this.getView().getPageCache().put("fileType", fileName.substring((fileName.lastIndexOf('.') + 1)));
            /* 附件fid放入缓存中。*/
			this.getView().getPageCache().put("fid", attachment.getString("id"));
            /* 保存文档。该过程最终走到了afterUpload方法中，并从缓存获取文件信息。*/
			webOffice.save(getFileName(getParentDataEntity()) + TemplateHelper.getDocFileSuffix(), "bar_attachment");
		}
	}

	/**
	 * Opens the conm_filesave form as a modal dialog, prefilled with the bill's file name. Its
	 * result comes back to closedCallBack under action id generateAttachment.
	 */
	private void showSaveForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("conm_filesave");
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.Modal);
		parameter.setOpenStyle(openStyle);
		parameter.setCustomParam("filename", getFileName(getParentDataEntity()));
		parameter.setCloseCallBack(new CloseCallBack(this, "generateAttachment"));
		this.getView().showForm(parameter);
	}

	public void confirmCallBack (MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only a Yes answer to the bar_reload confirm acts; any other confirm or answer does
		// nothing here.
		if (e.getResult() == MessageBoxResult.Yes && Objects.equals("bar_reload", e.getCallBackId().toLowerCase())) {
			WebOffice wo = this.getControl(WEBOFFICEAP);
			// The current document is closed first, so unsaved edits are dropped and the template
			// is rebuilt from scratch.
			wo.close();
			String fullUrl = getFullUrl(getParentDataEntity());
			// When getFullUrl returns null, the editor stays closed after its error notification.
			if (StringUtils.isNotEmpty(fullUrl)) {
				wo.open(fullUrl);

				/* 获取填充变量。*/
				wo.getAllBookmarks("replaceMark");
			}
		}
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The dialog returns a map holding type and filename.
		HashMap<String, String> returnData = (HashMap<String, String>) closedCallBackEvent.getReturnData();
		if (returnData != null) {
			// The page cache values are written for any action id whenever data is returned.
			String type = returnData.get("type");
			/* 将文件类型和文件名放入缓存中，afterUpload方法会从缓存中取得。*/
			this.getView().getPageCache().put("fileType", type);
			this.getView().getPageCache().put("fileName", returnData.get("filename"));
			/* 生成附件。*/
			if ("generateAttachment".equals(actionId)) {
				WebOffice wo = this.getControl(WEBOFFICEAP);
				/* 不为pdf格式时按所选类型保存，否则按打开的文件类型保存。*/
				if (!"pdf".equalsIgnoreCase(type)) {
					/* 保存文档，之后进入afterUpload方法。*/
					wo.save(getFileName(getParentDataEntity()) + "." + type, "bar_attachment");
				} else {
					// For pdf, the source is saved in its opened format because afterUpload
					// converts it with FileHelper.wordToPdf.
					String openFileType = this.getView().getPageCache().get("openFileType");
					if (StringUtils.isEmpty(openFileType)) {
						openFileType = "doc";
					}
					wo.save(getFileName(getParentDataEntity()) + "." + openFileType, "bar_attachment");
				}
			}
		}
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// Skips anything not from the WebOffice control, so only saves made by this form are
		// handled.
		UploadListener.super.afterUpload(evt);
		if (!WEBOFFICEAP.equals(evt.getCallbackKey())) {
			return;
		}
		// Shows an error notification and returns when the upload produced no URL.
		Object[] urls = evt.getUrls();
		if (null == urls || urls.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("附件生成失败，请稍后重试。", "ContractPreviewPlugin_2",
					"scmc-conm-formplugin", new Object[0]));
			return;
		}
		// Only the first uploaded item is read; its id is the save id given to save, either
		// bar_save or bar_attachment.
		Map<String, Object> data = (Map<String, Object>) urls[0];
		String opType = (String) data.get("id");
		String url = (String) data.get("url");
		String name = (String) data.get("name");
		// fid is only set when coverSignAttachment ran; without it a new sign attachment is
		// created.
		String fid = getPageCache().get("fid");
		DynamicObject bill = getParentDataEntity();
		// The uploaded document sits in the temp file cache under its url until it is removed
		// below.
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// bar_save replaces every existing temporary attachment with the newly saved document,
		// which getPathV3 then opens next time.
		if (Objects.equals("bar_save", opType)) {
            /* 删除旧附件。*/
			DynamicObjectCollection attachments = FileHelper.getAttachmentFile(bill, "tempattachment");
			String formId = bill.getDataEntityType().getName();
			Object pkValue = bill.getPkValue();
			// 删除历史无用的上传文件
			for (DynamicObject attachment : attachments) {
				AttachmentServiceHelper.remove(formId, pkValue, attachment.getString("fnumber"));
			}
            /* 保存附件。*/
			bindTempFileToBill(url, name, bill, "tempattachment");
			cache.remove(url);
			/* 保存成功。*/
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ContractPreviewPlugin_7",
					"scmc-conm-formplugin", new Object[0]));
		} else if (Objects.equals("bar_attachment", opType)) {
			// Both values were cached by coverSignAttachment or closedCallBack before the save was
			// started.
			String fileType = this.getView().getPageCache().get("fileType");
			String fileName = this.getView().getPageCache().get("fileName");
			// The temp file is read fully into memory first, because the cache entry is removed
			// below while its bytes are still needed for size and the non-pdf upload.
			try (InputStream tempInput = cache.getInputStream(url);
					ByteArrayOutputStream tempStream = readInputStream(tempInput)) {
				// Byte count of the uploaded document, later recorded as the attachment size.
				int size = tempStream.size();
                /* 删除旧附件。*/
				DynamicObjectCollection attachments = FileHelper.getAttachmentFile(bill, "tempattachment");
				String formId = bill.getDataEntityType().getName();
				Object billId = bill.getPkValue();
				// 删除历史无用的上传文件
				for (DynamicObject attachment : attachments) {
					AttachmentServiceHelper.remove(formId, billId, attachment.getString("fnumber"));
				}
                /* 保存附件。*/
				String middleUrl = bindTempFileToBill(url, name, bill, "tempattachment");
				cache.remove(url);
                /* 若为pdf格式附件，将已保存的临时文档转化为pdf格式文件。若为doc格式附件，直接保存临时文档即可。*/
				InputStream is = null;
				if ("pdf".equalsIgnoreCase(fileType)) {
					is = FileHelper.wordToPdf(middleUrl, name);
				} else {
					is = new ByteArrayInputStream(tempStream.toByteArray());
				}
                /* 空判断。*/
				if (is == null) {
					throw new KDBizException(ResManager.loadKDString("生成PDF文件失败。","ContractPreviewPlugin_17",
							"scmc-conm-formplugin", new Object[0]));
				}
				// For example fileName P001 and fileType pdf give P001.pdf.
				String finalFileName = fileName + "." + fileType;
                /* 上传最终文件。*/
				String persistUrl = uploadInputStream(bill, is, finalFileName);
				// Updating the attachment record, binding the file and syncing share one
				// transaction. Any exception marks it for rollback and shows a tip, and no success.
				TXHandle tx = TX.required("conm_generateAttachmentFile");
				boolean isReplace = false;
				String uid = null;
				try {
                    /* 通过fid查询附件实体，更新该实体即可。*/
					if (fid != null) {
						QFilter fidFilter = new QFilter("id", "=", Long.valueOf(fid));
						DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment",
								"fcreatetime,fcreatemen", new QFilter[] { fidFilter });
                        /* 更新附件实体，相当于重新上传附件。*/
						if (attachment != null) {
							uid = attachment.getString("fnumber");
							FileHelper.bindFile(uid, finalFileName, size, persistUrl, formId, billId, "signattachment");
							attachment.set("fcreatetime", new Date());
							attachment.set("fcreatemen", RequestContext.get().getCurrUserId());
							SaveServiceHelper.save(new DynamicObject[] { attachment });
							isReplace = true;
						}
					}

					// Runs when no fid was cached or the cached id no longer matches any
					// attachment; a fresh uid then creates a new sign attachment.
					if (!isReplace) {
						uid = AttachmentServiceHelper.generateUid();
						FileHelper.bindFile(uid, finalFileName, size, persistUrl, formId, billId, "signattachment");
					}

					// The name, url, size and uid of the final file are handed to syncAttach.
					Map<String, Object> map = new HashMap<>();
					map.put("name", finalFileName);
					map.put("url", persistUrl);
					map.put("size", size);
					if (StringUtils.isNotEmpty(uid)) {
						map.put("uid", uid);
					}
					syncAttach(map, "attach-add", bill);
				} catch (Exception ex) {
					tx.markRollback();
					String msg = ResManager.loadKDString("生成附件失败", "ContractPreviewPlugin_16",
							"scmc-conm-formplugin", new Object[0]);
					log.warn(msg, ex);
					this.getView().showTipNotification(msg);
					return;
				} finally {
					if (tx != null) {
						tx.close();
					}
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("生成附件成功", "ContractPreviewPlugin_8",
						"scmc-conm-formplugin", new Object[0]));
			} catch (IOException e) {
				String msg = ResManager.loadKDString("生成附件失败", "ContractPreviewPlugin_16",
						"scmc-conm-formplugin", new Object[0]);
				log.warn(msg, e);
				this.getView().showTipNotification(msg);
			}
		}
	}

	/**
	 * 上传合同快照
	 * 
	 * @param bill 合同
	 */
	private String uploadInputStream(DynamicObject bill, InputStream inputStream, String fileName) {
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		// A dash-free random UUID makes every upload path distinct, even for the same bill and
		// file name.
		String uuid = UUID.randomUUID().toString().replace("-", "");

		MainEntityType type = (MainEntityType) bill.getDataEntityType();
		String entityId = type.getName();
		String appId = type.getAppId();
		Object pkId = bill.getPkValue();

		// The path is built from tenant, account, app, entity, the cleaned pk and
		// uuid/binding/fileName; the /binding/ segment is what getFileByPath later matches.
		String fileUrl = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, entityId,
			replaceSpeChar(String.valueOf(pkId)), uuid + "/binding/" + fileName);
		FileItem fileItem = new FileItem(fileName, fileUrl, inputStream);
		// Asks the file service to create a new file when the path already exists.
		fileItem.setCreateNewFileWhenExists(true);
		FileService service = FileServiceFactory.getAttachmentFileService();
		return service.upload(fileItem);
	}

	/**
	 * Moves a temp-cache file into the file service under app conm and registers it as an
	 * attachment of the bill in the attachKey panel. It returns the stored url.
	 */
	private String bindTempFileToBill(String tempUrl, String docName, DynamicObject bill, String attachKey) {
		String formId = bill.getDataEntityType().getName();
		Object pkValue = bill.getPkValue();
		String middleUrl = AttachmentServiceHelper.saveTempToFileService(tempUrl, "conm", formId, pkValue, docName, false, true);
		List<Map<String, Object>> attachs = new ArrayList<>();
		Map<String, Object> fileInfo = new HashMap<>();
		fileInfo.put("name", docName);
		fileInfo.put("url", middleUrl);
		// When the size cannot be read from the real path, 2048 is recorded instead and the error
		// is only logged.
		try {
			String realPath = new FilePathService().getRealPath(middleUrl);
			fileInfo.put("size", AttachmentServiceHelper.getFileSizeByPath(realPath));
		} catch (Exception e) {
			fileInfo.put("size", 2048);
			log.info(e.getMessage());
		}
		attachs.add(fileInfo);
		AttachmentServiceHelper.upload(formId, pkValue, attachKey, attachs);
		return middleUrl;
	}

	/**
	 * 按单据状态和确认状态判断是否需要协同同步附件
	 */
	private boolean syncAttach(Map<String, Object> attach, String operate, DynamicObject bill) {
		String formId = bill.getDataEntityType().getName();
		// Bill types outside entitySet return true at once, without a query.
		if (!entitySet.contains(formId)) {
			return true;
		}
		String billStatus = bill.getString("billstatus");
		Boolean iscollaconsult = bill.getBoolean("iscollaconsult");
		QFilter qFilter = new QFilter("id", "=", bill.getPkValue());
		// The stored confirm status is used when the bill exists in the database; the in-memory
		// value is used for a bill not yet saved.
		DynamicObject storedBill = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(), "id,confirmstatus", new QFilter[] {qFilter});
		String confirmstatus = null;
		if (storedBill == null) {
			confirmstatus = bill.getString("confirmstatus");
		} else {
			confirmstatus = storedBill.getString("confirmstatus");
		}
		// Sync happens when status is C, when it is B with collaborative consult on, or when it is
		// A with the confirm status confirmed; any other case returns true without syncing.
		if ("C".equals(billStatus) || ("B".equals(billStatus) && Boolean.TRUE.equals(iscollaconsult))
				|| ("A".equals(billStatus) && BizConfirmStatusEnum.CONFIRM.getValue().equalsIgnoreCase(confirmstatus))) {
			if (entitySet.contains(formId)) {
				List<Map<String, Object>> data = new ArrayList<>();
				data.add(attach);
				if (data.size() > 0) {
					Map<String, Object> fileInfo = new HashMap<>();
					fileInfo.put("attachs", data);
					fileInfo.put("position", "signattachment");
					fileInfo.put("operate", operate);
					if (!fileInfo.isEmpty()) {
						CooperateResponse response = CooperateServiceExecutor.sync(Collections.singletonList(bill),
								formId, operate, fileInfo);
						// A null response counts as success.
						return response == null || response.isSuccess();
					}
				}
			}
		}
		return true;
	}

	/**
	 * 将输入流读入内存
	 */
	private ByteArrayOutputStream readInputStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Reads in 1024-byte chunks until read returns -1; the caller still owns and closes the
		// input stream.
		while ((len = inputStream.read(buffer)) > -1) {
			outputStream.write(buffer, 0, len);
		}
		outputStream.flush();
		return outputStream;
	}

	/**
	 * Keeps attachments whose real path contains bindPath; an empty bindPath matches nothing and
	 * yields an empty list.
	 */
	private List<DynamicObject> getFileByPath(DynamicObjectCollection bos_attachment, String bindPath) {
		List<DynamicObject> list = new ArrayList<>();
		FilePathService pathService = new FilePathService();
		for (DynamicObject attach : bos_attachment) {
			String ffileid = attach.getString("ffileid");
			String realPath = pathService.getRealPath(ffileid);
			if (StringUtils.isNotEmpty(bindPath) && StringUtils.isNotEmpty(realPath)
					&& realPath.contains(bindPath)) {
				list.add(attach);
			}
		}
		return list;
	}

	/**
	 * 获取调用方的单据
	 */
	private DynamicObject getParentDataEntity() {

		FormShowParameter param = this.getView().getFormShowParameter();
		String requestId = (String) param.getCustomParam("requestId");

		// The app cache maps the request id to the parent page id only until first use.
		String pageId = ConmAppCacheHelper.get(requestId, String.class);

		if (StringUtils.isNotEmpty(pageId)) {
			IPageCache pageCache = this.getView().getPageCache();
			// The first call moves the page id into the page cache and deletes the app-cache
			// entry, so every later call reads parentPageId instead.
			pageCache.put("parentPageId", pageId);
			ConmAppCacheHelper.remove(requestId);
		} else {
			IPageCache pageCache = this.getView().getPageCache();
			pageId = pageCache.get("parentPageId");
		}
		if (StringUtils.isNotEmpty(pageId)) {
			// A parent view that cannot be found falls through to loading the bill by entity id
			// and bill id.
			IFormView parentView = this.getView().getViewNoPlugin(pageId);
			if (parentView != null) {
				if (parentEntityType == null) {
					parentEntityType = parentView.getModel().getDataEntityType();
				}
				// The bill comes from the parent form's current model, so edits made on the parent
				// form are used.
				DynamicObject bill = parentView.getModel().getDataEntity(true);

				String entityTypeName = parentEntityType.getName();
				// Change contracts must carry xtemplate and xtemplateversion, and other bills must
				// carry template and templateversion; a missing one throws a business exception.
				if ("conm_xpurcontract".equals(entityTypeName) || "conm_xsalcontract".equals(entityTypeName)) {
					DynamicObject xtemplate = bill.getDynamicObject("xtemplate");
					DynamicObject xtemplateversion = bill.getDynamicObject("xtemplateversion");
					if (xtemplate == null) {
						throw new KDBizException(
								ResManager.loadKDString("变更单模板为空。", "ContractPreviewPlugin_14", "scmc-conm-formplugin", new Object[0]));
					}
					if (xtemplateversion == null) {
						throw new KDBizException(
								ResManager.loadKDString("变更单模板版本为空。", "ContractPreviewPlugin_15", "scmc-conm-formplugin", new Object[0]));
					}
				} else {
					DynamicObject template = bill.getDynamicObject("template");
					DynamicObject templateversion = bill.getDynamicObject("templateversion");
					if (template == null) {
						throw new KDBizException(
								ResManager.loadKDString("合同模板为空", "ContractPreviewPlugin_19", "scmc-conm-formplugin", new Object[0]));
					}
					if (templateversion == null) {
						throw new KDBizException(
								ResManager.loadKDString("模板版本为空", "ContractPreviewPlugin_20", "scmc-conm-formplugin", new Object[0]));
					}
				}
				return bill;
			}
		}

		String entityId = (String) param.getCustomParam("entityId");
		Object billId = param.getCustomParam("billId");
		// A missing entity id, or a bill id equal to the long value zero, is rejected.
		if (entityId == null || StringUtils.isEmpty(entityId) || Objects.equals(billId, 0l)) {
			throw new KDBizException(ResManager.loadKDString("获取参数信息失败，请稍后再试。", "ContractPreviewPlugin_10",
					"scmc-conm-formplugin", new Object[0]));
		}

		if (parentEntityType == null) {
			parentEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		}
		// This path loads the bill from the database and skips the template checks done for a
		// parent view.
		return BusinessDataServiceHelper.loadSingle(billId, entityId);
	}

	/**
	 * Uses billno, or changebillno for change contracts; a null number makes the StringBuilder
	 * produce the text "null".
	 */
	public String getFileName(DynamicObject parentDataEntity) {
		StringBuilder sb = new StringBuilder();
		String entity = parentDataEntity.getDynamicObjectType().getName();
		String billno = parentDataEntity.getString("billno");
		if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
			billno = parentDataEntity.getString("changebillno");
		}
		sb.append(billno);
		return sb.toString();
	}

	/**
	 * Fills every bookmark whose name starts with variable. For each one it tries, in order:
	 * extension plugins, the template's variable settings, the material table for billentry, and
	 * finally the header field named after the first underscore.
	 */
	private void replaceMark(List<String> bookmarks) {
		if (null == bookmarks || bookmarks.isEmpty()) {
			return;
		}
		DynamicObject parentEntity = getParentDataEntity();
		Map<String, Map<String, String>> varMapping = getVarMapping(parentEntity);

		// Loads extension plugins registered at the SCMC_CONM_CONTRACT_WEBOFFICE extension point.
		PluginProxy<IWebOfficePlugin> pluginProxy = PluginProxy.create((Object) null, IWebOfficePlugin.class,
				"SCMC_CONM_CONTRACT_WEBOFFICE", (String) null);

		// 复制当前单据数据
		DynamicObject bill = (DynamicObject) new CloneUtils(false, false).clone(parentEntity.getDataEntityType(),
				parentEntity);

		List<WebOfficeMark> marks = new ArrayList(16);
		for (String mark : bookmarks) {
			if (StringUtils.isEmpty(mark) || !mark.startsWith("variable")) {
				continue;
			}
			// For example variable_billno gives field key billno; a name ending in its first
			// underscore yields an empty key and is skipped.
			String billFieldKey = mark.substring(mark.indexOf('_') + 1);
			if (StringUtils.isEmpty(billFieldKey)) {
				continue;
			}
			// 扩展插件
			List<Object> values = pluginProxy.callReplace(p -> p.replaceMark(bill, mark));
			if (values != null && values.size() > 0) {
				Object data = values.get(values.size() - 1);
				// 返回空值时按标准逻辑处理
				if (data instanceof String[][]) {
					WebOffice wo = this.getControl(WEBOFFICEAP);
					wo.addTable(mark, (String[][]) data);
					continue;
				} else if (data instanceof String) {
					marks.add(new WebOfficeMark(mark, data.toString()));
					continue;
				} else if (data != null) {
					// Any other result type aborts the whole fill, so text marks collected so far
					// are never applied.
					this.getView().showErrorNotification(ResManager.loadKDString(
							"WebOffice扩展插件replaceMark方法的返回值类型必须为String[][]或者String。", "ContractPreviewPlugin_18",
							"scmc-conm-formplugin", new Object[0]));
					return;
				}
			}
			// varMapping is keyed by varnum, which matches the full bookmark name.
			Map<String, String> varInfo = varMapping.get(mark);
			if (varInfo != null) {
				// 简单字段
				if ("A".equals(varInfo.get("vartype"))) {
					String fieldKey = varInfo.get("srcfield");
					Object value4Head = DynamicObjectHelper.getValue4Head(bill, fieldKey, true);
					// A null head value leaves the bookmark untouched, while an empty string is
					// written as four spaces so the bookmark keeps visible width.
					if (value4Head != null) {
						String head = (String) value4Head;
						if (StringUtils.isEmpty(head)) {
							head = "    ";
						}
						marks.add(new WebOfficeMark(mark, head));
					}
				}
				// 表格
				if ("B".equals(varInfo.get("vartype"))) {
					String entryVar = varInfo.get("varnum");
					// The entry key is the text after the first underscore of varnum, for example
					// variable_billentry gives billentry; srcfield is a JSON list of field keys.
					String entryKey = entryVar.substring(entryVar.indexOf('_') + 1);
					String srcField = varInfo.get("srcfield");
					String settings = varInfo.get("settings");
					List<String> entryFields = JSON.parseObject(srcField, List.class);
					if (StringUtils.isNotEmpty(settings)) {
						// settings is a JSON list whose entries supply the header text for each
						// column.
						List<Map<String, String>> entryFieldInfos = JSON.parseObject(settings, List.class);
						if (entryFields != null && entryFields.size() > 0) {

							List<Object[]> value4Entry = DynamicObjectHelper.getValue4Entry(bill, entryKey, entryFields,
									true);
							// 构造表格
							String[][] data = new String[value4Entry == null ? 1 : value4Entry.size() + 1][entryFields
									.size()];
							for (int i = 0; i < entryFieldInfos.size(); i++) {
								data[0][i] = entryFieldInfos.get(i).get("text");
							}
							// The table is only added when entry values were returned.
							if (value4Entry != null) {
								for (int i = 0; i < value4Entry.size(); i++) {
									data[i + 1] = (String[]) value4Entry.get(i);
								}
								WebOffice wo = this.getControl(WEBOFFICEAP);
								wo.addTable(mark, data);
							}
						}
					} else {
						if (entryFields != null && entryFields.size() > 0) {
							// Without settings, column headers come from entity metadata through
							// getEntryTable.
							String[][] value4Entry = getEntryTable(parentEntity, entryKey, entryFields);
							if (value4Entry != null && value4Entry.length > 0) {
								WebOffice wo = this.getControl(WEBOFFICEAP);
								wo.addTable(mark, value4Entry);
							}
						}
					}
				}
				// Bookmarks found in the mapping never reach the fallbacks below.
				continue;
			}
			// 物料清单
			if (Objects.equals("billentry", billFieldKey)) {
				// An unmapped billentry bookmark gets the fixed material columns from
				// getMatEntryVar.
				String[][] value4Entry = getEntryTable(parentEntity, "billentry", getMatEntryVar());
				if (value4Entry != null && value4Entry.length > 0) {
					WebOffice wo = this.getControl(WEBOFFICEAP);
					wo.addTable(mark, value4Entry);
				}
			} else {
				String head = (String) DynamicObjectHelper.getValue4Head(parentEntity, billFieldKey, true);
				if (StringUtils.isEmpty(head)) {
					head = "    ";
				}
				marks.add(new WebOfficeMark(mark, head));
			}
		}
		// All text marks go out in one modifyMarks call, while tables were added one by one as
		// they were built.
		if (!marks.isEmpty()) {
			WebOffice wo = this.getControl(WEBOFFICEAP);
			wo.modifyMarks(marks);
		}
	}

	/**
	 * Returns null when any input is missing or the metadata gives no header; otherwise row 0
	 * holds the headers and rows 1 to n the entry values. For example 2 rows and 7 fields give a 3
	 * by 7 table.
	 */
	private String[][] getEntryTable(DynamicObject bill, String entryKey, List<String> entryFields) {
		if (bill == null || StringUtils.isEmpty(entryKey) || entryFields == null || entryFields.size() == 0) {
			return null;
		}
		List<Object[]> value4Entry = DynamicObjectHelper.getValue4Entry(bill, entryKey, entryFields, true);
		String[] entryTableHead = MetaDataHelper.getEntryTableHead((BillEntityType) bill.getDynamicObjectType(),
				entryFields);
		if (entryTableHead == null) {
			return null;
		}
		String[][] data = new String[value4Entry == null ? 1 : value4Entry.size() + 1][entryFields.size()];
		data[0] = entryTableHead;
		if (value4Entry != null) {
			for (int i = 0; i < value4Entry.size(); i++) {
				data[i + 1] = (String[]) value4Entry.get(i);
			}
		}
		return data;
	}

	/**
	 * 通过合同模板获取变量配置数据
	 */
	private Map<String, Map<String, String>> getVarMapping(DynamicObject parentEntity) {
		DynamicObject template = null;
		DynamicObject version = null;
		String entity = parentEntity.getDataEntityType().getName();
		if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
			// Change contracts read xtemplate and xtemplateversion; both references must be set or
			// getPkValue fails.
			template = BusinessDataServiceHelper.loadSingle(parentEntity.getDynamicObject("xtemplate").getPkValue(),
					"conm_template");
			version = parentEntity.getDynamicObject("xtemplateversion");
		} else {
			// 获取合同模板
			template = BusinessDataServiceHelper.loadSingle(parentEntity.getDynamicObject("template").getPkValue(),
					"conm_template");
			// 获取对应的版本
			version = parentEntity.getDynamicObject("templateversion");
		}
		DynamicObjectCollection attachmentEntry = template.getDynamicObjectCollection("attachmententry");
		Map<String, Map<String, String>> varMapping = new HashMap<>();
		for (DynamicObject entry : attachmentEntry) {
			Object pkValue = entry.getPkValue();
			// Only the attachment entry whose pk equals the chosen version contributes variables.
			if (pkValue.equals(version.getPkValue())) {
				DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
				for (DynamicObject sub : subentryentity) {
					Map<String, String> var = new HashMap<>();
					var.put("srcfield", sub.getString("srcfield"));
					var.put("vartype", sub.getString("vartype"));
					var.put("varnum", sub.getString("varnum"));
					var.put("settings", sub.getString("settings_tag"));
					// Keyed by varnum, so a duplicate varnum keeps the last row's settings.
					varMapping.put(sub.getString("varnum"), var);
				}
			}
		}
		return varMapping;
	}

	/**
	 * Fixed material table columns in display order: sequence, material master number, name,
	 * quantity, unit, price with tax and amount with tax.
	 */
	public List<String> getMatEntryVar() {
		List<String> vars = new ArrayList<>();
		vars.add("seq");
		vars.add("material.masterid.number");
		vars.add("materialname");
		vars.add("qty");
		vars.add("unit");
		vars.add("priceandtax");
		vars.add("amountandtax");
		return vars;
	}

	/**
	 * WebOfficeDataListener needs these callbacks; only onGetAllBookmarks acts, and the rest
	 * ignore their events.
	 */
	public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {
	}

	public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {
	}

	public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {
	}

	/**
	 * Only replies with id replaceMark are handled; that id is used by afterCreateNewData, the
	 * replace button and reload.
	 */
	public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
		if (Objects.equals("replaceMark", e.getId())) {
			replaceMark(e.getBookmarks());
		}
	}

	public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {
	}

	public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {
	}

	public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {
	}

}
