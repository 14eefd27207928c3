/*
 * Wraps a blocking Paho MqttClient. The constructor builds the client and its options,
 * connect(callback) installs the message callback and connects, and subscribe, unsubscribe and
 * publish then act on the link. Outcomes and errors go to an OnMqttConnectListener, and
 * connectionLost lets the callback owner mark the link down. connect and reconnect share
 * isConnected, isReconnecting and reconnectCount, and call each other until a connect succeeds or
 * the attempt limit is reached.
 */
package com.renvovik.mqtt.plugin;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 连接MQTT服务的帮助类
 */
class MQTTHelper {
    /**
     * Set only from the token after connectWithResult, and cleared by connectionLost and
     * disconnect; subscribe and unsubscribe refuse to act while it is false.
     */
    private boolean isConnected = false;

    private MqttClient mqttClient;
    private Context context;
    private OnMqttConnectListener listener;
    private String topic;
    private MqttConnectOptions connectOptions;
    private String serverUrl;

    /**
     * Counts connect attempts in the current round: it starts at 1, reconnect raises it, and it
     * returns to 1 on success or after giving up.
     */
    private int reconnectCount = 1;
    /**
     * Guards reconnect against being entered while an attempt is already marked in progress.
     */
    private boolean isReconnecting = false;

    public MQTTHelper(Context context, String serverUrl, String username, String password, String clientId, boolean clearSession, int timeOut, int heartTime, OnMqttConnectListener listener) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.listener = listener;
        MemoryPersistence persistence = new MemoryPersistence();
        try {
            // If creating the client fails, the listener hears onMqttError and construction still
            // finishes, leaving mqttClient null.
            mqttClient = new MqttClient(serverUrl, clientId, persistence);
        } catch (Exception e) {
            if (this.listener != null) {
                this.listener.onMqttError(e.getMessage());
            }
            e.printStackTrace();
        }

        //创建连接选项
        connectOptions = new MqttConnectOptions();
        connectOptions.setCleanSession(clearSession);


        connectOptions.setConnectionTimeout(timeOut);
        // //将这个秒数作为连接的最大时间间隔，单位为秒。表示您的客户端愿意等待建立连接的最大时间。


