/*
 * Ties a sequence to the compression dialog whose settings it uses; the dialog is fixed at
 * construction and is only read back afterwards.
 */
package quicktime.std.qtcomponents;

/**
 * A sequence of frames compressed with the settings of a compression dialog.
 */
public class SCSequence
{
    private final CompressionDialog dialog;

    public SCSequence(CompressionDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * Returns the dialog whose settings compress the frames.
     */
    public CompressionDialog getDialog()
    {
        return dialog;
    }
}
