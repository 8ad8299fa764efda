/*
 * Wraps the pixel map handle of a QDGraphics, passed as owner, in a handle that starts out
 * unlocked.
 */
package quicktime.qd;

import quicktime.util.QTHandleRef;

/**
 * The pixel map handle of a graphics world.
 */
public class PixMap extends QTHandleRef
{
    PixMap(int id, QDGraphics owner)
    {
        super(id, owner, false);
    }
}
