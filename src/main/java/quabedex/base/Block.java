package quabedex.base;

import com.google.gson.Gson;

import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.NODE_POSITIONING;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JAbstractBlock;
import quabedex.base.json.reporting.JBlock;
import quabedex.base.json.reporting.JFinalBlock;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * Survey Tree Node: a block holding other blocks or a single question
 */
public final class Block implements Identified, TextBlockSource
{
	/** positioning values */
	private static final int BLOCK_FIXED_INT = 1;
	private static final int BLOCK_RANDOM_INT = 2;
	private static final int BLOCK_SORTED_INT = 3;
	private static final int BLOCK_FINAL_INT = 4;

	/** block name */
	private String name;

	/** fixed (1), random (2), sorted (3) or final block (4) */
	private int positioning;

	/** first and last child in the current order */
	private Block firstChild, lastChild;

	/** siblings and parent, if any */
	private Block prevSibling, nextSibling, parent;

	/** counter of this block */
	private IntCounter counter;

	/** parent counter value on entry */
	private int offset;

	/** ordering of children, shuffled if random */
	private int[] order;

	/** child blocks */
	private Block[] children;

	/** filter condition, if any */
	private FilterCondition filter;

	/** question of a final block */
	private Screen2 question;

	/** block assertions */
	private LinkedList<BaseStatement> asserts;

	/** pointer back to encapsulating SurveyHost */
	private SurveyHost context;

	/** actions run on entering the block and after its last child */
	private ActionWrapper initAction, continueAction;

	/** list of answers that are preset upon entry to the block */
	private LinkedList<AssignAction> preSetData;

	/** block string identifier for "sort order" logic */
	private String sortId;

	/** name of the sort source as defined by the "sortorder" command or null if none */
	private String sortOrder;

	/** resolved sort source */
	private TextBlockSource sortSource;

	/** json data as defined by the json command */
	private Expression jsonData;

