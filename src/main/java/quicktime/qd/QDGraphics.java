/*
 * Creates an offscreen graphics world through the native NewGWorld, keeps the world's id, and
 * hands out its pixel map as a PixMap. The static block binds both natives before the first
 * constructor call.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.jdirect.QTNative;
import quicktime.std.StdQTException;

/**
 * An offscreen graphics world.
 */
public class QDGraphics extends QTObject
{
    /**
     * Makes an offscreen graphics world with the given bounds.
     */
    public QDGraphics(QDRect bounds) throws QTException
    {
        super(allocate(bounds));
    }

    private static int allocate(QDRect bounds) throws StdQTException
    {
        // One-element array used as an out parameter: NewGWorld writes the new world's id into it,
        // and the id is read only after checkError has passed.
        int[] gw = { 0 };
        StdQTException.checkError(QDGraphics.NewGWorld(gw, bounds.getRect()));
        return gw[0];
    }

    /**
     * Returns the pixel map of this graphics world.
     */
    public PixMap getPixMap()
    {
        // Each call wraps the id afresh, so two calls give two PixMap objects over the same native
        // pixel map.
        return new PixMap(QDGraphics.GetGWorldPixMap(_ID()), this);
    }

    static
    {
        QTNative.linkNativeMethods(QDGraphics.class);
    }

    private native static int NewGWorld(int[] offscreenGWorld, byte[] boundsRect);
    private native static int GetGWorldPixMap(int gw);
}
