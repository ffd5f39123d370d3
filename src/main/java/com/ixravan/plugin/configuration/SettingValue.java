package com.ixravan.plugin.configuration;

import java.util.List;

/**
 * One configured setting of a plugin: its id, its type and the values stored for it.
 */
public interface SettingValue {
    String getId();

    String getType();

    List<String> getValue();
}