	/**
	 * normal constructor
	 * @param id unique identifier of block
	 * @param ann block content tokens
	 * @param dp survey interview
	 * @param nt name tree
	 * @param g source of further block statements
	 * @param page SurveyHost
	 * @param eh logger
	 * @param dtl element list used to filter the block content
	 */
	public Block(final String id, Token[] ann, final SurveyInterview dp, final NameTree nt, final Resettable g,
				 final SurveyHost page, final Logger eh, final ElementList dtl)
	{
		name = id;
		context = page;
		sortId = null;
		positioning = BLOCK_FIXED_INT;
		sortOrder = null;
		preSetData = null;
		asserts = new LinkedList<BaseStatement>();

		counter = new IntCounter("count_" + name, dp);
		dp.addVariable(counter);

		boolean segmented = false;
		// "A to B" form: takes every screen from the first of the two names met in the screen
		// map's iteration order through the next one, both included.
		if (ann.length == 3 && ann[1].hasText("to"))	// special ranged definition
		{
			segmented = true;
			List<Block> cl = new LinkedList<Block>();

			Map<String, AbstractQuestion2> avail = dp.getQuestions();
			if (avail.containsKey(ann[0].getText()) && avail.containsKey(ann[2].getText()))
			{
				boolean adding = false;
				boolean end;
				for (AbstractQuestion2 q : avail.values())
				{
					end = q.getName().equals(ann[0].getText()) ||
							q.getName().equals(ann[2].getText());

					// The first endpoint only opens the range; end is cleared so it does not also
					// close it at once.
					if (!adding && end)
					{
						adding = true;
						end = false;
					}

					if (adding)
					{
						Screen2 q2 = eh.createQuestionScreen(q, dp);
						dp.getScreens().put(q2.getName(), q2);
						Block b = new Block(q.getName(), q2, page);
						nt.add(b);
						cl.add(b);

						// The second endpoint is added before the loop stops.
						if (end) break;
					}
				}
			}
			else eh.error("invalid block content in block " + name);
			// If the names are missing children stays empty.
			children = cl.toArray(new Block[cl.size()]);
		}

		if (!segmented)	// no "to" range, so we simply assume a list of block or questions names
		{
			// filter variables, if necessary
			if (!dtl.isEmpty())
			{
				List<Token> lst = new LinkedList<Token>();
				for (int i = 0; i < ann.length; i++)
				{
					String n = ann[i].getText();
					if (dtl.containsQuestion(n)) continue;
					if (dtl.containsVariable(n)) continue;
					if (dtl.containsBlock(n)) continue;
					lst.add(ann[i]);
				}

				ann = lst.toArray(new Token[0]);
			}

			List<Block> cl = new LinkedList<Block>();

			for (int i = 0; i < ann.length; i++)	// loop through annotation and integrate
			{
				String txt = ann[i].getText();

				boolean ok = false;

				/* check if a block is referenced here */
				Named ref = nt.get(txt);
				// Known names are taken as existing blocks; the cast assumes the name tree holds
				// only Blocks.
				if (ref != null)
				{
					ok = true;
					cl.add((Block) ref);
				}

				if (!ok)	// no lead, check if a single question is referenced
				{
					AbstractQuestion2 q = dp.getQuestions().get(txt);
					if (q != null)
					{
						ok = true;
						Screen2 q2 = eh.createQuestionScreen(q, dp);
						dp.getScreens().put(q2.getName(), q2);
						Block b = new Block(q.getName(), q2, page);
						nt.add(b);
						cl.add(b);
					}

					if (eh.isEnabled() && !ok)	// nope, complain about missing question
						eh.warning("block/question " + txt + " not found!");
				}
			}

			children = cl.toArray(new Block[cl.size()]);
		}

		// scan additional statements for possible flt definition
		while(g.isAnswered())
		{
			Token[] tks = g.getTextToken().toArray();
			// A null token array continues without clearing the answer, so it loops as long as
			// isAnswered stays true.
			if (tks == null) continue;

			// now check all the remaining possible block elements
			boolean used = false;
			if (tks.length > 0)
			{
				String s = tks[0].getText().toLowerCase();

				// flt multi-token string passed
				if (s.equals("flt"))
				{
					if (dp.isSetFilterOnly())
					{
						if (eh.isEnabled()) eh.warning("block " + name + ": Flt statement ignored due to setfilteronly=yes;");
						used = true;
					}
					else
					{
						QuestionDefinition.warnIfOverridden(eh, s, filter);
						// A second flt replaces the first; one with two tokens or fewer is unused
						// and ends the definition.
						if (tks.length > 2)
						{
							if (eh.isEnabled() && filter != null)
								eh.warning("block " + name + ": multiple filters not allowed");
							filter = new FilterCondition(tks);
							used = true;
						}
					}
				}
				else if (s.equals("assert"))	// assert string
				{
					if (tks.length <= 2) { /* NOP */ }
					else
					{
						// Assert names are numbered per block by position, e.g. "b1_bassert_0",
						// "b1_bassert_1".
						String s1 = name + "_bassert_" + asserts.size();
						Token[] tks2 = Token.subArrayAfter(tks, 0);
						asserts.add(new BaseStatement(s1, tks2, dp, 3, name, 2));
						used = true;
					}
				}

				// set block as blocksort="random"
				else if (s.equals("random"))
				{
					if (tks.length == 1)
					{
						positioning = BLOCK_RANDOM_INT;
						used = true;
					}
				}

				// set block sort order
				else if (s.equals("sortorder"))
				{
					QuestionDefinition.warnIfOverridden(eh, s, sortOrder);
					// Type 8 is only checked as given; the source name is the third token and is
					// resolved later in init.
					if (tks.length == 3 && tks[1].getType() == 8)
					{
						positioning = BLOCK_SORTED_INT;
						sortOrder = tks[2].getText();
						used = true;
					}
				}

				// set block as sortid="id"
				else if (s.equals("sortid"))
				{
					QuestionDefinition.warnIfOverridden(eh, s, sortId);

					if (tks.length == 3 && tks[1].getType() == 8)
					{
						sortId = tks[2].getText();
						used = true;
					}
				}

				else if (s.equals("pre_setdata"))
				{
					if (tks.length == 2 && tks[1].getType() == 4)
					{
						Token[] ref = ((TokenList) tks[1]).toArray();
						if (ref.length == 2)
						{
							if (preSetData == null) preSetData = new LinkedList<AssignAction>();

							Variable var = dp.getVariable(ref[0].getText());
							if (var != null)
							{
								preSetData.add(new AssignAction(var, ref[1].getText()));
								used = true;
							}
						}
					}
				}

				else if (s.equals(SCRIPT_COMMAND.json.name()))
				{
					QuestionDefinition.warnIfOverridden(eh, s, jsonData);

					String json = ComputeParser.parseStringArg(tks, eh);
					if (json != null)
					{
						jsonData = dp.addTextElement("json." + name, json);
						jsonData.setEncoding(false);
					}

					// error handling
					try
					{
						// Parsed only to warn; the statement is consumed even if the json is
						// invalid or null.
						new Gson().fromJson(json, Map.class);
					}
					catch (Exception ex)
					{
						if (eh.isEnabled())
							eh.warning("Invalid Json content: " + json);
					}
					used = true;
				}

				else if (s.equals("initactionblock"))
				{
					QuestionDefinition.warnIfOverridden(eh, s, initAction);
					initAction = ComputeParser.parseArrayRef(tks, dp);
					if (initAction != null)
						used = true;
				}
				else if (s.equals("continueactionblock"))
				{
					QuestionDefinition.warnIfOverridden(eh, s, continueAction);
					continueAction = ComputeParser.parseArrayRef(tks, dp);
					if (continueAction != null)
						used = true;
				}
			}
			if (!used)
			{
				g.clearAnswer();
				break;	// stop loop, since this is the end of the definition part
			}
		}

		// generate filter if environment filter term is present
		LinkedList envFilter = dp.getFilterStack();
		if (!envFilter.isEmpty())
		{
			// The block's own filter is initialised now because buildFilter folds it into the
			// environment filter.
			if (filter != null)
				filter.init(dp);
			filter = Filter.buildFilter(envFilter, filter);
		}

		// establish node ordering
		order = new int[children.length];
		if (children.length != 0)
			for (int i = 0; i < children.length; i++)
			{
				children[i].parent = this;
				order[i] = i;
			}
		else
			if (eh.isEnabled()) eh.warning("block " + name + " is empty");

		// Links are built per navigation by linkChildren, not at construction.
		clearLinks();
	}

