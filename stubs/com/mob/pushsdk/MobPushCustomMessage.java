// Stand-in for the push SDK's custom message (the SDK is served only by its maker's repository);
// the app reads none of its fields.
package com.mob.pushsdk;

public class MobPushCustomMessage {}
