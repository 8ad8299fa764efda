package quicktime.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.InterfaceLib;
import quicktime.jdirect.PrimitivesLib;
import quicktime.jdirect.QTNative;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.CompressionDialog;
import quicktime.std.qtcomponents.SCInfo;
import quicktime.std.qtcomponents.SCSequence;

/**
 * This class provides access and convenience methods to objects that are of the C type "Handle", pointer to pointer to value. This can be a
 * block of memory, e.g. allocated from C space.
 * 
 */
public class QTHandleRef extends QTObject implements QuickTimeLib, PrimitivesLib, InterfaceLib
{
    /**
     * Set only by lock() and lockHigh(). The copy helpers lock the handle only for the length of a
     * copy and unlock it afterwards when this flag is false, so a lock the caller asked for is
     * kept.
     */
    private transient boolean locked = false;
    
  /**
     * Compresses one frame of the given sequence, taken from the pixel map of the given graphics world.
     * 
     * @param sequence the compression sequence to use when compressing a frame.
     * @param gw     the graphics world holding the frame. Note: This method temporarily changes the current graphics
     *               world to this value. On OS 1 and 4 it restores the existing graphics world before returning to the caller.
     * @param bounds rectangle of the frame to compress, or null for the whole pixel map.
     */
    public static SCInfo fromSCSequence(SCSequence sequence, QDGraphics gw, QDRect bounds) throws QTException
    {
        int ret = 0;
        int dataH[] = { 0 }, dataSize[] = { 0 };
        short[] similarity = { 0 };
        int[] oldPort = { 0 };
        int[] oldDev = { 0 };
        
        // A null graphics world is rejected with -50 before the globals lock is taken.
        if (gw == null)
            throw new StdQTException(-50);
        // SetGWorld changes process-wide state, so switching the graphics world and compressing
        // must not interleave with other threads using the same globals.
        synchronized (QTNative.globalsLock)
        {
        	// The previous world is saved, and restored below, only on OS 1 and 4. On other
        	// systems gw stays current after this method returns.
        	if (QTSession.isCurrentOS(1) || QTSession.isCurrentOS(4))
        		QTHandleRef.GetGWorld(oldPort, oldDev);
        	QTHandleRef.SetGWorld(QTObject.ID(gw), 0);
        	// A null rect is passed through when bounds is null, so the whole pixel map is
        	// compressed.
        	ret = QTHandleRef.SCCompressSequenceFrame(QTObject.ID(sequence.getDialog()), QTObject.ID(gw.getPixMap()), bounds != null ? bounds.getRect()
        	                : null, dataH, dataSize, similarity);
        	if (QTSession.isCurrentOS(1) || QTSession.isCurrentOS(4))
        		QTHandleRef.SetGWorld(oldPort[0], oldDev[0]);
        }
        // A result of 1 means the user cancelled
        if (ret == 1)
            throw new StdQTException(-128);
        // Other errors are checked only after the synchronized block, so the old world has already
        // been restored.
        StdQTException.checkError(ret);
        // The compressed-data handle is created unlocked, with the sequence as its owner.
        return new SCInfo(new QTHandleRef(dataH[0], sequence, false), dataSize[0], similarity[0]);
    }

    public static QTHandleRef fromCompressionDialogState(CompressionDialog dialog) throws QTException
    {
        int dataH[] = { 0 };
        // 1936946273 is the info type 'ssta'
        StdQTException.checkError(QTHandleRef.SCGetInfo(QTObject.ID(dialog), 1936946273, dataH));
        // The state handle has no owner object and starts unlocked.
        return new QTHandleRef(dataH[0], null, false);
    }

    protected QTHandleRef(int size, boolean clr) throws QTException
    {
        super(allocate(size, clr));
        // Any error the memory manager reports for this allocation is raised here as a
        // UtilException.
        UtilException.checkError(QTHandleRef.MemError());
        locked = false;
    }

    protected QTHandleRef(int id, Object owner, boolean isLocked)
    {
        super(id, owner);
        this.locked = isLocked;
    }

    protected QTHandleRef(int id, Object owner, boolean isLocked, int mode)
    {
        super(id, owner, mode);
        this.locked = isLocked;
    }

