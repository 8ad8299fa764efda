/*
 * Holds the integer id by which the native library knows an object. Subclasses pass the id up
 * through one of three constructors and read it back with _ID. The static ID lets callers pass an
 * object that may be null where the native side expects 0.
 */
package quicktime;

/**
 * The base of every object that stands for a native one, known to the native library by its id.
 */
public class QTObject
{
    private final int id;

    // Referenced only so that the owner lives as long as this object does.
    private final Object owner;

    protected QTObject(int id)
    {
        this(id, null);
    }

    protected QTObject(int id, Object owner)
    {
        this.id = id;
        this.owner = owner;
    }

    /**
     * The mode tells how the native object is disposed of; nothing is disposed of yet, so it is
     * not kept.
     */
    protected QTObject(int id, Object owner, int mode)
    {
        this(id, owner);
    }

    /**
     * Returns the id of the native object.
     */
    protected final int _ID()
    {
        return id;
    }

    /**
     * Returns the id of the given object, or 0 for null.
     */
    public static int ID(QTObject obj)
    {
        return obj == null ? 0 : obj._ID();
    }
}
