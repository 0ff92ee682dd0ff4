/*
 * Before a noun record is saved or submitted, this plugin fills in its system fields and turns the
 * noun and its synonym and subset entry rows into a JSON string stored on the model.
 * beforeDoOperation runs for every operation but acts only for save and submit. It first calls
 * setFieldsBeforeSave, so a new record receives its id, number, type, organisation and group. It
 * then reads the noun field and both entry collections. The group and organisation come from the
 * form's custom parameters, and the organisation falls back to the current request's organisation.
 */
package kd.ai.nm.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;

/**
 * @Description: 名词表单插件
 */
public class NMBaseFormPlugin extends AbstractFormPlugin {
    private static final String SYSTEM = "ai-km";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_ORG = "org";
    private static final String FIELD_GROUP = "group";
    private static final String PARAM_USEORG = "useOrg";
    private static final String PARAM_GROUP_ID = "groupId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The event source is the operation object, so the instanceof checks select save and
        // submit and let every other operation pass untouched.
        Object operate = args.getSource();
        if (operate instanceof Save || operate instanceof Submit) {
            setFieldsBeforeSave();
            Object noun = this.getModel().getValue("noun");
            // The result has the shape
            // {"syn":[{"n":noun,"s":synonym}...],"sub":[{"n":noun,"s":subset}...]}. For example,
            // noun "A" with synonym rows "B" and "C" and no subset rows gives
            // {"syn":[{"n":"A","s":"B"},{"n":"A","s":"C"}],"sub":[]}. Empty entries still produce
            // their key with an empty array.
            JSONObject inputContent = new JSONObject();
            DynamicObjectCollection synonymEntity = this.getModel().getEntryEntity("synonymentity");
            JSONArray synonymArray = new JSONArray();
            for (DynamicObject dynamicObject : synonymEntity) {
                JSONObject synonym = new JSONObject();
                synonym.put("n", noun);
                synonym.put("s", dynamicObject.get("synonym"));
                synonymArray.add(synonym);
            }
            inputContent.put("syn", synonymArray);
            DynamicObjectCollection subsetEntity = this.getModel().getEntryEntity("subsetentity");
            JSONArray subsetArray = new JSONArray();
            for (DynamicObject dynamicObject : subsetEntity) {
                JSONObject subset = new JSONObject();
                subset.put("n", noun);
                subset.put("s", dynamicObject.get("subset"));
                subsetArray.add(subset);
            }
            inputContent.put("sub", subsetArray);
            // This is written before the operation itself runs, so the JSON is stored with the
            // same save or submit.
            this.getModel().setValue("inputcontent_tag", inputContent.toJSONString());
        } else if (operate instanceof Donothing) {

        }
    }


    private void setFieldsBeforeSave() {
        // The id, number and defaults are assigned only to records that were not loaded from the
        // database. The name is recomputed on every save.
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            // The same generated id becomes the record id and the suffix of its number. For
            // example, id 123 gives number "NOUN-123".
            long id = ID.genLongId();
            getModel().setValue("id", id);
            String number = "NOUN-" + id;
            getModel().setValue(FIELD_NUMBER, number);
            getModel().setValue("type", "noun");
            getModel().setValue("enableocr", false);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // getOrDefault falls back to the request's organisation only when the key is absent. A
            // key that is present with a null value still yields null.
            this.getModel().setValue(FIELD_ORG, customParams.getOrDefault(PARAM_USEORG, RequestContext.get().getOrgId()));
            this.getModel().setValue(FIELD_GROUP, customParams.getOrDefault(PARAM_GROUP_ID, null));
        }
        String noun = (String) this.getModel().getValue("noun");
        // Names are capped at 200 characters: a 250-character noun keeps its first 200. A noun of
        // exactly 200 is copied unchanged by the substring, and a blank or null noun is copied as
        // it is.
        if (StringUtils.isNotBlank(noun) && noun.length() >= 200) {
            this.getModel().setValue(FIELD_NAME, noun.substring(0, 200));
        } else {
            this.getModel().setValue(FIELD_NAME, noun);
        }
    }

}
