package translator;

import java.awt.ComponentOrientation;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTextArea;

class ItemChangeListener implements ItemListener {
	JTextArea tmpTextArea;

	public ItemChangeListener(JTextArea tmpTextAreaItem) {
		tmpTextArea = tmpTextAreaItem;
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		if (event.getStateChange() == ItemEvent.SELECTED) {
			Object item = event.getItem();
			String itemValue = item.toString();
			if (itemValue.equals("Arabic") || itemValue.equals("Hebrew") 
					|| itemValue.equals("Yiddish") || itemValue.equals("Persian")
					|| itemValue.equals("Urdu")) {
				tmpTextArea.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			} else {
				tmpTextArea.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			}
		}
	}
}