	/**
	 * special constructor for FinalBlock children
	 * @param name block name
	 * @param qs question of the block
	 * @param page SurveyHost
	 */
	Block(final String name, final Screen2 qs, final SurveyHost page)
	{
		this.name = name;
		context = page;
		question = qs;
		if (question != null)
		{
			// Sort id of a final block comes from its question's info.
			question.setRenderer(this);
			sortId = question.getInfo();
		}
		sortOrder = null;
		positioning = BLOCK_FINAL_INT;
		filter = null;
		asserts = new LinkedList<BaseStatement>();
		preSetData = null;
		clearLinks();
	}

	/**
	 * remove sibling and parent links
	 */
	public final void clearLinks()
	{
		prevSibling = nextSibling = parent = null;
	}

	/**
	 * getter
	 * @return String block name
	 */
	@Override
	public final String getName() { return name; }

	@Override
	public final LineBuffer buildBlock()
	{
		LineBuffer lb = new LineBuffer();
		for (int i = 0; i < order.length; i++)
			lb.addLine(children[order[i]].sortId);
		return lb;
	}

	@Override
	public final String describe() { return sortId; }

	/**
	 * report node order
	 * @param path list to be extended
	 */
	public final void addDataEntities(final LinkedList<DataEntity> path)
	{
		if (positioning == BLOCK_RANDOM_INT)
		{
			String nops = "";
			for (int i = 0; i < order.length; i++)
			{
				// Stored one-based and space separated, e.g. order 2,0,1 is written as "3 1 2";
				// setOrder subtracts one again.
				nops += (order[i] + 1);
				if (i < order.length - 1)
					nops += " ";
			}
			path.add(new DataEntity(name, nops));
		}

		if (positioning != BLOCK_FINAL_INT)
			for (int i = 0; i < children.length; i++)
				if (children[i] != null)
					children[i].addDataEntities(path);

	}

