/*
 * Checked exception for a failed native call; the error number is kept in a field, and the message
 * is "Native error " followed by that number.
 */
package quicktime;

/**
 * An error reported by the native library, with its error number.
 */
public class QTException extends Exception
{
    private final int errorCode;

    public QTException(int errorCode)
    {
        super("Native error " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * Returns the native error number.
     */
    public int errorCode()
    {
        return errorCode;
    }
}
