/* Stand-in of the platform's view of a shown form. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    <T> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, int millis);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    OperationResult invokeOperation(String operationKey);

    void showOperationResult(OperationResult result);

    void showProgressLoading(LocaleString text, int percent);

    void hideLoading();

    <T> T getService(Class<T> type);

    void openUrl(String url);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String... keys);

    void close();

    /** Brings the page to the front. */
    void activate();

    /** The actions this request sends to the client. */
    Object getActionResult();
}
