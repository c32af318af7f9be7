/*
 * Declares a Validatable interface with two separate checks on a RuleContext, allowed and blocked,
 * each returning its own Boolean.
 */
package app.rules

import app.flags.Validatable

interface RuleSet : Validatable {
    fun isAllowed(context: RuleContext): Boolean
    fun isBlocked(context: RuleContext): Boolean
}