	/**
	 * to string
	 * @return String name and positioning
	 */
	@Override
	public final String toString()
	{
		String stc = name + " (Block, ";

		if (positioning == BLOCK_FIXED_INT)
			stc += "fixed";
		else if (positioning == BLOCK_RANDOM_INT)
			stc += "random";
		else if (positioning == BLOCK_SORTED_INT)
			stc += "ordered";
		else if (positioning == BLOCK_FINAL_INT)
			stc += "final";

		stc += ")";

		return stc;
	}

	public final boolean isFinal()
	{
		if (positioning == BLOCK_FINAL_INT) return true;
		return false;
	}

	/**
	 * getter
	 * @return NODE_POSITIONING positioning of the block
	 */
	public final NODE_POSITIONING getPositioning()
	{
		switch (positioning)
		{
			case BLOCK_FIXED_INT:
				return NODE_POSITIONING.fixed;
			case BLOCK_RANDOM_INT:
				return NODE_POSITIONING.random;
			case BLOCK_SORTED_INT:
				return NODE_POSITIONING.sorted;
			default:
				return NODE_POSITIONING.unspecified;
		}
	}

	/**
	 * create node non-fixed order
	 */
	public final void randomize()
	{
		if (positioning == BLOCK_FINAL_INT) return;

		// Children are shuffled first, each on its own, whatever this block's own positioning is.
		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				children[i].randomize();

		if (positioning == BLOCK_RANDOM_INT)
		{
			// Rebuilt from the identity on every call, so the shuffle never depends on a previous
			// order.
			int[] clist = new int[order.length];
			for (int i = 0; i < order.length; i++)
				clist[i] = i;

			for (int i = 0; i < order.length; i++)
			{
				int len = order.length - i;
				// Fisher-Yates draw: pick one of the len remaining indices, then move the last
				// unused index into its slot so clist[0..len-2] stays the unused set. For three
				// children, picking ref 0 first gives order[0]=0 and clist becomes 2,1.
				int ref = (int) (Math.random() * len);
				order[i] = clist[ref];

				clist[ref] = clist[len - 1];
			}
		}
	}

	/**
	 * sets the next prev-/nextSibling and parent links according to the sortOrder setting
	 */
	private void linkChildren()
	{
		if (positioning == BLOCK_FINAL_INT) return;

		// Numbered scripts ignore the sort source and use the plain order array.
		if (positioning != BLOCK_SORTED_INT || getDataContext().isIgnoreFilter())	// numbered script or not sorted
		{
			firstChild = lastChild = null;
			Block last = null;
			for (int i = 0; i < order.length; i++)
			{
				Block sb = children[order[i]];

				if (firstChild == null) firstChild = sb;
				if (last != null) last.nextSibling = sb;
				sb.nextSibling = null;
				sb.prevSibling = last;
				last = sb;
				lastChild = sb;
			}
		}
		else	// sorted
		{
			Block last = null;
			firstChild = lastChild = null;
			// Children follow the line order of the sort source's buildBlock; lines matching no
			// child's sortId are skipped, and children whose sortId is never listed are left out
			// of the chain.
			LineBuffer lb = sortSource.buildBlock();
			lb.rewind();
			while (lb.hasNext())
			{
				String qn = lb.nextLine();

				Block r = this;

				Block sb = null;
				for (int j = 0; j < r.children.length; j++)
					if (r.children[j].sortId != null && r.children[j].sortId.equals(qn))
					{
						sb = r.children[j];
						break;
					}

				if (sb != null)
				{
					if (firstChild == null) firstChild = sb;
					if (last != null) last.nextSibling = sb;
					sb.nextSibling = null;
					sb.prevSibling = last;
					sb.parent = this;
					last = sb;
					lastChild = sb;
				}
			}
		}
	}

	/**
	 * getter
	 * @return FilterCondition filter of the block or null
	 */
	public final FilterCondition getFilter() { return filter; }

