/*
 * Bridges a uni-app JavaScript page to an MQTT client. The JS-callable methods check their input
 * and hand connect and publish work to ExecutorManager's worker thread, while subscribe and
 * unsubscribe call MQTTHelper directly. Each outcome becomes a JSON string with a numeric code and
 * msg and is pushed through the one callback stored by addCallback. These outcomes include
 * validation failures, Paho callbacks such as connectionLost, messageArrived and deliveryComplete,
 * and MQTTHelper listener events. Connection parameters live in fields written by initMQTT, so
 * later steps can reuse them, while topic and publishMsg hold only the most recently requested
 * operation for the asynchronous callbacks to report.
 */
package com.renvovik.mqtt.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvovik.mqtt.plugin.http.OnHttpResponseListener;
import com.renvovik.mqtt.plugin.http.Plugin;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述 ： mqtt相关功能封装
 */
public class MqttConnectHelper extends UniModule implements MqttCallback, MQTTHelper.OnMqttConnectListener, OnHttpResponseListener {

    /**
     * Current client wrapper; null before the first connect and after disconnect(), which is what
     * isConnected() and every not-connected branch test. It is replaced by checkPluginPermission
     * and by onHttpResponse.
     */
    private MQTTHelper mqttHelper;
    /**
     * Result codes sent as "code" in the callback JSON: negative values are failures, zero and
     * above are successes or events. -10 is sent both when unsubscribe is called while not
     * connected and when MQTTHelper reports an unsubscribe error, so JS cannot tell those two
     * apart by code.
     */
    private final int UNSUBSCRIBE_ERROR = -10;               //取消订阅失败
    private final int CONNECT_ERROR_PARAMS = -9;             //连接参数不可以为空（sever name password clientId）
    private final int SUBSCRIBE_ERROR_INNER = -8;            //订阅主题失败
    private final int PUBLISH_ERROR_INNER = -7;              //推送消息失败
    private final int PUBLISH_ERROR_NOT_CONNECTED = -6;      //推送失败，mqtt未连接
    private final int SUBSCRIBE_ERROR_NOT_CONNECTED = -5;    //订阅失败，mqtt未连接
    private final int CONNECT_LOST_NEED_MT = -4;             //mqtt连接掉线，需手动重连
    private final int CONNECT_LOST_NO_MT = -3;               //mqtt连接掉线，自动重连
    private final int DISCONNECTED_BY_MT = -2;               //mqtt断开连接
    private final int CONNECT_ERROR_INNER = -1;              //内部错误，操作失败
    private final int CONNECTED = 0;                         //连接成功
    private final int PUBLISH_COMPLETE = 1;                  //推送成功
    private final int MESSAGE_ARRIVED = 2;                   //收到消息
    private final int SUBSCRIBE_SUCCESS = 3;                 //订阅成功
    private final int UNSUBSCRIBE_SUCCESS = 4;               //取消订阅成功


    /**
     * Read by connectionLost to choose between code -3 plus an automatic reconnectMqtt, and code
     * -4 with no further action.
     */
    private boolean autoReconnect = true;
    /**
     * connect() passes these three values on as they stand when its worker runs; connectUseJson
     * uses its own JSON values with the same defaults, and initMQTT then overwrites these fields.
     */
    private boolean isCleanSession = true;
    private int connectionTimeout = 20;
    private int keepAliveInterval = 10;
    /**
     * Default level for publish(); publishQos takes its level per call and leaves this field
     * unchanged.
     */
    private int qos = 2;
    private Context context;
    private String sever;
    private String name;
    private String password;
    private String clientId;
    /**
     * Last topic given to publish, subscribe or unsubscribe, and last publish payload. The
     * asynchronous callbacks report these fields, so a publish to "a" followed by subscribe "b"
     * before delivery makes deliveryComplete report topic "b".
     */
    private String topic;
    private String publishMsg;

    private UniJSCallback jsCallback;

