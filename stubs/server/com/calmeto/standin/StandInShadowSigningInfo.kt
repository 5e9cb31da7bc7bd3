// The host's part Robolectric lacks: the signers of a parsed APK. Robolectric's SigningInfo shadow
// answers only what a test sets on it; here a SigningInfo the platform makes from an APK's signing
// details (its parse of a downloaded update) carries that APK's certificates, as on a device.
// Registered in robolectric.properties.
package com.calmeto.standin

import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSigningInfo

@Implements(SigningInfo::class)
class StandInShadowSigningInfo : ShadowSigningInfo() {
    @Implementation
    protected fun __constructor__(details: SigningDetails) {
        setSignatures(details.signatures)
        setPastSigningCertificates(details.pastSigningCertificates)
    }
}
