/*
 * Checks isEligibleForAutomaticSelection on routes that differ just in policy tags and link: an
 * untagged vless route qualifies, while a "manual-only" tag or an awg31 link each rule the route
 * out.
 */
package com.calmeto.app.vpn

import com.calmeto.app.data.VpnRoute
import org.junit.Assert.assertEquals
import org.junit.Test

class AutomaticRoutePolicyTest {
    /**
     * Fixes id, title, region, kind and priority so each case varies only tags and link.
     */
    private fun route(tags: List<String>, link: String) =
        VpnRoute("r", "R", "de", "vless", 1, policyTags = tags, source = "api", profileLink = link)

    @Test
    fun manualOnlyAndAwgRoutesAreNotChosenAutomatically() {
        assertEquals(true, route(emptyList(), "vless://x@h:443").isEligibleForAutomaticSelection())
        assertEquals(false, route(listOf("manual-only"), "vless://x@h:443").isEligibleForAutomaticSelection())
        assertEquals(false, route(emptyList(), "awg31://payload").isEligibleForAutomaticSelection())
    }
}