    /**
     * 设置回调接口
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void addCallback(UniJSCallback callback) {
        // notifyCallback uses invokeAndKeepAlive, so this one callback receives every later event;
        // calling addCallback again replaces it.
        this.jsCallback = callback;
    }


    /**
     * 设置是否开启调试，true 开启调试，false 取消调试
     *
     * @param isDebug
     */
    @UniJSMethod(uiThread = true)
    public void enabledDebug(boolean isDebug) {
        // Static flag on LogUtil, so it changes logging for every instance of this module.
        LogUtil.DEBUG = isDebug;
    }

    /**
     * 设置是否自动连接，默认为true
     *
     * @param auto true：连接失败尝试重连
     *             false 连接失败直接回调错误信息
     */
    @UniJSMethod(uiThread = true)
    public void setAutoReconnect(boolean auto) {
        autoReconnect = auto;
    }

    /**
     * 设置是否清除会话
     *
     * @param clean true：是
     *              false：否
     */
    @UniJSMethod(uiThread = true)
    public void setCleanSession(boolean clean) {
        isCleanSession = clean;
    }

    /**
     * 设置连接超时时间
     *
     * @param time
     */
    @UniJSMethod(uiThread = true)
    public void setConnectionTimeout(int time) {
        connectionTimeout = time;
    }

    /**
     * 设置心跳间隔
     *
     * @param time
     */
    @UniJSMethod(uiThread = true)
    public void setKeepAliveInterval(int time) {
        keepAliveInterval = time;
    }


    /**
     * 连接mqtt,如果不设置isCleanSession 连接超时时间 心跳间隔，则默认
     * cleanSession=true；connectionTimeout=20;keepAliveInterval=10;
     *
     * @param jsonObject
     */
    @UniJSMethod(uiThread = true)
    public void connectUseJson(String jsonObject) {
        try {
            JSONObject jsObj = new JSONObject(jsonObject);
            // Only autoReconnect is stored before validation; the other options pass through
            // connectWithOptions and are written to fields only once initMQTT runs.
            autoReconnect = jsObj.optBoolean("autoReconnect", true);
            // Missing keys fall back to empty strings, which hasEmpty then rejects with code -9;
            // the user name is read from key userName. A parse failure is reported as code -1.
            connectWithOptions(jsObj.optString("sever", ""),
                    jsObj.optString("userName", ""),
                    jsObj.optString("password", ""),
                    jsObj.optString("clientId", ""),
                    jsObj.optBoolean("isCleanSession", true),
                    jsObj.optInt("connectionTimeout", 20),
                    jsObj.optInt("keepAliveInterval", 10));
        } catch (JSONException e) {
            e.printStackTrace();
            onMqttError(e.getMessage());
        }
    }

    /**
     * 连接mqtt,如果不设置isCleanSession 连接超时时间 心跳间隔，则默认
     * cleanSession=true；connectionTimeout=20;keepAliveInterval=10;
     *
     * @param sever
     * @param name
     * @param password
     * @param clientId
     */
    @UniJSMethod(uiThread = true)
    public void connect(final String sever, final String name, final String password, final String clientId) {
        // When a value is empty, hasEmpty has already sent code -9, so nothing is queued.
        if (hasEmpty(sever, name, password, clientId))
            return;

        // The UI-thread half is empty, so results come back only through the MQTTHelper listener
        // methods and onMqttError.
        ExecutorManager.getManager().submitTask(new ExecutorManager.ExecutorTask<String>() {
            @Override
            public void runOnTaskThread(ExecutorManager.ExecutorListener listener) {
                // Timeout, keep-alive and clean-session are read from the fields when the worker
                // runs, so a setter called just after connect can still take effect.
                initMQTT(sever, name, password, clientId, isCleanSession, connectionTimeout, keepAliveInterval);
            }

            @Override
            public void runOnUIThread(String data) {

            }
        });
    }

