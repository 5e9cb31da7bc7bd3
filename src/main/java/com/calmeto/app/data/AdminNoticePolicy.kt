/*
 * Decides which admin messages to show: only non-mandatory "notice" messages can be dismissed, and
 * they are hidden once their id is in the dismissed set.
 */
package com.calmeto.app.data

object AdminNoticePolicy {
    fun canDismiss(message: MobileAdminMessage): Boolean = message.kind == "notice" && !message.mandatory

    fun visible(
        messages: List<MobileAdminMessage>,
        dismissed: Set<Long>,
    ): List<MobileAdminMessage> = messages.filterNot { canDismiss(it) && it.id in dismissed }
}
