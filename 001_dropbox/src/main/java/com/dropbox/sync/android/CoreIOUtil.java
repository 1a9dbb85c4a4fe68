package com.dropbox.sync.android;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Internal I/O utilities for use in the Sync lib.
 */
class CoreIOUtil {
    static final String TAG = CoreIOUtil.class.getName();

    public static final int DEFAULT_COPY_BUFFER_SIZE = 64 * 1024;
    /**
     * Progress callbacks fire at most once per 10 ms.
     */
    private static final long MIN_MILLIS_BETWEEN_CALLBACKS = 10; // 10ms

    /**
     * A callback that is notified of progress on long operations
     * (copying a stream for example).
     */
    public interface ProgressListener {
        void onProgress(long bytesTransferred);
    }

    /**
     * Copy an {@link java.io.InputStream} to an {@link java.io.OutputStream} while
     * invoking an optional callback to report on progress.
     */
    public static void copyStreamToStream(
        InputStream in, OutputStream out, byte[] copyBuffer, ProgressListener l)
        throws ReadException, WriteException
    {
        // Offset 0 and Long.MAX_VALUE mean copying from the current position to end of stream.
        copyStreamToStream(in, out, copyBuffer, 0, Long.MAX_VALUE, l);
    }
    
    /**
     * Skip the given number of bytes in the input stream.
     *
     * @param in stream to skip
     * @param numBytes number of bytes to skip
     *
     * @throws IOException if there was a problem skipping those bytes
     */
    public static void skip(InputStream in, long numBytes) throws IOException {
        // Zero or negative counts skip nothing.
        if (numBytes <= 0) return;

        long remaining = numBytes;
        while (remaining > 0) {
            // skip() may skip fewer bytes than asked, so loop until done. A stream that ends early
            // returns quietly with fewer bytes skipped and no error.
            long numSkipped = in.skip(remaining);
            if (numSkipped < 0) {
                break;
            } else if (0 == numSkipped) {
                // no progress: read a single byte to tell end of stream from a stall
                if (-1 == in.read()) {
                    break;
                } else {
                    // The byte consumed by read() counts toward the skip.
                    numSkipped = 1;
                }
            }
            remaining -= numSkipped;
        }
    }
    
    /**
     * Copy an {@link java.io.InputStream} to an {@link java.io.OutputStream} while
     * invoking an optional callback to report on progress.
     */
    public static void copyStreamToStream(
        InputStream in, OutputStream out, byte[] copyBuffer,
        long startOffset, long maxLength, ProgressListener l)
        throws ReadException, WriteException
    {
        try {
            // A skip failure surfaces as ReadException. Hitting end of stream before the offset is
            // not an error; the copy then writes nothing.
            skip(in, startOffset);
        } catch (IOException ex) {
            throw new ReadException(ex);
        }
        long bytesTotal = 0;
        long lastCallbackMillis = 0;
        long lastCallbackBytes = 0;
        for (;;) {
            int bytesRead;
            try {
                // Each read is capped at the bytes still allowed, and the cast is safe because
                // min() never exceeds the buffer length. With a 64 KiB buffer and maxLength
                // 100000, reads ask for 65536, then 34464, then 0.
                int maxBytesThisTime = (int)Math.min(copyBuffer.length, maxLength - bytesTotal);
                bytesRead = in.read(copyBuffer, 0, maxBytesThisTime);
            } catch (IOException ex) {
                throw new ReadException(ex);
            }
            // Ends on end of stream (-1) or once the limit is reached, because a zero-length
            // request returns 0. A zero-length buffer therefore copies nothing.
            if (bytesRead <= 0) break;
            try {
                out.write(copyBuffer, 0, bytesRead);
            } catch (IOException ex) {
                throw new WriteException(ex);
            }
            bytesTotal += bytesRead;
            if (null != l) {
                long systemMillis = SystemClock.elapsedRealtime();
                // The first callback fires right away, since lastCallbackMillis starts at 0 and
                // elapsedRealtime counts from boot.
                if (systemMillis - lastCallbackMillis >= MIN_MILLIS_BETWEEN_CALLBACKS) {
                    lastCallbackMillis = systemMillis;
                    lastCallbackBytes = bytesTotal;
                    l.onProgress(bytesTotal);
                }
            }
        }

        // Make sure the final notification is always given in the case where we didn't notify
        // after the last bit of data got read.
        if (null != l) {
            // If no bytes were copied, no progress is reported at all.
            if (lastCallbackBytes < bytesTotal) {
                l.onProgress(bytesTotal);
            }
        }

        try {
            // Flushed even after a zero-byte copy; a failure becomes WriteException.
            out.flush();
        } catch (IOException ex) {
            throw new WriteException(ex);
        }
    }

