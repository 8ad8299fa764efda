/*
 * Opens the default image compression component and keeps the returned instance as this object's
 * id. open runs before the QTObject constructor, so a failure leaves no object behind.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.jdirect.QTNative;
import quicktime.std.StdQTException;

/**
 * An instance of the standard image compression component, which holds the compression settings.
 */
public class CompressionDialog extends QTObject
{
    /**
     * Opens the standard image compression component.
     */
    public CompressionDialog() throws QTException
    {
        super(open());
    }

    private static int open() throws StdQTException
    {
        // 1935893609 is the component type 'scdi', 1768776039 the subtype 'imag'
        final int ci = CompressionDialog.OpenDefaultComponent(1935893609, 1768776039);
        // -3000 is invalidComponentID: no component opened
        if (ci == 0)
            throw new StdQTException(-3000);
        // Any non-zero value is taken as an opened instance and becomes the id.
        return ci;
    }

    static
    {
        QTNative.linkNativeMethods(CompressionDialog.class);
    }

    private native static int OpenDefaultComponent(int componentType, int componentSubType);
}
