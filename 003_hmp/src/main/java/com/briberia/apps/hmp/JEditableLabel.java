/*
 * A Swing panel that shows a bold key label beside a value label and swaps the value for a
 * table-cell editor's component when the user clicks the panel or the edit icon. enterEditMode
 * puts the editor component and a cancel/save icon pair in place of the value label and edit icon.
 * leaveEditMode swaps them back and, when committing, reads the editor through getEditorValue,
 * shows the result and fires a "value" property change. setEditorValue, getEditorValue and
 * setValueText each branch on text field, combo box or spinner, so a new editor kind needs a
 * branch in all three. myValue holds the committed value that a cancel restores.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ThreadPool;
import com.briberia.apps.hmp.ui.SpinnerTableCellEditor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.Format;
import java.text.ParseException;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.NumberFormatter;
import javax.swing.text.PlainDocument;

import org.jdesktop.swingx.JXPanel;

/**
 * The FocusListener methods are empty. The MouseListener click on the panel is what starts an edit
 * session.
 */
public class JEditableLabel extends JPanel implements FocusListener, MouseListener {
	private static final long serialVersionUID = 1L;
	/**
	 * setValue and setRootNode put this font back on the key label, whatever setFont last chose.
	 */
	private final Font defaultBoldFont = new Font("Arial", Font.BOLD, 12);

	private JLabel lbl;
	private JLabel value;

	/**
	 * The edit colours apply to the key label only while editing. A null myBgColor means the
	 * labels are drawn transparent.
	 */
	private Color myEditFgColor = Color.DARK_GRAY;
	private Color myEditBgColor = Color.WHITE;
	private Color myFgColor = Color.DARK_GRAY;
	private Color myBgColor = null;

	/**
	 * isEditing is true from enterEditMode until leaveEditMode, so a click during a session does
	 * not re-enter edit mode.
	 */
	private boolean isEditing = false;

	private TableCellEditor editor = null;
	/**
	 * setEditor fetches this component once and every edit session reuses it. It is null when
	 * there is no editor.
	 */
	private Component editorComponent = null;

	private JLabel saveLabel;
	private JLabel cancelLabel;
	private JLabel editLabel;
	private JXPanel savecancelPanel;
	private JXPanel editPanel;
	private Border nonEditBorder = BorderFactory.createEmptyBorder(0, 2, 0, 2);
	/**
	 * setEditColors rebuilds this border. enterEditMode applies it.
	 */
	private Border editBorder = new RoundBorder(myEditFgColor.brighter(), Color.white);

	private Insets myInsets = new Insets(0, 2, 0, 2);

	private Object myKey = null;
	/**
	 * myValue is the committed value: enterEditMode and a cancel load it into the editor. oldValue
	 * is the previous value sent with the property change.
	 */
	private Object myValue = null;
	private Object oldValue = null;
	/**
	 * getFont and the key label's bold font are built from these.
	 */
	private String fontname = "Arial";
	private int fontsize = 12;
	
	/**
	 * This text is shown as a tooltip for about three seconds when a commit is refused because
	 * formatted text is invalid.
	 */
	private String errorTooltipText = "";