	/**
	 * decide whether to render this question or skip
	 * @return  boolean true/false - accept
	 */
	private boolean passesFilter()
	{
		boolean rs = true;
		if (filter != null)
			rs = filter.evaluate();

		if (rs)
		{
			// run only if no blocks to follow
			if (isFinal())
			{
				rs = question.checkRules();
			}
		}
		else if (getDataContext().isIgnoreAssert())
		{
			ProgressCounter stats = getDataContext().getProgressCounter();
			stats.addCount(getQuestions().size());
		}

		return rs;
	}

	/**
	 * render this node, if filter returns true
	 * @param out PrintWriter output
	 * @param download current screen
	 * @param proceed true when moving forward
	 * @param log logger
	 * @param db db object
	 * @param rp request parameters
	 */
	public final void navigate(final PrintWriter out, final Screen2 download, final boolean proceed, final Logger log,
							   final DatabaseAccess db, final RequestParams rp)
	{
		Block dn = this;
		SurveyInterview page = dn.getDataContext();

		// check for "jump to screen"
		String screenJump = page.getFileName();
		if (screenJump != null)
		{
			page.setFileName(null);
			Block trg = page.mainBlock.findBlock(screenJump);
			if (trg != null)
			{
				dn = trg;
				Block pn = dn.parent;	// generate branch to root
				while (pn != null)
				{
					pn.linkChildren();
					pn = pn.parent;
				}
			}
		}

		boolean skip = true;
		while (skip)
		{
			skip = false;
			boolean numbered = dn.getDataContext().isIgnoreFilter();
			// Numbered scripts enter every node regardless of filters.
			if (numbered || dn.passesFilter())
			{
				if (proceed)	// set proper offset in array
				{
					// Records the parent counter on entry so proceed and goBackFrom can restore
					// it.
					if (dn.parent != null)
						dn.offset = dn.parent.getCount();

					// preset data
					if (dn.preSetData != null)
						for (AssignAction a : dn.preSetData)
							a.execute();
				}

				if (dn.positioning == BLOCK_FINAL_INT)    // run block content, when appropriate
				{
					dn.context.getRuntime().setCurrentScreen(dn.question.getName());
					dn.context.log(dn.question.getName());

					String yBit = rp.getParameter("yOffset");
					if (yBit != null)
						try
						{
							// A non-numeric yOffset is ignored.
							dn.question.setFlags(Integer.parseInt(yBit));
						}
						catch (Exception ex)
						{ /* NOP */ }

					Set<String> v2 = new HashSet<String>();
					dn.question.applyNames(v2);
					// for numbered questions - run anyway
					if (numbered || (v2.size() > 0))
					{
						SCREENRENDERREASON mr = proceed ? SCREENRENDERREASON.proceed : SCREENRENDERREASON.backwards;
						dn.question.render(out, null, mr, null);
						return;
					}
				}
				else
				{
					if (dn.initAction != null)
						dn.initAction.execute();

					// Counter restarts at 1 each time the block is entered.
					dn.counter.reset();
					dn.counter.increment();

					dn.linkChildren();
					if (dn.firstChild != null)    // use first child to branch further
					{
						dn = dn.firstChild;
						skip = true;
					}
				}
			}

			// Reached for skipped or empty nodes and for final screens that showed nothing: their
			// questions are reset and disabled, then navigation goes to the next sibling or leaves
			// via the parent.
			if (!skip)    // fwd branch continues
			{
				dn.reset();
				dn.applyVisibility(false);

				if (dn.nextSibling != null)    // try next sibling
				{
					dn = dn.nextSibling;
					skip = true;
				}
				else
				{
					if (dn.parent != null)    // no more siblings, return to parent
					{
						if (dn.parent.continueAction != null)
						{
							dn.parent.continueAction.prepare(dn.getDataContext());
							dn.parent.continueAction.execute();
						}
						dn.parent.proceed(out, download, log, db, rp);
					}
					else
						dn.proceed(out, download, log, db, rp);    // proceed from top level block
					return;
				}
			}
		}
	}

