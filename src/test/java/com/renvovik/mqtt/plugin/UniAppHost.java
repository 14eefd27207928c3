/*
 * Runs by hand a list of module calls taken from the calls property, separated by semicolons, each
 * a method name followed by space-separated values. For each call, find picks a UniJSMethod whose
 * non-callback parameter count matches the values. Each value is converted to that parameter's
 * type, and callback parameters get the shared callback. The call is invoked on one module kept
 * for the whole run, and every callback value that arrives afterwards is printed.
 */
package com.renvovik.mqtt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Example host: does the JS runtime's part for MqttConnectHelper. Started by hand with
 * mvn -q test -Dtest=UniAppHost -Dcalls="addCallback;connect tcp://localhost:1883 user secret demo1"
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * A blocking queue lets printEvents wait, with a timeout, for values that callbacks add from
     * any thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            events.add("invoke " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add("invokeAndKeepAlive " + data);
        }
    };

    @Test
    public void run() throws Exception {
        // Sends Android Log output, including the module's console lines, to standard output.
        ShadowLog.stream = System.out;
        MqttConnectHelper module = new MqttConnectHelper();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // An unset property gives one empty entry, and empty entries such as the middle of "a;;b"
        // are skipped below.
        for (String call : System.getProperty("calls", "").split(";")) {
            // Words split on single spaces, so values cannot contain spaces, and two spaces in a
            // row make an empty value.
            String[] words = call.trim().split(" ");
            if (words[0].isEmpty()) {
                continue;
            }
            Method method = find(words[0], words.length - 1);
            if (method == null) {
                System.out.println("no JS method " + words[0] + " taking " + (words.length - 1) + " values");
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // The word index moves only for non-callback parameters. For example, "isConnected"
            // takes no values and gets the callback, while "publishQos hi t 1" fills two Strings
            // and an int.
            for (int i = 0, word = 1; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    args[i] = callback;
                } else if (types[i] == int.class) {
                    args[i] = Integer.parseInt(words[word++]);
                } else if (types[i] == boolean.class) {
                    // parseBoolean gives false for anything but "true", in any case, while a bad
                    // int throws and ends the run.
                    args[i] = Boolean.parseBoolean(words[word++]);
                } else {
                    args[i] = words[word++];
                }
            }
            System.out.println("> " + call.trim());
            method.invoke(module, args);
            printEvents();
        }
    }

    /**
     * Searches the public methods, inherited ones included, and counts only parameters that are
     * not callbacks. The first method matching name, annotation and count wins; null means none
     * matched.
     */
    private static Method find(String name, int values) {
        for (Method method : MqttConnectHelper.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                int count = 0;
                for (Class<?> type : method.getParameterTypes()) {
                    count += type == UniJSCallback.class ? 0 : 1;
                }
                if (count == values) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Idles the main looper before each wait so values posted there get delivered. It returns
     * after 2 seconds without a value, so anything arriving later is printed after the next call.
     */
    private void printEvents() throws InterruptedException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(2, TimeUnit.SECONDS);
            if (event == null) {
                return;
            }
            System.out.println(event);
        }
    }
}
