// Stand-in for the push SDK's receiver that also gets commands such as channel registrations (the
// SDK is served only by its maker's repository).
package com.mob.pushsdk;

import java.util.Map;

public interface PushReceiver extends MobPushReceiver {
    void onCommandReceive(int type, Map<String, Object> data);
}
