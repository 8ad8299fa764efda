/*
 * Tests QTHandleRef through a subclass. It covers allocation, copies for every primitive array
 * type, bounds rejection that leaves both sides untouched, how copies and moves treat the lock,
 * pointers into a block, typed fields at unaligned offsets, C and Pascal strings, and copies
 * between handles. The address helper lets tests see whether a block has moved.
 */
package quicktime.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;

public class QTHandleRefTest
{
    /**
     * A handle class of the test's own, as a caller subclasses QTHandleRef.
     */
    static class Block extends QTHandleRef
    {
        Block(int size) throws QTException
        {
            super(size, true);
        }

        /**
         * Wraps an existing handle id, such as one returned by makeAndCopyHandle, with the given
         * lock state and no owner.
         */
        Block(int id, boolean isLocked)
        {
            super(id, null, isLocked);
        }
    }

    private static final byte[] EIGHT = { 1, 2, 3, 4, 5, 6, 7, 8 };

    // The block's address; the handle keeps the lock state it had.
    private static int address(Block b)
    {
        // Offset 0 makes the result the block's start, which the pointer test compares with the
        // pointer's id.
        final int ret = b.lockAndDeref(0);
        if (!b.isLocked())
            b.unlock();
        return ret;
    }

    @Test
    public void allocatesAZeroFilledBlock() throws QTException
    {
        Block b = new Block(12);
        assertEquals(12, b.getSize());
        assertArrayEquals(new byte[12], b.getBytes());
        assertEquals(Block.class.getName() + "[size=12]", b.toString());
        // A size the allocator cannot supply throws error -108 instead of returning a block.
        assertEquals(-108, assertThrows(UtilException.class, () -> new Block(Integer.MAX_VALUE)).errorCode());
    }

    @Test
    public void copiesEachArrayTypeInBytesAndScaledElements() throws QTException
    {
        Block b = new Block(40);
        // Copies elements 1 and 2, the values 1 and -2, into bytes 0 to 7 in native order; element
        // 0 is skipped.
        b.copyFromArray(0, new int[] { 0, 1, -2 }, 1, 2);
        assertArrayEquals(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(1).putInt(-2).array(),
                Arrays.copyOf(b.getBytes(), 8));
        int[] i = new int[3];
        b.copyToArray(0, i, 1, 2);
        assertArrayEquals(new int[] { 0, 1, -2 }, i);
        byte[] y = new byte[3];
        b.copyFromArray(9, new byte[] { 7, 8, 9 }, 1, 2);
        b.copyToArray(9, y, 1, 2);
        // Index 0 of each target keeps its default value because only elements 1 and 2 are copied
        // back.
        assertArrayEquals(new byte[] { 0, 8, 9 }, y);
        short[] s = new short[3];
        b.copyFromArray(11, new short[] { 5, 6, -7 }, 1, 2);
        b.copyToArray(11, s, 1, 2);
        assertArrayEquals(new short[] { 0, 6, -7 }, s);
        char[] c = new char[3];
        b.copyFromArray(15, new char[] { 'a', 'b', '\u20ac' }, 1, 2);
        b.copyToArray(15, c, 1, 2);
        assertArrayEquals(new char[] { 0, 'b', '\u20ac' }, c);
        float[] f = new float[3];
        b.copyFromArray(19, new float[] { 1, 2.5f, -3 }, 1, 2);
        b.copyToArray(19, f, 1, 2);
        assertArrayEquals(new float[] { 0, 2.5f, -3 }, f, 0);
        long[] l = new long[2];
        // This long at 24 overwrites bytes 24 to 26 of the floats, which were already read back.
        b.copyFromArray(24, new long[] { 1, -1L << 40 }, 1, 1);
        b.copyToArray(24, l, 1, 1);
        assertArrayEquals(new long[] { 0, -1L << 40 }, l);
        double[] d = new double[2];
        b.copyFromArray(32, new double[] { 1, -0.125 }, 1, 1);
        b.copyToArray(32, d, 1, 1);
        assertArrayEquals(new double[] { 0, -0.125 }, d, 0);
    }

