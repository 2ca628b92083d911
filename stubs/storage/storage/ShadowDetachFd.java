/*
 * Robolectric shadow standing in for ParcelFileDescriptor.detachFd(), whose framework code cannot
 * run on the JVM: it hands over the raw descriptor, as Android does, and leaves it open for the
 * caller, who now owns it.
 */
package storage;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() throws IOException {
        final int fd = getFd();
        final FileDescriptor d = getFileDescriptor();
        // Neither closing this object nor collecting it may close the descriptor now.
        ReflectionHelpers.callInstanceMethod(d, "unregisterCleanup");
        ReflectionHelpers.setField(d, "fd", -1);
        close();
        return fd;
    }
}
