package com.calmeto.app.vpn

import com.calmeto.app.data.VpnRoute

internal fun VpnRoute.isEligibleForAutomaticSelection(): Boolean =
    "manual-only" !in policyTags && !profileLink.startsWith("awg31://")
