/*
 * Runs a caller through the library from main. It checks the build, fills and reads a handle of
 * its own subclass, locks that handle and takes a pointer into it, and then compresses a 4 x 2
 * graphics world both whole and in part. It ends with a copy past the end that fails.
 */
package example;

import java.util.Arrays;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.qtcomponents.CompressionDialog;
import quicktime.std.qtcomponents.SCInfo;
import quicktime.std.qtcomponents.SCSequence;
import quicktime.util.QTBuild;
import quicktime.util.QTHandleRef;
import quicktime.util.QTPointerRef;

/**
 * A caller of the library: handles, a graphics world and compression, on the native stand-in.
 */
public class HandleExample
{
    /**
     * A caller's own handle class, since the constructors of QTHandleRef are protected.
     */
    static class Buffer extends QTHandleRef
    {
        Buffer(int size) throws QTException
        {
            // As with the tests' Block class, this constructor gives a zero-filled block of size
            // bytes.
            super(size, true);
        }
    }

    public static void main(String[] args) throws QTException
    {
        QTBuild.expired();
        System.out.println(QTBuild.info());

        Buffer buffer = new Buffer(16);
        // The three ints fill bytes 0 to 11, so the two bytes written at 12 do not overlap them.
        buffer.copyFromArray(0, new int[] { 1, 2, 3 }, 0, 3);
        buffer.copyFromArray(12, new byte[] { 'Q', 'T' }, 0, 2);
        int[] ints = new int[3];
        buffer.copyToArray(0, ints, 0, 3);
        System.out.println(buffer + " ints " + Arrays.toString(ints) + " bytes " + Arrays.toString(buffer.getBytes()));

        buffer.lock();
        buffer.moveHigh();
        // Offset 4 and 8 bytes cover the ints 2 and 3.
        QTPointerRef pointer = buffer.toQTPointer(4, 8);
        System.out.println("locked " + buffer.isLocked() + ", pointer of " + pointer.getSize() + " bytes");
        buffer.unlock();

        QDGraphics world = new QDGraphics(new QDRect(0, 0, 4, 2));
        int[] pixels = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // Eight ints fill the 4 x 2 world at one 32-bit value per pixel.
        world.getPixMap().copyFromArray(0, pixels, 0, pixels.length);
        SCSequence sequence = new SCSequence(new CompressionDialog());
        // A null rect compresses the whole frame: 32 bytes, with similarity 0 because there is no
        // previous frame.
        print("whole frame", QTHandleRef.fromSCSequence(sequence, world, null));
        // Columns 1 and 2 of both rows give pixels 2, 3, 6 and 7; the size differs from the
        // previous frame, so similarity is 0.
        print("sub-rect", QTHandleRef.fromSCSequence(sequence, world, new QDRect(1, 0, 2, 2)));
        QTHandleRef state = QTHandleRef.fromCompressionDialogState(sequence.getDialog());
        System.out.println("settings state: " + state.getSize() + " bytes");

        try
        {
            // Two longs from offset 8 reach byte 24 of a 16-byte block, so the check throws before
            // anything is copied.
            buffer.copyToArray(8, new long[2], 0, 2);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            System.out.println("copy past the end: " + e);
        }
    }

    private static void print(String what, SCInfo info)
    {
        // Four bytes per pixel, so the data size divided by 4 gives the pixel count.
        int[] pixels = new int[info.getDataSize() / 4];
        info.getData().copyToArray(0, pixels, 0, pixels.length);
        System.out.println(what + ": " + info.getDataSize() + " bytes, similarity " + info.getSimilarity() + ", pixels "
                + Arrays.toString(pixels));
    }
}
