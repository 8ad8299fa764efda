/*
 * Tests compression of a small frame through QTHandleRef.fromSCSequence. It covers size and pixels
 * for the whole frame and a sub-rectangle, the similarity score against the previous frame,
 * rejection of a null world or an out-of-range rect, and the settings held in the dialog state.
 * setUp builds a fresh world and sequence for every test, so each test's first frame has no
 * predecessor.
 */
package quicktime.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.qtcomponents.CompressionDialog;
import quicktime.std.qtcomponents.SCInfo;
import quicktime.std.qtcomponents.SCSequence;

public class CompressionTest
{
    private QDGraphics world;
    private SCSequence sequence;

    // A 3 x 2 frame of the pixels 1 to 6
    @Before
    public void setUp() throws QTException
    {
        world = new QDGraphics(new QDRect(0, 0, 3, 2));
        world.getPixMap().copyFromArray(0, new int[] { 1, 2, 3, 4, 5, 6 }, 0, 6);
        sequence = new SCSequence(new CompressionDialog());
    }

    private static int[] pixels(SCInfo info)
    {
        // The data comes back as 32-bit pixels, so 24 bytes read as 6 ints.
        int[] ret = new int[info.getDataSize() / 4];
        info.getData().copyToArray(0, ret, 0, ret.length);
        return ret;
    }

    @Test
    public void compressesTheWholeFrameOrASubRect() throws QTException
    {
        SCInfo whole = QTHandleRef.fromSCSequence(sequence, world, null);
        assertEquals(24, whole.getDataSize());
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, pixels(whole));
        assertEquals(0, whole.getSimilarity());
        // Origin 1,0 with size 2 x 2 selects columns 1 and 2 of both rows: pixels 2, 3, 5 and 6.
        assertArrayEquals(new int[] { 2, 3, 5, 6 }, pixels(QTHandleRef.fromSCSequence(sequence, world, new QDRect(1, 0, 2, 2))));
    }

    @Test
    public void similarityComparesWithThePreviousFrameOfTheSameSize() throws QTException
    {
        QTHandleRef.fromSCSequence(sequence, world, null);
        // A second identical frame gets the top score.
        assertEquals(255, QTHandleRef.fromSCSequence(sequence, world, null).getSimilarity());
        // One byte of 24 changed
        world.getPixMap().copyFromArray(0, new byte[] { 9 }, 0, 1);
        // In integer math, 255 * 23 / 24 is 244: the share of unchanged bytes, scaled to 255.
        assertEquals(255 * 23 / 24, QTHandleRef.fromSCSequence(sequence, world, null).getSimilarity());
        // A 1 x 1 frame differs in size from the previous frame, so it scores 0 rather than being
        // compared.
        assertEquals(0, QTHandleRef.fromSCSequence(sequence, world, new QDRect(0, 0, 1, 1)).getSimilarity());
    }

    @Test
    public void aNullWorldOrARectOutsideItIsRejected()
    {
        assertEquals(-50, assertThrows(StdQTException.class, () -> QTHandleRef.fromSCSequence(sequence, null, null)).errorCode());
        // Column 2 plus width 2 reaches column 4, past the 3-column world, and is rejected with
        // the same error -50.
        assertEquals(-50, assertThrows(StdQTException.class,
                () -> QTHandleRef.fromSCSequence(sequence, world, new QDRect(2, 0, 2, 2))).errorCode());
    }

    @Test
    public void dialogStateHoldsTheSettings() throws QTException
    {
        int[] settings = new int[2];
        QTHandleRef.fromCompressionDialogState(sequence.getDialog()).copyToArray(0, settings, 0, 2);
        // 'raw ' at 32 bits a pixel
        assertArrayEquals(new int[] { 1918990112, 32 }, settings);
    }
}
