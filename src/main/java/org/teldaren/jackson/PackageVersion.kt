/*
 * Exposes a fixed Jackson Version, parsed once from a version string with group and artifact ids,
 * through the Versioned interface.
 */
package org.teldaren.jackson

import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.core.Versioned
import com.fasterxml.jackson.core.util.VersionUtil

object PackageVersion : Versioned {

    val VERSION: Version = VersionUtil.parseVersion("4.1.0", "org.teldaren", "teldaren-jackson")

    override fun version(): Version {
        return VERSION;
    }
}
