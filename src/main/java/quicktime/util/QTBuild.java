package quicktime.util;

import java.util.Calendar;

import quicktime.QTSession;

/**
* This class holds build information about this jar file.
*
* <PRE>
* Formatted:
* major.minor(sub).secondaryversion
*
* build-number
* </PRE>
*
*/

public final class QTBuild
{
    /**
     * These are compile-time constants, so code compiled against them keeps the old values until
     * it is recompiled.
     */
    public final static int version            =  6;							// The major release number

    public final static int subVersion         =  1;							// The primary sub release number

    public final static int qualifyingSubVersion=  6;							// The secondary sub release number

    public final static int build              =  0;							// The build number

    public final static int getVersion() 
    {
        return version;
    }
    public final static int getSubVersion() 
    {
        return subVersion;
    }
    public final static int getQualifyingSubVersion() 
    {
       return qualifyingSubVersion;
    }

    /**
     * Build stage label appended to the version string.
     */
    public final static String                      buildStage = "g";

    /**
     * Runs the expiration check.
     */
    public final static void expired() 
    {
        // Any SecurityException thrown by isValid reaches the caller unchanged.
        isValid();
    }
    
    /**
     * Tests the library for expiration. Builds with stage "g" never expire; otherwise,
     * unless running on OS 4, a SecurityException is thrown after the expiration date.
     */
    public final static void isValid() 
    {
	if ("g".equals("g")) 
                return;
	else
        {
            java.util.Calendar expires = java.util.Calendar.getInstance();
	    expires.set(2005, 9, 15); // October 15th, 2005
            if (!quicktime.QTSession.isCurrentOS(4))
	        if (java.util.Calendar.getInstance().after(expires)) 
                {  
                    System.err.println("This version of QTJava has expired");
		    throw new SecurityException("QTJava has expired.");
	        }
	}
        return;
    }
    
    // Disables default no-argument contructor
    private QTBuild() 
    {
    }

    // For debugging purposes
    public static String  info()
    {
	// With build 0 no build number is appended, giving "[QTJava:6.1.6g]"; a build of 3 would give
	// "[QTJava:6.1.6g3]".
	return "[QTJava:" + version + '.' + subVersion + '.' + qualifyingSubVersion + buildStage + 
               ((build > 0) ? ("" + build) : "") + ']';
    }
}
