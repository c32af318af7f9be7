package com.evdevio.walnut.app.personalloan

import android.content.SharedPreferences

/** The personal loan's preferences (the app's default preferences, where its "Pref-personal-loan-..." keys live). */
class PlPrefs(val prefs: SharedPreferences)
