package quabedex.base;

final class ReadOnlyText extends Element
{
    /** the labelled text shown by this element */
    private LabelledText label;

    ReadOnlyText(LabelledText label)
    {
        this.label = label;
    }

    @Override
    public final boolean isReadOnly()
    {
        return true;
    }

    public final LabelledText getLabel()
    {
        return label;
    }

    @Override
    public final String render()
    {
        return label.getValue();
    }

    @Override
    public final String describe()
    {
        return "label['" + label.getName() + "']";
    }
}
