// Stand-in for the JS app runtime's callback (the runtime is served by no registry): the host
// that loads the module implements it and hands each value on to JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Hands the value to JS; the callback is used once. */
    void invoke(Object data);

    /** Hands the value to JS and keeps the callback for later values. */
    void invokeAndKeepAlive(Object data);
}
