// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the native core library "DropboxSync": the native methods of NativeClient. Each
 * client is a StubClient behind its handle, which does the work.
 */
@Implements(value = NativeClient.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeClient {

    /** One set of thread procedures for every client, as the core has one static table. */
    private static final long RUN_FUNCS = StubCore.put(new StubCore.RunFuncs() {
        @Override
        public int threadCount() {
            return StubClient.THREAD_COUNT;
        }

        @Override
        public void run(long objHandle, int threadIndex) {
            StubClient.of(objHandle).runThread(threadIndex);
        }
    });

    @RealObject
    private NativeClient realClient;

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected static long nativeGetRunFuncs() {
        return RUN_FUNCS;
    }

    @Implementation
    protected long nativeInit(long appHandle, String cacheDir, long cacheSizeLimit)
            throws NativeException {
        StubClient client = new StubClient(StubApp.of(appHandle), realClient, new File(cacheDir));
        client.handle = StubCore.put(client);
        return client.handle;
    }

    @Implementation
    protected static void nativeShutDown(long handle) {
        StubClient.of(handle).shutDown();
    }

    @Implementation
    protected static void nativeFree(long handle) {
        StubCore.free(handle);
    }

    @Implementation
    protected static boolean nativeHasSynced(long handle) {
        return StubClient.of(handle).hasSynced();
    }

    @Implementation
    protected static void nativeAwaitFirstSync(long handle) throws NativeException {
        StubClient.of(handle).awaitFirstSync();
    }

    @Implementation
    protected static void nativeSyncNowAndWait(long handle) throws NativeException {
        StubClient.of(handle).syncNowAndWait();
    }

    @Implementation
    protected static int nativeGetSyncStatus(long handle) {
        return StubClient.of(handle).syncStatus();
    }

    @Implementation
    protected static void nativeSetSyncStatusCallback(long handle, boolean enabled) {
        StubClient.of(handle).setStatusCallback(enabled);
    }

    @Implementation
    protected static void nativeSetPathCallback(long handle, long pathHandle, int mode,
                                                boolean enabled) {
        StubClient.of(handle).setPathCallback(pathHandle, mode, enabled);
    }

    @Implementation
    protected static void nativeListFolder(long handle, long pathHandle, List<DbxFileInfo> out)
            throws NativeException {
        StubClient.of(handle).listFolder(StubPath.of(pathHandle), out);
    }

    @Implementation
    protected static DbxFileInfo nativeGetFileInfo(long handle, long pathHandle) {
        return StubClient.of(handle).fileInfo(StubPath.of(pathHandle));
    }

    @Implementation
    protected static DbxFileInfo nativeGetFileInfoForHandle(long handle, long fileHandle)
            throws NativeException {
        return StubClient.of(handle).fileInfo(fileHandle);
    }

    @Implementation
    protected static void nativeCreateFolders(long handle, long pathHandle) throws NativeException {
        StubClient.of(handle).createFolders(StubPath.of(pathHandle));
    }

    @Implementation
    protected static void nativeDelete(long handle, long pathHandle) throws NativeException {
        StubClient.of(handle).delete(StubPath.of(pathHandle));
    }

    @Implementation
    protected static void nativeMove(long handle, long oldPathHandle, long newPathHandle)
            throws NativeException {
        StubClient.of(handle).move(StubPath.of(oldPathHandle), StubPath.of(newPathHandle));
    }

    @Implementation
    protected static String nativeFetchShareLink(long handle, long pathHandle, boolean shorten)
            throws NativeException {
        return StubClient.of(handle).shareLink(StubPath.of(pathHandle), shorten);
    }

    @Implementation
    protected static long nativeOpenFile(long handle, long pathHandle, int flags)
            throws NativeException {
        return StubClient.of(handle).open(StubPath.of(pathHandle), flags);
    }

    @Implementation
    protected static void nativeCloseFile(long handle, long fileHandle) throws NativeException {
        StubClient.of(handle).close(fileHandle);
    }

    @Implementation
    protected static void nativeAwaitFileReady(long handle, long fileHandle)
            throws NativeException {
        StubClient.of(handle).awaitReady(fileHandle);
    }

    @Implementation
    protected static String nativeGetReadFile(long handle, long fileHandle)
            throws NativeException {
        return StubClient.of(handle).readFile(fileHandle);
    }

    @Implementation
    protected static void nativeCloseReadFile(long handle, long fileHandle) {
        StubClient.of(handle).closeReadFile(fileHandle);
    }

    @Implementation
    protected static void nativeWriteFile(long handle, long fileHandle, String filePath,
                                          boolean shouldSteal) throws NativeException {
        StubClient.of(handle).write(fileHandle, new File(filePath), shouldSteal);
    }

    @Implementation
    protected static boolean nativeUpdateFile(long handle, long fileHandle)
            throws NativeException {
        return StubClient.of(handle).update(fileHandle);
    }

    @Implementation
    protected static DbxFileStatus nativeGetFileStatus(long handle, long fileHandle, boolean newer)
            throws NativeException {
        return StubClient.of(handle).fileStatus(fileHandle, newer);
    }

    @Implementation
    protected static void nativeSetFileCallback(long handle, long fileHandle, boolean enabled) {
        StubClient.of(handle).setFileCallback(fileHandle, enabled);
    }
}
