// Stand-in for the push SDK's MobPush, which only its maker's repository serves. It keeps the
// receivers it is given until they are removed; once the privacy grant is submitted it gives this
// install a generated registration id and reports it to them as a type 1 command on the "MobPush"
// channel. It has no vendor channel, so it parses no vendor message and gives no device token.
package com.mob.pushsdk;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobPush {
    private static final List<MobPushReceiver> receivers = new CopyOnWriteArrayList<>();
    private static String registrationId;

    public static void addPushReceiver(MobPushReceiver receiver) {
        receivers.add(receiver);
    }

    public static void removePushReceiver(MobPushReceiver receiver) {
        receivers.remove(receiver);
    }

    public static void onPolicyGrant(boolean granted) {
        if (!granted || registrationId != null) {
            return;
        }
        registrationId = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> data = new HashMap<>();
        data.put("Channel", "MobPush");
        data.put("Token", registrationId);
        for (MobPushReceiver receiver : receivers) {
            if (receiver instanceof PushReceiver) {
                ((PushReceiver) receiver).onCommandReceive(1, data);
            }
        }
    }

    public static void parseManufacturerMessage(Intent intent) {}

    public static void startNotificationMonitor() {}

    public static void getRegistrationId(MobPushCallback<String> callback) {
        callback.onCallback(registrationId);
    }

    public static void getDeviceToken(MobPushCallback<String> callback) {
        callback.onCallback(null);
    }
}
