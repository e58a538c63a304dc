// Stand-in for the host platform (kd.bos): what opens a form in the document editor's browser window.
package kd.bos.mvc.form.helper;

import java.util.HashMap;
import java.util.Map;

public class WebOfficeBrowserParam {
    private final String formId;
    private Map<String, Object> params = new HashMap<>();

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
