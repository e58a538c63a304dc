// Stand-in for the host platform (kd.bos): the view of an open form (kd.bos.host.FormView records what
// it shows).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    Object getService(Class<?> type);

    IFormView getViewNoPlugin(String pageId);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showMessage(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void updateView(String key, int row);
}
