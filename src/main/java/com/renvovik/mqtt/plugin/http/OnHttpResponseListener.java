/*
 * Callback interface that receives the Plugin answer of a permission query.
 */
package com.renvovik.mqtt.plugin.http;

/**
 * 插件权限查询结果的回调
 */
public interface OnHttpResponseListener {

    void onHttpResponse(Plugin status);
}
