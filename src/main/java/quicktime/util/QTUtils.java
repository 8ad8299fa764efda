/*
 * Shared bounds check for copies between native blocks and Java arrays.
 */
package quicktime.util;

/**
 * Helpers shared by the classes that copy native memory.
 */
public final class QTUtils
{
    private QTUtils()
    {
    }

    /**
     * Throws an ArrayIndexOutOfBoundsException unless length elements of elementSize bytes fit
     * both at offset in the native block of size bytes and at dataOffset in an array of dataLength
     * elements. The sums are taken in long, so they cannot overflow.
     */
    public static void doBoundsChecks(int id, int offset, int size, int length, int elementSize, int dataOffset, int dataLength)
    {
        // Block bounds scale length by elementSize, while array bounds count elements. Three ints
        // at offset 0 need 12 bytes, so an 8-byte block throws; array offset 2 plus 2 elements
        // overruns an array of 3. A zero length passes even when offset equals size.
        if (offset < 0 || length < 0 || dataOffset < 0 || offset + (long) length * elementSize > size
                || (long) dataOffset + length > dataLength)
            throw new ArrayIndexOutOfBoundsException("offset " + offset + ", length " + length + " on block " + id + " of " + size
                    + " bytes, array offset " + dataOffset + " of " + dataLength);
    }
}
