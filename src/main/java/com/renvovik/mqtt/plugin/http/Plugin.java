/*
 * Immutable holder for the two integers of a permission answer, set once by the constructor and
 * read back only through the getters.
 */
package com.renvovik.mqtt.plugin.http;

/**
 * 插件权限查询的应答：code 为 0 表示查询成功，is_enabled 不为 0 表示无使用权限
 */
public class Plugin {
    private final int code;
    private final int is_enabled;

    public Plugin(int code, int is_enabled) {
        this.code = code;
        this.is_enabled = is_enabled;
    }

    public int getCode() {
        return code;
    }

    public int getIs_enabled() {
        return is_enabled;
    }
}
