/*
 * Keeps a rectangle as an origin plus a size and converts it to the native 8-byte layout of four
 * edges.
 */
package quicktime.qd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A rectangle in graphics-world coordinates.
 */
public class QDRect
{
    private final int x, y, width, height;

    public QDRect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the native Rect: top, left, bottom and right as shorts in native byte order.
     */
    public byte[] getRect()
    {
        // The edges are derived from the origin and size; QDRect(1, 0, 2, 2) gives top 0, left 1,
        // bottom 2, right 3.
        return ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putShort((short) y).putShort((short) x)
                .putShort((short) (y + height)).putShort((short) (x + width)).array();
    }
}