    /**
     * 连接mqtt
     *
     * @param sever             服务地址
     * @param name              用户名
     * @param password          密码
     * @param clientId          id
     * @param isCleanSession    是否清除会话
     * @param connectionTimeout 连接超时时间
     * @param keepAliveInterval 心跳间隔
     */
    private void connectWithOptions(final String sever, final String name, final String password, final String clientId, final boolean isCleanSession, final int connectionTimeout, final int keepAliveInterval) {
        if (hasEmpty(sever, name, password, clientId))
            return;
        ExecutorManager.getManager().submitTask(new ExecutorManager.ExecutorTask<String>() {
            @Override
            public void runOnTaskThread(ExecutorManager.ExecutorListener listener) {
                // Here the values are the captured arguments, not the fields; initMQTT copies them
                // into the fields.
                initMQTT(sever, name, password, clientId, isCleanSession, connectionTimeout, keepAliveInterval);
            }

            @Override
            public void runOnUIThread(String data) {
            }
        });

    }

    /**
     * 参数有空不执行
     *
     * @param sever
     * @param name
     * @param password
     * @param clientId
     */
    private boolean hasEmpty(String sever,
                             String name,
                             String password,
                             String clientId) {
        // Built before the check but filled and sent only when a value is empty.
        JSONObject jsObj = new JSONObject();
        // TextUtils.isEmpty treats null and "" alike, so a missing value and an empty one both
        // fail.
        if (TextUtils.isEmpty(sever) ||
                TextUtils.isEmpty(name) ||
                TextUtils.isEmpty(password) ||
                TextUtils.isEmpty(clientId)) {
            try {
                jsObj.put("code", CONNECT_ERROR_PARAMS);
                jsObj.put("msg", "连接失败，参数不可为空!");
                JSONObject subObj = new JSONObject();

                // Echoes all four inputs to JS, the password included, so the page can see which
                // one was empty; JSONObject.put with a null value removes the key rather than
                // storing it.
                subObj.put("sever", sever);
                subObj.put("name", name);
                subObj.put("password", password);
                subObj.put("clientId", clientId);

                jsObj.put("params", subObj);
                notifyCallback(jsObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns true even when building the message threw, so the caller still skips
            // connecting.
            return true;
        }
        return false;
    }

    private void initMQTT(String sever,
                          String name,
                          String password,
                          String clientId,
                          boolean isCleanSession,
                          int connectionTimeout,
                          int keepAliveInterval) {
        // Runs on the worker thread. The fields stored here are what checkPluginPermission,
        // onHttpResponse, onMqttConnected and onMqttDisconnected read later.
        context = mUniSDKInstance.getContext();
        this.sever = sever;
        this.name = name;
        this.password = password;
        this.clientId = clientId;
        this.isCleanSession = isCleanSession;
        this.connectionTimeout = connectionTimeout;
        this.keepAliveInterval = keepAliveInterval;

        checkPluginPermission();
    }

    private void checkPluginPermission() {

        // A new helper replaces any earlier one; a previous connection is closed first.
        if (isConnected()) {
            mqttHelper.disconnect();
        }
        // The module is handed to MQTTHelper twice, once to the constructor and once to connect,
        // so that the helper can call back into it.
        mqttHelper = new MQTTHelper(mUniSDKInstance.getContext(),
                sever,
                name,
                password,
                clientId,
                isCleanSession,
                connectionTimeout,
                keepAliveInterval,
                this);
        try {
            mqttHelper.connect(MqttConnectHelper.this);
        } catch (Exception e) {
            e.printStackTrace();
            onMqttError(e.getMessage());
        }
    }

    @Override
    public void onHttpResponse(Plugin status) {

        // Only a response with code 0 and a non-zero is_enabled stops the connect, showing a toast
        // and sending no JS event. Any other code, or is_enabled 0, builds a new helper from the
        // stored fields and connects, without closing an earlier connection first.
        if (status.getCode() == 0) {
            if (status.getIs_enabled() != 0) {
                LogUtil.v("无插件使用权限");
                // The toast uses the context stored by initMQTT, so initMQTT must have run before
                // this response arrives.
                Toast.makeText(context, "插件内部发生错误", Toast.LENGTH_SHORT).show();
            } else {
                //有权限
                mqttHelper = new MQTTHelper(mUniSDKInstance.getContext(),
                        sever,
                        name,
                        password,
                        clientId,
                        isCleanSession,
                        connectionTimeout,
                        keepAliveInterval,
                        this);
                try {
                    mqttHelper.connect(MqttConnectHelper.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    onMqttError(e.getMessage());
                }
            }
        } else {
            // A non-zero response code still connects, exactly as the permitted branch does.
            mqttHelper = new MQTTHelper(mUniSDKInstance.getContext(),
                    sever,
                    name,
                    password,
                    clientId,
                    isCleanSession,
                    connectionTimeout,
                    keepAliveInterval,
                    this);
            try {
                mqttHelper.connect(MqttConnectHelper.this);
            } catch (Exception e) {
                e.printStackTrace();
                onMqttError(e.getMessage());
            }
        }
    }

    /**
     * 断开连接
     */
    @UniJSMethod(uiThread = true)
    public void disconnect() {
        // Clearing the field afterwards makes isConnected() false, so later publish, subscribe and
        // unsubscribe calls answer with their not-connected codes instead of reaching the old
        // client.
        if (mqttHelper != null) {
            mqttHelper.disconnect();
        }
        mqttHelper = null;
    }

    private boolean isConnected() {

        // Checks the null first, since mqttHelper is null before connect and after disconnect.
        return mqttHelper != null && mqttHelper.isConnected();
    }

    /**
     * 是否连接成功,这个方法主要是判断mqtt是否连接成功可以用来实时判断，并返回结果给js端
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void isConnected(UniJSCallback callback) {
        boolean isAlive = isConnected();
        // Answers at once with a plain boolean rather than a JSON event, through the given
        // callback and not the one from addCallback.
        callback.invoke(isAlive);
    }


    /**
     * 设置消息质量，取值为：0 只处理一次,可能会导致消息的丢失，1 至少处理一次，可能导致消息重复发送，2 确保消息到达，消息不会丢失也不会重复
     *
     * @param q
     */
    @UniJSMethod(uiThread = true)
    public void setQos(int q) {
        // No range check here; the value goes unchanged to MQTTHelper.publish on each later
        // publish() call.
        qos = q;
    }


    /**
     * @param msg   推送消息
     * @param topic mqtt主题
     */
    @UniJSMethod(uiThread = true)
    public void publish(String msg, String topic) {
        // Not connected: sends code -6 with the topic and message echoed under data, and sends
        // nothing to the broker.
        if (!isConnected()) {
            JSONObject jsObj = new JSONObject();
            try {
                jsObj.put("code", PUBLISH_ERROR_NOT_CONNECTED);
                jsObj.put("msg", "请确保MQTT已连接成功后在调用publish函数发布消息!");
                JSONObject subObj = new JSONObject();
                subObj.put("topic", topic);
                subObj.put("message", msg);
                jsObj.put("data", subObj);
                notifyCallback(jsObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // Stored before queueing so that onPublishError and deliveryComplete can report them.
        this.topic = topic;
        publishMsg = msg;
        pushOnThread(msg, topic, qos);
    }

    /**
     * 发布消息
     *
     * @param msg   消息
     * @param topic 主题
     * @param qos   消息质量，取值为：0 只处理一次,可能会导致消息的丢失，1 至少处理一次，可能导致消息重复发送，2 确保消息到达，消息不会丢失也不会重复
     */
    @UniJSMethod(uiThread = true)
    public void publishQos(final String msg, final String topic, final int qos) {
        // Same flow as publish, except that the level comes from the argument.
        if (!isConnected()) {
            JSONObject jsObj = new JSONObject();
            try {
                jsObj.put("code", PUBLISH_ERROR_NOT_CONNECTED);
                jsObj.put("msg", "请确保MQTT已连接成功后在调用publish函数发布消息!");

                JSONObject subObj = new JSONObject();
                subObj.put("topic", topic);
                subObj.put("message", msg);
                jsObj.put("data", subObj);

                notifyCallback(jsObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        this.topic = topic;
        publishMsg = msg;
        pushOnThread(msg, topic, qos);
    }

    private void pushOnThread(final String msg, final String topic, final int qos) {
        // The helper is taken now, so a disconnect() before the worker runs makes the publish
        // fail with -7 instead of reaching a null field.
        final MQTTHelper helper = mqttHelper;
        ExecutorManager.getManager().submitTask(new ExecutorManager.ExecutorTask<String>() {
            @Override
            public void runOnTaskThread(ExecutorManager.ExecutorListener listener) {
                // The UI-thread half is empty, so the outcome reaches JS only through
                // onPublishError or deliveryComplete.
                helper.publish(msg, topic, qos);
            }

            @Override
            public void runOnUIThread(String data) {

            }
        });
    }

    @Override
    public void onPublishError(String error) {
        JSONObject jsObj = new JSONObject();
        try {
            // Reports code -7 with the stored topic and message, which can belong to a later
            // publish than the one that failed.
            jsObj.put("code", PUBLISH_ERROR_INNER);
            jsObj.put("msg", error);
            JSONObject subObj = new JSONObject();
            subObj.put("topic", topic);
            subObj.put("message", publishMsg);
            jsObj.put("data", subObj);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 订阅主题
     *
     * @param sub topic
     */
    @UniJSMethod(uiThread = true)
    public void subscribe(String sub) {
        if (!isConnected()) {
            JSONObject jsObj = new JSONObject();
            try {
                jsObj.put("code", SUBSCRIBE_ERROR_NOT_CONNECTED);
                jsObj.put("msg", "请确保MQTT已连接成功后再调用subscribe函数订阅主题!");
                JSONObject subObj = new JSONObject();
                subObj.put("topic", sub);
                jsObj.put("data", subObj);
                notifyCallback(jsObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        this.topic = sub;
        // Called directly on the UI thread rather than through the executor; the outcome arrives
        // through onSubscribeSuccess or onSubscribeError.
        mqttHelper.subscribe(sub);

    }

    @Override
    public void onSubscribeSuccess(String error) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", SUBSCRIBE_SUCCESS);
            // The parameter is appended to msg as text, while data.topic is the topic field,
            // meaning the last topic set by publish, subscribe or unsubscribe.
            jsObj.put("msg", "主题订阅成功：" + error);
            JSONObject subObj = new JSONObject();
            subObj.put("topic", topic);
            jsObj.put("data", subObj);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubscribeError(String error) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", SUBSCRIBE_ERROR_INNER);
            jsObj.put("msg", error);
            JSONObject subObj = new JSONObject();
            subObj.put("topic", topic);
            jsObj.put("data", subObj);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消订阅主题
     *
     * @param topic 主题
     */
    @UniJSMethod(uiThread = true)
    public void unsubscribe(String topic) {
        if (!isConnected()) {
            JSONObject jsObj = new JSONObject();
            try {
                jsObj.put("code", UNSUBSCRIBE_ERROR);
                jsObj.put("msg", "请确保MQTT已连接成功后再调用unsubscribe函数取消订阅主题!");
                JSONObject subObj = new JSONObject();
                subObj.put("topic", topic);
                jsObj.put("data", subObj);
                notifyCallback(jsObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        this.topic = topic;
        // Like subscribe, this runs directly, and the result comes back through
        // onUnsubscribeSuccess or onUnsubscribeError.
        mqttHelper.unsubscribe(topic);

    }

    @Override
    public void onUnsubscribeSuccess(String error) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", UNSUBSCRIBE_SUCCESS);
            jsObj.put("msg", "取消订阅主题成功：" + error);
            JSONObject subObj = new JSONObject();
            subObj.put("topic", topic);
            jsObj.put("data", subObj);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnsubscribeError(String error) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", UNSUBSCRIBE_ERROR);
            jsObj.put("msg", error);
            JSONObject subObj = new JSONObject();
            subObj.put("topic", topic);
            jsObj.put("data", subObj);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // The cause's message is used both for this log line and for the reason key sent to JS.
        LogUtil.v("MQTT 连接掉线：" + cause.getMessage());
        // disconnect() may have cleared mqttHelper by the time a loss arrives on the client thread.
        if (mqttHelper != null) {
            mqttHelper.connectionLost();
        }

        JSONObject jsObj = new JSONObject();
        try {
            // With autoReconnect true, JS gets code -3 and reconnectMqtt is queued. With false, JS
            // gets -4 and nothing more happens until the page calls reconnectMqtt itself.
            jsObj.put("code", autoReconnect ? CONNECT_LOST_NO_MT : CONNECT_LOST_NEED_MT);
            jsObj.put("msg", autoReconnect ? "MQTT 连接掉线，开始自动重连" : "MQTT 连接掉线，需手动重连");
            jsObj.put("reason", cause.getMessage());
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (autoReconnect)
            reconnectMqtt();
    }

    /**
     * 手动重新连接
     */
    @UniJSMethod(uiThread = true)
    public void reconnectMqtt() {
        ExecutorManager.getManager().submitTask(new ExecutorManager.ExecutorTask<String>() {
            @Override
            public void runOnTaskThread(ExecutorManager.ExecutorListener listener) {
                // mqttHelper is read when the worker runs, so a disconnect() that lands before
                // then leaves nothing to reconnect.
                if (mqttHelper != null) {
                    mqttHelper.reconnect();
                }
            }

            @Override
            public void runOnUIThread(String data) {

            }
        });

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        LogUtil.v("MQTT 收到消息：" + message + "   topic = " + topic);

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", MESSAGE_ARRIVED);
            jsObj.put("msg", "MQTT 收到消息！");
            JSONObject subObj = new JSONObject();
            subObj.put("topic", topic);
            // The payload reaches JS as the text returned by MqttMessage.toString().
            subObj.put("message", message.toString());
            jsObj.put("data", subObj);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // The token is not inspected; the topic and message reported are the stored ones, not
        // necessarily those of the delivered message.
        LogUtil.v("MQTT 发送消息成功/完成：topic = " + topic);

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", PUBLISH_COMPLETE);
            jsObj.put("msg", "MQTT 发送消息成功/完成");
            JSONObject subObj = new JSONObject();
            subObj.put("topic", topic);
            subObj.put("message", publishMsg);
            jsObj.put("data", subObj);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onMqttConnected() {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", CONNECTED);
            jsObj.put("msg", "mqtt连接成功");
            // server is the address stored by initMQTT for the connection that triggered this
            // event.
            jsObj.put("server", sever);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMqttDisconnected() {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("code", DISCONNECTED_BY_MT);
            jsObj.put("msg", "mqtt已断开连接");
            jsObj.put("server", sever);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMqttError(String msg) {
        JSONObject jsObj = new JSONObject();
        try {
            // Code -1 covers parse errors from connectUseJson and exceptions from
            // MQTTHelper.connect, as well as errors MQTTHelper reports through this listener
            // method.
            jsObj.put("code", CONNECT_ERROR_INNER);
            jsObj.put("msg", msg);
            notifyCallback(jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void notifyCallback(String jsonObject) {
        // Events produced before addCallback has been called are dropped without notice.
        if (jsCallback != null)
            jsCallback.invokeAndKeepAlive(jsonObject);
    }
}
