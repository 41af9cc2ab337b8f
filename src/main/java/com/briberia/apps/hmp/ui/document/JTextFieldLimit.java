/*
 * Plain text document that caps its total length at limit characters. insertString and replace
 * work out the length after the edit and silently drop any edit that would pass the cap, rather
 * than cutting it short. insertUpdate also withholds the update step for insert or change events
 * whose length added to the current length exceeds the limit.
 */
package com.briberia.apps.hmp.ui.document;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class JTextFieldLimit extends PlainDocument {
	/** Serialization ID */
	private static final long serialVersionUID = -3321379234323227026L;

	private int limit;

	public JTextFieldLimit(int limit) {
		super();
		this.limit = limit;
	}

	/*
	 * The boolean parameter is unused.
	 */
	public JTextFieldLimit(int limit, boolean dummy) {
		super();
		this.limit = limit;
	}

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		// Null text is ignored and leaves the document unchanged.
		if (str == null)
			return;

		// With limit 5 and length 3, inserting "ab" is kept but "abc" is dropped whole.
		if ((getLength() + str.length()) <= limit) {
			super.insertString(offset, str, attr);
		}
	}
	
    protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) {
        if ((chng.getType() == DocumentEvent.EventType.INSERT || chng.getType() == DocumentEvent.EventType.CHANGE) &&
                (chng.getLength() + getLength() > limit)) {
            // Updates that would exceed the limit are not passed on.
        }
        else {
            super.insertUpdate(chng, attr);
        }
    }

	public void replace(int offset, int length, String str, AttributeSet attr) throws BadLocationException {
		// Replacing 2 characters of a 5-character document with "xyz" gives 5-2+3=6, so it is
		// rejected at limit 5; null text counts as length zero.
		if ((getLength() - length + (str == null ? 0 : str.length())) <= limit) {
			super.replace(offset, length, str, attr);
		}
	}
}
