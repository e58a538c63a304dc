/*
 * Shows the leaf variables passed in by the caller as editable rows, then on OK sends back the
 * edited list together with the entry entity details the caller supplied. Each incoming map's "id"
 * becomes the variable number, and its "text" becomes both the name and the initial display name.
 * OK returns "id" and "text" pairs built from the variable number and the edited display name,
 * then closes the form.
 */
package kd.scmc.conm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 配置表格表格体变量类
 *
 */
public class TableVariableSettingPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button's click is routed to click below.
        Button btnok = this.getControl("btnok");
        btnok.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The variable list arrives as the "leafData" custom parameter. If it is null, the entry
        // stays empty.
        List<Map<String,String>> varList = (List<Map<String, String>>) showParameter.getCustomParam("leafData");
        if (varList != null) {
            IDataModel model = this.getModel();
            for (Map<String, String> varInfo : varList) {
                String id = varInfo.get("id");
                String text = varInfo.get("text");
                // One row is appended for each variable, in list order.
                int index = model.createNewEntryRow("entryentity");
                model.setValue("varname", text, index);
                model.setValue("varnumber", id, index);
                model.setValue("displayname", text, index);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            String key = button.getKey();
            if ("btnok".equals(key)) {
                // The list is rebuilt from the entry rows, so changes to display names are
                // returned under "text" while "id" keeps the variable number.
                List<Map<String, String>> varList = new ArrayList<>();
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject row : entryentity) {
                    String varnumber = row.getString("varnumber");
                    String displayname = row.getString("displayname");
                    Map<String, String> varInfo = new HashMap<>();
                    varInfo.put("id", varnumber);
                    varInfo.put("text", displayname);
                    varList.add(varInfo);
                }
                Map<String, Object> data = new HashMap<>();
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                // The entry entity name, number and entity id are passed back unchanged from the
                // parameters the form was opened with.
                data.put("entryEntityName", showParameter.getCustomParam("entryEntityName"));
                data.put("entryEntityNumber", showParameter.getCustomParam("entryEntityNumber"));
                data.put("entityId", showParameter.getCustomParam("entityId"));
                data.put("table", varList);
                // The data is returned before the form closes, so the parent's close callback
                // receives it.
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        }
    }
}
