/*
 * A Swing action that, when fired (for example from a key binding), moves focus to the wrapped
 * button and clicks it in code, keeping it drawn pressed for 100 ms.
 */
package com.briberia.apps.hmp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;

public final class FireButtonClickAction extends AbstractAction
{
	private static final long	serialVersionUID	= 1L;
	
	private AbstractButton		fButton;
	
	public FireButtonClickAction(AbstractButton button)
	{
		fButton = button;
	}

	public FireButtonClickAction(JButton button)
	{
		fButton = button;
	}

	public void actionPerformed(ActionEvent event)
	{
		fButton.requestFocusInWindow();
		fButton.doClick(100);
	}
}
