/*
 * Immutable holder for one compressed frame: the handle holding the data, its byte count and a
 * similarity score, all set once by the constructor.
 */
package quicktime.std.qtcomponents;

import quicktime.util.QTHandleRef;

/**
 * The result of compressing one frame of a sequence.
 */
public class SCInfo
{
    private final QTHandleRef data;
    /**
     * Callers size their arrays from this value; 24 bytes read as 6 ints in the tests.
     */
    private final int dataSize;
    private final short similarity;

    public SCInfo(QTHandleRef data, int dataSize, short similarity)
    {
        this.data = data;
        this.dataSize = dataSize;
        this.similarity = similarity;
    }

    /**
     * Returns the handle holding the compressed data.
     */
    public QTHandleRef getData()
    {
        return data;
    }

    /**
     * Returns the number of bytes of compressed data.
     */
    public int getDataSize()
    {
        return dataSize;
    }

    /**
     * Returns the similarity to the previous frame, from 0 (none or no previous frame) to 255
     * (the same).
     */
    public short getSimilarity()
    {
        return similarity;
    }
}
