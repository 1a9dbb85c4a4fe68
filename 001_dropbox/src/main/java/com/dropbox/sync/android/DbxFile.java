package com.dropbox.sync.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A file object that can be read or written.
 *
 * <p>
 *   Each DbxFile is a local file that mirrors some file in your Dropbox.
 *   You can read it with streams returned by {@link #getReadStream},
 *   or modify it with {@link #getAppendStream}, {@link #getWriteStream}
 *   and {@link #writeFromExistingFile}.
 * </p>
 *
 * <p>
 *   If you need the modification date, size or other metadata, get
 *   a {@link DbxFileInfo} object via {@link #getInfo}.
 * </p>
 *
 * <p>
 *   This class is thread-safe.  You can use all of its methods from
 *   any thread.
 * </p>
 */
public class DbxFile {
    /**
     * Tag passed to every CoreLogger call in this class.
     */
    private static final String TAG = DbxFile.class.getName();

    /**
     * Name prefix handed to the native client for temp files created by getWriteStream and
     * getAppendStream.
     */
    private static final String WRITE_TEMP_FILE_PREFIX = "write";

    private CoreLogger mLog;
    private DbxPath mPath;
    private final NativeClient mNativeClient;

    /**
     * The flags the file was opened with in the native client.
     */
    private final int mNativeFlags;
    private final long mNativeHandle;

    /**
     * The local file we're giving out readers accessing or the writer.
     */
    private File mNativeFile = null;

    /**
     * The current write stream, if any.
     */
    private TrackedFileOutputStream mWriteStream = null;

    /**
     * Number of getReadStream calls that passed their first check and are still waiting for the
     * local copy. While it is above zero, checkStateForWrite and checkStateForUpdate refuse, so no
     * writer can slip in between a reader's wait and its stream creation.
     */
    private int mWaitingForRead = 0;
    /**
     * All open read streams share one native read file in mNativeFile. The first reader opens it
     * and the last one to finish closes it, so this set being empty means no read file is held.
     */
    private final Set<TrackedFileInputStream> mReadStreams = new HashSet<TrackedFileInputStream>();
    /**
     * Copy-on-write, so dispatchFileChangeCallback can iterate a snapshot outside the lock while
     * listeners are added or removed.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Whether we are still valid (because we haven't been closed).
     */
    boolean mIsOpen = false;

    /**
     * Constructor.  Allocates native handle.
     * @param nativeClient The native client to use.
     * @param path The path to the file.
     * @param nativeFlags The flags sent to the native client.
     * @throws DbxException if the {NativeClient#openFileHandle} call throws a {@link NativeException}.
     */
    DbxFile(NativeClient nativeClient, DbxPath path, int nativeFlags) throws DbxException {
        this.mLog = new CoreLogger(nativeClient.getApp().getEnv());
        this.mPath = path;
        this.mNativeClient = nativeClient;
        this.mNativeFlags = nativeFlags;

        try {
            this.mNativeHandle = nativeClient.openFileHandle(path, nativeFlags);
        } catch (NativeException e) {
            // mIsOpen is still false here, so a half-built object is never treated as open.
            throw DbxException.from("Failed to open file.", e);
        }

        mLog.d(TAG, "DbxFile(" + mPath.log() + ") opened.");
        this.mIsOpen = true;
    }

    /**
     * Close this file.  If streams are open, they will be closed as
     * well. All listeners will also be removed.
     *
     * <p>
     *   This method is idempotent.  Calling it more than once is a NOP.
     * </p>
     */
    public void close() {
        TrackedFileOutputStream writeStream;
        List<TrackedFileInputStream> readStreams;
        // The state is changed and snapshotted under the lock, but the streams are closed after it
        // is released.
        synchronized (this) {
            if (!mIsOpen)
                return;
            mLog.d(TAG, "DbxFile(" + mPath.log() + ") closed.");
            // Cleared first, so a second close returns early and checkClosed rejects new streams
            // from now on.
            mIsOpen = false;
            mListeners.clear();
            writeStream = mWriteStream;
            // Copy, because each fis.close() calls finishRead, which removes from mReadStreams.
            // Iterating the live set would fail mid-loop.
            readStreams = new ArrayList<TrackedFileInputStream>(mReadStreams);
        }

        try {
            // Close any streams (which will clean them up).  Outside
            // the synchronize since they'll hit us with the close
            // callback.
            if (null != writeStream) {
                try {
                    writeStream.close();
                } catch (IOException e) {
                    mLog.w(TAG, "Failed to close write stream when DbxFile is closed", e);
                }
            }
            for (TrackedFileInputStream fis : readStreams) {
                try {
                    fis.close();
                } catch (IOException e) {
                    mLog.w(TAG, "Failed to close read stream when DbxFile is closed", e);
                }
            }
        }  finally {
            try {
                // In finally, so the handle is released even if a stream close throws an unchecked
                // exception. It runs after the streams close because finishWrite still needs the
                // handle to hand over the temp file.
                mNativeClient.closeFileHandle(this.mNativeHandle);
            } catch (NativeException e) {
                mLog.e(TAG, "Failed to close DbxFile.", e);
            }
        }
    }

    @Override
    protected void finalize() {
        // Flags a DbxFile that was opened but never closed.
        if (mIsOpen) {
            throw new RuntimeException("DbxFile was finalized without being closed.");
        }
    }

    /**
     * @return The remote path for this file.
     */
    public DbxPath getPath() {
        return mPath;
    }

    /**
     * @return Whether this is a thumbnail of a file.
     */
    public boolean isThumb() {
        return NativeClient.isOpenThumbFlags(mNativeFlags);
    }


    /**
     * Get a stream you can read from to reflect the contents of this
     * file. This may block until the local copy is ready for reading.
     *
     * <p>
     *   <b>Note:</b> You can have multiple read streams open at a time.
     * </p>
     *
     * @return A FileInputStream backed by the local cache.
     * @throws DbxException If waiting for the file or opening the local
     *     copy fails.
     * @throws IOException If awaiting the local copy to be ready fails.
     * @throws DbxFile.StreamExclusionException If a stream is already
     *     open for writing.
     * @throws IllegalStateException If the file is closed.
     */
    public FileInputStream getReadStream() throws DbxException, IOException {
        boolean waitCompleted = false;

        synchronized (this) {
            checkStateForRead();
            // Registers this reader as pending before the lock is released, so a writer or update
            // cannot start during the wait.
            mWaitingForRead++;
        }
        try {
            // Do this outside the synchronize so we don't block object
            // even if we're blocked.
            awaitReadyForRead();
            waitCompleted = true;
        } finally {
            // Undo the pending count only if the wait threw. On success it is decremented in the
            // block below, under the same lock as the stream creation.
            if (!waitCompleted) {
                synchronized (this) {
                    mWaitingForRead--;
                }
            }
        }

        synchronized (this) {
            mWaitingForRead--;
            // Checked again because the file may have been closed while waiting.
            checkStateForRead();
            // Only the first reader opens the native read file. Later readers reuse mNativeFile.
            if (mReadStreams.isEmpty()) {
                // With no readers, no write stream can hold mNativeFile, so it must be unset.
                CoreAssert.isTrue(null == mNativeFile);
                try {
                    mNativeFile = mNativeClient.getReadFile(mNativeHandle);
                } catch (NativeException e) {
                    throw DbxException.from("Failed to open DbxFile for reading.", e);
                }
            }
            try {
                TrackedFileInputStream s = new TrackedFileInputStream(mNativeFile);
                mReadStreams.add(s);
                return s;
            } catch (FileNotFoundException e) {
                throw mLog.logAndThrow(TAG, new IllegalStateException("Bad cache file for reading.", e));
            } finally {
                // If we were unable to create read stream, close the
                // read file.
                if (mReadStreams.isEmpty()) {
                    try {
                        mNativeFile = null;
                        mNativeClient.closeReadFile(mNativeHandle);
                    } catch (NativeException e) {
                        mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", e);
                    }
                }
            }
        }
    }

    /**
     * Read the file contents as a UTF8-encoded string.  This will read all
     * content immediately and store it in memory, so it's probably
     * only a good idea for files that are definitely small.
     *
     * @return The file as a UTF8-encoded string.
     *
     * @throws IOException If reading from the stream or closing the
     *     stream throws an IOException.
     * @throws DbxFile.StreamExclusionException If a stream is already
     *     open for writing.
     * @throws IllegalStateException If the file is closed.
     */
    public String readString() throws IOException {
        FileInputStream fis = getReadStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Copies through a 64 KiB buffer. Memory use still grows with the whole file in bos.
            CoreIOUtil.copyStreamToStream(fis, bos,
                    new byte[CoreIOUtil.DEFAULT_COPY_BUFFER_SIZE], null);
            bos.flush();
        } finally {
            // If we get an exception from the first close...
            try {
                // Nested finally, so bos is closed even if fis.close() throws.
                fis.close();
            } finally {
                // also close the output stream...
                bos.close();
            }
        }
        // Decoded only after both streams are closed. "UTF-8" is a charset every JVM supports.
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Get a stream you can use to write the contents of the file.
     * The stream will replace the contents of the file.  You can only have one
     * of these open at a time, and no read streams may be open meanwhile.
     * After you have written the contents of the stream, you must close
     * the stream to finish committing your changes.
     *
     * @return A FileOutputStream is backed by a temporary file.
     * @throws IOException If the creating the temp file fails.
     * @throws DbxFile.StreamExclusionException If a stream is already
     *     open for reading or writing.
     * @throws IllegalStateException If the file is closed.
     */
    public synchronized FileOutputStream getWriteStream() throws IOException {
        // The whole method holds the lock, so the exclusion checks and the install of mWriteStream
        // happen as one step.
        checkStateForWrite();
        CoreAssert.isTrue(null == mNativeFile);

        File tempFile;
        try {
            tempFile = mNativeClient.createTempFile(WRITE_TEMP_FILE_PREFIX);
        } catch (IOException e) {
            throw DbxException.from("Failed to create temp file.", e);
        }

        // Not appending, so the new stream starts from an empty temp file. Its contents replace
        // the file on close.
        return getTrackedFileOutputStream(tempFile, false /*append*/);
    }

    /**
     * Get a stream you can use to write changes to the file.  Writes
     * to the output stream will be appended to the end of the file.
     * After you have written the contents of the stream, you must close
     * the stream to finish committing your changes.
     *
     * <p>
     *   This method waits until the file is ready for reading and copies
     *   its current contents to a temporary file before returning.
     * </p>
     *
     * @return A FileOutputStream is backed by a temporary file copied
     *     from an existing local file.
     * @throws IOException If reading the file or creating the temp file fails.
     * @throws DbxFile.StreamExclusionException If a stream is already
     *     open for reading or writing.
     * @throws IllegalStateException If the file is closed.
     */
    public synchronized FileOutputStream getAppendStream() throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        File tempFile = null;
        File inputFile = null;
        boolean success = false;

        checkStateForWrite();
        // Waits while holding this object's lock. Other synchronized methods on this file block
        // until the local copy is ready.
        awaitReadyForRead();

        // No reader can have appeared: checkStateForWrite saw none and the lock has been held
        // since.
        CoreAssert.isTrue(mReadStreams.isEmpty());
        CoreAssert.isTrue(null == mNativeFile);

        // First get the read file and copy to the temp output.
        try {
            // This native read file is used only for the copy below and is closed again in the
            // outer finally.
            inputFile = mNativeClient.getReadFile(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Failed to open Dbxfile for reading.", e);
        }
        try {
            fis = new FileInputStream(inputFile);
            try {
                tempFile = mNativeClient.createTempFile(WRITE_TEMP_FILE_PREFIX);
            } catch (IOException e) {
                throw DbxException.from("Failed to create temp file.", e);
            }
            try {
                fos = new FileOutputStream(tempFile);

                // Copy from file to file.
                CoreIOUtil.copyStreamToStream(fis, fos,
                        new byte[CoreIOUtil.DEFAULT_COPY_BUFFER_SIZE], null);
                fos.flush();
                success = true;
            } catch (FileNotFoundException e) {
                throw mLog.logAndThrow(TAG, new IllegalStateException("Bad temp file for writing.", e));
            } finally {
                try {
                    if (null != fos) {
                        fos.close();
                    }
                } catch (IOException e) {
                    mLog.e(TAG, "Failed to close temp file for DbxFile '" + mPath.log() + "':", e);
                }
                // A failed copy leaves a partial temp file, so it is deleted rather than handed
                // out.
                if (!success) {
                    if (!tempFile.delete()) {
                        mLog.e(TAG, "Failed to delete temp file for DbxFile '" + mPath.log() + "'.");
                    }
                }
            }
        } finally {
            // Close the read file.
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", e);
            }
            try {
                if (null != inputFile) {
                    mNativeClient.closeReadFile(mNativeHandle);
                }
            } catch (NativeException e) {
                mLog.e(TAG, "Failed to close readable file for DbxFile '" + mPath.log() + "':", e);
            }
            // This call never added a read stream, so the set is still empty after the read file
            // is closed.
            CoreAssert.isTrue(mReadStreams.isEmpty());
        }

        // Append mode, so new writes land after the copied current contents. The whole temp file
        // is committed on close.
        return getTrackedFileOutputStream(tempFile, true /*append*/);
    }

    /**
     * A potentially more efficient way to write the file if you have
     * the new contents for the file in another file.
     *
     * @param file An existing local file that has the new contents for
     *     this file in Dropbox.
     * @param shouldSteal Whether this method can modify (such as via
     *     a rename) the local file.
     * @throws IOException If replacing the current contents with the new
     *     contents fails.
     * @throws DbxFile.StreamExclusionException If a stream is already
     *     open for reading or writing.
     * @throws IllegalStateException If the file is closed.
     */
    public synchronized void writeFromExistingFile(File file, boolean shouldSteal) throws IOException {
        checkStateForWrite();

        try {
            // With shouldSteal true, the native client may move or rename the caller's file
            // instead of copying it.
            mNativeClient.writeFile(mNativeHandle, file, shouldSteal);
        } catch (NativeException e) {
            throw DbxException.from("Failed to write to DbxFile.", e);
        }
    }

    /**
     * Replace the file contents in Dropbox with the given string (encoded in UTF-8).
     *
     * @param contents New file contents.
     * @throws DbxException If stream operation fails.
     * @throws IOException If stream operation fails.
     * @throws DbxFile.StreamExclusionException If a stream is already
     *     open for reading or writing.
     * @throws IllegalStateException If the file is closed.
     */
    public void writeString(String contents) throws IOException {
        FileOutputStream fos = getWriteStream();
        try {
            fos.write(contents.getBytes("UTF-8"));
            fos.flush();
        } finally {
            // Closing commits the temp file to the native client, including after a failed write.
            fos.close();
        }
    }

    /**
     * Append the given string (encoded in UTF-8) to the file in Dropbox.
     *
     * @param contentsToAppend The string to append to the existing file contents.
     * @throws DbxException If stream operation fails.
     * @throws IOException If stream operation fails.
     * @throws DbxFile.StreamExclusionException If a stream is already
     *     open for reading or writing.
     * @throws IllegalStateException If the file is closed.
     */
    public void appendString(String contentsToAppend) throws IOException {
        FileOutputStream fos = getAppendStream();
        try {
            fos.write(contentsToAppend.getBytes("UTF-8"));
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * @return A file info object that reflects the current file's state.
     * @throws DbxException If the lookup fails.
     */
    public synchronized DbxFileInfo getInfo() throws DbxException {
        checkClosed();

        try {
            return mNativeClient.getFileInfo(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Failed to get file info for.", e);
        }
    }

    /**
     * Wait until the file is ready to be read.
     * @throws DbxException If waiting fails.
     * @throws IllegalStateException If the file is already closed.
     */
    void awaitReadyForRead() throws DbxException {
        checkClosed();

        mLog.d(TAG, "Awaiting DbxFile(" + mPath.log() + ") ready for read.");
        try {
            // May block until the local copy is ready. getReadStream calls this without holding
            // the lock.
            mNativeClient.awaitFileReady(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Await file ready for read failed.", e);
        }
    }

    /**
     * Update this file to its latest version.  See {@link
     * NativeClient#updateFileHandle} for more details.
     *
     * @return The result reported by the native client.
     * @throws DbxException If the update call failed.
     * @throws StreamExclusionException if there's an open stream
     *     for the file (or one that is waiting to open).
     * @throws IllegalStateException If the file is closed.
     */
    public synchronized boolean update() throws DbxException {
        // Refused while any stream is open or a reader is waiting, so the contents do not change
        // under an open stream.
        checkStateForUpdate();
        mLog.d(TAG, "Updating DbxFile(" + mPath.log() + ").");
        try {
            return mNativeClient.updateFileHandle(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Failed to update file.", e);
        }
    }

    /**
     * @see NativeClient#getFileStatus
     *
     * @return The sync status of this file.
     *
     * @throws DbxException If the {@link com.dropbox.sync.android.NativeClient#getFileStatus} call
     * fails.
     * @throws IllegalStateException If the file is closed.
     */
    public synchronized DbxFileStatus getSyncStatus() throws DbxException {
        checkClosed();

        try {
            return mNativeClient.getFileStatus(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Getting sync status failed.", e);
        }
    }


    /**
     * Get the status of a newer version of this file, if any.
     * This does <em>NOT</em> apply the changes locally like
     * {@link #update} does.
     *
     * @throws DbxException If the lookup fails.
     * @throws IllegalStateException If we've been closed.
     */
    public synchronized DbxFileStatus getNewerStatus() throws DbxException {
        checkClosed();

        try {
            return mNativeClient.getNewerFileStatus(mNativeHandle);
        } catch (NativeException e) {
            throw DbxException.from("Getting newer sync status failed on.", e);
        }
    }

    /**
     * Add a listener to this file.  The listener is notified when
     * the native client reports a change.
     *
     * @param l listener to add.
     *
     * @throws IllegalArgumentException if the listener is null.
     * */
    public synchronized void addListener(Listener l) {
        if (null == l)
            throw new IllegalArgumentException("Listener must be non-null.");
        // After close, adding a listener is silently ignored instead of throwing.
        if (!mIsOpen)
            return;

        // One native listener is installed when the set goes from empty to non-empty. It fans out
        // to every listener in mListeners.
        if (mListeners.isEmpty()) {
            mNativeClient.setFileListener(mNativeHandle, new NativeClient.FileListener() {
                @Override public void onFileChange() {
                    dispatchFileChangeCallback();
                }
            });
        }
        mListeners.add(l);
    }

    /**
     * Remove a previously added listener from the file.
     *
     * @param l listener to remove
     * @throws IllegalArgumentException if the listener is null.
     */
    public synchronized void removeListener(Listener l) {
        if (null == l)
            throw new IllegalArgumentException("Listener must be non-null.");
        if (!mIsOpen)
            return;
        // The native listener is cleared only when the last listener is removed. Removing an
        // unknown listener changes nothing.
        if (mListeners.remove(l) && mListeners.isEmpty()) {
            mNativeClient.setFileListener(mNativeHandle, null);
        }
    }

    /**
     * Post a change notification to all currently registered listeners.
     */
    private void dispatchFileChangeCallback() {
        // The iterator is taken now and is a snapshot of the set. A listener added before the
        // callback runs misses this change, and one removed meanwhile is still called.
        final Iterator<Listener> postListeners = mListeners.iterator();
        // Listeners run through postUserCallback, not on the thread that reported the change.
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override public void run() {
                while (postListeners.hasNext()) {
                    postListeners.next().onFileChange(DbxFile.this);
                }
            }
        });
    }

    /**
     * Listener for file changes.
     */
    public static interface Listener {
        /**
         * Callback fired when a file gets changed.
         *
         * @param file The {@link DbxFile} that changed.
         */
        void onFileChange(DbxFile file);
    }

    /**
     * Check that we haven't been closed.
     * @throws IllegalStateException If we've been closed.
     */
    private synchronized void checkClosed() {
        if (!mIsOpen) {
            throw new IllegalStateException("DbxFile is already closed.");
        }
    }

    /**
     * Check that we aren't already writing and that we're still open.
     * @throws IllegalStateException If we've been closed.
     * @throws DbxFile.StreamExclusionException If a write stream is open.
     */
    private synchronized void checkStateForRead() {
        checkClosed();
        if (null != mWriteStream) {
            throw new StreamExclusionException("A write stream is open for this file.  Close that stream first.");
        }
    }

    /**
     * Check that we aren't already writing, reading, (or waiting to read).
     * @throws DbxFile.StreamExclusionException If there's an existing open stream.
     * @throws IllegalStateException If we've been closed.
     */
    private synchronized void checkStateForWrite() {
        checkClosed();
        if (null != mWriteStream) {
            throw new StreamExclusionException("A write stream is already open for this file.  Close that stream first.");
        }
        // A pending reader would open the read file later, so it blocks a writer just as an open
        // reader does.
        if (mWaitingForRead > 0) {
            throw new StreamExclusionException("Can't get a write stream while read streams are waiting to open.");
        }
        if (!mReadStreams.isEmpty()) {
            throw new StreamExclusionException("Can't get a write stream while read streams are still open.");
        }
    }

    /**
     * Check that we can currently call {@link #update}.
     * @throws DbxFile.StreamExclusionException If there's an existing open stream (or one that we're waiting to open).
     * @throws IllegalStateException If we've been closed.
     */
    private synchronized void checkStateForUpdate() {
        checkClosed();
        if (null != mWriteStream) {
            throw new StreamExclusionException("Can't update the file when a write stream is open.");
        }
        if (mWaitingForRead > 0) {
            throw new StreamExclusionException("Can't update a file while read streams are waiting to open.");
        }
        if (!mReadStreams.isEmpty()) {
            throw new StreamExclusionException("Can't update the file when a read stream is open.");
        }
    }

    /**
     * Callers must already have passed checkStateForWrite under this lock. On success, mNativeFile
     * names the temp file, and finishWrite later hands that file to the native client.
     */
    private synchronized TrackedFileOutputStream getTrackedFileOutputStream(File tempFile, boolean append) {
        // Try to get the write stream.
        boolean success = false;
        try {
            TrackedFileOutputStream s = new TrackedFileOutputStream(tempFile, append);
            mNativeFile = tempFile;
            mWriteStream = s;
            success = true;
            return s;
        } catch (FileNotFoundException e) {
            throw mLog.logAndThrow(TAG, new IllegalStateException("Bad temp file for writing.", e));
        } finally {
            if (!success) {
                // If it's bad, we don't need to keep the file around.
                if (!tempFile.delete()) {
                    mLog.e(TAG, "Failed to delete temp file for DbxFile '" + mPath.log() + "'.");
                }
            }
        }
    }

    /**
     * Called from TrackedFileInputStream.close after that stream's own flag is cleared, so each
     * stream is removed at most once.
     */
    private synchronized void finishRead(TrackedFileInputStream fis) throws IOException {
        CoreAssert.isTrue(mReadStreams.contains(fis));
        mReadStreams.remove(fis);
        // The last reader out releases the shared native read file.
        if (mReadStreams.isEmpty()) {
            mNativeFile = null;
            try {
                mNativeClient.closeReadFile(mNativeHandle);
            } catch (NativeException e) {
                throw DbxException.from(e);
            }
        }
    }

    private synchronized void finishWrite(TrackedFileOutputStream fos) throws IOException {
        CoreAssert.isTrue(mWriteStream == fos);
        boolean success = false;
        try {
            // shouldSteal is true, so on success the native client owns the temp file and it must
            // not be deleted here.
            mNativeClient.writeFile(mNativeHandle, mNativeFile, true /*shouldSteal*/);
            success = true;
        } catch (NativeException e) {
            throw DbxException.from("Failed to finish write on close.", e);
        } finally {
            // If the native client didn't take the temp file, try to
            // remove it.
            if (!success) {
                // The temp file is deleted only if the native client did not take it.
                if (!mNativeFile.delete()) {
                    mLog.e(TAG, "Unable to delete temp file after write on DbxFile '" + mPath.log() + "'.");
                }
            }
            // Cleared even after a failed commit, so new read or write streams can be opened
            // afterwards.
            mNativeFile = null;
            mWriteStream = null;
        }
    }

    /**
     * Exception that is thrown when someone tries to open a stream in
     * a way that violates which types of streams are allowed.
     */
    public static class StreamExclusionException extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        StreamExclusionException(String msg) {
            super(msg);
        }
    }

    /**
     * Input stream that reports back to this DbxFile on close so that
     * cleanup happens properly.  The {@link #close} method makes sure
     * the clean up does not happen more than once.
     */
    private class TrackedFileInputStream extends FileInputStream {
        private boolean mOpen = true;

        private TrackedFileInputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void close() throws IOException {
            // The underlying close is called on every call. The flag below makes finishRead run
            // only once.
            super.close();
            // Locks the stream, not the DbxFile, so finishRead takes the DbxFile lock afterwards
            // without nesting inside this one.
            synchronized (this) {
                if (!mOpen) {
                    return;
                }
                mOpen = false;
            }
            finishRead(this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (mOpen) {
                throw new RuntimeException("Read stream was finalized without being closed");
            }
        }
    }

    /**
     * Wrapped output stream for pending writes so that we can do
     * proper clean up on close. On close, we pass the temp file
     * we wrote to back to the native client, allowing it to take
     * over the file.
     */
    private class TrackedFileOutputStream extends FileOutputStream {
        private boolean mOpen = true;

        private TrackedFileOutputStream(File file, boolean append) throws FileNotFoundException {
            super(file, append);
        }

        @Override
        public void close() throws IOException {
            // Flush and close first, so the temp file is complete before finishWrite hands it
            // over.
            super.close();
            synchronized (this) {
                if (!mOpen) {
                    return;
                }
                mOpen = false;
            }
            // Commits the temp file through the native client. This runs once, even if close is
            // called again.
            finishWrite(this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (mOpen) {
                throw new RuntimeException("Write stream was finalized without being closed");
            }
        }
    }
}