	/**
	 * resolve references of this block and its children
	 * @param dp survey interview
	 */
	public final void init(final SurveyInterview dp)
	{
		if (sortOrder != null)
			sortSource = dp.getSortOrder(sortOrder);
		if (filter != null)
			filter.init(dp);
		if (asserts != null)
			for (BaseStatement bs : asserts)
				bs.bindContext(dp);
		if (continueAction != null)
			continueAction.prepare(dp);
		if (initAction != null)
			initAction.prepare(dp);

		if (positioning == BLOCK_FINAL_INT)
		{
			if (question != null)
				question.initialize();
		}
		else if (children != null)
		{
			for (int i = 0; i < children.length; i++)
				if (children[i] != null)
					children[i].init(dp);
		}
	}

	/**
	 * evaluate assertions of this block or the rules of its question
	 * @return CheckResult evaluation result
	 */
	public final CheckResult evaluateAsserts()
	{
		CheckResult drs = new CheckResult();
		if (positioning != BLOCK_FINAL_INT)
		{
			// Level 3 asserts run only if all level 2 asserts passed.
			for (BaseStatement bs : asserts)
				if (bs.getKind() == 2)
					bs.evaluate(drs);

			if (drs.enabled)
				for (BaseStatement bs : asserts)
					if (bs.getKind() == 3)
						bs.evaluate(drs);
			return drs;
		}

		question.clearErrors();
		// Rule levels run 1, 2, 3, each only if the previous left drs enabled; levels 2 and 3 can
		// be suppressed together.
		if (!getDataContext().isIgnoreNoMissing())
			question.evaluateRules(drs, 1);
		if (drs.enabled && !getDataContext().isIgnoreAssert())
		{
			question.evaluateRules(drs, 2);
			if (drs.enabled)
				question.evaluateRules(drs, 3);
		}
		return drs;
	}

	/**
	 * @param out PrintWriter output
	 * @param download Screen2 current screen
	 * @param log Logger error handler
	 * @param db DatabaseAccess data connection
	 * @param rp RequestParams input parameters
	 * @return  boolean true if the block could be left
	 */
	public final boolean proceed(final PrintWriter out, final Screen2 download, final Logger log,
								 final DatabaseAccess db, final RequestParams rp)
	{
		CheckResult drs = evaluateAsserts();
		boolean leave = drs.enabled;
		Block md2 = nextSibling;
		if (leave)
		{
			// prepare to leave question in an appropriate way
			if (question != null)
			{
				question.advance();
				String rd = question.getNextScreen();
				if (rd != null)	// parse possible jump information
				{
					Block p = this;

					// back to top
					while (p.parent != null) p = p.parent;
					md2 = p.findBlock(rd);

					if (md2 != null)
					{
						p = md2.parent;	// generate branch to root
						while (p != null)
						{
							p.linkChildren();
							p = p.parent;
						}
					}

					question.setNextScreen(null);
				}
			}

			if (md2 != null)
			{
				// Assumes a parent exists whenever a sibling or jump target is found.
				parent.setCount(offset + 1);    // update own parent's array counter
				md2.navigate(out, download, true, log, db, rp);
			}
			else    // no next element at this level, go up the tree
				if (parent != null)
				{
					if (parent.continueAction != null)
					{
						parent.continueAction.prepare(getDataContext());
						parent.continueAction.execute();
					}
					leave = parent.proceed(out, download, log, db, rp);
				}
				else
					// end of tree is reached
					context.printReport(true, drs, true, false, true, false, out);
		}
		else if (positioning == BLOCK_FINAL_INT)
		{
			// On failed checks the current screen is written again with the results.
			download.writeCustom(drs, out, rp);
		}
		return leave;
	}

	/**
	 * final report
	 * @param out the output
	 * @param drs evaluation result
	 * @param rp request params input
	 */
	public final void writeFinal(final PrintWriter out, final CheckResult drs, final RequestParams rp)
	{
		context.printReport(true, drs, true, false, true, false, out);
	}

