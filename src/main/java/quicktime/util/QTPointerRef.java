/*
 * Wraps a native address and a byte count as a QTObject, with the address as its id and an owner
 * that keeps the memory's holder reachable.
 */
package quicktime.util;

import quicktime.QTObject;

/**
 * A native pointer to a block of memory of a known size.
 */
public class QTPointerRef extends QTObject
{
    private final int size;

    /**
     * The owner holds the memory, and is kept alive as long as this pointer is.
     */
    public QTPointerRef(int ptr, int size, Object owner)
    {
        super(ptr, owner);
        this.size = size;
    }

    /**
     * Returns the number of bytes the pointer covers.
     */
    public int getSize()
    {
        return size;
    }
}
