// Stand-in for OverlayOptions (com.baidu.mapapi.map): what can be added to the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