	/**
	 * Constructs a new JEditableLabel showing the key and a value editable through the given cell editor.
	 */
	public JEditableLabel(Object key, Object initialValue, TableCellEditor editor) {

		// The panel is not opaque, so the parent's background shows around the labels.
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		((BorderLayout)this.getLayout()).setHgap(2);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.ipadx = 5;
		constraints.ipady = 5;
		constraints.insets = myInsets;
		this.setFocusable(false);

		lbl = new JLabel("", JLabel.LEFT);
		value = new JLabel("", JLabel.LEFT);
		// The icons are resolved relative to this class's package through getResource.
		saveLabel = new JLabel("", ImageCache.getImage(getClass().getResource("images/editSave.png")), JLabel.LEFT);
		editLabel = new JLabel("", ImageCache.getImage(getClass().getResource("images/edit.png")), JLabel.LEFT);
		cancelLabel = new JLabel("", ImageCache.getImage(getClass().getResource("images/editCancel.png")), JLabel.LEFT);
		saveLabel.setToolTipText("Save Edit");
		saveLabel.setVerticalAlignment(SwingConstants.TOP);
		editLabel.setToolTipText("Edit Field");
		editLabel.setVerticalAlignment(SwingConstants.TOP);
		cancelLabel.setToolTipText("Cancel Edit");
		savecancelPanel = new JXPanel();
		savecancelPanel.add(cancelLabel);
		savecancelPanel.add(Box.createHorizontalStrut(2));
		savecancelPanel.add(saveLabel);
		savecancelPanel.setOpaque(false);
		savecancelPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		savecancelPanel.setLayout(new BoxLayout(savecancelPanel, BoxLayout.LINE_AXIS));
		editPanel = new JXPanel();                     
		editPanel.add(editLabel);
		editPanel.setOpaque(false);
		editPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.LINE_AXIS));
		// Save commits, cancel discards and edit starts a session. getClickCount() >= 1 holds for
		// every click event, so a single click is enough.
		saveLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 1) {
					leaveEditMode(true);
				}
			}
		});

		cancelLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 1) {
					leaveEditMode(false);
				}
			}
		});

		editLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 1) {
					enterEditMode();
				}
			}
		});

		lbl.setVerticalAlignment(SwingConstants.CENTER);
		value.setVerticalAlignment(SwingConstants.CENTER);

		// setEditor must run before setKeyValue, because setValueText formats by the editor
		// component's type. In the other order a spinner's number format would not be applied to
		// the initial value.
		setEditor(editor);

		// The fonts are set after setEditor, because setEditor resets the value label to Arial 12.
		lbl.setFont(new Font(fontname, Font.BOLD, fontsize));
		value.setFont(new Font(fontname, Font.PLAIN, fontsize));
		if (editorComponent != null) {
			editorComponent.setFont(new Font(fontname, Font.PLAIN, fontsize));
		}
		setKeyValue(key, initialValue);

		addMouseListener(this);
		
		constraints.weightx = .01;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		add(lbl, BorderLayout.WEST);

		constraints.weightx = .99;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridx = 1;
		constraints.gridy = 0;
		add(value, BorderLayout.CENTER);
		add(editPanel, BorderLayout.EAST);

		// No parent exists yet while constructing, so the 300 by 20 preferred size is the one
		// used.
		if (this.getParent() != null) {
			setPreferredSize(this.getParent().getPreferredSize());
		} else {
			setPreferredSize(new Dimension(300, 20));
		}

		addFocusListener(this);
		// Without an editor, or when disabled, no edit icon is shown.
		if (this.editor == null || isEnabled() == false) {
			this.editLabel.setIcon(null);
		}

	}

	@Override
	public void setFont(Font font) {
		// The key label gets a bold font rebuilt from the same name and size. The value label and
		// editor component get the passed font itself.
		fontsize = font.getSize();
		fontname = font.getFontName();
		lbl.setFont(new Font(fontname, Font.BOLD, fontsize));
		value.setFont(font);
		if (editorComponent != null) {
			editorComponent.setFont(font);
		}
	}

	/**
	 * A null background makes both labels transparent. The colours are stored so that
	 * leaveEditMode, setValue and setRootNode can restore the key label afterwards.
	 */
	public void setColors(Color newFgColor, Color newBgColor) {
		lbl.setForeground(newFgColor);
		if (newBgColor == null) {
			lbl.setOpaque(false);
		} else {
			lbl.setOpaque(true);
		}
		lbl.setBackground(newBgColor);
		value.setForeground(newFgColor);
		if (newBgColor == null) {
			value.setOpaque(false);
		} else {
			value.setOpaque(true);
		}
		value.setBackground(newBgColor);
		myFgColor = newFgColor;
		myBgColor = newBgColor;
	}

	/**
	 * The new colours take effect at the next enterEditMode, where the border and key-label
	 * colours are read.
	 */
	public void setEditColors(Color newEditFgColor, Color newEditBgColor) {
		myEditFgColor = newEditFgColor;
		myEditBgColor = newEditBgColor;
		editBorder = new RoundBorder(myEditFgColor.brighter(), myEditBgColor);
	}

	@Override
	public Font getFont() {
		// The result is always a fresh plain font built from the stored name and size, not the key
		// label's bold font.
		return new Font(fontname, Font.PLAIN, fontsize);
	}

	public void focusGained(FocusEvent fe) {
	}

	public void focusLost(FocusEvent fe) {
	}

	/**
	 * The root style uses a larger bold font and no border. Otherwise the defaults come back and "
	 * : " is appended once, so "Name" becomes "Name : " and a second call leaves it as is.
	 */
	public void setRootNode(boolean rootNode) {
		if (rootNode) {
			lbl.setForeground(new Color(111, 0, 128));
			lbl.setFont(new Font("Arial", Font.BOLD, 16));
			setBorder(null);
		} else {
			lbl.setForeground(myFgColor);
			setBorder(nonEditBorder);
			lbl.setFont(defaultBoldFont);
			if (!lbl.getText().endsWith(" : ")) {
				lbl.setText(lbl.getText() + " : ");
			}
		}
	}

	public String getKey() {
		// The key must be non-null here.
		return myKey.toString();
	}

	/**
	 * The key label is reset to the non-root look, and the value becomes the committed one. The
	 * editor itself receives it only at the next enterEditMode.
	 */
	public void setValue(Object value) {
		lbl.setForeground(myFgColor);
		setBorder(nonEditBorder);
		lbl.setFont(defaultBoldFont);
		myValue = value;
		setValueText(value);
	}

	public void setKeyValue(Object key, Object value) {
		myKey = key;
		// A null key is stored, but the labels are left as they were, including the previously
		// shown value.
		if (key == null)
			return;
		lbl.setText(key.toString());
		setValue(value);
	}

	public void setEditor(TableCellEditor editor) {
		this.editor = editor;
		if (editor != null) {
			// The editor is asked for its component once, with a null table, row 0 and column 0.
			// That same component is reused for every session.
			editorComponent = editor.getTableCellEditorComponent(null, null, true, 0, 0);

			setFocusable(true);
		} else {
			editorComponent = null;
			setFocusable(false);
		}

		if (editorComponent != null) {
			value.setFont(new Font("Arial", Font.PLAIN, 12));
			editorComponent.setBounds(0, 0, value.getBounds().width - 2, value.getBounds().height - 5);
			value.setForeground(Color.black);
			// In the editor, Enter commits and Escape cancels.
			editorComponent.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						leaveEditMode(true);
						break;
					case KeyEvent.VK_ESCAPE:
						leaveEditMode(false);
						break;
					}
				}
			}
			);
			// A spinner's keys and focus go to its inner formatted text field, so the same key
			// handling and commit-on-focus-loss are attached there instead.
			if (editorComponent instanceof JSpinner) {
				JSpinner sp = (JSpinner)editorComponent;
				((JSpinner.DefaultEditor)sp.getEditor()).getTextField().addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						switch (e.getKeyCode()) {
						case KeyEvent.VK_ENTER:
							leaveEditMode(true);
							break;
						case KeyEvent.VK_ESCAPE:
							leaveEditMode(false);
							break;
						}
					}
				}
				);
				((JSpinner.DefaultEditor)sp.getEditor()).getTextField().addFocusListener(new FocusListener() {
        			@Override
        			public void focusGained(FocusEvent e) {}
        			@Override
        			public void focusLost(FocusEvent e) {
        				// Only a permanent focus loss commits, such as moving to another component
        				// in the window. Temporary losses, as when the window is deactivated, keep
        				// the session open.
        				if (e.isTemporary() == false) {
        					if (isEnabled()) leaveEditMode(true);
        				}
        			}
        		});

			} else
			{
				editorComponent.addFocusListener(new FocusListener() {
        			@Override
        			public void focusGained(FocusEvent e) {}
        			@Override
        			public void focusLost(FocusEvent e) {
        				if (e.isTemporary() == false) {
        					if (isEnabled()) leaveEditMode(true);
        				}
				}
          }
        );
			}
			if (editorComponent instanceof JComboBox) {
				final JComboBox cb = (JComboBox) editorComponent;

				// Widen the combo box's popup list
				Accessible a = cb.getUI().getAccessibleChild(cb, 0);
				if (a instanceof JPopupMenu) {
					final JPopupMenu jp = (JPopupMenu) a;

					JComponent comp = (JComponent) ((JPopupMenu) jp).getComponent(0);
					Dimension dim = comp.getPreferredSize();
					dim.width *= 2;
					comp.setPreferredSize(dim);

				}
			}
			if (editorComponent instanceof JCheckBox) {
			}
			if(editorComponent instanceof JSpinner || editorComponent instanceof JComboBox) {
				// The spinner value moves against the wheel rotation and is clamped to the model's
				// bounds. For example, 5 with rotation -1 becomes 6, and 50 with max 50 stays 50.
				// This needs a SpinnerNumberModel with Integer bounds; otherwise the exception is
				// printed.
				editorComponent.addMouseWheelListener(new MouseWheelListener() {
					public void mouseWheelMoved(MouseWheelEvent e) {
						if (editorComponent instanceof JSpinner) {
							JSpinner spinner = ((JSpinner)editorComponent);
							try {
								SpinnerNumberModel model = ((SpinnerNumberModel)spinner.getModel());
								int i = Integer.valueOf(spinner.getValue().toString());
								i -= e.getWheelRotation();
								int max = Integer.valueOf(((Integer)model.getMaximum()).toString());
								int min = Integer.valueOf(((Integer)model.getMinimum()).toString());
								if (i < min) i = min;
								if (i > max) i = max;
								model.setValue(new Integer(i));
							} catch (Exception t) {
								t.printStackTrace();
							}
						} else if (editorComponent instanceof JComboBox) {
							JComboBox cb = (JComboBox)editorComponent;
							try {
								// Moving past the last combo item makes setSelectedIndex throw,
								// and that is ignored.
								cb.setSelectedIndex(cb.getSelectedIndex()+e.getWheelRotation());
							} catch (Exception t) {
								
							}
						}
					}
				});
			}
		} else {
			// Without an editor, the value is shown gray.
			value.setFont(new Font("Arial", Font.PLAIN, 12));
			value.setForeground(Color.gray);
		}
	}
	@Override
	public void mouseReleased(MouseEvent e) {
	}
	@Override
	public void mousePressed(MouseEvent e) {
	}

	public void setEditorValue(Object val) {
		// A null text becomes an empty field.
		if (editorComponent instanceof JTextField) {
			((JTextField) editorComponent).setText(val == null ? "" : val.toString());
		} else if (editorComponent instanceof JComboBox) {
			((JComboBox) editorComponent).setSelectedItem(val);
			// A null value selects the first combo item, if there is one.
			if (val == null) {
				if (((JComboBox)editorComponent).getItemCount() > 0) {
					((JComboBox)editorComponent).setSelectedIndex(0);
				}
			}
		} else if (editorComponent instanceof JSpinner) {
			JSpinner sp = (JSpinner)editorComponent;
			// A null value leaves a spinner untouched.
			if (val == null) return;
			if (sp.getEditor() instanceof Clip.LoopEditor) {
				Clip.LoopEditor le = (Clip.LoopEditor)sp.getEditor();
				// A String is run through U.getCharDec and the result is cast to Integer for the
				// LoopEditor.
				if (val instanceof String) val = U.getCharDec(val.toString());
				le.setEditorValue((Integer)val);
			} else
				sp.setValue(U.getCharDec(val.toString()));
		} else {
			// Any other component type leaves the editor unchanged.
			U.errmsg(this, "setEditorValue: No setValue for editor type '" + editorComponent.getClass() + "'");
		}

	}

	public Object getEditorValue() {
		Object retval = null;
		if (editorComponent instanceof JTextField) {
			// A formatted field commits only valid text. Invalid text therefore yields the last
			// committed value.
			if (editorComponent instanceof JFormattedTextField) {
				JFormattedTextField t = (JFormattedTextField)editorComponent;
				if (t.isEditValid()) {
        			try {
        				t.commitEdit();
        			} catch (ParseException e) {
        				;
        			}
				}
				retval = t.getValue();
			} else {
				retval = ((JTextField) editorComponent).getText();
			}
		} else if (editorComponent instanceof JComboBox) {
			retval = ((JComboBox) editorComponent).getSelectedItem();
		} else if (editorComponent instanceof JSpinner) {
			JSpinner sp = (JSpinner)editorComponent;
			// For a LoopEditor, valid text is committed before its value is read.
			if (sp.getEditor() instanceof Clip.LoopEditor) {
				Clip.LoopEditor le = (Clip.LoopEditor)sp.getEditor();
				try {
					if (le.getTextField().isEditValid()) {
						le.commitEdit();
					}
				} catch (ParseException e) {
				}
				return le.getEditorValue();
			} else {
				// The result starts as the model's value, which is returned when the typed text
				// cannot be made valid.
				JFormattedTextField t = ((JSpinner.DefaultEditor)sp.getEditor()).getTextField();
				retval = ((JSpinner)editorComponent).getValue();
				boolean textOK = t.isEditValid();
				if (sp.getEditor() instanceof javax.swing.JSpinner.NumberEditor) {
					NumberFormatter nf = (NumberFormatter)((JSpinner.DefaultEditor)sp.getEditor()).getTextField().getFormatter();
					if (textOK == false) {
						try {
							// The first retry handles text that parses as a plain long but not by
							// the formatter. It rewrites the text in the editor's own format and
							// rechecks it.
							Long i = Long.parseLong(t.getText());
							t.setText(nf.getFormat().format(i));
							textOK = t.isEditValid();
						} catch (NumberFormatException nfe) {
							textOK = false;
						}
					}
					if (textOK == false) {
						try {
							// The second retry parses with the format and lowers the number to the
							// model's Integer maximum. With max 50, "80" is rewritten as "50". The
							// minimum is not applied here.
							String s = t.getText();
							Object obj = nf.getFormat().parseObject(s);
							Long i = Long.valueOf(obj.toString());
							SpinnerModel m = ((JSpinner)editorComponent).getModel();
							if (m instanceof SpinnerNumberModel) {
								// Clamp to the model's maximum before retrying
								Integer max = (Integer)((SpinnerNumberModel)m).getMaximum();
								if (i.compareTo(max.longValue()) > 0) i = max.longValue();
								t.setText(nf.getFormat().format(i));
								textOK = t.isEditValid();
							}
						} catch (ParseException e) {
							textOK = false;
						} catch (NumberFormatException e) {
							textOK = false;
						}
					}
				}
    			try {
    				// Only valid text is committed into the model and read back. Otherwise the
    				// earlier model value stands.
    				if (textOK) {
    					((JSpinner)editorComponent).commitEdit();
    					retval = ((JSpinner)editorComponent).getValue();
    				}
    			} catch (ParseException e) {
    			}

			}
		} else {
			U.errmsg(this, "getEditorValue: No getValue for editor type '" + editorComponent.getClass() + "'");
		}
		return retval;
	}

	/**
	 * Refresh the display with the current editor value.
	 */
	public void refreshValue() {
		// This shows the editor's current value without changing myValue. A spinner's valid text
		// does get committed to its model along the way.
		setValueText(getEditorValue());
	}

	void setValueText(Object val) {
		if (val != null) {
			if (editorComponent instanceof JSpinner) {
				JSpinner sp = (JSpinner)editorComponent;
				if (sp.getEditor() instanceof JSpinner.NumberEditor) {
					// For a LoopEditor, a String is shown as given. An Integer is pushed into the
					// editor and the editor's own text is shown. Any other type leaves the label
					// text as it was.
					if (sp.getEditor() instanceof Clip.LoopEditor) {
						Clip.LoopEditor le = (Clip.LoopEditor)sp.getEditor();
						if (val instanceof String) {
							value.setText(val.toString());
						} else if (val instanceof Integer) {
							le.setEditorValue((Integer)val);
							value.setText(le.getTextField().getText());
						}
					} else {
						// A plain number spinner shows the value through its NumberEditor's
						// format.
						JSpinner.NumberEditor ne = (JSpinner.NumberEditor)((JSpinner)editorComponent).getEditor();
						Format f = ne.getFormat();
						value.setText(f.format(val));
					}
				} else
					value.setText(val.toString());
			} else
				value.setText(val.toString());
		} else {
			// A null value shows as '---' when the combo box's first item is '---'
			if (editorComponent instanceof JComboBox) {
				if (((JComboBox)editorComponent).getItemAt(0).toString().equals("---")) {
					this.value.setText("---");
				} else
					this.value.setText(null);
			} else
				this.value.setText(null);
		}
	}

	public void revertValue(Object val) {
		// Unlike setValue, this fires no property change and keeps the key label's current
		// styling.
		myValue = val;
		setValueText(myValue);
		this.value.invalidate();
		lbl.invalidate();
		validate();
	}

	public void leaveEditMode(boolean commitChange) {
		// A commit with invalid formatted text keeps the session open. The text turns red and the
		// error tooltip appears.
		if (commitChange && editorComponent instanceof JFormattedTextField) {
			JFormattedTextField t = (JFormattedTextField)editorComponent;
			if (t.isEditValid() == false) {
				t.setForeground(Color.RED);
				setToolTipText(errorTooltipText);
				// The synthetic mouse-move at the key label's right edge makes ToolTipManager show
				// the tooltip at once. A pooled thread clears it after 3000 ms.
				ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(this, 0, 0, 0, lbl.getWidth(), 0, 0, false));
				ThreadPool.start(new Runnable() {
					public void run() {
        				try { Thread.sleep(3000); } catch (InterruptedException e) {}
        				setToolTipText(null);
					}
				}, "Error tooltip eraser");
				return;
			} else {
				t.setForeground(Color.BLACK);
			}
		}
		// Without an editor, or when disabled, the layout is not swapped back.
		if (editor == null || !isEnabled()) {
			return;
		}
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = .99;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;

		this.setBorder(nonEditBorder);
		remove(savecancelPanel);
		add(editPanel, BorderLayout.EAST);
		editPanel.disolveIn();
		lbl.setForeground(myFgColor);
		lbl.setBackground(myBgColor);
		// The editor component is swapped back out for the value label in the centre slot.
		remove(editorComponent);
		add(value, BorderLayout.CENTER);

		isEditing = false;
		editorComponent.setVisible(false);
		editorComponent.invalidate();
		value.invalidate();
		lbl.invalidate();
		// Focus moves to the panel so that it leaves the editor component.
		this.grabFocus();
		validate();
		validate();
		validate();
		if (value != null) {
			// On commit, the editor's value is shown and becomes myValue. The "value" change is
			// fired with the previous value; firePropertyChange sends nothing when both are equal
			// and non-null.
			if (commitChange) {
				Object v = getEditorValue();
				setValueText(v);
				oldValue = myValue; 
				myValue = v;
				this.firePropertyChange("value", oldValue, myValue);
			} else {
				// On cancel, the editor is reset to the committed value, so the next session
				// starts from it.
				setEditorValue(myValue);
			}
		}
	}

	public void enterEditMode() {
		// Without an editor, or when disabled, editing never starts.
		if (editor == null || !isEnabled()) {
			return;
		}
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = .9;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;

		// The edit border, the editor component and the save/cancel icons take the places of the
		// plain border, value label and edit icon.
		this.setBorder(editBorder);
		isEditing = true;
		remove(value);
		add(editorComponent, BorderLayout.CENTER);
		constraints.gridx = 3;
		constraints.weightx = .05;

		constraints.gridx = 2;
		constraints.weightx = .05;

		remove(editPanel);
		add(savecancelPanel, BorderLayout.EAST);
		savecancelPanel.disolveIn();

		editorComponent.setVisible(true);
		// The editor starts from the committed value, not from what a previous cancelled session
		// left behind.
		setEditorValue(myValue);

		// Focus is requested later on the event queue, after this layout change. For a spinner, it
		// goes to the inner text field that receives the keys.
		if (editorComponent instanceof JSpinner) {
			JSpinner sp = (JSpinner)editorComponent;
			EventQueue.invokeLater(new FocusGrabber(((JSpinner.DefaultEditor)sp.getEditor()).getTextField()));
		} else
			EventQueue.invokeLater(new FocusGrabber((JComponent)editorComponent));
		lbl.setForeground(myEditFgColor);
		lbl.setBackground(myEditBgColor);
		editorComponent.invalidate();
		value.invalidate();
		lbl.invalidate();
		validate();
	}

	/**
	 * This defers grabFocus on a component until the queued event runs.
	 */
	public static class FocusGrabber implements Runnable {
		private JComponent component;
		public FocusGrabber(JComponent c) {
			component = c;
		}
		public void run() {
			component.grabFocus();
		}
	}

	public void mouseClicked(MouseEvent e) {
		// This panel-focus request is queued before the one enterEditMode queues for the editor,
		// so the editor's request runs last and keeps focus.
		EventQueue.invokeLater(new FocusGrabber(this));
		if (e.getClickCount() >= 1) {
			if (isEditing == false)
				enterEditMode();
		}
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The border fills a rounded rectangle with bg (skipped when null) and then draws a 1-pixel fg
	 * outline, both with arc 7.
	 */
	public static class RoundBorder extends AbstractBorder
	{
		private static final long serialVersionUID = 1L;
		private Color fg = Color.black;
		private Color bg = new Color(3);
		private Insets insets = new Insets(0, 2, 0, 2);

		@Override
		public boolean isBorderOpaque() {
			return true;
		}

		public RoundBorder(Color fg, Color bg) {
			this.fg = fg;
			this.bg = bg;
		}
		public RoundBorder(Color fg, Color bg, Insets insets) {
			this.fg = fg;
			this.bg = bg;
			this.insets = insets;
		}
		public RoundBorder() {
		}
		@Override
		public Insets getBorderInsets( Component c ) {
			// Both overloads return the same stored Insets object and ignore the one passed in.
			return insets;
		}
		@Override
		public Insets getBorderInsets( Component c, Insets ins ) {
			return this.insets;
		}
		@Override
		public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			if (bg != null) {
				g2.setColor( bg );
				// Width-1 and height-1 keep the outline inside the component's bounds.
				g2.fillRoundRect( x, y, width-1, height-1, 7, 7 );
			}
			g2.setColor( fg );
			g2.setStroke( new BasicStroke( 1f ) );
			g2.drawRoundRect( x, y, width-1, height-1, 7, 7 );
			// Antialiasing is set back to the default hint, not to whatever the Graphics held
			// before.
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT );
		}
	}

	/**
	 * The demo covers five editors: a text field, a combo box, an IntTextField, a spinner with a
	 * LoopEditor, and a plain number spinner.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().setLayout(new FlowLayout());

		JEditableLabel l = new JEditableLabel("Text:","test", new DefaultCellEditor(new JTextField()));
		JComboBox c1 = new JComboBox();
		c1.insertItemAt("No", 0);
		c1.insertItemAt("Yes", 1);
		c1.setSelectedIndex(0);
		JEditableLabel l1 = new JEditableLabel("Combo:","No", new DefaultCellEditor(c1));
		JEditableLabel l2 = new JEditableLabel("Integer:", Integer.valueOf(5), new DefaultCellEditor(new IntTextField(432, 4)));
		JSpinner sp = new JSpinner(new SpinnerNumberModel(5, 0, 50, 1));
		sp.setEditor(new Clip.LoopEditor(sp, " unit", "Zero string"));
		SpinnerTableCellEditor ste = new SpinnerTableCellEditor(sp);
		JEditableLabel l3 = new JEditableLabel("IntegerSpinner:", Integer.valueOf(5), ste);
		f.getContentPane().add(l);
		f.getContentPane().add(l1);
		f.getContentPane().add(l2);
		f.getContentPane().add(l3);
		JSpinner sp1 = new JSpinner(new SpinnerNumberModel(5, 0, 50, 1));
		SpinnerTableCellEditor ste1 = new SpinnerTableCellEditor(sp1); 
		JEditableLabel l4 = new JEditableLabel("TestSpinner:", 5, ste1);
		f.getContentPane().add(l4);
		f.setSize(400, 200);
		f.setVisible(true);
	}


	/**
	 * A text field whose document takes only non-negative integer text, optionally limited by
	 * size.
	 */
	public static class IntTextField
	extends JTextField
	{
		private static final long serialVersionUID = 1L;

		public IntTextField(int val, int size) {
			super("" + val, size);
			// size is still 0 while the superclass constructor inserts the initial text, so the
			// starting value is not length-checked.
			this.size = size;
		}

		public IntTextField(int val) {
			super("" + val);
		}

		@Override
		protected Document createDefaultModel() {
			return new IntTextDocument();
		}
		private int size = 0;

		class IntTextDocument
		extends PlainDocument
		{	  
			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
			{
				if (str == null) {
					return;
				}

				String oldString = getText(0, getLength());
				// The text as it would read after the insert is checked before anything is
				// inserted.
				String newString = oldString.substring(0, offs) + str + oldString.substring(offs);
				try
				{
					// Accept only non-negative integers that fit within the field size
					if (Integer.parseInt(newString + "0") < 0 || newString.startsWith("-")) {
						throw new NumberFormatException();
					}
					// If size is 0 or less there is no limit. Shorter text is inserted with its
					// attributes, text of exactly size length without them, and longer text is
					// dropped. With size 4, "123" plus "4" is accepted and a fifth digit is not.
					if (size <= 0 || newString.length() < size) {
						super.insertString(offs, str, a);
					} else if (newString.length() == size) {
						super.insertString(offs, str, null);
					}
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		@Override
		public boolean isValid() {
			try {
				String t = getText();
				if (t == null) {
					return false;
				} else if (size > 0 && t.length() >= size) {
					return false;
				}
				Integer.parseInt(getText());
				return true;
			} catch (NumberFormatException e) {
				return false;
			} catch (NullPointerException e) {
				return false;
			}
		}
		/**
		 * Empty or unparsable text gives 0.
		 */
		public int getValue() {
			try {
				return Integer.parseInt(getText());
			} catch (NumberFormatException e) {

			}
			return 0;
		}
	}

	/**
	 * This sets the tooltip text used when leaveEditMode refuses an invalid commit.
	 */
	public void setErrorTooltipText(String errorTooltipText) {
		this.errorTooltipText = errorTooltipText;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (this.editorComponent != null && enabled) {
			editLabel.setIcon(ImageCache.getImage(getClass().getResource("images/edit.png")));
			this.value.setForeground(Color.BLACK);
		} else {
			editLabel.setIcon(null);
			this.value.setForeground(Color.GRAY);
		}
	}
}
