/*
 * Switches a text area between right-to-left and left-to-right layout according to the language
 * name just chosen in an item-selecting component.
 */
package translator;

import java.awt.ComponentOrientation;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTextArea;

class ItemChangeListener implements ItemListener {
	JTextArea textArea;

	public ItemChangeListener(JTextArea textArea) {
		this.textArea = textArea;
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// Deselection of the previous item is ignored, so only the newly chosen item decides
		// orientation.
		if (event.getStateChange() == ItemEvent.SELECTED) {
			// Names are compared exactly and case-sensitively against the item's toString value.
			String itemValue = event.getItem().toString();
			if (itemValue.equals("Arabic") || itemValue.equals("Hebrew") 
					|| itemValue.equals("Yiddish") || itemValue.equals("Persian")
					|| itemValue.equals("Urdu")) {
				textArea.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			} else {
				textArea.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			}
		}
	}
}
