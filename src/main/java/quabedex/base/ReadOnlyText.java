package quabedex.base;

final class ReadOnlyText extends Element
{
    @Override
    public final boolean isReadOnly()
    {
        return true;
    }

    /**
     * The read-only element writes nothing into the text.
     */
    @Override
    public final String render()
    {
        return null;
    }

    @Override
    public final String describe()
    {
        return "label";
    }
}
