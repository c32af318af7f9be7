/*
 * Declares the types the day-zero permission sheet and its view model pass between them.
 * DayZeroPermState flows to the sheet, DayZeroPermViewEvent goes from the sheet to the view model,
 * and PfmEvent comes back as one-off effects. As Kotlin does for array properties, the generated
 * equals compares permissions by reference, not by contents.
 */
package com.evdevio.walnut.app.personalloan.dayzeropermission

/**
 * The day-zero permission sheet: the permissions still to ask for, whether one of them was asked
 * before, and the message shown for each kind.
 */
data class DayZeroPermState(
    val permissions: Array<String>,
    val isAnyPermissionSeenBefore: Boolean,
    val smsMessage: String,
    val locationMessage: String,
    val deviceMessage: String
)

/**
 * The sheet sends Continue and Close from its two buttons, and Request when it is first created.
 */
sealed class DayZeroPermViewEvent {
    object Continue : DayZeroPermViewEvent()
    object Close : DayZeroPermViewEvent()
    data class Request(val activity: android.app.Activity, val args: DayZeroPermContract.DayZeroPermissionArgs) : DayZeroPermViewEvent()
}

/** What the sheet's view model asks the sheet to do. */
sealed class PfmEvent {
    /**
     * requestCode returns with the result in the activity behind the sheet, because the sheet asks
     * through that activity.
     */
    class RequestPermissions(val requestCode: Int, val permissions: Array<String>) : PfmEvent()
    object Finish : PfmEvent()
    /**
     * The sheet treats Navigate like Finish and only dismisses; actionId is not read there.
     */
    class Navigate(val actionId: Int) : PfmEvent()
}

object DayZeroPermContract {
    /** Why the sheet was opened: the pay-later day-zero check, the app's launch, or a product's own check. */
    sealed class DayZeroPermissionArgs {
        /**
         * The sheet sends Initial on first creation, plus DayZeroPermissionMode when a mode was
         * given; the sheet never sends Launch.
         */
        object Initial : DayZeroPermissionArgs()
        object Launch : DayZeroPermissionArgs()
        object DayZeroPermissionMode : DayZeroPermissionArgs()
    }
}

/** The sheet's way out once the day-zero loan is approved: back to the home screen behind it. */
object DayZeroPermFragmentDirections {
    /**
     * Returns the bare resource id of the navigation action, not a directions object.
     */
    fun actionDayZeroPermissionFragment3ToHomeFragment() = com.evdevio.walnut.app.R.id.action_dayZeroPermissionFragment3_to_homeFragment
}
