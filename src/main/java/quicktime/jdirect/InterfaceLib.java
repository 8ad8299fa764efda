package quicktime.jdirect;

/**
 * Marks a class whose native methods are bound to the native library.
 */
public interface InterfaceLib
{
}
