package com.evdevio.walnut.app.components

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** The app's Firebase Remote Config, as the screens that read remote flags are handed it. */
class FirebaseRemoteConfigManager(val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance())
