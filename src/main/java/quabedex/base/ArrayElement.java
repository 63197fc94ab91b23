/*
 * Exposes one element of a renderable item as a writable variable whose subscript is an
 * expression, evaluated again on each access. Reads go through the item's getValue, writes through
 * render and text through getText, each after truncating the evaluated index to an int.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ArrayElement extends Variable {
	private RenderableItem item;
	private Variable indexVar;
	
	ArrayElement(RenderableItem item, Token[] indexExpr, SurveyInterview ad)
	{
		super(ad);
		this.item=item;
		// parse array index
		indexVar=ComputeParser.parseCompute(indexExpr, ad);
		// Only a constant subscript can be checked while parsing, so a disabled index is logged
		// once here; computed subscripts are never checked.
		if (indexVar instanceof ConstVariable) {
			int index = (int) indexVar.getValue().value;
			Logger log = ad.getLogger();
			if (log.isEnabled()) {
				if (!item.isEnabled(index)) {
					log.warning(String.format("Array-Access: Non-existent index [%d] for '%s'", index, item.name));
				}
			}
		}
			
	}
	
	@Override
	public final Value getValue() {
		// A small offset is added before truncation so that a computed index such as 2.9999 still
		// becomes 3 rather than 2.
		int index=(int) (indexVar.getValue().value+1E-3);
		return new Value(item.getValue(index));
	}
	@Override
	public final void setValue(Value n) {
		int index=(int) (indexVar.getValue().value+1E-1);
		item.render(n,index);
	}
	@Override
	public final boolean isWritable() {
		return true;
	}
	@Override
	public final String getText(){
		// call item and ask for element with resolved subscript
		int index=(int) (indexVar.getValue().value+1E-1);
		return item.getText(index);
	}

}