        connectOptions.setKeepAliveInterval(heartTime);//ping message here
        connectOptions.setUserName(username);
        connectOptions.setPassword(password.toCharArray());
        connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);

        connectOptions.setAutomaticReconnect(false);//重连由 reconnect() 处理
    }


    /**
     * 设置回调并连接
     *
     * @param callback
     * @throws Exception
     */
    public void connect(MqttCallback callback) throws Exception {
        this.topic = topic;


        mqttClient.setCallback(callback); //You should  have callback, set before connect


        connect();
    }

    /**
     * 重连
     */
    public void reconnect() {
        if (isReconnecting) {
            LogUtil.v("MQTT正在重连，请勿反复调用!");
            return;
        }

        if (isConnected) {
            LogUtil.v("MQTT已经连接成功，不需要重连!");
            return;
        }

        // The count rises before the attempt. Example: the first attempt fails at count 1,
        // reconnects run at counts 2 to 5, and the failure at count 5 gives up, so there are five
        // attempts in all.
        reconnectCount++;

        LogUtil.v("MQTT开始重连!");
        isReconnecting = true;
        connect();
    }

    /**
     * 连接
     */
    private void connect() {
        try {
            LogUtil.v("MQTT开始连接!");
            // 连接
            IMqttToken mqttToken = mqttClient.connectWithResult(connectOptions);
            LogUtil.v("MQTT连接结果!" + mqttToken.isComplete());

            // isComplete on the token from the blocking connect reports whether the connect
            // finished; if it did not, reconnect starts another attempt.
            isConnected = mqttToken.isComplete();
            // Cleared before the check below so that reconnect is not refused by its own guard.
            isReconnecting = false;

            if (!isConnected) {
                reconnect();
                return;
            }

            LogUtil.v("MQTT连接成功");

            reconnectCount = 1;
            if (this.listener != null) {
                this.listener.onMqttConnected();
            }

        } catch (MqttException e) {
            e.printStackTrace();

            if (reconnectCount > 4) {
                LogUtil.v("MQTT " + reconnectCount + "次重连失败,请检查服务是否正常：url = " + serverUrl);
                if (this.listener != null) {
                    this.listener.onMqttError("MQTT连接失败!" + e.getMessage());
                }
                reconnectCount = 1;
                isReconnecting = false;
                return;
            } else {

                // Must be cleared before reconnect, or its in-progress guard would return at once
                // and end the retries.
                isReconnecting = false;

                LogUtil.v("MQTT连接失败!" + e.getMessage());
                reconnect();
            }
        }
    }

    /**
     * 订阅 Topic 主题
     *
     * @param topic
     */
    public void subscribe(String topic) {
        // Both checks are needed: mqttClient is null if construction failed, and isConnected
        // reflects only this class's own tracking.
        if (mqttClient != null && isConnected) {
            try {
                mqttClient.subscribe(topic);
                if (listener != null) {
                    listener.onSubscribeSuccess(topic);
                }
            } catch (MqttException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onSubscribeError("主题订阅失败：topic = " + topic + "、  错误信息：" + e.getMessage());
                }
            }
        } else {
            LogUtil.v("MQTT未初始化或连接失败，无法订阅！");
            if (listener != null) {
                listener.onSubscribeError("MQTT未初始化或连接失败，无法订阅：topic = " + topic);
            }
        }
    }

    /**
     * 取消订阅 Topic 主题
     *
     * @param topic
     */
    public void unsubscribe(String topic) {
        // Unlike subscribe, a refused call here only logs and does not notify the listener.
        if (mqttClient != null && isConnected) {
            try {
                mqttClient.unsubscribe(topic);
                if (listener != null) {
                    listener.onUnsubscribeSuccess(topic);
                }
            } catch (MqttException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onUnsubscribeError("主题取消订阅失败：topic = " + topic + "、  错误信息：" + e.getMessage());
                }
            }
        } else {
            LogUtil.v("MQTT未初始化或连接失败，无法取消订阅！");
        }
    }

    /**
     * 发布 消息
     *
     * @param msg
     */
    public void publish(String msg, String topic, int qos) {
        // No connection check is made here; a failure from publish reaches the listener through
        // onPublishError.
        MqttMessage message = new MqttMessage();
        message.setRetained(false);
        // Encoded with the platform default charset, which is UTF-8 on Android.
        message.setPayload(msg.getBytes());
        message.setQos(qos);
        try {
            LogUtil.v("MQTT发布消息：" + msg + "   topic = " + topic);
            mqttClient.publish(topic, message);
        } catch (MqttException e) {
            e.printStackTrace();
            LogUtil.v("MQTT发布失败：" + e.getMessage());
            if (listener != null) {
                listener.onPublishError("消息发布失败：topic = " + topic + "、   错误信息：" + e.getMessage());
            }
        }
    }


    public boolean isConnected() {
        return this.isConnected;
    }

    /**
     * For the owner of the MqttCallback to call when the link drops; it only clears the flag and
     * does not reconnect.
     */
    public void connectionLost() {
        this.isConnected = false;
    }

    public void disconnect() {
        try {
            // A link that was lost or never made can't be disconnected, but is still closed.
            if (mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
            // close releases the client's resources, and a closed MqttClient cannot connect again,
            // so a new MQTTHelper is needed afterwards.
            mqttClient.close();
            isConnected = false;
            if (listener != null) {
                listener.onMqttDisconnected();
            }
            LogUtil.v("MQTT断开连接：disconnect()");
        } catch (MqttException e) {
            // If disconnect or close throws, isConnected keeps its value and the listener is not
            // told.
            e.printStackTrace();
            LogUtil.v("MQTT断开连接失败：" + e.getMessage());
        }
    }

    public void setOnMqttConnectListener(OnMqttConnectListener listener) {
        this.listener = listener;
    }

    /**
     * @Description: 连接MQTT主题的状态监听
     */
    public interface OnMqttConnectListener {

        void onMqttConnected();

        void onMqttDisconnected();

        void onMqttError(String errorMessage);

        void onSubscribeSuccess(String topic);

        void onSubscribeError(String errorMessage);

        void onUnsubscribeSuccess(String topic);

        void onUnsubscribeError(String errorMessage);

        void onPublishError(String errorMessage);
    }
}