	/**
	 * leave page in previous direction
	 * @param out PrintWriter output
	 * @param download Screen2 current screen
	 * @param log Logger error handler
	 * @param db DatabaseAccess data connection
	 * @param rp RequestParams input parameters
	 */
	public final void goBack(final PrintWriter out, final Screen2 download, final Logger log,
							 final DatabaseAccess db, final RequestParams rp)
	{
		Block dn = this;
		while (true)
		{
			if (dn.prevSibling == null)	// back to last level if needed
			{
				if (dn.parent != null)    // no previous sibling, try return to parent
				{
					// Leaving a block backwards resets its counter to 0.
					dn.parent.setCount(0);
					dn = dn.parent;
				}
				else
				{
					// nothing before the first screen: enter the tree again, which shows the first screen
					dn.navigate(out, download, true, log, db, rp);
					return;
				}
			}
			else    // previous sibling exists, step back
			{
				dn.prevSibling.goBackFrom(out, download, log, db, rp);
				return;
			}
		}
	}

	/**
	 * step back into this block, descending to its last child
	 * @param out PrintWriter output
	 * @param download Screen2 current screen
	 * @param eh Logger error handler
	 * @param db DatabaseAccess data connection
	 * @param rp RequestParams input parameters
	 */
	private void goBackFrom(final PrintWriter out, final Screen2 download, final Logger eh,
							final DatabaseAccess db, final RequestParams rp)
	{
		Block rp1 = this;
		// Descends into the last child of each passing block, restoring the parent counter to its
		// entry value, until a final screen with names can be shown; otherwise steps back further.
		while(rp1.passesFilter())
		{
			rp1.parent.setCount(rp1.offset);
			if (rp1.positioning == BLOCK_FINAL_INT)    // run block content, when appropriate
			{
				Set<String> v2;

				v2 = new HashSet<String>();
				rp1.question.applyNames(v2);
				if (v2.size() > 0)
				{
					rp1.navigate(out, download, false, eh, db, rp);
					return;
				}
				break;
			}
			else
			{
				if (rp1.initAction != null)
					rp1.initAction.execute();

				// lastChild is linked only if unset, keeping the order from the earlier pass.
				if (rp1.lastChild == null)
					rp1.linkChildren();
				if (rp1.lastChild != null)
					rp1 = rp1.lastChild;
				else
					break;
			}
		}
		rp1.goBack(out, download, eh, db, rp);
	}

	/**
	 * find first final node child containing the specified question
	 * @param id question id
	 * @return Screen2 question or null
	 */
	public final Screen2 findQuestion(final String id)
	{
		if (!isFinal())    // branched child
			for (final Block dn : children)
			{
				Screen2 rs = dn.findQuestion(id);
				if (rs != null)
					return rs;
			}
		else
		{
			Screen2 rs = question;
			if (rs.getName().equals(id))
				return rs;
		}
		return null;
	}

	/**
	 * find block by name
	 * @param id String block name
	 * @return Block block or null
	 */
	public final Block findBlock(final String id)
	{
		if (name.equals(id)) return this;
		else
		{
			if (positioning != BLOCK_FINAL_INT)
			{
				if (children != null)
					for (int i = 0; i < children.length; i++)
					{
						Block b = children[i].findBlock(id);
						if (b != null)
							return b;
					}
			}
		}

		return null;
	}

	/**
	 * apply an order given as one-based positions
	 */
	public final void setOrder(final String txt)
	{
		Token[] parts = Token.parse(txt);
		// Reads one-based positions as written by addDataEntities; a part that parseIntOrZero
		// turns into 0 becomes -1. Only as many entries as parts are overwritten, the rest keep
		// their value.
		for (int i = 0; i < parts.length; i++)
			order[i] = ComputeParser.parseIntOrZero(parts[i].getText()) - 1;
	}

	/**
	 * getter
	 * @return TextBlockSource sort source or null
	 */
	public final TextBlockSource getSortSource() { return sortSource; }

	/**
	 * @param id String block name
	 * @return TextBlockSource matching non-final block or null
	 */
	public final TextBlockSource findElement(final String id)
	{
		TextBlockSource found = null;
		if (positioning != BLOCK_FINAL_INT)
		{
			if (name.equals(id))
				found = this;
			else
				for (int i = 0; i < children.length; i++)    // deep scan
				{
					if (children[i] != null)
					{
						found = children[i].findElement(id);
						if (found != null) break;
					}
				}
		}

		return found;
	}

