// Stand-in for the push SDK's result callback (the SDK is served only by its maker's repository).
package com.mob.pushsdk;

public interface MobPushCallback<T> {
    void onCallback(T result);
}