    private static int allocate(int size, boolean clr) throws UtilException
    {
        // A zero handle means allocation failed and is raised as -108. With clr the block is
        // zero-filled.
        int ret = clr ? QTHandleRef.NewHandleClear(size) : QTHandleRef.NewHandle(size);
        if (ret == 0)
            throw new UtilException(-108);
        return ret;
    }

    /**
     * Returns the size of the memory chunk pointed to by this handle.
     */
    public int getSize()
    {
        return QTHandleRef.GetHandleSize(_ID());
    }

    /**
     * Returns the content of the memory chunk as byte array.
     */
    public byte[] getBytes()
    {
        final int dataSize = getSize();
        byte[] ret = new byte[dataSize];

        getBytesAt(0, dataSize, ret, 0);
        return ret;
    }

    protected final void getBytesAt(int offset, int length, byte[] data, int dataOffset)
    {
        // The lock keeps the block from moving while the native copy reads through the
        // dereferenced address.
        copyPointerToArray(lockAndDeref(0), offset, data, dataOffset, length);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of bytes into a byte array at a given start offset.
     */
    public final void copyToArray(int offset, byte[] data, int dataOffset, int length)
    {
        // Bounds are checked before anything is copied. The element size here is 1 byte.
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 1, dataOffset, data.length);
        getBytesAt(offset, length, data, dataOffset);
    }