	/**
	 * getter
	 * @return String key of the SurveyHost
	 */
	public final String getPageName() { return context.getSurveyName(); }

	/**
	 * getter
	 * @return SurveyHost
	 */
	public final SurveyHost getContext() { return context; }

	/**
	 * getter
	 * @return SurveyInterview
	 */
	public final SurveyInterview getDataContext() { return context.getRuntime(); }

	/**
	 * check for Json Data and return if present
	 * @return  String empty for none
	 */
	public final String getJson(final boolean encode)
	{
		if (jsonData == null)
			return "";
		// Both a missing label and a null result give "".
		String json = encode ? jsonData.getEncoded() : jsonData.toString();
		if (json == null)
			return "";
		return json;
	}

	public final String getPath()
	{
		String full = name;
		if (parent != null)
			full = parent.getPath() + " " + full;
		return full;
	}

	/**
	 * Process a goto request.
	 * @param ann already split tokenized remainder of block statement
	 */
	public final void goTo(final Token[] ann)
	{
		// Links this level and records the offset, then follows the path of names in ann one level
		// per token.
		linkChildren();

		if (parent != null)
			offset = parent.getCount();

		if (ann.length > 0)
		{
			String rd = ann[0].getText();
			Token[] prem = Token.subArrayAfter(ann, 0);
			for (int i = 0; i < children.length; i++)
			{
				Block n = children[i];
				if (n.name.equals(rd))
					children[i].goTo(prem);
			}
		}
	}

	/**
	 * reset question rules
	 */
	public final void reset()
	{
		// Recurses to every final block in the branch, in child array order.
		if (isFinal())
			question.prepareQuestions();
		else
			for (final Block n : children)
				n.reset();
	}

	/**
	 * enable/disable question controls
	 *
	 * @param show boolean display state
	 */
	private void applyVisibility(final boolean show)
	{
		if (isFinal())
			question.setQuestionsEnabled(show);
		else
			for (final Block n : children)
				n.applyVisibility(show);
	}

	/**
	 * fill in data
	 *
	 * @param answers Map to be filled
	 */
	public final void collectValues(final Map<String, Counter> answers)
	{
		if (!isFinal())
		{
			for (int i = 0; i < children.length; i++)
				children[i].collectValues(answers);
		}
		else
		{
			question.applyOverrides(answers);
		}
	}

	/**
	 * getter
	 *
	 * @return LinkedHashMap questions of this branch
	 */
	public final LinkedHashMap<String, Screen2> getQuestions()
	{
		LinkedHashMap<String, Screen2> rs = new LinkedHashMap<String, Screen2>();
		if (!isFinal())
		{
			for (int i = 0; i < children.length; i++)
			{
				// Later questions with the same screen name replace earlier ones in the map.
				rs.putAll(children[i].getQuestions());
			}
		}
		else
			rs.put(question.screenName, question);
		return rs;
	}

	/**
	 * @return int number of questions in this branch
	 */
	public final int countQuestions()
	{
		return getQuestions().size();
	}

	/**
	 * create report data
	 *
	 * @return JAbstractBlock report of this branch
	 */
	public final JAbstractBlock toReport()
	{
		JAbstractBlock jab;

		if (!isFinal())
		{
			JBlock jb = new JBlock();

			for (int i = 0; i < children.length; i++)
				jb.getChildren().add(children[i].toReport());
			jab = jb;
		}
		else
		{
			JFinalBlock jb = new JFinalBlock();
			jb.setQuestion(question.toReport());
			jab = jb;
		}
		jab.setName(name);

		return jab;
	}

	/**
	 * @return int current counter value
	 */
	private int getCount() { return (int) counter.getValue().value; }

	/**
	 * @param c int new counter value
	 */
	private void setCount(final int c) { counter.setCount(c); }

	/**
	 * getter
	 * @return List block assertions
	 */
	public final List<BaseStatement> getAsserts() { return asserts; }

	/**
	 * getter
	 * @return Block[] child blocks
	 */
	public final Block[] getChildren() { return children; }

	/**
	 * getter
	 * @return Screen2
	 */
	public final Screen2 getQuestion() { return question; }
}
