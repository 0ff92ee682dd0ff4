/* Stand-in of the platform's form view: the shown form's plug-ins, model, controls and page cache;
 * what it shows goes to the host console, one prefixed line each. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.host.Views;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final FormView parent;
    protected final FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Object> states = new LinkedHashMap<>();
    private final Map<String, Object> actions = new HashMap<>();
    private Object returnData;

    public FormView(FormShowParameter parameter, JSONObject meta, MainEntityType type, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new FormDataModel(type, this);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void each(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.propertyChanged(args));
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Object> getStates() {
        return states;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Views.get(pageId);
    }

    /** A control made from the form's control list (key to type), else from the field or entry. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject types = meta.getJSONObject("controls");
            String type = types == null ? null : types.getString(k);
            IDataEntityProperty p = model.getDataEntity().getDataEntityType().getProperty(k);
            if (type == null) {
                type = p instanceof EntryProp ? "entrygrid" : p instanceof BasedataProp ? "basedataedit"
                        : p instanceof DynamicProperty && "mulbasedata".equals(((DynamicProperty) p).getType()) ? "mulbasedata" : "";
            }
            Control c = newControl(type);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    protected Control newControl(String type) {
        switch (type) {
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "vector":
                return new Vector();
            case "search":
                return new Search();
            case "entrygrid":
                return new EntryGrid();
            case "cardentry":
                return new CardEntry();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "basedataedit":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            case "markdown":
                return new Markdown();
            case "date":
                return new DateEdit();
            case "tab":
                return new Tab();
            case "billlist":
                return new BillList();
            case "treeview":
                return new TreeView();
            default:
                return new Control();
        }
    }

    /** A new request: the plug-ins are made anew and register their listeners again. */
    public void request() {
        plugins.clear();
        controls.values().forEach(Control::clearListeners);
        List<Object> names = new ArrayList<>(meta.getJSONArray(pluginKey()) == null ? List.of() : meta.getJSONArray(pluginKey()));
        names.addAll(parameter.getCustPlugins());
        for (Object name : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject e = new EventObject(this);
        each(p -> p.registerListener(e));
    }

    /** This view's plug-in of the class of the given plug-in or class name (plug-ins are made anew per request). */
    public AbstractFormPlugin plugin(Object pluginOrClassName) {
        String name = pluginOrClassName instanceof String ? (String) pluginOrClassName : pluginOrClassName.getClass().getName();
        return plugins.stream().filter(p -> p.getClass().getName().equals(name)).findFirst().orElse(null);
    }

    /** Opens the form: the items its layout hides stay hidden, then plug-in events in the platform's order. */
    public void open() {
        JSONArray layout = meta.getJSONArray("layout");
        for (int i = 0; layout != null && i < layout.size(); i++) {
            if (layout.getJSONObject(i).getBooleanValue("invisible")) {
                visible.put(layout.getJSONObject(i).getString("key"), false);
            }
        }
        request();
        EventObject e = new EventObject(this);
        if (!loadData()) {
            model.createNewData();
            each(p -> p.afterCreateNewData(e));
        }
        updateView();
    }

    protected String pluginKey() {
        return "plugins";
    }

    /** A bill shown with a pk loads that record (afterLoadData) instead of new data. */
    protected boolean loadData() {
        if (!(parameter instanceof BillShowParameter) || ((BillShowParameter) parameter).getPkId() == null) {
            return false;
        }
        DynamicObject data = DataStore.loadById(parameter.getFormId(), ((BillShowParameter) parameter).getPkId());
        if (data == null) {
            throw new KDBizException("数据不存在或已删除。");
        }
        model.load(data);
        EventObject e = new EventObject(this);
        each(p -> p.afterLoadData(e));
        return true;
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        Views.show(p, this);
    }

    @Override
    public void showTipNotification(String message) {
        Views.print("tip", message);
    }

    /** The console shows a notice as it comes, whatever time it stays on screen. */
    @Override
    public void showTipNotification(String message, int millis) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Views.print("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        Views.print("error", message);
    }

    @Override
    public void showMessage(String message) {
        Views.print("tip", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored and the detail joins the message on one console line, its
        // newlines turned to " | ", whereas the platform shows a message box of that type with the
        // detail inside it.
        Views.print("tip", (message + " " + detail).replace("\n", " | "));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            Views.print("success", "操作成功");
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Views.print("error", info.getMessage());
        }
    }

    @Override
    public void showProgressLoading(LocaleString text, int percent) {
        Views.print("progress", text + " " + percent);
    }

    /** Nothing is left on the console to hide. */
    @Override
    public void hideLoading() {
    }

    /** The client proxy: actions for the browser, kept until the host takes them. */
    @Override
    public <T> T getService(Class<T> type) {
        return type.cast((IClientViewProxy) actions::put);
    }

    public Object takeAction(String name) {
        return actions.remove(name);
    }

    /** The actions left for the browser, taken all at once. */
    public Map<String, Object> takeActions() {
        Map<String, Object> all = new LinkedHashMap<>(actions);
        actions.clear();
        return all;
    }

    @Override
    public void openUrl(String url) {
        Views.print("url", url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Views.print("return", JSON.toJSONString(data));
    }

    /**
     * The body is empty: the platform sends the given view's pending client actions to the browser
     * within the current request, so changes made to another view, such as a parent, show at once,
     * but this stub sends nothing.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // The state is only recorded in a map for the host to read; no client action is made,
        // unlike the platform, which sends the new enabled or visible state to the browser.
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** The whole view (no keys) is bound again: the bind events; the console shows keyed controls as they are. */
    @Override
    public void updateView(String... keys) {
        if (keys.length == 0) {
            EventObject e = new EventObject(this);
            each(p -> p.beforeBindData(e));
            each(p -> p.afterBindData(e));
        }
    }

    /** Closes the form and calls the opener's plug-in back with the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        Views.closed(this);
        if (parameter.getCloseCallBack() != null && parent != null) {
            parent.callBack(parameter.getCloseCallBack(), returnData);
        }
    }

    @Override
    public void activate() {
        Views.setCurrent(this);
    }

    /** The console prints each client action as it happens, so none is left pending. */
    @Override
    public Object getActionResult() {
        return new ArrayList<>();
    }

    /** Calls this view's plug-in named by a close callback back with the returned data. */
    public void callBack(CloseCallBack callBack, Object data) {
        AbstractFormPlugin plugin = plugin(callBack.getPlugin());
        if (plugin != null) {
            plugin.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        }
    }

    /** The answer to this view's open confirm goes to the listener's plug-in, or to every plug-in. */
    public void confirmed(ConfirmCallBackListener listener, MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        AbstractFormPlugin plugin = listener.getPlugin() == null ? null : plugin(listener.getPlugin());
        if (plugin != null) {
            plugin.confirmCallBack(event);
        } else {
            each(p -> p.confirmCallBack(event));
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options are ignored, so the console shows only the message and not the buttons the
        // platform's message box would offer; the listener is kept so that the host can pass the
        // answer on through confirmed.
        Views.confirm(this, listener);
        Views.print("confirm", message);
    }

    /** An operation through the form: before, the operation unless cancelled (deleteentry deletes the
     * current row of the form's entry), its result, after. */
    @Override
    public OperationResult invokeOperation(String key) {
        FormOperate op = FormOperate.create(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                showErrorNotification(before.getCancelMessage());
            }
            return null;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if ("deleteentry".equals(key)) {
            // Only the first entry property of the entity, in property order, loses its current
            // row here, whereas the platform's deleteentry works on the entry its operation is set
            // up for; with no current row the index is -1.
            model.getDataEntity().getDataEntityType().getProperties().stream().filter(p -> p instanceof EntryProp).findFirst()
                    .ifPresent(p -> model.deleteEntryRow(p.getName(), model.getEntryCurrentRowIndex(p.getName())));
        }
        if (!(op instanceof Donothing)) {
            result = execute(op);
            showOperationResult(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    /** A bill's operation on its data: save and submit store it first; the stored record is shown again. */
    protected OperationResult execute(FormOperate op) {
        String key = op.getOperateKey();
        DynamicObject data = model.getDataEntity();
        OperationResult result = "save".equals(key) || "submit".equals(key)
                ? OperationServiceHelper.executeOperate("save", getEntityId(), new DynamicObject[]{data}, op.getOption()) : null;
        if (result == null || result.isSuccess() && "submit".equals(key)) {
            result = OperationServiceHelper.executeOperate(key, getEntityId(), new Object[]{data.getPkValue()}, op.getOption());
        }
        DynamicObject stored = DataStore.loadById(getEntityId(), data.getPkValue());
        if (stored != null) {
            model.load(stored);
        }
        return result;
    }
}