    /**
     * Copy a chunk of a file to an {@link java.io.OutputStream} while
     * invoking an optional callback to report on progress.
     */
    public static void copyFileToStream(
        File in, OutputStream out, byte[] copyBuffer,
        long startOffset, long maxLength, ProgressListener l)
        throws FileReadException, WriteException
    {
        FileInputStream fin;
        try {
            // Opening errors and stream read errors both become FileReadException. Write errors
            // pass through as WriteException. The file is always closed, and a close failure is
            // only logged.
            fin = new FileInputStream(in);
        } catch (IOException ex) {
            throw new FileReadException(ex);
        }
        try {
            copyStreamToStream(fin, out, copyBuffer, startOffset, maxLength, l);
        } catch (ReadException ex) {
            throw new FileReadException(ex);
        } finally {
            try {
                fin.close();
            } catch (IOException ex) {
                CoreLogger.getGlobal().e(TAG, "Failed to close FileInputStream: ", ex);
            }
        }
    }

    /**
     * Copy an {@link java.io.InputStream} to a {@link java.io.File} while
     * invoking an optional callback to report on progress.
     */
    public static void copyStreamToFile(
        InputStream in, File out, byte[] copyBuffer, ProgressListener l)
        throws ReadException, FileWriteException
    {
        copyStreamToFile(in, out, copyBuffer, 0, Long.MAX_VALUE, l);
    }
    
    /**
     * Copy an {@link java.io.InputStream} to a {@link java.io.File} while
     * invoking an optional callback to report on progress.
     */
    public static void copyStreamToFile(
        InputStream in, File out, byte[] copyBuffer,
        long startOffset, long maxLength, ProgressListener l)
        throws ReadException, FileWriteException
    {
        FileOutputStream fout;
        try {
            // Opening creates or truncates the file, and failure becomes FileWriteException. Write
            // errors are rewrapped, read errors pass through as ReadException, and close failures
            // are only logged.
            fout = new FileOutputStream(out);
        } catch (IOException ex) {
            throw new FileWriteException(ex);
        }

        try {
            copyStreamToStream(in, fout, copyBuffer, startOffset, maxLength, l);
        } catch (WriteException ex) {
            throw new FileWriteException(ex);
        } finally {
            try {
                fout.close();
            } catch (IOException ex) {
                CoreLogger.getGlobal().e(TAG, "Failed to close FileInputStream: ", ex);
            }
        }
    }

    /**
     * Close an input stream, ignoring any exceptions.  Is equivalent to calling
     * {@link InputStream#close()} surrounded by a {@code try/catch (IOException)} block,
     * except that it doesn't make the
     * call site cluttered.
     */
    public static void closeInput(InputStream in) {
        try {
            in.close();
        } catch (IOException ex) {
            // ignore
        }
    }
    
    /**
     * IOException wrapper that describes the type of exception (reading, writing) that
     * took place.
     */
    public static abstract class WrappedException extends IOException {
        public static final long serialVersionUID = 0L;

        /**
         * Create a new wrapped exception.
         */
        public WrappedException(IOException underlying) {
            // The message is copied and the cause set, so getUnderlying can cast getCause back to
            // IOException.
            super(underlying.getMessage());
            initCause(underlying);
        }

        /**
         * Get the underlying {@link java.io.IOException} which caused this
         * exception to be thrown.
         */
        public IOException getUnderlying() {
            return (IOException)getCause();
        }
    }

    /**
     * Indicates an error during a stream read.
     */
    public static class ReadException extends WrappedException {
        public static final long serialVersionUID = 0L;

        /** Create a new read exception. */
        public ReadException(IOException underlying) {
            super(underlying);
        }
    }

    /**
     * Indicates an error while reading a file.
     */
    public static class FileReadException extends ReadException {
        public static final long serialVersionUID = 0L;

        /** Create a new file read exception. */
        public FileReadException(IOException underlying) {
            super(underlying);
        }

        /** Create a new file read exception. */
        public FileReadException(ReadException other) {
            // Unwraps first so the cause is the original IOException rather than a nested wrapper.
            // The same applies to FileWriteException.
            super(other.getUnderlying());
        }
    }

    /**
     * Indicates an error during a stream write.
     */
    public static class WriteException extends WrappedException {
        public static final long serialVersionUID = 0L;

        /** Create a new write exception. */
        public WriteException(IOException underlying) {
            super(underlying);
        }
    }

    /**
     * Indicates an error while writing to a file.
     */
    public static class FileWriteException extends WriteException {
        public static final long serialVersionUID = 0L;

        /** Create a new file write exception. */
        public FileWriteException(IOException underlying) {
            super(underlying);
        }

        /** Create a new file write exception. */
        public FileWriteException(WriteException other) {
            super(other.getUnderlying());
        }
    }
}
