/* Stand-in of the platform's web client for the host console: the user's actions on the current
 * view, routed to its controls and plug-ins in the platform's order. */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

final class FormCommands {
    private FormCommands() {
    }

    /** A typed value: a number becomes a Long, true/false a Boolean, JSON (array, object, quoted string) stays JSON. */
    static Object value(String text) {
        if (text.matches("-?\\d{1,18}")) {
            return Long.parseLong(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.parseBoolean(text);
        }
        if (text.startsWith("[") || text.startsWith("{") || text.startsWith("\"")) {
            return JSON.parse(text);
        }
        return text;
    }

    static void execute(String command, String rest) throws IOException {
        // words apart from spaces inside quotes ("a text" is one JSON string)
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        if ("open".equals(command)) {
            open(a);
            return;
        }
        FormView view = Views.current();
        if (view == null) {
            throw new IllegalStateException("no view is open");
        }
        IDataModel model = view.getModel();
        view.request();
        switch (command) {
            case "set":
                if (view.getControl(a[0]) instanceof Markdown) {
                    ((Markdown) view.getControl(a[0])).setText(a.length > 1 ? a[1] : "");
                    break;
                }
                Object v = value(a.length > 1 ? a[1] : "");
                model.setValue(a[0], v instanceof List ? ((List<?>) v).toArray() : v, a.length > 2 ? Integer.parseInt(a[2]) : -1);
                break;
            case "entry":
                if ("add".equals(a[1])) {
                    model.createNewEntryRow(a[0]);
                } else if ("del".equals(a[1])) {
                    model.deleteEntryRow(a[0], Integer.parseInt(a[2]));
                } else {
                    model.setEntryCurrentRowIndex(a[0], Integer.parseInt(a[2]));
                }
                break;
            case "select":
                List<Object> pks = new ArrayList<>();
                for (String pk : a) {
                    pks.add(value(pk));
                }
                ((ListView) view).select(pks);
                break;
            case "focus":
                ((ListView) view).focus(value(a[0]));
                break;
            case "node":
                ((ListView) view).getTreeView().getTreeState().setFocusNodeId(a[0]);
                break;
            case "click":
                if (view instanceof ListView && ((ListShowParameter) view.getFormShowParameter()).isLookUp() && "btnok".equals(a[0])) {
                    ((ListView) view).returnSelected();
                    break;
                }
                ((kd.bos.form.control.Control) view.getControl(a[0])).click();
                break;
            case "item":
                BeforeItemClickEvent before = new BeforeItemClickEvent(view, a[0]);
                view.each(p -> p.beforeItemClick(before));
                if (!before.isCancel()) {
                    view.each(p -> p.itemClick(new ItemClickEvent(view, a[0])));
                    if (view instanceof ListView && "tblnew".equals(a[0])) {
                        ((ListView) view).showBill();
                    }
                }
                break;
            case "rowclick":
                ((EntryGrid) view.getControl(a[0])).rowClick(Integer.parseInt(a[1]));
                break;
            case "link":
                link(view, a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
                break;
            case "dblclick":
                ListView list = (ListView) view;
                list.focus(value(a[0]));
                list.each(p -> ((AbstractListPlugin) p).listRowDoubleClick(new ListRowClickEvent(list, list.getCurrentSelectedRowInfo())));
                break;
            case "f7":
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (int i = 1; i < a.length; i++) {
                    rows.add(new kd.bos.entity.datamodel.ListSelectedRow(value(a[i]), null, null));
                }
                if (view.getControl(a[0]) instanceof BasedataEdit) {
                    ((BasedataEdit) view.getControl(a[0])).select(rows);
                } else {
                    ((MulBasedataEdit) view.getControl(a[0])).select(rows);
                }
                break;
            case "custom":
                String json = rest.split("\\s+", 3)[2];
                if (view.getControl(a[0]) instanceof Search) {
                    ((Search) view.getControl(a[0])).search(JSON.parseObject(json).getString("text"));
                    break;
                }
                CustomEventArgs custom = new CustomEventArgs(view.getControl(a[0]), a[0], a[1], json);
                view.each(p -> p.customEvent(custom));
                view.takeActions().forEach((name, params) -> Views.print("action", name + " " + JSON.toJSONString(params)));
                break;
            case "op":
                view.invokeOperation(a[0]);
                break;
            case "upload":
                upload(view, (Button) view.getControl(a[0]), Arrays.copyOfRange(a, 1, a.length));
                break;
            case "close":
                view.close();
                break;
            case "view":
                FormView target = "parent".equals(a[0]) ? (FormView) view.getParentView() : Views.get(a[0]);
                Views.setCurrent(target);
                break;
            case "dump":
                dump(view);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static void open(String[] a) {
        com.alibaba.fastjson.JSONObject meta = Registry.readMeta(a[0]);
        Object pk = null;
        FormShowParameter p;
        for (int i = 1; i < a.length; i++) {
            if (a[i].startsWith("pk=")) {
                pk = value(a[i].substring(3));
            }
        }
        String kind = meta == null ? "form" : String.valueOf(meta.get("kind"));
        if (pk != null) {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(pk);
            ((BillShowParameter) p).setBillStatus(BillOperationStatus.EDIT);
            p.setFormId(a[0]);
        } else if ("bill".equals(kind) || "basedata".equals(kind)) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(a[0]);
        } else {
            p = new FormShowParameter();
            p.setFormId(a[0]);
        }
        boolean fromCurrent = false;
        for (int i = 1; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            fromCurrent |= "from".equals(kv[0]) && "current".equals(kv[1]);
            if (!"pk".equals(kv[0]) && !"from".equals(kv[0])) {
                // as the client sends them back: a number that fits an int is an Integer
                p.setCustomParam(kv[0], kv[1].matches("-?\\d{1,9}") ? (Object) Integer.valueOf(kv[1]) : value(kv[1]));
            }
        }
        if (fromCurrent && Views.current() != null) {
            Views.current().showForm(p);
        } else {
            Views.show(p, null);
        }
    }

    /** The browser's upload: unless the answer to beforeUpload cancels it, each file (or the file a temp
     * file cache url downloads) goes to the temp file cache, then the button's upload listeners run. */
    private static void upload(FormView view, Button button, String[] files) throws IOException {
        button.beforeUpload();
        Object answer = view.takeAction("beforeUploadResult");
        if (answer instanceof Map && Integer.valueOf(0).equals(((Map<?, ?>) answer).get("status"))) {
            return;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Object[] urls = new Object[files.length];
        Object[] names = new Object[files.length];
        for (int i = 0; i < files.length; i++) {
            Path file = Paths.get(files[i]);
            names[i] = file.getFileName().toString();
            try (InputStream in = Files.exists(file) ? Files.newInputStream(file) : cache.getInputStream(files[i])) {
                urls[i] = cache.saveAsUrl((String) names[i], in, 7200);
            }
        }
        button.upload(urls, names);
    }

    private static void link(FormView view, String field, int row) {
        if (view instanceof ListView) {
            HyperLinkClickArgs args = new HyperLinkClickArgs(view, field, row);
            view.each(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
            return;
        }
        for (IDataEntityProperty p : view.getModel().getDataEntity().getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
                ((EntryGrid) view.getControl(p.getName())).hyperLinkClick(field, row);
            }
        }
    }

    private static void dump(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        Views.print("dump", view.getPageId() + " " + JSON.toJSONString(Console.plain(data)));
        if (!view.getEnabled().isEmpty() || !view.getVisible().isEmpty()) {
            Views.print("dump", "enable " + view.getEnabled() + " visible " + view.getVisible());
        }
        if (!view.getStates().isEmpty()) {
            Views.print("dump", "controls " + view.getStates());
        }
        if (view instanceof ListView && ((ListView) view).getGroupProp() != null) {
            dumpTree(((ListView) view).getRoot());
        }
    }

    /** A tree list's nodes: id, parent id, text and the texts of their labels. */
    private static void dumpTree(TreeNode node) {
        Views.print("dump", "node " + node.getId() + " " + node.getParentid() + " " + node.getText()
                + node.getLabelPara().stream().map(l -> " [" + l.get("text") + "]").collect(Collectors.joining()));
        node.getChildren().forEach(FormCommands::dumpTree);
    }
}
