package quabedex.base;

/**
 * Base of the questions that store answers.
 */
public abstract class QuestionBase extends AbstractQuestion2
{
	/** the answer can be edited afterwards (post edit of open answers) */
	protected boolean open;

	/**
	 * The constructor is package-private, so only classes in this package can subclass this.
	 */
	QuestionBase(QuestionDefinition qd)
	{
		super(qd);
	}

	public final boolean isOpen()
	{
		return open;
	}
}
