/* Stand-in of the platform's group editor of a tree list: with status "new" it adds a group under
 * currentGroupId (or at the top) to groupEntity, with status "edit" it changes that group; the long
 * number follows the parent's, the creating organisation is useOrg. OK saves and returns "dook". */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TreeGroupEditPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("visiblerange", "public");
        DynamicObject group = "edit".equals(getView().getFormShowParameter().getCustomParam("status")) ? current() : null;
        if (group != null) {
            getModel().setValue("number", group.getString("number"));
            getModel().setValue("name", group.getString("name"));
            getModel().setValue("visiblerange", group.getString("visiblerange"));
        }
    }

    private DynamicObject current() {
        return DataStore.loadById(getView().getFormShowParameter().getCustomParam("groupEntity"),
                getView().getFormShowParameter().getCustomParam("currentGroupId"));
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Button) evt.getSource()).getKey())) {
            return;
        }
        String entity = getView().getFormShowParameter().getCustomParam("groupEntity");
        DynamicObject parent = current();
        DynamicObject group;
        if ("edit".equals(getView().getFormShowParameter().getCustomParam("status"))) {
            group = parent;
            parent = group.getDynamicObject("parent");
        } else {
            group = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            group.set("parent_id", parent == null ? 0L : parent.getPkValue());
            group.set("createorg_id", Long.parseLong(getView().getFormShowParameter().getCustomParam("useOrg")));
            group.set("enable", "1");
        }
        String number = (String) getModel().getValue("number");
        group.set("number", number);
        group.set("name", getModel().getValue("name"));
        group.set("visiblerange", getModel().getValue("visiblerange"));
        group.set("longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
        group.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{group}, OperateOption.create());
        if (result.isSuccess()) {
            getView().returnDataToParent("dook");
            getView().close();
        }
    }
}
