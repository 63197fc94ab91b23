/*
 * Condition that never holds: it matches no value and always evaluates to false.
 */
package quabedex.base;

final class FalseCondition extends Condition
{

    @Override
    public final boolean matches(final Value value)
    {
        return false;
    }


    @Override
    public final boolean evaluate()
    {
        return false;
    }

}
