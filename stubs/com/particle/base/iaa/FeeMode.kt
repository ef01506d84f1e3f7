// Stand-in for the sign-in and wallet service's fee modes; the service stand-in sends nothing, so none is charged.
package com.particle.base.iaa

enum class FeeMode { Native }