    /**
     * Copies a number of signed shorts into a short array at a given start offset.
     */
    public final void copyToArray(int offset, short[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 2, dataOffset, data.length);
        // The handle offset is in bytes, while dataOffset and length count elements and are scaled
        // to bytes for the native copy. For example, dataOffset 3 and length 10 give a destination
        // offset of 6 and 20 bytes copied.
        copyPointerToArray(lockAndDeref(0), offset, data, dataOffset * 2, length * 2);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of chars into a char array at a given start offset.
     */
    public final void copyToArray(int offset, char[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 2, dataOffset, data.length);
        copyPointerToArray(lockAndDeref(0), offset, data, dataOffset * 2, length * 2);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of signed ints into an int array at a given start offset.
     */
    public final void copyToArray(int offset, int[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 4, dataOffset, data.length);
        copyPointerToArray(lockAndDeref(0), offset, data, dataOffset * 4, length * 4);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of floats into an float array at a given start offset.
     */
    public final void copyToArray(int offset, float[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 4, dataOffset, data.length);
        copyPointerToArray(lockAndDeref(0), offset, data, dataOffset * 4, length * 4);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of longs into a long array at a given start offset.
     */
    public final void copyToArray(int offset, long[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 8, dataOffset, data.length);
        copyPointerToArray(lockAndDeref(0), offset, data, dataOffset * 8, length * 8);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of doubles into a double array at a given start offset.
     */
    public final void copyToArray(int offset, double[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 8, dataOffset, data.length);
        copyPointerToArray(lockAndDeref(0), offset, data, dataOffset * 8, length * 8);
        if (!locked)
            unlock();
    }

    protected final void setBytesAt(int offset, int length, byte[] data, int dataOffset)
    {
        copyArrayToPointer(data, dataOffset, lockAndDeref(0), offset, length);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of bytes from a byte array at a given start offset.
     */
    public final void copyFromArray(int offset, byte[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 1, dataOffset, data.length);
        setBytesAt(offset, length, data, dataOffset);
    }

    /**
     * Copies a number of signed shorts from a short array at a given start offset.
     */
    public final void copyFromArray(int offset, short[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 2, dataOffset, data.length);
        copyArrayToPointer(data, dataOffset * 2, lockAndDeref(0), offset, length * 2);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of chars from a char array at a given start offset.
     */
    public final void copyFromArray(int offset, char[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 2, dataOffset, data.length);
        copyArrayToPointer(data, dataOffset * 2, lockAndDeref(0), offset, length * 2);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of signed ints from an int array at a given start offset.
     */
    public final void copyFromArray(int offset, int[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 4, dataOffset, data.length);
        copyArrayToPointer(data, dataOffset * 4, lockAndDeref(0), offset, length * 4);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of floats from an float array at a given start offset.
     */
    public final void copyFromArray(int offset, float[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 4, dataOffset, data.length);
        copyArrayToPointer(data, dataOffset * 4, lockAndDeref(0), offset, length * 4);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of longs from a long array at a given start offset.
     */
    public final void copyFromArray(int offset, long[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 8, dataOffset, data.length);
        copyArrayToPointer(data, dataOffset * 8, lockAndDeref(0), offset, length * 8);
        if (!locked)
            unlock();
    }

    /**
     * Copies a number of doubles from a double array at a given start offset.
     */
    public final void copyFromArray(int offset, double[] data, int dataOffset, int length)
    {
        QTUtils.doBoundsChecks(_ID(), offset, getSize(), length, 8, dataOffset, data.length);
        copyArrayToPointer(data, dataOffset * 8, lockAndDeref(0), offset, length * 8);
        if (!locked)
            unlock();
    }

    /**
     * Returns a flag indicating whether the memory associated with this handle is in memory, i.e. whether the handle's
     * master pointer is non-zero.
     */
    public boolean inMemory()
    {
        // The first int of a handle is its master pointer.
        return QTHandleRef.getIntFromPointer(_ID(), 0) != 0;
    }

    /**
     * Returns a flag indicating whether this handle is in locked state or not.
     */
    public final boolean isLocked()
    {
        return locked;
    }

    /**
     * Locks handle and note that the handle was locked.
     */
    public final void lock()
    {
        // The flag is set before doLock, so a subclass's doLock already sees the handle as locked.
        locked = true;
        doLock();
    }

    /**
     * OS-level locking of handle.
     */
    protected void doLock()
    {
        QTHandleRef.HLock(_ID());
    }

    /**
     * Unlock the handle and set the lock flag to false.
     */
    public final void unlock()
    {
        locked = false;
        doUnlock();
    }

    /**
     * Locks the memory chunk high in the heap, submits to HLockHi, and sets the locked flag.
     */
	public void lockHigh() {
		// HLockHi is called directly rather than through doLock, so an overridden doLock is not
		// used here.
		QTHandleRef.HLockHi(_ID());
		locked = true;
	}
	
	/**
	 * Moves the memory chunk high in the heap, submits to MoveHHi.
	 */
	public final void moveHigh() {
		MoveHHi(_ID());
	}

    /**
     * OS-level unlocking for unlock().
     */
    protected void doUnlock()
    {
        QTHandleRef.HUnlock(_ID());
    }

    /**
     * Debug support.
     */
    public String toString()
    {
        return getClass().getName() + "[size=" + getSize() + "]";
    }

    /**
     * This locks the handle but leaves the locked flag alone, so every caller must unlock
     * afterwards when the flag is false. The returned address is valid only while the handle stays
     * locked.
     */
    protected final int lockAndDeref(int offset)
    {
        doLock();
        return QTHandleRef.getIntFromPointer(_ID(), 0) + offset;
    }

    protected final int makeAndCopyHandle()
    {
        return makeAndCopyHandle(0, QTHandleRef.GetHandleSize(_ID()));
    }

    /**
     * Allocates a new handle and copies length bytes, starting at offset, of this handle into it.
     */
    protected int makeAndCopyHandle(int offset, int length)
    {
        int ret = 0;
        try
        {
            // The failure is rethrown unchecked because this method declares no checked
            // exceptions.
            ret = allocate(length, false);
        }
        catch (UtilException e)
        {
            throw new QTRuntimeException(e);
        }
        // The new handle is locked so that its master pointer cannot move during BlockMove, and it
        // is unlocked once the bytes are in place.
        QTHandleRef.HLock(ret);
        QTHandleRef.BlockMove(lockAndDeref(0) + offset, QTHandleRef.getIntFromPointer(ret, 0), length);
        if (!locked)
            unlock();
        QTHandleRef.HUnlock(ret);
        return ret;
    }

    protected void copyFromHandle(int offset, QTHandleRef src, int srcOffset, int length)
    {
        // The source is locked for the move, then unlocked unless its owner had locked it.
        QTHandleRef.BlockMove(src.lockAndDeref(0) + srcOffset, QTHandleRef.getIntFromPointer(_ID(), 0) + offset, length);
        if (!src.isLocked())
            src.unlock();
    }

    /**
     * Converts this handle reference to an autonomous QTPointerRef that can be used outside of a QTHandle context.
     */
    public QTPointerRef toQTPointer()
    {
        // lock() sets the flag, so the handle stays locked for as long as the returned pointer is
        // used, until unlock() is called.
        lock();
        return new QTPointerRef(lockAndDeref(0), getSize(), this);
    }

    /**
     * Converts a part of this handle reference to an autonomous QTPointerRef that can be used outside of a QTHandle context.
     */
    public QTPointerRef toQTPointer(int offset, int length)
    {
        final int base = _ID(), thisSize = getSize();
        // This rejects negative values and sums that would pass Integer.MAX_VALUE.
        if (offset < 0 || length < 0 || offset > Integer.MAX_VALUE - length)
            throw new ArrayIndexOutOfBoundsException();
        else
        {
            final long end = base + offset + length;
            // The range must end within the handle. For example, offset 10 with length 20 on a
            // 25-byte handle gives an end 30 bytes past the base and is rejected.
            if (base > end || end > (base + thisSize))
                throw new ArrayIndexOutOfBoundsException();
        }
        // The length is clamped so the pointer never runs past the end of the handle.
        final int copyLen = length + offset > getSize() ? getSize() - offset : length;
        lock();
        return new QTPointerRef(lockAndDeref(offset), copyLen, this);
    }

    /**
     * These accessors do no bounds checking, and all offsets are in bytes.
     */
    protected byte getByteAt(int offset)
    {
        return QTHandleRef.getByteFromHandle(_ID(), offset);
    }

    protected short getShortAt(int offset)
    {
        return QTHandleRef.getShortFromHandle(_ID(), offset);
    }

    protected int getIntAt(int offset)
    {
        return QTHandleRef.getIntFromHandle(_ID(), offset);
    }

    protected long getLongAt(int offset)
    {
        return QTHandleRef.getLongFromHandle(_ID(), offset);
    }

    protected float getFloatAt(int offset)
    {
        return QTHandleRef.getFloatFromHandle(_ID(), offset);
    }

    protected double getDoubleAt(int offset)
    {
        return QTHandleRef.getDoubleFromHandle(_ID(), offset);
    }

    protected void setByteAt(int offset, byte value)
    {
        QTHandleRef.setByteInHandle(_ID(), offset, value);
    }

    protected void setShortAt(int offset, short value)
    {
        QTHandleRef.setShortInHandle(_ID(), offset, value);
    }

    protected void setIntAt(int offset, int value)
    {
        QTHandleRef.setIntInHandle(_ID(), offset, value);
    }

    protected void setLongAt(int offset, long value)
    {
        QTHandleRef.setLongInHandle(_ID(), offset, value);
    }

    protected void setFloatAt(int offset, float value)
    {
        QTHandleRef.setFloatInHandle(_ID(), offset, value);
    }

    protected void setDoubleAt(int offset, double value)
    {
        QTHandleRef.setDoubleInHandle(_ID(), offset, value);
    }

    protected int strlen(int offset)
    {
        int ret = 0;
        // The scan counts bytes up to the first zero byte and leaves the terminator out, so "abc"
        // followed by 0 gives 3. It stops at the handle's end when no zero byte comes first.
        while (offset < getSize() && getByteAt(offset) != 0)
        {
            offset++;
            ret++;
        }
        return ret;
    }

    protected String getCStringAt(int offset) throws UtilException
    {
        final int len = strlen(offset);
        if (len + offset >= getSize())
            throw new UtilException(-50);
        else
        {
            byte[] b = new byte[len];
            getBytesAt(offset, len, b, 0);
            // The bytes are decoded with the platform default charset.
            return new String(b);
        }
    }

    protected void setCStringAt(int offset, int maxLen, String value) throws UtilException
    {
        // The string is cut to at most maxLen characters, and a zero terminator is written right
        // after it.
        final int len = Math.min(maxLen, value.length());
        if (len + offset >= getSize())
            throw new UtilException(-50);
        setBytesAt(offset, len, value.getBytes(), 0);
        setByteAt(offset + len, (byte) 0);
    }

    protected String getPStringAt(int offset) throws UtilException
    {
        // The length byte is unsigned (0-255)
        final int len = getByteAt(offset) & 0xFF;
        // The characters start after the length byte. For example, the bytes 03 'a' 'b' 'c' give
        // "abc", and a length of 0 gives "".
        offset++;
        if (len + offset > getSize())
            throw new UtilException(-50);
        else if (len > 0)
        {
            byte[] b = new byte[len];
            getBytesAt(offset, len, b, 0);
            return new String(b);
        }
        else
            return "";
    }

    protected void setPStringAt(int offset, int maxLen, String value) throws UtilException
    {
        // The length is capped at 255 because it must fit in a single length byte. For example,
        // maxLen 300 with a 400-character value gives 255.
        final int len = Math.min(Math.min(maxLen, value.length()), 255);
        if (len + offset >= getSize())
            throw new UtilException(-50);
        // A length of 255 is stored as the byte 0xFF and read back as 255 through the & 0xFF mask.
        setByteAt(offset, (byte) len);
        offset++;
        setBytesAt(offset, len, value.getBytes(), 0);
    }

    static
    {
        // Linking runs with this class's own permissions, whatever code first triggers class
        // initialization.
        linkage = AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                return QTNative.linkNativeMethods(QTHandleRef.class);
            }
        });
    }

    /**
     * This declaration has no initializer, so the value assigned by the static block above stays.
     * Adding "= null" here would overwrite it, because static initializers run in textual order.
     */
    private static Object linkage; // result of linking the native methods
    
    /**
     * Handles, pointers and graphics worlds are all passed as 32-bit ints.
     */
    private native static int SCCompressSequenceFrame(int idc, int pixMap, byte[] rect, int[] dataH, int[] dataSize, short[] similarity);
    private native static int SCGetInfo(int idc, int sct, int[] res);
    private native static int GetHandleSize(int h);
    private native static void HLock(int h);
    private native static void HLockHi(int h);
    private native static void MoveHHi(int h);
    private native static void HUnlock(int h);
    private native static short MemError();
    private native static int NewHandleClear(int size);
    private native static int NewHandle(int size);
    private native static void BlockMove(int source, int dest, int size);
    private native static void SetGWorld(int w, int h);
    private native static void GetGWorld(int[] w, int[] h);
    
    /**
     * For every array type, the offsets and lengths are in bytes, and the callers scale element
     * counts to bytes.
     */
    private native static void copyPointerToArray(int src, int srcOffset, byte[] dest, int destOffset, int len);
    private native static void copyPointerToArray(int src, int srcOffset, short[] dest, int destOffset, int len);
    private native static void copyPointerToArray(int src, int srcOffset, char[] dest, int destOffset, int len);
    private native static void copyPointerToArray(int src, int srcOffset, int[] dest, int destOffset, int len);
    private native static void copyPointerToArray(int src, int srcOffset, float[] dest, int destOffset, int len);
    private native static void copyPointerToArray(int src, int srcOffset, long[] dest, int destOffset, int len);
    private native static void copyPointerToArray(int src, int srcOffset, double[] dest, int destOffset, int len);
    private native static void copyArrayToPointer(byte[] src, int srcOffset, int dest, int destOffset, int len);
    private native static void copyArrayToPointer(short[] src, int srcOffset, int dest, int destOffset, int len);
    private native static void copyArrayToPointer(char[] src, int srcOffset, int dest, int destOffset, int len);
    private native static void copyArrayToPointer(int[] src, int srcOffset, int dest, int destOffset, int len);
    private native static void copyArrayToPointer(float[] src, int srcOffset, int dest, int destOffset, int len);
    private native static void copyArrayToPointer(long[] src, int srcOffset, int dest, int destOffset, int len);
    private native static void copyArrayToPointer(double[] src, int srcOffset, int dest, int destOffset, int len);
    
    private native static int getIntFromPointer(int src, int srcOffset);
    private native static byte getByteFromHandle(int src, int srcOffset);
    private native static short getShortFromHandle(int src, int srcOffset);
    private native static int getIntFromHandle(int src, int srcOffset);
    private native static long getLongFromHandle(int src, int srcOffset);
    private native static float getFloatFromHandle(int src, int srcOffset);
    private native static double getDoubleFromHandle(int src, int srcOffset);
    private native static void setByteInHandle(int h, int offset, byte value);
    private native static void setShortInHandle(int h, int offset, short value);
    private native static void setIntInHandle(int h, int offset, int value);
    private native static void setLongInHandle(int h, int offset, long value);
    private native static void setFloatInHandle(int h, int offset, float value);
    private native static void setDoubleInHandle(int h, int offset, double value);
}
