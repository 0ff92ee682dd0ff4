/*
 * Adds an AI assistant to the label-definition list: the "newbyai" operation opens an embedded
 * panel in customcontrolap, anchored to toolbarap and offering one process agent. Events raised by
 * that panel come back through customEvent. "chat" forwards the user's input, the page id and ten
 * fresh ids to the chat service. "doOk" and "doCopy" fetch the chat result by trace id and pass
 * each entry to execute, which either saves the tags as new aikm_labeldefine records or sends
 * their content to the client for copying. The same control key is used to close the panel when
 * the list closes and after every save attempt.
 */
package kd.ai.km.label;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.gptas.api.embedctrl.EmbeddedControlService;
import kd.bos.gptas.api.embedctrl.EmbeddedCustomEventArgs;
import kd.bos.gptas.api.embedctrl.EmbeddedCustomEventExecutor;
import kd.bos.gptas.api.embedctrl.dto.Agent;
import kd.bos.gptas.api.embedctrl.dto.ShowStyle;
import kd.bos.gptas.api.embedctrl.dto.user.AgentParameter;
import kd.bos.id.ID;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;

public class LabelDefineListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(LabelDefineListPlugin.class);

    /**
     * Key of the control the panel lives in; show, beforeClosed and saveData must all use this
     * same key, or the close calls would miss the open panel.
     */
    private static final String CUSTOMCONTROLAP="customcontrolap";
    private static final String AIKM_LABELDEFINE="aikm_labeldefine";

    // 多语言国际化加载
    private static final String AI_KM = "ai-km";
    /**
     * 标签智能助手服务
     */
    private static final EmbeddedControlService embeddedControlService = EmbeddedControlService.create();

    /**
     * Runs the base handler first, then closes the assistant panel so it is not left open once the
     * list is closing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        //关闭标签智能助手
       embeddedControlService.close(this.getView(),CUSTOMCONTROLAP);
    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 功能类按钮
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only this operation key opens the panel; every other operation passes through untouched,
        // and this one is not cancelled either.
        if ("newbyai".equals(formOperate.getOperateKey())) {
           String showKey = "toolbarap"; // 嵌入点 要和 设计的ap 一样

            List<Agent> agents = this.getAgents();

            // 定义右侧智能伙伴
            AgentParameter agentParameter =new  AgentParameter(agents,
                    getHostUrl() + "kingdee/gai/images/pc/icon/Cosmic_48_48.png",
                    ResManager.loadKDString("苍穹", "LabelDefineListPlugin_2", AI_KM));


            // 显示样式 控制是否对话框模式
            ShowStyle showStyle = new ShowStyle(CUSTOMCONTROLAP,showKey,true,null);

            // 智能标签助手
            embeddedControlService.show(getView(), agentParameter, showStyle);

        }
    }

    /**
     * Guarantees exactly one trailing slash before a relative image path is appended: "abc"
     * becomes "abc/", while "abc/" is returned unchanged.
     */
    private String getHostUrl() {
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (domainContextUrl.endsWith("/")) return domainContextUrl;
        return domainContextUrl + '/';
    }


    /**
     * 获取 编码后 agent 列表   被开放的agent
     *
     * @return 已知的
     */
    private List<Agent> getAgents() {
        // Only one process-type agent is offered; the capacity of 4 is just an initial size, not a
        // limit.
        List<Agent> agents = new ArrayList<>(4);
        Agent agent = new Agent("2299506351140784128", Agent.Type.PROCESS);
        agents.add(agent);
        return agents;
    }

    /**
     * Returns exactly number freshly generated string ids, so 0 or a negative count yields an
     * empty list; chat calls it with 10.
     */
    private List<String> getBillNumber(int number){
        List<String> no=new ArrayList<>(10);
        for (int i=0;i<number;i++){
            no.add(ID.genStringId());
        }
        return no;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();// 重要步骤 根据key 获取对应的感应事件

        // 字符串参数 需要转化
        String eventArgs = e.getEventArgs();
        // The event arguments arrive as a JSON string; each branch below reads its own keys from
        // this object (chatTraceId, id, skillId, input).
        JSONObject request = JSON.parseObject(eventArgs); // 默认有这些参数
        switch (eventName) {
            case "doOk":
            case "doCopy":
                // 多个动态对象收藏
                String data = embeddedControlService.getChatData(request.getString("chatTraceId"));
                // The chat data is expected to be a JSON array whose elements are objects, because
                // each element is cast to JSONObject below.
                JSONArray results = JSON.parseArray(data);
                for (Object result : results) {
                    // 符合条件的全部进行收藏操作
                    JSONObject jsonObject = (JSONObject) result; // 一个对象接口
                    // 执行收藏方法
                    execute(eventName, jsonObject);
                }
                break;

            case "chat":
                String chatSessionId = request.getString("id");// 聊天id

                // 参数体系
                Map<String, String> map = new HashMap<>(4);// 部分参数 或传入全部参数

                // 自定义的参数 是pageId 直接获取
                map.put("pageId", this.getView().getPageId());// 获取页面 id 后端传参
                // Map values must be strings, so the ten generated ids are serialized into one
                // JSON array text such as ["id1",...,"id10"].
                map.put("billNo", JSON.toJSONString(getBillNumber(10)));
                try {
                    embeddedControlService.chat(chatSessionId, request.getLong("skillId"), request.getString("input"), map);
                } catch (Exception ex) {
                    // A failing chat call is logged and its message shown to the user.
                    logger.error("调用 出现异常：{}", ex.getMessage());
                    this.getView().showErrorNotification(ex.getMessage());
                }

                break;
            default:
                // Any event not handled above is wrapped with the view, control key, name and raw
                // arguments and handed to the shared embedded-control executor.
                EmbeddedCustomEventArgs embeddedCustomEventArgs = new EmbeddedCustomEventArgs(this.getView(),
                        e.getKey(), eventName, eventArgs);
                EmbeddedCustomEventExecutor.execute(embeddedCustomEventArgs);
                break;
        }


    }

    /**
     * The two checks are independent, and each target method filters again on the entry's type, so
     * "doOk" only acts on type "2" entries and "doCopy" only on type "1" entries.
     */
    private void execute(String eventName, JSONObject jsonObject) {
        if ("doOk".equals(eventName)) {
            // 执行收藏
            this.saveData(jsonObject); // 业务执行层 同步收藏
        }
        if ("doCopy".equals(eventName)) {
            // 执行复制
            this.copyData(jsonObject);
        }
    }

    /***
     * 复制内容
     */
    private void copyData(JSONObject jsonObject) {
        // Entries of any other type are ignored silently.
        if (!"1".equals(jsonObject.getString("type"))) {
            return; // 不符合要求
        }
        // 真实执行复制
        IClientViewProxy proxy = this.getView().
                getService(IClientViewProxy.class);

        // The whole contentTag text is sent as the "content" value; params wraps it together with
        // the page id for the client-side "copyLocal" action.
        Map<String, String> data = new HashMap<>(16);
        // 要复制的内容 是一个整体的 json对象
        data.put("content", jsonObject.getString("contentTag")); // 整体的 json

        Map<String, Object> params = new HashMap<>(16);
        params.put("pageId", this.getView().getPageId());
        // 当前收藏的东西
        params.put("data", data);
        proxy.addAction("copyLocal", params);
    }

    /**
     * 保存数据
     */
    private void saveData(JSONObject jsonObject) {
        // Parses contentTag, then its "data" object, then the promptOutput string inside that as
        // JSON again, to reach a "tags" array. For example,
        // {"data":{"promptOutput":"{\"tags\":[{...}]}"}} yields one record per tag element. All
        // records go into one save operation. Any exception on this path is logged and shown as a
        // save-failure notification.
        try {
            if(!"2".equals(jsonObject.getString("type"))){
                return; /// 类型错误直接跳过
            }
            String contentTag = jsonObject.getString("contentTag");
            if(StringUtils.isNotEmpty(contentTag)){

                JSONObject data = JSON.parseObject(contentTag).getJSONObject("data");

                JSONObject output = JSON.parseObject(data.getString("promptOutput"));
                // When promptOutput gives no object, nothing is saved, no notification appears and
                // the panel stays open.
                if(output != null) {
                    JSONArray  tags = output.getJSONArray("tags");// 获取
                    List<DynamicObject> dynamicObjects=new ArrayList<>(tags.size());
                    for (Object o:tags){
                        JSONObject tag= (JSONObject)o;

                        DynamicObject dynamicObject =BusinessDataServiceHelper.newDynamicObject(AIKM_LABELDEFINE);
                        LocaleString name=new LocaleString();

                        // The name is stored only under the current user's language, so other
                        // languages of the LocaleString stay empty.
                        name.put(RequestContext.get().getLang().name(),tag.getString("name"));
                        dynamicObject.set("name",name);

                        dynamicObject.set("number", tag.getString("number"));

                        dynamicObject.set("type",tag.getString("type"));

                        // Creator, create time, status "A" and enable "1" are set by hand because
                        // the object is built directly here, not through a form that would fill
                        // them in.
                        dynamicObject.set("creator", RequestContext.get().getCurrUserId());

                        dynamicObject.set("createtime",new Date());

                        dynamicObject.set("status", "A");

                        dynamicObject.set("enable", "1");

                        // 一个对象数据
                        dynamicObjects.add(dynamicObject);
                    }

                    // One save call covers every tag, so success or failure is reported once for
                    // the whole batch, with the operation's message on failure.
                    OperationResult operationResult= OperationServiceHelper.executeOperate("save",AIKM_LABELDEFINE,dynamicObjects.toArray(new DynamicObject[0]), OperateOption.create());

                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "LabelDefineListPlugin_1", AI_KM));
                    }else{
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "LabelDefineListPlugin_0", AI_KM),
                                operationResult.getMessage()));
                    }

                    // The list is refreshed and the panel closed whether the save succeeded or
                    // failed.
                    this.getView().updateView();
                    embeddedControlService.close(this.getView(),CUSTOMCONTROLAP);

                }
            }
        } catch (Exception e) {
            logger.error(e);

            this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "LabelDefineListPlugin_0", AI_KM), e.getMessage()));
        }
    }
}
