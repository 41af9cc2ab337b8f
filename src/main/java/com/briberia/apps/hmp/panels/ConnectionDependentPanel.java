/*
 * Base for panels that use the card held by the ConnectionManager singleton: the card is read at
 * construction and again on each CARD_CONNECTED event. initCardListener is called after each read
 * so subclasses can attach to the new card.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jdesktop.swingx.JXPanel;

public abstract class ConnectionDependentPanel extends JXPanel {

  private static final long serialVersionUID = -2623666184578716176L;
  private ConnectionManager cm = ConnectionManager.getInstance();
  protected Card card;

  public ConnectionDependentPanel() {
    synchronized (cm) {
      this.cm.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          if (evt.getPropertyName().equals(ConnectionManager.CARD_CONNECTED)) {
            card = cm.getCard();
            initCardListener();
          }
        }
      });
      card = this.cm.getCard();
      initCardListener();
    }
  }

  /**
   * The first call comes from the base constructor, before the subclass's own fields are
   * initialized.
   */
  protected abstract void initCardListener();

}
