/*
 * Stand-in (Robolectric shadow of android.system.Os) for the kernel's memfd files: Robolectric
 * answers Os.memfd_create with a real file descriptor, but its lseek only keeps a counter and its
 * read and write move no bytes. Here lseek, read, write and ftruncate work on the descriptor
 * itself, so a file written through it reads back as on the phone.
 */
package stubs.android;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowMemfdOs {
    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            var channel = new FileInputStream(fd).getChannel();
            long base = whence == OsConstants.SEEK_SET ? 0 : whence == OsConstants.SEEK_CUR ? channel.position() : channel.size();
            return channel.position(base + offset).position();
        } catch (IOException e) {
            throw new ErrnoException("lseek", OsConstants.EIO, e);
        }
    }

    /** Returns 0 at the end of the file, as read(2) does. */
    @Implementation
    protected static int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        try {
            return Math.max(0, new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(bytes, byteOffset, byteCount)));
        } catch (IOException e) {
            throw new ErrnoException("read", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        try {
            return new FileOutputStream(fd).getChannel().write(ByteBuffer.wrap(bytes, byteOffset, byteCount));
        } catch (IOException e) {
            throw new ErrnoException("write", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected static void ftruncate(FileDescriptor fd, long length) throws ErrnoException {
        try {
            new FileOutputStream(fd).getChannel().truncate(length);
        } catch (IOException e) {
            throw new ErrnoException("ftruncate", OsConstants.EIO, e);
        }
    }
}
