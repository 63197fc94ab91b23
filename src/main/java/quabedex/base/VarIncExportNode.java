package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * Knoten im Baum der Varinc-Struktur für den Export eines
 * Surveys. Ein Knoten ist entweder ein Filterknoten mit
 * Namen und Bedingung oder steht für eine Frage.
 */
public final class VarIncExportNode
{

    private NODETYPE nodeType = NODETYPE.NODE;
    private VarIncExportNode parent;
    private List<VarIncExportNode> children;
    private AbstractQuestion2 question;
    private String name;
    private String text;
    private String condition;


    /**
     * Erzeugt ein neues Node-Objekt im VarIncExportNode-Baum, das
     * keine Frage repräsentiert, sondern einen Filterknoten bildet.
     *
     * @param parent  Eltern-Knoten
     * @param name    Name des Knotens
     * @param varname Bedingung, unter der dieser Knoten als Filter
     *                im Export auftritt; null oder ein Leerstring,
     *                wenn kein Filter besteht.
     */
    public VarIncExportNode(final VarIncExportNode parent, final String name, final String varname)
    {
        this.parent = parent;
        this.name = name;
        // The condition is never null, so later length checks can decide on the empty string
        // alone.
        this.condition = (varname == null) ? "" : varname.trim();
        children = new LinkedList<VarIncExportNode>();
    }


    /**
     * Erzeugt ein neues Node-Objekt im VarIncExportNode-Baum, das
     * eine Frage repräsentiert. Der Name des Knotens ist der Name
     * der Frage.
     *
     * @param parent Eltern-Knoten
     * @param q      Frage, die durch diesen Knoten repräsentiert
     *               wird
     */
    public VarIncExportNode(final VarIncExportNode parent, final AbstractQuestion2 q)
    {
        nodeType = NODETYPE.QUESTION;

        this.question = q;
        this.parent = parent;
        name = q.getName();
        condition = "";
        // A question with its own condition is exported wrapped in a filter, like a container
        // node.
        if (q.constraint != null && q.constraint.isExported())
        {
            // in dem Fall ist dies die Bedingung für einen Filtercontainer
            condition = q.constraint.getAdjustedExpression();
            setText(q.constraint.getFilterText());
        }

        children = new LinkedList<VarIncExportNode>();
    }


    /**
     * Fügt einen bestehenden Knoten als Kind zu diesem
     * Knoten hinzu.
     *
     * @param node untergeordneter Knoten
     */
    public final void addChild(final VarIncExportNode node)
    {
        children.add(node);
        // Re-parents the child but does not remove it from a previous parent's list.
        node.parent = this;
    }


    /**
     * Erzeugt die Variablen-Spezifikationen für alle Zeilen,
     * die für diese Variable und deren Untervariablen
     * notwendig sind, in einer Liste von Zeilentexten.
     * Dabei werden auch Filter, sofern erforderlich,
     * erstellt.
     *
     * @param prefix Präfix für die vorangestellten
     *               Leerzeichen für die Einrückung
     * @param tree   wird an die Spezifikationsausgabe weitergereicht
     * @return Liste von String-Objekten
     */
    public final List<String> exportLines(final String prefix, final NameTree tree)
    {
        final List<String> lines = new LinkedList<String>();
        // Each nested filter level adds two spaces of indentation to its content.
        final String deindent = "  "; // auch als lokale Konstante nur für die Einrückungstiefe
        String indent = "";
        if (condition.length() != 0)
        {
            indent = deindent;
            String textPart = (text == null) ? "" : " text \"" + text + "\"";
            // Example: prefix "", name "f1", text "Age", condition "q1 = 1" gives "setfilter f1
            // text \"Age\" = q1 = 1;".
            final String filterLine = String.format("%ssetfilter %s%s = %s;", prefix, name, textPart, condition);
            lines.add(filterLine);
        }
        if (isQuestion() == false)
        {
            for (final VarIncExportNode node : children)
            {
                lines.addAll(node.exportLines(prefix + indent, tree));
            }
        } else
        {
            // Grid questions write all their lines through one call instead of per answer
            // variable.
            if (question instanceof SingleGridQuestion || question instanceof QuestionMultiGrid)
            {
                // Matrixfragen schreiben ihre Spezifikation als Ganzes
                final LineBuffer specBuffer = new LineBuffer();
                ((GridQuestion) question).write(specBuffer, tree, null, prefix + indent, true);
                specBuffer.rewind();
                while (specBuffer.hasNext())
                {
                    final String nextLine = specBuffer.nextLine();
                    lines.add(nextLine);
                }

            } else // falls kein Gridobjekt
            {
                final List<QuestionVariable> answers = new LinkedList<QuestionVariable>();
                question.collectQuestions(answers);
                final int ansSize = answers.size();
                for (int i = 0; i < ansSize; i++)
                {
                    final QuestionVariable var = answers.get(i);
                    final LineBuffer specBuffer = new LineBuffer();
                    var.writeSpec(specBuffer, tree, prefix + indent, true);
                    specBuffer.rewind();
                    while (specBuffer.hasNext())
                    {
                        lines.add(specBuffer.nextLine());
                    }
                    // Blank lines separate answer variables, but none follows the last one before
                    // the question's closing blank line.
                    if (i < ansSize - 1)
                    {
                        lines.add("");
                    }
                }
            }
            lines.add("");
        }
        // Closes the filter opened above, using the unindented prefix so setfilter and endfilter
        // align.
        if (condition.length() != 0)
        {
            lines.add(String.format("%sendfilter %s;", prefix, name));
            lines.add("");
        }
        return lines;
    }

