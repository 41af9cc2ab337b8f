/*
 * A Swing row that shows a bold key label beside a value label, and swaps the value label for a
 * table cell editor's component while the value is being edited. A click on the panel or on the
 * pencil icon calls enterEditMode, which puts the editor component in place of the value label and
 * the cancel and save icons in place of the pencil. Enter, Escape, permanent focus loss or an icon
 * click calls leaveEditMode, which reverses the swap. On commit, getEditorValue reads the
 * component by its type, setValueText renders the result into the value label, and a "value"
 * property change fires. myValue holds the committed value across edits, and isEditing records the
 * current mode.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.data.Clip.LoopEditor;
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
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.JSpinner.NumberEditor;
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

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

/**
 * Registers itself as its own mouse and focus listener; the focus callbacks are empty, so only
 * clicks on the panel act.
 */
public class JEditableLabel extends JPanel implements FocusListener, MouseListener {

  private static final long serialVersionUID = 1L;

  private static final Logger log = Logger.getLogger(JEditableLabel.class);

  private static final Font defaultBoldFont = new Font("Arial", Font.BOLD, 12);

  private static final Font defaultPlainFont = new Font("Arial", Font.PLAIN, 12);

  /**
   * Bold form of the value font, rebuilt by setFont with the same size.
   */
  private Font currentLabelFont = defaultBoldFont;

  private Font currentValueFont = defaultPlainFont;

  private JLabel lbl = new JLabel("", SwingConstants.LEFT);

  /**
   * Shows the committed value whenever the row is not being edited.
   */
  private JLabel value = new JLabel("", SwingConstants.LEFT);

  private Color myEditFgColor = Color.DARK_GRAY;

  private Color myEditBgColor = Color.WHITE;

  private Color myFgColor = Color.DARK_GRAY;

  /**
   * Null means transparent labels, which setColors arranges by switching opacity off.
   */
  private Color myBgColor = null;

  /**
   * Lets mouseClicked skip enterEditMode while the editor is already showing.
   */
  private boolean isEditing = false;

  /**
   * Null makes the row read-only: the pencil icon is removed and enterEditMode and leaveEditMode
   * do nothing.
   */
  private TableCellEditor editor = null;

  /**
   * Obtained once in setEditor, and placed in the CENTER slot in place of value during an edit.
   */
  private Component editorComponent = null;

  private JLabel saveLabel;

  private JLabel cancelLabel;

  private JLabel editLabel;

  private JXPanel savecancelPanel;

  private JXPanel editPanel;

  private Border nonEditBorder = BorderFactory.createEmptyBorder(0, 2, 0, 2);

  /**
   * myEditFgColor is declared above, so its initializer has already run when this border is built.
   */
  private Border editBorder = new RoundBorder(myEditFgColor.brighter(), Color.white);

  private Insets myInsets = new Insets(0, 2, 0, 2);

  private Object myKey = null;

  private Object myValue = null;

  /**
   * Previous committed value, sent as the old value of the "value" property change.
   */
  private Object oldValue = null;

  /**
   * Tooltip shown when saving a formatted field whose text is invalid.
   */
  private String errorTooltipText = "";

