/*
 * Error type for memory and utility calls; checkError throws it for any non-zero native result and
 * returns normally on 0.
 */
package quicktime.util;

import quicktime.QTException;

/**
 * An error reported by a memory or utility call.
 */
public class UtilException extends QTException
{
    public UtilException(int errorCode)
    {
        super(errorCode);
    }

    /**
     * Throws a UtilException for a non-zero result.
     */
    public static void checkError(int err) throws UtilException
    {
        if (err != 0)
            throw new UtilException(err);
    }
}
