// Stand-in for the TUN descriptor hand-over under Robolectric: detachFd() gives the number of
// the descriptor that the shadow holds open. The shadow is kept, so the JVM never closes a
// descriptor that the native core now owns.
package com.galterix.zentry.stubs

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int {
        synchronized(detached) { detached.add(this) }
        return getFd()
    }

    companion object {
        private val detached = mutableListOf<ShadowDetachableParcelFileDescriptor>()
    }
}
