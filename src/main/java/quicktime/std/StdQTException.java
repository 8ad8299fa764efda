/*
 * Error type for standard toolbox calls; checkError treats 0 as success and any other result as
 * the error number to throw.
 */
package quicktime.std;

import quicktime.QTException;

/**
 * An error reported by a standard toolbox call.
 */
public class StdQTException extends QTException
{
    public StdQTException(int errorCode)
    {
        super(errorCode);
    }

    /**
     * Throws a StdQTException for a non-zero result.
     */
    public static void checkError(int err) throws StdQTException
    {
        if (err != 0)
            throw new StdQTException(err);
    }
}
