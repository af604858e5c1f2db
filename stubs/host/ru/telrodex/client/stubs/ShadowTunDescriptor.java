/*
 * Stand-in for the device's descriptor handover, ParcelFileDescriptor.detachFd (it needs
 * Android's FileDescriptor internals), on top of Robolectric's file-backed ParcelFileDescriptor.
 * A detached descriptor stays open and belongs to whoever adopts its number: the core stand-in.
 */
package ru.telrodex.client.stubs;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    /** Detached descriptors by number, kept reachable so that no cleaner closes them. */
    private static final Map<Integer, FileDescriptor> DETACHED = new ConcurrentHashMap<>();

    @RealObject private ParcelFileDescriptor pfd;

    /** Hands the descriptor out by number; this object is closed without closing it. */
    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, getFileDescriptor());
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        ReflectionHelpers.setField(pfd, "mClosed", true);
        Object guard = ReflectionHelpers.getField(pfd, "mGuard");
        if (guard != null) ReflectionHelpers.callInstanceMethod(guard, "close");
        return fd;
    }

    /** Takes over a descriptor that detachFd handed out; closing what reads it closes it. */
    static FileDescriptor adopt(long fd) throws IOException {
        FileDescriptor d = DETACHED.remove((int) fd);
        if (d == null) throw new IOException("not a detached descriptor: " + fd);
        return d;
    }
}