  /**
   * setEditor runs before setKeyValue because setValueText picks its formatting from the editor
   * component's type.
   */
  public JEditableLabel(Object key, Object initialValue, TableCellEditor editor) {
    super();
    setOpaque(false);
    this.setLayout(new BorderLayout());
    ((BorderLayout)this.getLayout()).setHgap(2);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;

    gridBagConstraints.insets = myInsets;

    // Stays unfocusable unless setEditor receives a non-null editor.
    setFocusable(false);

    saveLabel =
        new JLabel("", ImageCache.getImage(getClass().getResource("images/editSave.png")), SwingConstants.LEFT);
    editLabel = new JLabel("", ImageCache.getImage(getClass().getResource("images/edit.png")), SwingConstants.LEFT);
    cancelLabel =
        new JLabel("", ImageCache.getImage(getClass().getResource("images/editCancel.png")), SwingConstants.LEFT);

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
    // BoxLayout arranges the children already added in their add order, so cancel comes first,
    // then a 2-pixel gap, then save.
    savecancelPanel.setLayout(new BoxLayout(savecancelPanel, BoxLayout.LINE_AXIS));

    editPanel = new JXPanel();
    editPanel.add(editLabel);
    editPanel.setOpaque(false);
    editPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.LINE_AXIS));

    saveLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        // Every click has a count of at least 1, so a single click is enough.
        if (evt.getClickCount() >= 1) {
          leaveEditMode(true);
        }
      }
    });

    cancelLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        if (evt.getClickCount() >= 1) {
          leaveEditMode(false);
        }
      }
    });

    editLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        if (evt.getClickCount() >= 1) {
          enterEditMode();
        }
      }
    });

    lbl.setVerticalAlignment(SwingConstants.CENTER);
    value.setVerticalAlignment(SwingConstants.CENTER);

    setEditor(editor);

    lbl.setFont(currentLabelFont);
    value.setFont(currentValueFont);

    if (editorComponent != null) {
      editorComponent.setFont(currentValueFont);
    }

    // A null key returns early here, which leaves both labels empty.
    setKeyValue(key, initialValue);
    addMouseListener(this);

    gridBagConstraints.weightx = 0.01;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    // Key in WEST, value in CENTER and icons in EAST; the edit methods swap the CENTER and EAST
    // contents.
    this.add(lbl, BorderLayout.WEST);

    gridBagConstraints.weightx = 0.99;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    this.add(value, BorderLayout.CENTER);

    this.add(editPanel, BorderLayout.EAST);

    // A component under construction has not yet been added to any container, so the 300x20
    // default applies here.
    if (getParent() != null)
      setPreferredSize(getParent().getPreferredSize());
    else
      setPreferredSize(new Dimension(300, 20));

    addFocusListener(this);

    // Components start enabled, so the pencil is removed here only when there is no editor.
    if (this.editor == null || !this.isEnabled()) {
      editLabel.setIcon(null);
    }
  }

  /**
   * JPanel's constructor may call this through the look and feel before field initializers have
   * run; lbl is still null then, and the initializers afterwards reset both fonts to the Arial
   * defaults.
   */
  public void setFont(Font font) {
    int fs = font.getSize();
    String name = font.getFontName();

    // For example, a 14-point plain value font gives a 14-point bold key font.
    currentLabelFont = new Font(name, Font.BOLD, fs);
    currentValueFont = font;

    if (lbl != null) {
      lbl.setFont(currentLabelFont);
      value.setFont(currentValueFont);
      if (editorComponent != null) {
        editorComponent.setFont(currentValueFont);
      }
    }
  }

  /**
   * The colors are stored so that leaveEditMode and setValue can restore them after edit mode
   * changes the key label.
   */
  public void setColors(Color fgColor, Color bgColor) {
    lbl.setForeground(fgColor);
    if (bgColor == null) {
      lbl.setOpaque(false);
    } else {
      lbl.setOpaque(true);
    }
    lbl.setBackground(bgColor);

    value.setForeground(fgColor);
    if (bgColor == null) {
      value.setOpaque(false);
    } else {
      value.setOpaque(true);
    }
    value.setBackground(bgColor);
    myFgColor = fgColor;
    myBgColor = bgColor;
  }

  /**
   * The new border applies from the next enterEditMode, which is where editBorder is installed.
   */
  public void setEditColors(Color fgColor, Color bgColor) {
    myEditFgColor = fgColor;
    myEditBgColor = bgColor;

    editBorder = new RoundBorder(myEditFgColor.brighter(), myEditBgColor);
  }

  public Font getFont() {
    return currentValueFont;
  }

  public void focusGained(FocusEvent e) {
  }

  public void focusLost(FocusEvent e) {
  }

  /**
   * A root row gets a larger purple key and no border; other rows get " : " appended, and the
   * endsWith check keeps repeated calls from appending it twice.
   */
  public void setRootNode(boolean isRoot) {

    if (isRoot) {
      lbl.setForeground(new Color(111, 0, 128));
      lbl.setFont(new Font("Arial", Font.BOLD, 16));
      setBorder(null);
    } else {
      lbl.setForeground(myFgColor);
      setBorder(nonEditBorder);
      lbl.setFont(currentLabelFont);
      if (!lbl.getText().endsWith(" : ")) {
        lbl.setText(lbl.getText() + " : ");
      }
    }
  }

  /**
   * Throws NullPointerException if the key passed in was null.
   */
  public String getKey() {
    return myKey.toString();
  }

  /**
   * Resets the key's styling and shows the value, but fires no property change and leaves the
   * editor alone; enterEditMode later loads myValue into the editor.
   */
  public void setValue(Object aValue) {

    lbl.setForeground(myFgColor);
    setBorder(nonEditBorder);
    lbl.setFont(currentLabelFont);

    myValue = aValue;
    setValueText(myValue);
  }

  public void setKeyValue(Object key, Object aValue) {
    myKey = key;
    if (myKey == null) {
      return;
    }
    lbl.setText(key.toString());
    setValue(aValue);
  }

  /**
   * The editor is asked for its component with no table, at row 0 and column 0, and that one
   * component is reused for every edit. Each call adds new key, focus and wheel listeners to the
   * component it obtains.
   */
  public void setEditor(TableCellEditor editor) {
    this.editor = editor;
    if (editor != null) {
      editorComponent = this.editor.getTableCellEditorComponent(null, null, true, 0, 0);
      setFocusable(true);
    } else {
      editorComponent = null;
      setFocusable(false);
    }

    if (editorComponent != null) {
      value.setFont(currentValueFont);
      // BorderLayout recomputes these bounds once the component is added in enterEditMode.
      editorComponent.setBounds(0, 0, value.getBounds().width - 2, value.getBounds().height - 5);
      value.setForeground(Color.black);

      // Enter commits and Escape cancels.
      editorComponent.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent evt) {
          switch (evt.getKeyCode()) {
          case KeyEvent.VK_ENTER:
            leaveEditMode(true);
            break;
          case KeyEvent.VK_ESCAPE:
            leaveEditMode(false);
            break;
          default:
            break;
          }
        }
      });

      // A spinner's keys and focus go to its inner formatted text field, so these listeners are
      // attached there as well.
      if (editorComponent instanceof JSpinner) {
        JSpinner spinner = (JSpinner)editorComponent;
        ((DefaultEditor)spinner.getEditor()).getTextField().addKeyListener(new KeyAdapter() {
          @Override
          public void keyPressed(KeyEvent evt) {
            switch (evt.getKeyCode()) {
            case KeyEvent.VK_ENTER:
              leaveEditMode(true);
              break;
            case KeyEvent.VK_ESCAPE:
              leaveEditMode(false);
              break;
            default:
              break;
            }
          }
        });
        ((DefaultEditor)spinner.getEditor()).getTextField().addFocusListener(new FocusListener() {
          @Override
          public void focusGained(FocusEvent e) {
          }

          @Override
          public void focusLost(FocusEvent e) {
            // Temporary focus loss, such as opening a popup or switching windows, keeps the edit
            // open; permanent loss on an enabled row commits it.
            if (!e.isTemporary() && isEnabled()) {
              leaveEditMode(true);
            }
          }
        });
      } else {
        editorComponent.addFocusListener(new FocusListener() {
          @Override
          public void focusGained(FocusEvent e) {
          }

          @Override
          public void focusLost(FocusEvent e) {
            if (!e.isTemporary() && isEnabled()) {
              leaveEditMode(true);
            }
          }
        });
      }

      if (editorComponent instanceof JComboBox) {
        JComboBox combo = (JComboBox)editorComponent;
        // When the combo UI's first accessible child is its popup menu, that popup's first
        // component is given double its preferred width, for example 80 to 160.
        Accessible child = combo.getUI().getAccessibleChild(combo, 0);
        if (child instanceof JPopupMenu) {
          // widen the drop-down list
          JComponent c = (JComponent)(((JPopupMenu)child)).getComponent(0);
          Dimension d = c.getPreferredSize();
          d.width = d.width * 2;
          c.setPreferredSize(d);
        }
      }

      if (editorComponent instanceof JCheckBox) {
      }

      if (editorComponent instanceof JSpinner || editorComponent instanceof JComboBox) {
        editorComponent.addMouseWheelListener(new MouseWheelListener() {
          @Override
          public void mouseWheelMoved(MouseWheelEvent e) {
            if (editorComponent instanceof JSpinner) {
              JSpinner s = (JSpinner)editorComponent;
              try {
                SpinnerNumberModel m = ((SpinnerNumberModel)s.getModel());
                // Wheel rotation is negative when rolling away from the user, so subtracting it
                // steps up. For example, 5 with rotation -1 gives 6, and 50 with rotation -1 stays
                // at a maximum of 50. A non-number model or a null bound throws, and the exception
                // is logged.
                int v = Integer.valueOf(s.getValue().toString()) - e.getWheelRotation();
                int max = Integer.valueOf(((Integer)m.getMaximum()).toString());
                int min = Integer.valueOf(((Integer)m.getMinimum()).toString());
                if (v < min) {
                  v = min;
                }
                if (v > max) {
                  v = max;
                }
                m.setValue(new Integer(v));
              } catch (Exception ex) {
                log.error("setEditor.editorComponent.mouseWheelMoved - ", ex);
              }
            } else if (editorComponent instanceof JComboBox) {
              JComboBox cb = (JComboBox)editorComponent;
              try {
                // An index outside the list throws inside setSelectedIndex and is swallowed, so
                // the selection stays; with 2 items, index 1 plus 1 gives 2 and is ignored.
                int sel = cb.getSelectedIndex() + e.getWheelRotation();
                cb.setSelectedIndex(sel);
              } catch (Exception ex) {
              }
            }
          }
        });
      }
    } else {
      // Without an editor the value is shown in gray, plain 12-point Arial.
      value.setFont(new Font("Arial", Font.PLAIN, 12));
      value.setForeground(Color.gray);
    }
  }

  public void mouseReleased(MouseEvent evt) {
  }

  public void mousePressed(MouseEvent evt) {
  }

  /**
   * Pushes a value into the editor component according to its type. A JFormattedTextField is a
   * JTextField and so takes the first branch.
   */
  public void setEditorValue(Object aValue) {
    if (editorComponent instanceof JTextField) {
      ((JTextField)editorComponent).setText(aValue == null ? "" : aValue.toString());
    } else if (editorComponent instanceof JComboBox) {
      ((JComboBox)editorComponent).setSelectedItem(aValue);
      // A null value in a non-empty combo selects the first item.
      if (aValue == null) {
        if (((JComboBox)editorComponent).getItemCount() > 0) {
          ((JComboBox)editorComponent).setSelectedIndex(0);
        }
      }
    } else if (editorComponent instanceof JSpinner) {
      JSpinner spinner = (JSpinner)editorComponent;
      // A null value leaves the spinner unchanged.
      if (aValue == null) return;
      if (spinner.getEditor() instanceof LoopEditor) {
        LoopEditor e = (LoopEditor)spinner.getEditor();
        if (aValue instanceof String) {
          // String values are converted through U.getCharDec before being cast to Integer.
          aValue = U.getCharDec(aValue.toString());
        }

        e.setEditorValue((Integer)aValue);
      } else {
        spinner.setValue(U.getCharDec(aValue.toString()));
      }
    } else {
      U.errmsg(this, "setEditorValue: No setValue for editor type '" + editorComponent.getClass() + "'");
    }
  }

  /**
   * Returns the editor content without changing myValue. A formatted field commits only valid
   * text, so invalid text yields its last committed value. A plain field yields raw text, and a
   * combo yields its selected item.
   */
  public Object getEditorValue() {
    Object retval = null;

    if (editorComponent instanceof JTextField) {
      if (editorComponent instanceof JFormattedTextField) {
        JFormattedTextField t = ((JFormattedTextField)editorComponent);
        if (t.isEditValid()) {
          try {
            t.commitEdit();
          } catch (ParseException pe) {
          }
        }

        retval = t.getValue();
      } else {
        retval = ((JTextField)editorComponent).getText();
      }
    } else if (editorComponent instanceof JComboBox) {
      retval = ((JComboBox)editorComponent).getSelectedItem();
    } else if (editorComponent instanceof JSpinner) {
      JSpinner spinner = (JSpinner)editorComponent;
      if (spinner.getEditor() instanceof LoopEditor) {
        LoopEditor e = (LoopEditor)spinner.getEditor();
        try {
          // The edit is committed only when valid; otherwise the loop editor's last committed
          // value is returned.
          if (e.getTextField().isEditValid()) {
            e.commitEdit();
          }
        } catch (ParseException pe) {
        }
        retval = e.getEditorValue();
      } else {
        boolean isValid = true;
        JFormattedTextField textField = ((DefaultEditor)spinner.getEditor()).getTextField();
        // Holds the spinner's last committed value, which is returned if none of the repairs below
        // make the text valid.
        retval = ((JSpinner)editorComponent).getValue();
        isValid = textField.isEditValid();
        // NumberEditor text gets two repair attempts. First, a plain integer is reformatted, for
        // example "1234" becomes "1,234" in a grouping locale. Second, a value that parses above
        // the Integer maximum of a SpinnerNumberModel is clamped, for example 75 with maximum 50
        // becomes 50. Values below the minimum are not clamped and stay invalid.
        if (spinner.getEditor() instanceof NumberEditor) {
          NumberFormatter f = ((NumberFormatter)((DefaultEditor)spinner.getEditor()).getTextField().getFormatter());
          if (!(isValid)) {
            // try re-formatting a plain number typed without grouping
            try {
              Long l = Long.parseLong(textField.getText());
              textField.setText(f.getFormat().format(l));
              isValid = textField.isEditValid();
            } catch (NumberFormatException ex) {
            }

            if (!isValid) {
              // clamp values above the model maximum
              try {
                String v = textField.getText();
                Long l = Long.valueOf(f.getFormat().parseObject(v).toString());
                SpinnerModel sm = ((JSpinner)editorComponent).getModel();
                if (sm instanceof SpinnerNumberModel) {
                  Integer max = ((Integer)(((SpinnerNumberModel)sm).getMaximum()));
                  if (l.compareTo((long)max) > 0)
                    l = Long.valueOf(max.longValue());
                  textField.setText(f.getFormat().format(l));
                  isValid = textField.isEditValid();
                }
              } catch (ParseException pe) {
              } catch (NumberFormatException ex) {
              }
            }
          }
        }
        try {
          if (isValid) {
            ((JSpinner)editorComponent).commitEdit();
            retval = ((JSpinner)editorComponent).getValue();
          }
        } catch (ParseException ex) {
        }
      }
    } else {
      U.errmsg(this, "getEditorValue: No getValue for editor type '" + editorComponent.getClass() + "'");
    }
    return retval;
  }

  /**
   * Shows the current editor content in the label, without storing it or firing an event.
   */
  public void refreshValue() {
    setValueText(getEditorValue());
  }

  /**
   * Renders a value into the value label by editor type.
   */
  void setValueText(Object aValue) {
    if (aValue != null) {
      if (editorComponent instanceof JSpinner) {
        JSpinner spinner = (JSpinner)editorComponent;
        if (spinner.getEditor() instanceof NumberEditor) {
          // This branch is reached only when the LoopEditor is also a NumberEditor. Integers are
          // pushed into the loop editor and its text field's text is shown, which changes the
          // editor's value as a side effect.
          if (spinner.getEditor() instanceof LoopEditor) {
            LoopEditor e = (LoopEditor)spinner.getEditor();
            if (aValue instanceof String) {
              value.setText(aValue.toString());
            } else if (aValue instanceof Integer) {
              e.setEditorValue((Integer)aValue);
              value.setText(e.getTextField().getText());
            }
          } else {
            NumberEditor e = (NumberEditor)((JSpinner)editorComponent).getEditor();
            // Uses the editor's DecimalFormat, so 1234 may show as "1,234".
            value.setText(e.getFormat().format(aValue));
          }
        } else {
          value.setText(aValue.toString());
        }
      } else {
        value.setText(aValue.toString());
      }
    } else {
      // A null value in a combo whose first item is "---" shows "---"; otherwise the label is
      // emptied.
      if (editorComponent instanceof JComboBox) {
        if (((JComboBox)editorComponent).getItemAt(0).toString().equals("---")) {
          value.setText("---");
        } else {
          value.setText(null);
        }
      } else {
        value.setText(null);
      }
    }
  }

  /**
   * Like setValue, but keeps the current styling and re-lays out the row, and fires no event.
   */
  public void revertValue(Object aValue) {
    myValue = aValue;
    setValueText(myValue);

    value.invalidate();
    lbl.invalidate();

    validate();
  }

  /**
   * Commits with true or cancels with false. An invalid formatted field on commit keeps edit mode
   * open and shows the error instead.
   */
  public void leaveEditMode(boolean useValue) {
    if (useValue) {
      if (editorComponent instanceof JFormattedTextField) {
        JFormattedTextField f = (JFormattedTextField)editorComponent;
        if (!f.isEditValid()) {
          f.setForeground(Color.RED);
          setToolTipText(errorTooltipText);
          // A synthetic mouse move at the key label's right edge makes ToolTipManager show the
          // error at once, without waiting for real mouse motion.
          ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(this, 0, 0, 0, lbl.getWidth(), 0, 0, false));
          // A pooled task clears the tooltip after 3 seconds, while the field stays red until a
          // valid save.
          ThreadPool.start(new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(3000);
              } catch (InterruptedException ex) {
              }
              setToolTipText(null);
            }
          }, "Error tooltip eraser");
          return;
        } else {
          f.setForeground(Color.BLACK);
        }
      }
    }
    // The validity check above still runs when there is no editor or the row is disabled; only the
    // mode switch is skipped.
    if (editor != null && this.isEnabled()) {
      GridBagConstraints gridBagConstraints = new GridBagConstraints();

      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.weightx = 0.99;
      gridBagConstraints.insets = new Insets(2, 2, 2, 2);
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      setBorder(nonEditBorder);
      // Puts the pencil back in the EAST slot in place of the save and cancel icons.
      this.remove(savecancelPanel);
      this.add(editPanel, BorderLayout.EAST);
      editPanel.disolveIn();

      lbl.setForeground(myFgColor);
      lbl.setBackground(myBgColor);
      this.remove(editorComponent);
      this.add(value, BorderLayout.CENTER);
      isEditing = false;
      editorComponent.setVisible(false);
      editorComponent.invalidate();
      value.invalidate();
      lbl.invalidate();
      grabFocus();
      validate();

      validate();
      validate();

      if (value != null) {
        if (useValue) {
          // Commit moves myValue into oldValue and fires "value". Per PropertyChangeSupport, no
          // event is sent when both values are non-null and equal.
          Object tmp = getEditorValue();
          setValueText(tmp);
          oldValue = myValue;
          myValue = tmp;
          firePropertyChange("value", oldValue, myValue);
        } else {
          // A cancel reloads the committed value, so the next edit starts from it and not from the
          // discarded text.
          setEditorValue(myValue);
        }
      }
    }
  }

  /**
   * Runs only when an editor exists and the row is enabled.
   */
  public void enterEditMode() {
    if (editor != null && this.isEnabled()) {
      GridBagConstraints gridBagConstraints = new GridBagConstraints();

      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.weightx = 0.9;
      gridBagConstraints.insets = new Insets(2, 2, 2, 2);
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      setBorder(editBorder);

      isEditing = true;
      this.remove(value);
      this.add(editorComponent, BorderLayout.CENTER);

      gridBagConstraints.gridx = 3;
      gridBagConstraints.weightx = 0.05;

      gridBagConstraints.gridx = 2;
      gridBagConstraints.weightx = 0.05;

      this.remove(editPanel);
      this.add(savecancelPanel, BorderLayout.EAST);
      savecancelPanel.disolveIn();

      editorComponent.setVisible(true);
      // Loads the committed value into the editor before it gains focus.
      setEditorValue(myValue);

      // Focus is requested later on the event queue, after this method has added and laid out the
      // component; a spinner's inner text field takes focus so that the key listeners receive
      // typing.
      if (editorComponent instanceof JSpinner) {
        JSpinner editor = (JSpinner)editorComponent;
        EventQueue.invokeLater(new FocusGrabber(((DefaultEditor)editor.getEditor()).getTextField()));
      } else {
        EventQueue.invokeLater(new FocusGrabber((JComponent)editorComponent));
      }
      lbl.setForeground(myEditFgColor);
      lbl.setBackground(myEditBgColor);
      editorComponent.invalidate();
      value.invalidate();
      lbl.invalidate();
      validate();
    }
  }

  /**
   * Focus is queued for the panel on every click, but edit mode starts only when not already
   * editing.
   */
  public void mouseClicked(MouseEvent evt) {
    EventQueue.invokeLater(new FocusGrabber(this));
    if (evt.getClickCount() >= 1 && !isEditing) {
      enterEditMode();
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void setErrorTooltipText(String text) {
    errorTooltipText = text;
  }

  /**
   * The pencil returns only when an editor component exists; disabling, or having no editor, hides
   * it and grays the value.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (editorComponent != null && enabled) {
      editLabel.setIcon(ImageCache.getImage(getClass().getResource("images/edit.png")));
      value.setForeground(myFgColor != null ? myFgColor : Color.BLACK);
    } else {
      editLabel.setIcon(null);
      value.setForeground(Color.GRAY);
    }
  }

  /**
   * Demo frame with one row each for a text field, a combo, a digit field limited by length 4, a
   * LoopEditor spinner and a plain spinner from 0 to 50.
   */
  public static void main(String[] args) {
    JFrame f = new JFrame();
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.getContentPane().setLayout(new FlowLayout());

    JEditableLabel pt = new JEditableLabel("Text:", "test", new DefaultCellEditor(new JTextField()));

    JComboBox combo = new JComboBox();
    combo.insertItemAt("No", 0);
    combo.insertItemAt("Yes", 1);
    combo.setSelectedIndex(0);
    JEditableLabel cb = new JEditableLabel("Combo:", "No", new DefaultCellEditor(combo));

    JEditableLabel it = new JEditableLabel("Integer:", 5, new DefaultCellEditor(new IntTextField(432, 4)));

    JSpinner spin = new JSpinner(new SpinnerNumberModel(5, 0, 50, 1));
    spin.setEditor(new LoopEditor(spin, " unit", "Zero string"));
    SpinnerTableCellEditor ed = new SpinnerTableCellEditor(spin);
    JEditableLabel si = new JEditableLabel("IntegerSpinner:", 5, ed);
    f.getContentPane().add(pt);
    f.getContentPane().add(cb);
    f.getContentPane().add(it);
    f.getContentPane().add(si);

    JSpinner sp = new JSpinner(new SpinnerNumberModel(5, 0, 50, 1));
    SpinnerTableCellEditor ed2 = new SpinnerTableCellEditor(sp);
    JEditableLabel s = new JEditableLabel("TestSpinner:", 5, ed2);
    f.getContentPane().add(s);

    f.setSize(400, 200);
    f.setVisible(true);
  }

  /**
   * Text field restricted to non-negative whole numbers, with an optional length limit.
   */
  public static class IntTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    /**
     * 0 means no length limit. It is also 0 while the JTextField constructor inserts the initial
     * text, so that text is never length-limited.
     */
    private int size = 0;

    public IntTextField(int aValue, int aSize) {
      super("" + aValue, aSize);
      size = aSize;
    }

    public IntTextField(int aValue) {
      super("" + aValue);
    }

    /**
     * The JTextField constructor calls this, so even the initial text passes through
     * IntTextDocument.
     */
    @Override
    protected Document createDefaultModel() {
      return new IntTextDocument();
    }

    /**
     * The text must parse as an int and, with a limit, be shorter than size; with size 4, "123" is
     * valid, "1234" is not, and empty text is not.
     */
    public boolean isValid() {
      try {
        String s = getText();
        if (s == null) {
          return false;
        }
        if (size > 0) {
          if (s.length() >= size) {
            return false;
          }
        }
        Integer.parseInt(getText());
        return true;
      } catch (NumberFormatException ex) {
        return false;
      } catch (NullPointerException nx) {
        return false;
      }
    }

    /**
     * Empty or unparsable text gives 0, as does text beyond int range such as "9999999999".
     */
    public int getValue() {
      int retVal;
      try {
        retVal = Integer.parseInt(getText());
      } catch (NumberFormatException ex) {
        retVal = 0;
      }
      return retVal;
    }

    /**
     * Accepts an insertion only when the resulting text is a non-negative number within the length
     * limit; anything else is dropped silently.
     */
    class IntTextDocument extends PlainDocument {
      private static final long serialVersionUID = 1L;

      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
          return;
        }

        String s1 = getText(0, getLength());
        String newString = s1.substring(0, offs) + str + s1.substring(offs);

        try {
          // the appended digit lets an empty result parse as well
          int i = Integer.parseInt(newString + "0");
          // The startsWith check is needed because "-" becomes "-0", which parses to 0 and is not
          // negative.
          if (i < 0 || newString.startsWith("-")) {
            throw new NumberFormatException();
          }
          // Text shorter than the limit keeps its attributes; text reaching exactly the limit is
          // inserted without them, and longer text is refused.
          if (size <= 0 || newString.length() < size) {
            super.insertString(offs, str, a);
          } else if (newString.length() == size) {
            super.insertString(offs, str, null);
          }
        } catch (NumberFormatException ex) {
        }
      }
    }
  }

  /**
   * Queued with EventQueue.invokeLater so that grabFocus runs after the pending layout and event
   * work.
   */
  public static class FocusGrabber implements Runnable {
    private JComponent component;

    public FocusGrabber(JComponent aComponent) {
      component = aComponent;
    }

    public void run() {
      component.grabFocus();
    }
  }

  /**
   * Border that fills and outlines a rounded rectangle with a 7-pixel arc, used as the row border
   * in edit mode.
   */
  public static class RoundBorder extends AbstractBorder {
    private static final long serialVersionUID = 1L;

    private Color fg = Color.black;

    private Color bg = new Color(3);

    private Insets insets = new Insets(0, 2, 0, 2);

    /**
     * Reports itself opaque, so Swing does not paint beneath the border area.
     */
    public boolean isBorderOpaque() {
      return true;
    }

    public RoundBorder(Color fgColor, Color bgColor) {
      fg = fgColor;
      bg = bgColor;
    }

    public RoundBorder(Color fgColor, Color bgColor, Insets borderInsets) {
      fg = fgColor;
      bg = bgColor;
      insets = borderInsets;
    }

    public RoundBorder() {
    }

    /**
     * Both overloads return the border's own Insets object and ignore the one passed in, so
     * callers that change the result change this border.
     */
    public Insets getBorderInsets(Component c) {
      return insets;
    }

    public Insets getBorderInsets(Component c, Insets i) {
      return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
      Graphics2D g2d = (Graphics2D)g;
      // Antialiasing smooths the curves and is reset to default afterwards, so later painting with
      // the same Graphics is unaffected.
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if (bg != null) {
        g2d.setColor(bg);
        // Using w - 1 and h - 1 keeps the shape inside the bounds; drawRoundRect spans width plus
        // one pixel, so for w = 100 the outline covers x through x + 99. A null background draws
        // the outline only.
        g2d.fillRoundRect(x, y, w - 1, h - 1, 7, 7);
      }
      g2d.setColor(fg);
      g2d.setStroke(new BasicStroke(1.0f));
      g2d.drawRoundRect(x, y, w - 1, h - 1, 7, 7);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }
  }
}
