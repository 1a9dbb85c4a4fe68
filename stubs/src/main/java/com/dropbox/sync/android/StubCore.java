// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native core library "DropboxSync": the plumbing its shadows share. Handles
 * stand for native objects, Java callbacks are called by reflection as JNI calls them, and
 * errors are thrown through the Java throwers the way the core throws them.
 */
@DoNotInstrument
final class StubCore {

    private static final AtomicLong sNextHandle = new AtomicLong(0x1000);
    private static final Map<Long, Object> sHandles = new ConcurrentHashMap<>();

    private StubCore() {}

    /** Gives a native object its handle. */
    static long put(Object obj) {
        long handle = sNextHandle.getAndIncrement();
        sHandles.put(handle, obj);
        return handle;
    }

    /** The object behind a handle; a stale or foreign handle is a core fault. */
    static <T> T get(long handle, Class<T> type) {
        Object obj = sHandles.get(handle);
        if (!type.isInstance(obj)) {
            throw new IllegalStateException("Bad " + type.getSimpleName() + " handle " + handle);
        }
        return type.cast(obj);
    }

    static void free(long handle) {
        sHandles.remove(handle);
    }

    /** Calls a method of any access by name, as JNI's CallXxxMethod does; rethrows what it threw. */
    static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    static Object callStatic(Class<?> type, String name, Object... args) {
        return invoke(type, null, name, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, taking the first match from
                // the most derived class upward; JNI instead looks methods up by exact name and
                // signature, so where overloads here have the same number of parameters, whichever
                // one reflection lists first is the one called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Any exception the callee throws, checked or not, goes straight up the
                        // Java stack to this method's caller. Under JNI it would instead stay
                        // pending in the native code until the native method returned.
                        throw StubCore.<RuntimeException>sneaky(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("No method " + name + " in " + type.getName());
    }

    /** Reads a field of any access, as JNI's GetXxxField does. */
    static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No field " + name + " in " + target.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }

    /** Throws through NativeEnv.throwNativeException, as the core does for API errors. */
    static RuntimeException fail(NativeEnv env, String context, DbxError code, String message)
            throws NativeException {
        call(env, "throwNativeException", context, code.getNativeCode(), message);
        throw new IllegalStateException("throwNativeException returned");
    }

    /** Throws through NativeException.throwDatastoreNativeException (checked where no mapping). */
    static RuntimeException failDatastore(String context, DbxError code, String message)
            throws NativeException {
        callStatic(NativeException.class, "throwDatastoreNativeException",
                context, code.getNativeCode(), message);
        throw new IllegalStateException("throwDatastoreNativeException returned");
    }

    /** Throws through NativeException.throwDatastoreUncheckedException. */
    static RuntimeException failDatastoreUnchecked(String context, DbxError code, String message) {
        callStatic(NativeException.class, "throwDatastoreUncheckedException",
                context, code.getNativeCode(), message);
        throw new IllegalStateException("throwDatastoreUncheckedException returned");
    }

    /**
     * A set of thread procedures, as behind nativeGetRunFuncs: NativeThreads asks for the count
     * and runs each index on its own thread until the object behind objHandle shuts down.
     */
    interface RunFuncs {
        int threadCount();

        void run(long objHandle, int threadIndex) throws NativeException;
    }

    /** What the core keeps per NativeEnv handle. */
    @DoNotInstrument
    static final class EnvState {
        final NativeEnv.Config config;
        final File logFile;
        volatile boolean online = true;
        volatile boolean shutDown;
        /** The last error NativeHttp reported on this thread: {DbxError code, message}. */
        final ThreadLocal<Object[]> lastError = new ThreadLocal<>();

        EnvState(NativeEnv.Config config) {
            this.config = config;
            this.logFile = new File(config.logDir, "core.log");
        }

        synchronized void log(int level, String tag, String msg) {
            try (FileWriter w = new FileWriter(logFile, true)) {
                w.write(level + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                // The log is best effort, as the core's is.
            }
        }
    }
}