    @Test
    public void rangesThatDoNotFitAreRejectedBeforeCopying() throws QTException
    {
        Block b = new Block(8);
        b.copyFromArray(0, EIGHT, 0, 8);
        int[] ints = { 9, 9, 9 };
        // 3 ints are 12 bytes
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.copyToArray(0, ints, 0, 3));
        // Array offset 2 plus 2 elements needs four slots in an array of 3.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.copyToArray(0, ints, 2, 2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.copyToArray(-1, ints, 0, 1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.copyToArray(0, ints, -1, 1));
        // 8 * 2^29 bytes would wrap to 0 in int
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.copyToArray(0, new double[0], 0, 1 << 29));
        // Offset 4 plus one 8-byte long reaches byte 12 of an 8-byte block.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.copyFromArray(4, new long[] { 1 }, 0, 1));
        // Neither side changed, so every check ran before any copy.
        assertArrayEquals(new int[] { 9, 9, 9 }, ints);
        assertArrayEquals(EIGHT, b.getBytes());
    }

    @Test
    public void copyKeepsTheCallersLockAndReleasesItsOwn() throws QTException
    {
        Block b = new Block(8);
        b.copyFromArray(0, EIGHT, 0, 8);
        final int low = address(b);
        // A copy on an unlocked block leaves it unlocked, so moveHigh can still move it.
        b.getBytes();
        b.moveHigh();
        final int high = address(b);
        // moveHigh moved the block to a higher address, and the next line shows that its contents
        // moved with it.
        assertTrue(high > low);
        assertArrayEquals(EIGHT, b.getBytes());
        b.lock();
        b.getBytes();
        // Once the caller has locked the block, neither the copy nor moveHigh unlocks or moves it.
        b.moveHigh();
        assertTrue(b.isLocked());
        assertEquals(high, address(b));
        b.unlock();
        // lockHigh locks the block and also moves it higher than before.
        b.lockHigh();
        assertTrue(b.isLocked() && b.inMemory());
        assertTrue(address(b) > high);
        assertArrayEquals(EIGHT, b.getBytes());
    }

    @Test
    public void pointersCoverTheBlockOrAPartOfIt() throws QTException
    {
        Block b = new Block(16);
        QTPointerRef whole = b.toQTPointer();
        // Taking a pointer leaves the block locked, and the pointer's id is the block's address.
        assertTrue(b.isLocked());
        assertEquals(address(b), QTObject.ID(whole));
        assertEquals(16, whole.getSize());
        QTPointerRef part = b.toQTPointer(4, 12);
        // A part starts offset bytes past the block's start; 4 + 12 ends exactly at 16.
        assertEquals(QTObject.ID(whole) + 4, QTObject.ID(part));
        assertEquals(12, part.getSize());
        // 4 + 13 is 17, one byte past the end.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.toQTPointer(4, 13));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.toQTPointer(-1, 2));
        // 1 plus Integer.MAX_VALUE overflows int, but the range is still rejected.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.toQTPointer(1, Integer.MAX_VALUE));
    }

    @Test
    public void typedFieldsAtByteOffsets() throws QTException
    {
        Block b = new Block(32);
        // Fields sit back to back with no alignment: widths 1, 2, 4, 8, 4 and 8 at offsets 0, 1,
        // 3, 7, 15 and 19.
        b.setByteAt(0, (byte) -1);
        b.setShortAt(1, (short) -300);
        b.setIntAt(3, 70000);
        b.setLongAt(7, -1L << 40);
        b.setFloatAt(15, 1.5f);
        b.setDoubleAt(19, -2.25);
        assertEquals(-1, b.getByteAt(0));
        assertEquals(-300, b.getShortAt(1));
        assertEquals(70000, b.getIntAt(3));
        assertEquals(-1L << 40, b.getLongAt(7));
        assertEquals(1.5f, b.getFloatAt(15), 0);
        assertEquals(-2.25, b.getDoubleAt(19), 0);
    }

    @Test
    public void cAndPascalStringsMustFitWithTheirTerminatorOrLengthByte() throws QTException
    {
        Block b = new Block(8);
        // The limit of 3 keeps "abc" plus its terminator in bytes 0 to 3, which leaves room for
        // the Pascal string at 4.
        b.setCStringAt(0, 3, "abcdef");
        assertEquals("abc", b.getCStringAt(0));
        b.setPStringAt(4, 10, "xyz");
        assertEquals("xyz", b.getPStringAt(4));
        // "wxyz" plus its terminator needs 5 bytes from offset 4, one more than fits; "abc" plus
        // its length byte from 5 overruns in the same way.
        assertEquals(-50, assertThrows(UtilException.class, () -> b.setCStringAt(4, 10, "wxyz")).errorCode());
        assertEquals(-50, assertThrows(UtilException.class, () -> b.setPStringAt(5, 10, "abc")).errorCode());
        Block p = new Block(300);
        final String s = "p".repeat(299);
        // The single length byte of a Pascal string caps it at 255 characters, so 299 are cut to
        // 255.
        p.setPStringAt(0, 300, s);
        assertEquals(s.substring(0, 255), p.getPStringAt(0));
    }

    @Test
    public void copiesBetweenHandles() throws QTException
    {
        Block b = new Block(8);
        b.copyFromArray(0, EIGHT, 0, 8);
        Block whole = new Block(b.makeAndCopyHandle(), false);
        assertArrayEquals(EIGHT, whole.getBytes());
        // Offset 2 and length 3 give the bytes 3, 4 and 5.
        Block part = new Block(b.makeAndCopyHandle(2, 3), false);
        assertArrayEquals(new byte[] { 3, 4, 5 }, part.getBytes());
        // Copies 2 bytes from offset 1 of part, the values 4 and 5, into whole at offset 5.
        whole.copyFromHandle(5, part, 1, 2);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 4, 5, 8 }, whole.getBytes());
        // A negative length comes out as a QTRuntimeException whose cause carries error -108.
        QTRuntimeException e = assertThrows(QTRuntimeException.class, () -> b.makeAndCopyHandle(0, -1));
        assertEquals(-108, ((QTException) e.getCause()).errorCode());
    }
}
