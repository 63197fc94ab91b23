package quabedex.base;

final class ReadOnlyText extends Element
{
    @Override
    public final boolean isReadOnly()
    {
        return true;
    }

    /**
     * Dereferences a local that is always null.
     */
    @Override
    public final String getText()
    {
        LabelItem label = null;
        return label.render(null, null);
    }
}
