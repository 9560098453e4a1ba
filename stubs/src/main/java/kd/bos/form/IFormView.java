// Stand-in for the platform's form view: controls, model, page cache, messages, child forms and operations.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer ms);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer ms);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
