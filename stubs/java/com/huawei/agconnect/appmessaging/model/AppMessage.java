// Stand-in for AppMessage (com.huawei.agconnect.appmessaging.model): an in-app message.
package com.huawei.agconnect.appmessaging.model;

public class AppMessage {
}
