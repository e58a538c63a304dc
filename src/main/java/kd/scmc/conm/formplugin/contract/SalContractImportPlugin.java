/*
 * Checks and completes sales contract rows as they are imported or created through the API.
 * initImportData runs first on the batch and records the bill creation type in the page cache and
 * the permitted organization ids in tempCache. beforeImportData then works on one source row's
 * map: it resolves the organization and, unless BillImportHelper.isImport accepts the cached type,
 * validates the customer fields and the business-group rules, cancelling the row with a message
 * when a check fails. afterImportData fills entry product lines and clears configured codes in the
 * same non-import case, and passes the bill to SalContractBillHelper when the type counts as API.
 * format4ImportAndApi turns each raw field value into a map whose importprop key names the field
 * used to look it up.
 */
package kd.scmc.conm.formplugin.contract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.SalContractBillHelper;
import kd.scmc.conm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.conm.formplugin.tpl.BillTplImportPlugin;
import kd.scmc.conm.utils.CommonUtils;

@SuppressWarnings("unchecked")
public class SalContractImportPlugin extends BillTplImportPlugin {
	/**
	 * Per-instance map shared by the methods below: it holds the permitted organization list under
	 * "hasPermissionOrg" and customer organization filters under "<org pk>_customerOrgFilter", and
	 * getBaseDataFromCache reads it by "<property>_<value>" keys.
	 */
	private Map<String,Object> tempCache = new HashMap<>();
	@Override
    public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList=e.getSourceDataList();
        // An empty batch leaves both the page cache and tempCache untouched.
        if (sourceDataList.isEmpty()) {
            return;
        }
        IPageCache pageCache=this.getPageCache();
        // Must run before beforeImportData and afterImportData, which read "billcretype" back from
        // the page cache to choose their branches.
        billCreTypeFlag(pageCache, sourceDataList);
        IDataModel model = (IDataModel)e.getSource();
        List<Long> hasPermissionOrg = (List)tempCache.get("hasPermissionOrg");
        // The list is fetched once per plugin instance; a null result from getHasPermissionOrg is
        // stored as null, so the next batch queries again.
        if (hasPermissionOrg == null) {
            String dataEntityName = model.getDataEntityType().getName();
            hasPermissionOrg = getHasPermissionOrg(dataEntityName, "03");
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }

	}
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		 // 获取当前导入数据的组织
		DynamicObject org = getBaseDataFromCache(e.getSourceData(), "org", "bos_org", "id,number", null);
		String billcretype = getPageCache().get("billcretype");
		// Both checks are skipped whenever BillImportHelper.isImport accepts the cached type; when
		// they run, verifyGroupIsolate runs even if verifyCustomer has already cancelled the row.
		if (!BillImportHelper.isImport(billcretype)) {
			// 客户
		    verifyCustomer(e, org);
		    // 业务组数据隔离
		    verifyGroupIsolate(e,org);
		}
	}
	@Override
    public void afterImportData(ImportDataEventArgs e) {
		// Base-class handling runs before the entries are adjusted.
		super.afterImportData(e);
		String billcretype = getPageCache().get("billcretype");
		if (!BillImportHelper.isImport(billcretype)) {
			IDataModel model = this.getModel();
	        DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("billentry");
	        //处理产品系列
	        for (DynamicObject billentry : billentrys) {
	        	DynamicObject material = billentry.getDynamicObject("material");
	        	if(material != null){
	        		if(material.getDynamicObject("masterid") !=null) {
		        		// An imported product line is kept; only a blank one is filled from the
		        		// material master.
		        		if(billentry.getDynamicObject("productline") ==null) {
		        			DynamicObject productLine = material.getDynamicObject("masterid").getDynamicObject("productline");
		        			billentry.set("productline", productLine);
		        		}
		        		// The configured code is cleared unless the material master's
		        		// configproperties equals the CONFIG enum value, so it survives only on
		        		// configurable materials.
		        		if(!MaterialConfigPropertiesEnum.CONFIG.getValue().equals(material.getDynamicObject("masterid").getString("configproperties"))) {
		        			billentry.set("configuredcode",null);
		        		}
	        		}
	        	}
	        }
		}
		// Checked separately from the isImport branch above, so whether both steps run for one
		// bill depends on how BillImportHelper classifies the type.
		if (BillImportHelper.isAPI(billcretype)) {
			//获取数据包
			DynamicObject bill = this.getModel().getDataEntity(true);
			// The whole bill is passed as a one-element list.
			SalContractBillHelper.completeBillInfo(Collections.singletonList(bill));
		}
    }

	/**
	*
	* 方法说明：导入标志
	*/
    private static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
    	
        // Rows are scanned in order and each row whose billcretype is "1" or "2" overwrites the
        // cached flag, so the last such row wins: rows "1", "3", "2" leave "2". If no row matches,
        // any earlier value in the page cache stays in place.
        for (Map<String, Object> sourceData : sourceDataList) {
        	if ("1".equals(sourceData.get("billcretype"))) {
        		pageCache.put("billcretype", "1");
        	}
            else if ("2".equals(sourceData.get("billcretype"))) {
            	pageCache.put("billcretype", "2");
            }
        }
    }
    
    /**
     * 
    * 方法说明：获取组织视图
    */
    private static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        // Returns null rather than an empty list when CommonUtils.isNull reports the helper result
        // as null.
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        } else {
            List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
            for (Map<String, String> tempOrg : hasPermissionOrgs) {
                // Each id string is parsed with Long.valueOf, so a non-numeric id throws
                // NumberFormatException.
                orgs.add(Long.valueOf(tempOrg.get("id")));
            }
            return orgs;
        }
    }
    
    /**
     * 
    * 方法说明：业务组数据隔离
    */
    private void verifyGroupIsolate(BeforeImportDataEventArgs e, DynamicObject org) {
    	 Map<?, ?> operatorGroupMap = this.format4ImportAndApi(e.getSourceData().get("operatorgroup"));
    	 Map<?, ?> operatorMap = this.format4ImportAndApi(e.getSourceData().get("operator"));
    	 // Without an organization no isolation check is made.
    	 if(org !=null) {
	    	 //业务组是否启用
	    	 Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId("conm_purcontract", (Long)org.getPkValue(), "foperatorgroupisolate");
	    	 // The switch comes from the conm_purcontract app parameters for this organization;
	    	 // any value other than Boolean true leaves the row unchecked.
	    	 if(operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {
	    		 // The salesperson is checked before the sales group, so a row missing both gets
	    		 // only the salesperson message; setFireAfterImportData(false) keeps
	    		 // afterImportData from running for the cancelled row.
	    		 if(operatorMap == null) {
	    			 e.setCancel(true);
	    			 e.addCancelMessage(0, 0, ResManager.loadKDString("当前销售组织已启用业务组数据隔离，请填写销售员。", "SalContractImportPlugin_4", "scmc-conm-formplugin", new Object[0]));
	    			 e.setFireAfterImportData(false);
	    			 return;
	    		 }
	    		 if(operatorGroupMap == null) {
	    			 e.setCancel(true);
	    			 e.addCancelMessage(0, 0, ResManager.loadKDString("当前销售组织已启用业务组数据隔离,请填写销售组。", "SalContractImportPlugin_5", "scmc-conm-formplugin", new Object[0]));
	    			 e.setFireAfterImportData(false);
	    			 return;
	    		 }
	    	 }
    	 }
    }

    /**
     * 
    * 方法说明：校验客户
    */
	private void verifyCustomer(BeforeImportDataEventArgs e, DynamicObject org) {
	    // No organization means none of the customer checks or defaults below apply.
	    if (org == null) {
	        return;
	    }
	    // 客户有效且包含当前导入组织
	    QFilter customerOrgFilter = (QFilter)this.tempCache.get(org.getPkValue() + "_customerOrgFilter");
	    if (customerOrgFilter == null) {
	        customerOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", (Long)org.getPkValue());
	        this.tempCache.put(org.getPkValue() + "_customerOrgFilter", customerOrgFilter);
	    }
	    Map<?, ?> customerMap = this.format4ImportAndApi(e.getSourceData().get("customer"));
	    // When the row has no ordering customer, the receiving, settlement and paying customers
	    // are neither checked nor defaulted.
	    if (customerMap != null) {
	        // Matches the customer on the row's import property and restricts it to customers
	        // available to the organization; the extra selected fields supply the defaults applied
	        // further down.
	        DynamicObject customer = this.getBaseDataFromCache(e.getSourceData(), "customer", "bd_customer", "id,bizfunction,delivercustomerid,paymentcustomerid,invoicecustomerid", new QFilter[]{
	                new QFilter((String)customerMap.get("importprop"), "=", customerMap.get(customerMap.get("importprop"))), customerOrgFilter
	        });
	        if (customer == null) {
	            // 为空
	            e.setCancel(true);
	            // setCancelMessage is used here, while the later failures call addCancelMessage.
	            e.setCancelMessage(String.format(ResManager.loadKDString("订货客户编码“%1$s”未分配给销售组织。", "SalContractImportPlugin_1", "scmc-conm-formplugin", new Object[0]), customerMap.get(customerMap.get("importprop"))));
	            // 导入失败，不执行afterImportData
	            e.setFireAfterImportData(false);
	            return;
	        } else {
	            // 校验客户是否有销售职能，如果有则可以直接导入
	            String customerBizFunction = customer.getString("bizfunction");
	            // bizfunction is tested by substring: "1" must appear for the ordering customer,
	            // as "4", "2" and "3" must for the receiving, settlement and paying customers
	            // below. A value containing "1" and "4" but neither "2" nor "3" passes the
	            // ordering and receiving checks and fails the settlement and paying checks when
	            // those customers are given.
	            if (StringUtils.isEmpty(customerBizFunction)
	                    || !customerBizFunction.contains("1")) {
	                e.setCancel(true);
	                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货客户“%s”没有销售职能，不允许导入。", "SalContractImportPlugin_12", "scmc-conm-formplugin", new Object[0]), customerMap.get(customerMap.get("importprop"))));
	                // 导入失败，不执行afterImportData
	                e.setFireAfterImportData(false);
	                return;
	            }
	            else {
	            	//处理收货客户：已填写则校验，未填写则取订货客户的收货客户
		            Map<?, ?> recCustomerMap = this.format4ImportAndApi(e.getSourceData().get("reccustomer"));
		            // This lookup matches the receiving customer by its import property alone,
		            // without the organization filter; if it finds nothing the linkman step is
		            // skipped and the organization check further down reports the customer.
		            if(recCustomerMap !=null) {
		            	//判断收货客户
			            DynamicObject recCustomer = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", new QFilter[]{
				                new QFilter((String)recCustomerMap.get("importprop"), "=", recCustomerMap.get(recCustomerMap.get("importprop")))
				            });
			            if(recCustomer != null) {
			            	//处理收货联系人
				            Map<?, ?> linkmanMap = this.format4ImportAndApi(e.getSourceData().get("reclinkman"));
				            if(linkmanMap != null) {
				            	// The linkman's import value is compared with the phone field,
				            	// whichever of id, number or name it came from, and the search is
				            	// limited to contacts of the receiving customer.
				            	Map<Object, DynamicObject> recLinkMans = BusinessDataServiceHelper.loadFromCache("bd_customerlinkman"
				            			, "customerid,id,contactperson,phone", 
		                                new QFilter[]{
		                                   //设置客户
		                                   new QFilter("customerid", "=", recCustomer.getPkValue())
		                                   //设置电话
		                                   , new QFilter("phone", "=", linkmanMap.get(linkmanMap.get("importprop")))}
		                                   );
				            	// Zero matches and more than one match both cancel the row, each
				            	// with its own message; only a single match is accepted.
				            	if (recLinkMans == null || recLinkMans.size() == 0) {
			                        // 客户下不存在该联系人电话
			                        e.setCancel(true);
			                        e.addCancelMessage(0, 0,String.format(ResManager.loadKDString("客户“%1$s”的联系人电话“%2$s”不存在。", "SalContractImportPlugin_2", "scmc-conm-formplugin", new Object[0]), recCustomerMap.get(recCustomerMap.get("importprop")),linkmanMap.get(linkmanMap.get("importprop"))));
				                    // 导入失败，不执行afterImportData
			                        e.setFireAfterImportData(false);
			                        return;
			                    }else if(recLinkMans != null && recLinkMans.size() !=1) {
			                    	 // 客户下该联系人电话存在多个
			                        e.setCancel(true);
			                        e.addCancelMessage(0, 0,String.format(ResManager.loadKDString("客户“%1$s”的联系人电话“%2$s”已存在。", "SalContractImportPlugin_3", "scmc-conm-formplugin", new Object[0]), recCustomerMap.get(recCustomerMap.get("importprop")),linkmanMap.get(linkmanMap.get("importprop"))));
				                    // 导入失败，不执行afterImportData
			                        e.setFireAfterImportData(false);
			                        return;
			                    }
			                    else {
			                    	 Map<String, Object> newLinkman = new HashMap<>();
			                         // The raw linkman value is replaced by a map holding only the
			                         // matched contact's id, so the row now refers to that contact
			                         // by id.
			                         newLinkman.put("id", recLinkMans.values().stream().findFirst().get().getPkValue());
			                         e.getSourceData().put("reclinkman", newLinkman);
			                    }
				            }
			            }
		            }  
// Read again from the source data; the linkman step only rewrote reclinkman, so this is the same
// receiving-customer value.
Map<?, ?> recCustomersMap = this.format4ImportAndApi(e.getSourceData().get("reccustomer"));
	            if(recCustomersMap != null) {
		            // Unlike the lookup above, this one applies the organization filter and loads
		            // bizfunction for the receiving-function check.
		            DynamicObject recCustomer = this.getBaseDataFromCache(e.getSourceData(), "reccustomer", "bd_customer", "id,bizfunction", new QFilter[]{
		                new QFilter((String)recCustomersMap.get("importprop"), "=", recCustomersMap.get(recCustomersMap.get("importprop"))), customerOrgFilter
		            });
		            if (recCustomer == null) {
		                e.setCancel(true);
		                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收货客户编码“%1$s”未分配给销售组织“%2$s”。", "SalContractImportPlugin_6", "scmc-conm-formplugin", new Object[0]), recCustomersMap.get(recCustomersMap.get("importprop")), org.get("number")));
		                // 导入失败，不执行afterImportData
		                e.setFireAfterImportData(false);
		                return;
		            }else {
			            String bizFunction = recCustomer.getString("bizfunction");
			            if (StringUtils.isEmpty(bizFunction)
			                    || !bizFunction.contains("4")) {
			                e.setCancel(true);
			                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("收货客户“%s”没有收货职能，不允许导入。", "SalContractImportPlugin_7", "scmc-conm-formplugin", new Object[0]), recCustomersMap.get(recCustomersMap.get("importprop"))));
			                // 导入失败，不执行afterImportData
			                e.setFireAfterImportData(false);
			                return;
			            }	
		            }
		        }else {
		        	// With no receiving customer given, the ordering customer's delivercustomerid
		        	// becomes the row's reccustomer as {"id": pk}; when it is null the row stays
		        	// without one. The default does not go through the organization or function
		        	// checks.
		        	DynamicObject recCustomer = customer.getDynamicObject("delivercustomerid");
		    		Map<String, Object> newRecCustomer = new HashMap<>();
		    		if(recCustomer != null) {
		    			newRecCustomer.put("id", recCustomer.getPkValue());
		    			e.getSourceData().put("reccustomer", newRecCustomer);
		    		}
		        }
	            // The settlement customer follows the same pattern: a given value must pass the
	            // organization filter and contain "2" in bizfunction, otherwise the ordering
	            // customer's invoicecustomerid is filled in.
	            Map<?, ?> settleCustomerMap = this.format4ImportAndApi(e.getSourceData().get("settlecustomer"));
	            if(settleCustomerMap != null) {
		            DynamicObject settleCustomer = this.getBaseDataFromCache(e.getSourceData(), "settlecustomer", "bd_customer", "id,bizfunction", new QFilter[]{
		                new QFilter((String)settleCustomerMap.get("importprop"), "=", settleCustomerMap.get(settleCustomerMap.get("importprop"))), customerOrgFilter
		            });
		            if (settleCustomer == null) {
		                e.setCancel(true);
		                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算客户编码“%1$s”未分配给销售组织“%2$s”。", "SalContractImportPlugin_8", "scmc-conm-formplugin", new Object[0]), settleCustomerMap.get(settleCustomerMap.get("importprop")), org.get("number")));
		                // 导入失败，不执行afterImportData
		                e.setFireAfterImportData(false);
		                return;
		            }else {
			            String bizFunction = settleCustomer.getString("bizfunction");
			            if (StringUtils.isEmpty(bizFunction)
			                    || !bizFunction.contains("2")) {
			                e.setCancel(true);
			                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("结算客户“%s”没有结算职能，不允许导入。", "SalContractImportPlugin_9", "scmc-conm-formplugin", new Object[0]), settleCustomerMap.get(settleCustomerMap.get("importprop"))));
			                // 导入失败，不执行afterImportData
			                e.setFireAfterImportData(false);
			                return;
			            }	
		            }
	            }else {
	            	DynamicObject settleCustomer = customer.getDynamicObject("invoicecustomerid");
		    		Map<String, Object> newSettleCustomer = new HashMap<>();
		    		if(settleCustomer != null) {
		    			newSettleCustomer.put("id", settleCustomer.getPkValue());
		    			e.getSourceData().put("settlecustomer", newSettleCustomer);
		    		}
	            }
	            // The paying customer does the same with function "3" and paymentcustomerid as the
	            // default.
	            Map<?, ?> payingCustomerMap = this.format4ImportAndApi(e.getSourceData().get("payingcustomer"));
	            if(payingCustomerMap != null) {
		            DynamicObject payingCustomer = this.getBaseDataFromCache(e.getSourceData(), "payingcustomer", "bd_customer", "id,bizfunction", new QFilter[]{
		                new QFilter((String)payingCustomerMap.get("importprop"), "=", payingCustomerMap.get(payingCustomerMap.get("importprop"))), customerOrgFilter
		            });
		            if (payingCustomer == null) {
		                e.setCancel(true);
		                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("付款客户编码“%1$s”未分配给销售组织“%2$s”。", "SalContractImportPlugin_10", "scmc-conm-formplugin", new Object[0]), payingCustomerMap.get(payingCustomerMap.get("importprop")), org.get("number")));
		                // 导入失败，不执行afterImportData
		                e.setFireAfterImportData(false);
		                return;
		            }else {
			            String bizFunction = payingCustomer.getString("bizfunction");
			            if (StringUtils.isEmpty(bizFunction)
			                    || !bizFunction.contains("3")) {
			                e.setCancel(true);
			                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("付款客户“%s”没有付款职能。不允许导入。", "SalContractImportPlugin_11", "scmc-conm-formplugin", new Object[0]), payingCustomerMap.get(payingCustomerMap.get("importprop"))));
			                // 导入失败，不执行afterImportData
			                e.setFireAfterImportData(false);
			                return;   
		            	}
	            	}
	            }else {
	            	DynamicObject payingCustomer = customer.getDynamicObject("paymentcustomerid");
		    		Map<String, Object> newPayingCustomer = new HashMap<>();
		    		if(payingCustomer != null) {
		    			newPayingCustomer.put("id", payingCustomer.getPkValue());
		    			e.getSourceData().put("payingcustomer", newPayingCustomer);
		    		}
	            }
	        }
	    }
	    }
	}
	
	@Override
	public Map<Object, Object> format4ImportAndApi(Object sourceData) {
		// A JSONObject is deserialized into a new map; this branch adds no importprop key, so the
		// caller gets one only if the JSON carried it.
		if (sourceData instanceof JSONObject) {
            return SerializationUtils.fromJsonString(sourceData.toString(), Map.class);
        } else if (sourceData instanceof Map) {
            // A plain map is changed in place: importprop is set to the first of id, number and
            // name with a non-null value, so {"number": "C001"} gains importprop "number" and
            // callers read "C001" through map.get(map.get("importprop")). The key stays in the
            // row's source data, and a map with none of the three gets no importprop.
            Map<String, String> propMap = (Map)sourceData;
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                propMap.put("importprop", "name");
            }
            return (Map<Object, Object>) sourceData;
        } else if (sourceData instanceof JSONArray) {
            // Array inputs are wrapped, not resolved: the elements are copied into a list stored
            // under "sourceData", and no importprop is set.
            List list = new ArrayList(((JSONArray)sourceData).size());
            Map<Object, Object> propMap = new HashMap(((JSONArray)sourceData).size());
            JSONArray sourceArray = (JSONArray)sourceData;

            for(int i = 0; i < sourceArray.size(); ++i) {
                list.add(sourceArray.toArray()[i]);
            }

            propMap.put("sourceData", list);
            return propMap;
        } else if (sourceData instanceof ArrayList) {
            Map<Object, Object> propMap = new HashMap(((ArrayList)sourceData).size());
            propMap.put("sourceData", sourceData);
            return propMap;
        } else {
            // Null and any other type give null, which callers treat as the field being absent.
            return null;
        }
	}
	
	private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters) {
        if (sourceData == null) {
            return null;
        } else {
            Map<?, ?> propMap = this.format4ImportAndApi(sourceData.get(propName));
            String importProp = null;
            if (propMap != null) {
                importProp = (String)propMap.get("importprop");
                DynamicObject value = (DynamicObject)this.tempCache.get(propName + "_" + propMap.get(importProp));
                // A value given by "id" is queried like any other. The cache key joins the
                // property and the value, e.g. "customer" and "C001" give "customer_C001".
                if (value == null) {
                    // Callers that pass no select get only the id field, and those that pass no
                    // filters get one equality filter on the import property; callers passing
                    // their own filters must include that equality themselves, as verifyCustomer
                    // does.
                    if (select == null) {
                        select = "id";
                    }
                    if (qFilters == null) {
                        qFilters = new QFilter[]{new QFilter(importProp, "=", propMap.get(importProp))};
                    }
                    value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
                }
                return value;
            } else {
                return null;
            }
        }
    }
}
