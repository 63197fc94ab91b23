/*
 * Parses one quota group line into a name, hint and title, with every remaining token stored as a
 * quota name, one per buffer line. A line of fewer than three tokens leaves all four fields null.
 */
package quabedex.base.json;

import quabedex.base.LineBuffer;
import quabedex.base.tokenizer.Token;

final class QuotaSpec {
	public String name;
	
	public String title;
	
	public String hint;
	
	public LineBuffer entries;
	
	QuotaSpec(String data) {
		Token[] tk = Token.parse(data);
		if (tk.length > 2) {
			entries = new LineBuffer();
			
			name  = tk[0].getText();
			hint  = tk[1].getText();
			title = tk[2].getText();
			for (int idx = 3; idx < tk.length; idx++) {
				entries.addLine(tk[idx].getText());
			}
		}		
	}
}
