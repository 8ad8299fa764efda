/*
 * Loads the library named QTNative through JNA and binds a class's native methods to it. Each
 * class calls linkNativeMethods from its static initializer, before any of its natives can run.
 */
package quicktime.jdirect;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

/**
 * Binds native methods to the native library "QTNative".
 */
public final class QTNative
{
    /**
     * Guards the process-wide graphics state, such as the current graphics world.
     */
    public static final Object globalsLock = new Object();

    private QTNative()
    {
    }

    /**
     * Binds every native method of the class, by name, to the function of that name in the native
     * library, and returns the library.
     */
    public static Object linkNativeMethods(Class c)
    {
        // JNA caches libraries by name, so every class that calls this shares one loaded library.
        final NativeLibrary lib = NativeLibrary.getInstance("QTNative");
        Native.register(c, lib);
        return lib;
    }
}
