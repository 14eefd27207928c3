/*
 * Runs MqttConnectHelper against an in-process Moquette broker on a loopback port, started once
 * for the whole class, and checks the coded events it sends through its callback. Each test gets a
 * fresh module whose callback parses every kept-alive payload as JSON into events and stores every
 * one-shot value in answers. Helpers poll these lists while idling the main looper. Events pile up
 * within a test, so waiting for a second event of one code needs awaitCount. A broker interceptor
 * records each CONNECT by client id, and plain Paho clients act as the other publishers and
 * subscribers.
 */
package com.renvovik.mqtt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.renvovik.mqtt.plugin.http.Plugin;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MqttConnectHelperTest {
    /**
     * Filled by the broker's interceptor, keyed by client id; a later CONNECT with the same id
     * replaces the earlier entry, so tests read the options of the newest connection.
     */
    private static final Map<String, InterceptConnectMessage> connects = new ConcurrentHashMap<>();
    private static Server broker;
    private static String url;

    /**
     * Copy-on-write so the test thread can scan these lists while callbacks keep appending; events
     * holds kept-alive payloads, answers holds one-shot values such as isConnected results.
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Extra Paho clients opened by other(), disconnected and closed in tearDown.
     */
    private final List<MqttClient> others = new ArrayList<>();
    private MqttConnectHelper module;

    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            try {
                events.add(new JSONObject((String) data));
            } catch (Exception e) {
                // A payload that is not a JSON string fails the test from inside the callback.
                throw new AssertionError(e);
            }
        }
    };

    /**
     * Anonymous access and no persistence keep the broker free of state between runs; the
     * interceptor with id "connects" only records CONNECT messages and ignores session loop
     * errors.
     */
    @BeforeClass
    public static void startBroker() throws Exception {
        int port = freePort();
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "connects";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                connects.put(msg.getClientID(), msg);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        url = "tcp://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopBroker() {
        broker.stopServer();
    }

    @Before
    public void setUp() {
        // The module needs an instance holding a Context before any call, and the callback must be
        // registered before anything that emits events.
        module = new MqttConnectHelper();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        module.addCallback(callback);
    }

    @After
    public void tearDown() throws Exception {
        module.disconnect();
        module.enabledDebug(false);
        // Clients are disconnected only while still connected, because a client pushed off by a
        // later connection with its id is already gone; each one is closed either way.
        for (MqttClient client : others) {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        }
    }

    /**
     * An empty password yields code -9, whose params echo all four inputs under the keys shown,
     * and the broker never sees a CONNECT for c1.
     */
    @Test
    public void connectRejectsAnEmptyValueAndConnectsWithAllFour() throws Exception {
        module.connect(url, "user", "", "c1");
        JSONObject error = await(-9);
        JSONObject params = error.getJSONObject("params");
        assertEquals(url, params.getString("sever"));
        assertEquals("user", params.getString("name"));
        assertEquals("", params.getString("password"));
        assertEquals("c1", params.getString("clientId"));
        assertFalse(connects.containsKey("c1"));

        module.connect(url, "user", "secret", "c1");
        assertEquals(url, await(0).getString("server"));
    }

    @Test
    public void connectUseJsonHandsItsOptionsToTheBroker() throws Exception {
        module.connectUseJson("{\"userName\":\"u\",\"password\":\"p\",\"clientId\":\"json1\"}");
        // With no server given, the -9 params report it as an empty string.
        assertEquals("", await(-9).getJSONObject("params").getString("sever"));

        module.connectUseJson("{\"sever\":\"" + url + "\",\"userName\":\"u\",\"password\":\"p\",\"clientId\":\"json1\","
                + "\"isCleanSession\":false,\"connectionTimeout\":5,\"keepAliveInterval\":7,\"autoReconnect\":false}");
        await(0);
        // The broker saw the JSON options: clean session off and a keep-alive of 7 seconds.
        assertFalse(connects.get("json1").isCleanSession());
        assertEquals(7, connects.get("json1").getKeepAlive());
    }

    /**
     * Clean session off makes the broker keep opt1's subscription, so after the reconnect a QoS 1
     * message reaches the module without subscribing again.
     */
    @Test
    public void optionSettersKeepTheSessionAcrossAReconnect() throws Exception {
        module.setCleanSession(false);
        module.setKeepAliveInterval(5);
        module.connect(url, "user", "secret", "opt1");
        await(0);
        assertFalse(connects.get("opt1").isCleanSession());
        assertEquals(5, connects.get("opt1").getKeepAlive());
        module.subscribe("opt/t");
        await(3);
        module.disconnect();
        await(-2);

        module.connect(url, "user", "secret", "opt1");
        // The first connect's 0 event is still in the list, so this waits for a second one.
        awaitCount(0, 2);
        other("opt2").publish("opt/t", "kept".getBytes(), 1, false);
        assertEquals("kept", await(2).getJSONObject("data").getString("message"));
    }

    @Test
    public void subscribeReportsEveryMessageFromAnotherClient() throws Exception {
        // Subscribing before any connection gives code -5 with the topic; once connected the same
        // call gives code 3.
        module.subscribe("sub/t");
        assertEquals("sub/t", await(-5).getJSONObject("data").getString("topic"));

        connect("sub1");
        module.subscribe("sub/t");
        assertEquals("sub/t", await(3).getJSONObject("data").getString("topic"));
        MqttClient other = other("sub2");
        other.publish("sub/t", "one".getBytes(), 1, false);
        other.publish("sub/t", "two".getBytes(), 1, false);
        // Both QoS 1 messages come from one client and arrive as code 2 in publish order.
        awaitCount(2, 2);
        List<String> got = new ArrayList<>();
        for (JSONObject event : with(2)) {
            assertEquals("sub/t", event.getJSONObject("data").getString("topic"));
            got.add(event.getJSONObject("data").getString("message"));
        }
        assertEquals(List.of("one", "two"), got);
    }

    @Test
    public void publishAndPublishQosReachASubscriber() throws Exception {
        // Publishing before any connection gives code -6 with the message echoed.
        module.publish("early", "pub/t");
        assertEquals("early", await(-6).getJSONObject("data").getString("message"));

        List<String> received = new CopyOnWriteArrayList<>();
        // The subscriber asks for QoS 2, so each message arrives at the QoS it was published with:
        // 1 after setQos(1), then 0 from publishQos.
        other("pub2").subscribe("pub/t", 2, (topic, message) -> received.add(message + " qos " + message.getQos()));
        connect("pub1");
        module.setQos(1);
        module.publish("first", "pub/t");
        JSONObject done = await(1).getJSONObject("data");
        assertEquals("pub/t", done.getString("topic"));
        assertEquals("first", done.getString("message"));
        module.publishQos("second", "pub/t", 0);
        awaitCount(1, 2);
        assertEquals("second", with(1).get(1).getJSONObject("data").getString("message"));
        // Delivery to pub2 runs apart from the module's code 1 events, so it is polled for.
        poll(() -> received.size() == 2);
        assertEquals(List.of("first qos 1", "second qos 0"), received);
    }

    @Test
    public void unsubscribeEndsDeliveryOnThatTopic() throws Exception {
        module.unsubscribe("un/a");
        assertEquals("un/a", await(-10).getJSONObject("data").getString("topic"));

        connect("un1");
        module.subscribe("un/a");
        module.subscribe("un/b");
        // Both subscriptions must be acknowledged before unsubscribing.
        awaitCount(3, 2);
        module.unsubscribe("un/a");
        assertEquals("un/a", await(4).getJSONObject("data").getString("topic"));
        MqttClient other = other("un2");
        other.publish("un/a", "dropped".getBytes(), 1, false);
        other.publish("un/b", "after".getBytes(), 1, false);
        // Messages from one client arrive in order, so one on un/a would come before this one.
        assertEquals("un/b", await(2).getJSONObject("data").getString("topic"));
        // Exactly one code 2 event shows the un/a message was never delivered.
        assertEquals(1, with(2).size());
    }

    @Test
    public void isConnectedAnswersUntilDisconnect() throws Exception {
        connect("state1");
        // isConnected answers through invoke, so answers gets true here and false after the
        // disconnect.
        module.isConnected(callback);
        module.disconnect();
        assertEquals(url, await(-2).getString("server"));
        module.isConnected(callback);
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void connectionLostReconnectsOnlyWhenAutoReconnectIsOn() throws Exception {
        connect("lost1");
        // A second client with the same id makes the broker drop the module's connection, giving
        // -3; with auto reconnect left on, the module then connects again for a second 0 event.
        other("lost1");
        await(-3);
        awaitCount(0, 2);

        module.setAutoReconnect(false);
        other("lost1");
        // With auto reconnect off, the takeover gives -4 instead and the module stays
        // disconnected.
        await(-4);
        module.isConnected(callback);
        assertEquals(List.of(false), answers);
        // For 1.5 seconds no third 0 event may appear; only reconnectMqtt brings it.
        assertFalse(poll(() -> with(0).size() > 2, 1500));
        module.reconnectMqtt();
        awaitCount(0, 3);
    }

    @Test
    public void unreachableBrokerGivesOneErrorAfterFiveAttempts() throws Exception {
        module.enabledDebug(true);
        // freePort returns a port whose probe socket is already closed, so nothing listens there.
        module.connect("tcp://127.0.0.1:" + freePort(), "user", "secret", "none1");
        assertTrue(await(-1).getString("msg").startsWith("MQTT连接失败!"));
        int attempts = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("console")) {
            attempts += item.msg.equals("MQTT开始连接!") ? 1 : 0;
        }
        // The test expects five "MQTT开始连接!" console lines from the retries, then a single -1
        // event.
        assertEquals(5, attempts);
        assertEquals(1, with(-1).size());
    }

    /**
     * Console lines are looked up on the tag console at verbose level, so they show up only while
     * debug is on.
     */
    @Test
    public void enabledDebugGatesTheConsoleLog() throws Exception {
        module.enabledDebug(true);
        connect("log1");
        assertTrue(logged("MQTT连接成功"));
        module.enabledDebug(false);
        module.disconnect();
        // Waiting for -2 makes sure the disconnect has run, so the missing log line is not just
        // late.
        await(-2);
        assertFalse(logged("MQTT断开连接：disconnect()"));
    }

    @Test
    public void onHttpResponseConnectsUnlessThePluginIsDisabled() throws Exception {
        connect("http1");
        module.disconnect();
        await(-2);

        // Code 0 with is_enabled 1 shows the toast and leaves the module disconnected.
        module.onHttpResponse(new Plugin(0, 1));
        assertEquals("插件内部发生错误", ShadowToast.getTextOfLatestToast());
        module.isConnected(callback);
        assertEquals(List.of(false), answers);

        // Code 0 with is_enabled 0 leads to a second connect event.
        module.onHttpResponse(new Plugin(0, 0));
        awaitCount(0, 2);
        module.disconnect();
        // A non-zero code leads to a third connection even though is_enabled is 1, so is_enabled
        // counts only when the code is 0.
        module.onHttpResponse(new Plugin(1, 1));
        awaitCount(0, 3);
    }

    /**
     * The task body runs on a worker thread, and each value handed to the listener comes back
     * through runOnUIThread on the main looper thread, in order.
     */
    @Test
    public void executorTaskHandsEachValueToTheMainLooperInOrder() throws Exception {
        List<Integer> values = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        ExecutorManager.getManager().submitTask(new ExecutorManager.ExecutorTask<Integer>() {
            @Override
            public void runOnTaskThread(ExecutorManager.ExecutorListener<Integer> listener) {
                threads.add(Thread.currentThread());
                for (int i = 1; i <= 3; i++) {
                    listener.onExecutorData(i);
                }
            }

            @Override
            public void runOnUIThread(Integer data) {
                threads.add(Thread.currentThread());
                values.add(data);
            }
        });
        // The poll idles the main looper, which runs the posted deliveries.
        poll(() -> values.size() == 3);
        assertEquals(List.of(1, 2, 3), values);
        Thread main = Looper.getMainLooper().getThread();
        assertNotEquals(main, threads.get(0));
        // Entry 0 is the worker thread, and entries 1 to 3 are the main thread, once per value.
        assertEquals(Collections.nCopies(3, main), threads.subList(1, 4));
    }

    private void connect(String clientId) throws Exception {
        module.connect(url, "user", "secret", clientId);
        await(0);
    }

    /**
     * Plain client with in-memory persistence and default connect options, kept for tearDown.
     */
    private MqttClient other(String clientId) throws Exception {
        MqttClient client = new MqttClient(url, clientId, new MemoryPersistence());
        client.connect();
        others.add(client);
        return client;
    }

    private boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("console")) {
            if (item.type == Log.VERBOSE && item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * optInt falls back to 99 for an event without a code, and 99 is none of the codes the tests
     * wait for, which run from -10 to 4.
     */
    private List<JSONObject> with(int code) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) {
            if (event.optInt("code", 99) == code) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Returns the first event with the code, even if it came from an earlier step in the same
     * test.
     */
    private JSONObject await(int code) throws Exception {
        awaitCount(code, 1);
        return with(code).get(0);
    }

    private void awaitCount(int code, int count) throws Exception {
        // On timeout, the message lists every event received so far.
        assertTrue("no event " + code + " x" + count + " in " + events, poll(() -> with(code).size() >= count));
    }

    /**
     * Default wait of 30 seconds.
     */
    private static boolean poll(BooleanSupplier done) throws InterruptedException {
        return poll(done, 30000);
    }

    /**
     * Idles the main looper each round so tasks posted there run while the test thread waits. It
     * returns true as soon as the condition holds, and false once the deadline has passed,
     * checking every 20 ms.
     */
    private static boolean poll(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes on return, so the
        // port is free but unbound.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
