/*
 * Wraps a QTException so that it can pass through code with no throws clause; getCause returns the
 * wrapped exception.
 */
package quicktime;

/**
 * Carries a QTException out of a method that declares no checked exceptions.
 */
public class QTRuntimeException extends RuntimeException
{
    public QTRuntimeException(QTException cause)
    {
        super(cause);
    }
}
