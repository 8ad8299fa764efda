/*
 * Tells whether the JVM runs on a given Mac system by matching a numeric code against the os.name
 * system property.
 */
package quicktime;

/**
 * Facts about the session with the native library.
 */
public final class QTSession
{
    private QTSession()
    {
    }

    /**
     * Tells whether the given number is the running system's: 1 for "Mac OS", 4 for "Mac OS X".
     */
    public static boolean isCurrentOS(int os)
    {
        final String name = System.getProperty("os.name");
        // Any other code, such as 2, is always false, whatever the system.
        return (os == 1 && "Mac OS".equals(name)) || (os == 4 && "Mac OS X".equals(name));
    }
}
