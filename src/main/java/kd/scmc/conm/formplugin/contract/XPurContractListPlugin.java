/*
 * Before the list form opens, a custom parameter "license" equal to the string "true" adds
 * "isIgnoreLicense" set to TRUE on the same show parameter.
 */
package kd.scmc.conm.formplugin.contract;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public  class XPurContractListPlugin extends AbstractListPlugin {

	@SuppressWarnings("unused")
	private static final String BIZVALID = "bizvalid";
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object license = e.getFormShowParameter().getCustomParam("license");
        if (license != null && "true".equals(license)) {
            e.getFormShowParameter().setCustomParam("isIgnoreLicense", Boolean.TRUE);
        }
            
    }

}
