// Stand-in for ConfigValues (com.huawei.agconnect.remoteconfig): fetched config values.
package com.huawei.agconnect.remoteconfig;

public class ConfigValues {
}
