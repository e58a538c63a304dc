/*
 * Opens the form named in a WebOffice browser parameter in a new window, copying the parameter's
 * map into the form's custom parameters.
 */
package kd.scmc.conm.business.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;

/**
 * 打开 WebOffice 文档编辑页面
 */
public class WebOfficeShowHelper {

    /**
     * 在新窗口打开参数指定的表单，参数作为自定义参数传入。
     */
    public static void showEditForm(IFormView view, WebOfficeBrowserParam param) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(param.getFormId());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // A null map is skipped, so the form opens without any custom parameters from it.
        if (param.getParams() != null) {
            parameter.getCustomParams().putAll(param.getParams());
        }
        view.showForm(parameter);
    }
}
