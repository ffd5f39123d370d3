package com.ixravan.plugin.configuration;

import java.util.List;

/**
 * What the host hands a plugin: the settings configured for it.
 */
public interface Context {
    List<SettingValue> getGlobalSettings();
}
