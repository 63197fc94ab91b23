package quabedex.base;

import java.util.List;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/** Ersetzt alle Stellen im Text einer Variablen, die auf den regex passen, durch
 * replacement. Syntax: [ziel], [quelle], [regex], [replacement]. Der Text wird
 * aus der Variablen des zweiten Parameters gelesen, das Ergebnis wird in die
 * Variable des ersten Parameters geschrieben. In dem String [regex] stehen
 * Java regular expressions. [replacement] enthält den Text, mit dem die
 * Treffer ersetzt werden.
 * 
 * Beispiel:
 * (1) ReplaceAll(teststring, quelle, "TABELLE([0-9]+)STRING", "s${1}") =>
 * wenn die Variable quelle den Text "TABELLE3STRING" enthält, so erhält die
 * Variable teststring den Text "s3". */

final class ReplaceAll implements Action {

	private SurveyInterview context;

	private Token[] tokens;

	/** Syntax Tokens: ziel, quelle, regex, replacement(string) */
	private List<Token[]> argTokens;

	/** Variable des ersten Parameters, in die geschrieben wird. */
	private Variable source;

	/** Variable des zweiten Parameters, aus der gelesen wird. */
	private Variable target;

	/** regular expression Java regex */
	private String regex;

	/** Zeichenkette mit der das mapping ersetzt wird (c style) *$1 oder ${1} */
	private String replacement;

	/** Tokens des ersten und des zweiten Parameters */
	private Token[] sourceTokens;
	private Token[] targetTokens;

	ReplaceAll(TokenList cmdTokens, SurveyInterview ctx) {
		context = ctx;
		tokens = cmdTokens.toArray();

		// Aufteilen in die einzelnen Parameter
		argTokens = Token.splitBy(tokens, 7);
	}

	@Override
	public final void prepare(SurveyInterview ctx) {

		Logger log = ctx.getLogger();
		boolean valid = false;
		// Exactly four comma-separated groups are required, and the regex and replacement groups
		// must each be one token of type 3.
		if (argTokens != null && argTokens.size() == 4
				&& argTokens.get(2).length == 1
				&& argTokens.get(3).length == 1
				&& argTokens.get(2)[0].getType() == 3
				&& argTokens.get(3)[0].getType() == 3)
			valid = true; // Überprüft ob regex und replacement String-Tokens
		// enthalten

		if (!valid) {
			if (log.isEnabled())
				log.warning("ReplaceAll bad parameter syntax: " + Token.join(tokens));
			return;
		}

		// Despite the field names, sourceTokens is the write target (first parameter) and
		// targetTokens the read source (second parameter).
		sourceTokens = argTokens.get(0); // Ziel, in das geschrieben wird
		targetTokens = argTokens.get(1); // Quelle, aus der gelesen wird
		regex = argTokens.get(2)[0].getText();
		replacement = argTokens.get(3)[0].getText();

		// Only single-token parameters are resolved here; others, or ones that fail now, are
		// parsed again in execute with the stored context.
		if (targetTokens != null && targetTokens.length == 1)
			target = ComputeParser.parseCompute(targetTokens, ctx);

		if (sourceTokens != null && sourceTokens.length == 1)
			source = ComputeParser.parseCompute(sourceTokens, ctx);

	}

	@Override
	public final void execute() {
		// Retrying at execute time lets variables resolve that could not be resolved during
		// prepare.
		if (target == null && targetTokens != null)
			target = ComputeParser.parseCompute(targetTokens, context);
		if (source == null && sourceTokens != null)
			source = ComputeParser.parseCompute(sourceTokens, context);

		if (source == null || target == null) {
			System.out.println("Error ReplaceAll: " + Token.join(tokens));
			return;
		}

		String input = target.getStringValue();
		// String.replaceAll treats $ and \ in the replacement as group references and escapes,
		// which ${1} in the class example relies on.
		source.setValue(input.replaceAll(regex, replacement));
	}

}