    /**
     * true genau dann, wenn das durch dieses Node-
     * Objekt verkörperte Element sich auf eine Frage
     * bezieht.
     *
     * @return Boolean als Ergebnis
     */
    private boolean isQuestion()
    {
        if (nodeType == NODETYPE.QUESTION)
        {
            return true;
        }
        return false;
    }


    /**
     * Setzt den Inhalt für den Text dieser Variable.
     * Leere oder nur aus Leerzeichen bestehende Texte
     * werden als null gespeichert.
     *
     * @param txt neuer textueller Inhalt der Variablen
     */
    public final void setText(final String txt)
    {
        text = ((txt == null || txt.trim().length() == 0) ? null : txt);
    }


    /**
     * Errechnet die Bedingung, die für diesen Knoten
     * einschließlich der Bedingungen der Elternknoten
     * gilt. Eigene Bedingungen werden dabei bei Bedarf
     * dauerhaft in Klammern gesetzt.
     *
     * @return Bedingungstext als String.
     */
    private String fullCondition()
    {
        VarIncExportNode cond = this;
        // Recomputes each parent's full condition, so cost grows with tree depth on every call.
        while (cond.parent != null && cond.parent.fullCondition().length() != 0)
        {
            if (cond.condition.length() == 0)
            {
                cond = cond.parent;
                continue;
            }
            // A condition already starting with "(" and ending with ")" is left alone; otherwise
            // the field itself is changed, so parentheses persist after the first call.
            if (cond.condition.matches("\\(.*\\)") == false)
            {
                cond.condition = String.format("(%s)", cond.condition);
            }
            // Example: parent condition "a = 1" and own "b = 2" give "a = 1 and (b = 2)".
            return String.format("%s and %s", cond.parent.fullCondition(), cond.condition);
        }
        return cond.condition;
    }


    /**
     * Zwei Knoten sind gleich, wenn Name und
     * Gesamtbedingung übereinstimmen.
     */
    @Override
    public final boolean equals(final Object o)
    {
        // equals is overridden without hashCode, so equal nodes may land in different hash
        // buckets.
        if (!(o instanceof VarIncExportNode))
        {
            return false;
        }
        final VarIncExportNode v = (VarIncExportNode) o;
        if (!v.name.equals(name))
        {
            return false;
        }
        if (!v.fullCondition().equals(fullCondition()))
        {
            return false;
        }
        return true;
    }


    @Override
    public final String toString()
    {
        // Kinder, die keine Fragen sind, erscheinen in Großbuchstaben
        String childString = "";
        for (final VarIncExportNode child : children)
        {
            // Example: children question "q1" and node "grp" render as "{q1 GRP}".
            final String childVarName = (child.isQuestion()) ? child.name : child.name.toUpperCase();
            childString += " " + childVarName;
        }
        childString = String.format("{%s}", childString.trim());
        final String textPart = (text == null) ? "" : " " + text;
        return String.format("%s%s%s %s", name, condition, textPart, childString);
    }

}
