// Stand-in for the push SDK's MobSDK, which only its maker's repository serves: it takes the
// privacy grant and hands it to the MobPush stand-in.
package com.mob;

import com.mob.pushsdk.MobPush;

public class MobSDK {
    public static void submitPolicyGrantResult(boolean granted) {
        MobPush.onPolicyGrant(granted);
    }
}
