/*
 * Checks that QTBuild's info string agrees with its version parts, and that expired returns
 * without throwing for this build.
 */
package quicktime.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QTBuildTest
{
    @Test
    public void infoGivesTheVersionString()
    {
        assertEquals("[QTJava:6.1.6g]", QTBuild.info());
        assertEquals("6.1.6", QTBuild.getVersion() + "." + QTBuild.getSubVersion() + "." + QTBuild.getQualifyingSubVersion());
    }

    @Test
    public void stageGBuildPassesTheExpiryCheck()
    {
        QTBuild.expired();
    }
}
