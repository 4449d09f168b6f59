/*
 * Holds the reader's display settings: wrap mode, line spacing and, where the device has distinct
 * font sizes, font size. They are kept under the fixed store path "/view". BookCanvas reads them
 * through the getters and re-lays out when dirty is set. Change sets dirty and saves; Back leaves
 * edited values in the controls without setting it. The font list is filled each time the form is
 * shown and emptied when it is hidden.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import vallarex.app.Activatable;
import vallarex.app.CMidlet;
import vallarex.io.DataStore;
import vallarex.utils.ParamMap;

public final class SettingsForm extends Form implements CommandListener,ItemStateListener,Activatable {
	/**
	 * Starts true so the reader lays out on its first activation; the reader clears it after
	 * re-laying out.
	 */
	public boolean dirty = true;
	private String settingsPath= "/view";
	private String fontName;
	public ChoiceGroup wordWrapChoice;
	private Gauge intervalGauge;
	private ChoiceGroup fontChoice;

	public SettingsForm(String bookPath) {
		super(CMidlet.localize("VIEW"));
		wordWrapChoice = new ChoiceGroup(CMidlet.getLabel("WORDWRAP"), Choice.EXCLUSIVE);
		wordWrapChoice.append(CMidlet.localize("OFF"), null);
		wordWrapChoice.append(CMidlet.localize("ON"), null);
		wordWrapChoice.setSelectedIndex(0,true);
		append(wordWrapChoice);
		// Range is 0 to 128, with 28 meaning no extra spacing, so getInterval spans -28 to 100;
		// e.g. a value of 30 adds 2 pixels per line.
		intervalGauge = new Gauge("",true,128, 28);
		append(intervalGauge);
		fontName = "SMALL";
		int[] sizes = new int[] {
				Font.SIZE_SMALL,
				Font.SIZE_MEDIUM,
				Font.SIZE_LARGE
		};
		Font base = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,sizes[0]);
		boolean scalable = false;
		// getSizeNames returns three names, so the loop decides: the font choice appears only if
		// the small, medium and large system font heights are not all equal.
		if ((TextFont.getSizeNames().length > 3)) {
			scalable = true;
		} else {
			for (int i = 1; i < sizes.length && !scalable ; i++) {
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
				if (base.getHeight()!=font.getHeight()) {
					scalable = true;
				}
				base = font;
			}
		}
		if (scalable) {
			fontChoice = new ChoiceGroup(CMidlet.getLabel("FONT"), Choice.EXCLUSIVE);
			append(fontChoice);
		} else {
			// Without a font choice fontName stays SMALL, because loadSettings reads FONT only
			// when the choice exists.
			fontChoice = null;
		}
		loadSettings();
		addCommand(EbookMenu.cmdBack);
		addCommand(EbookMenu.cmdChange);
		setItemStateListener(this);
		CMidlet.registerListener(this,this);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == EbookMenu.cmdBack) {
			CMidlet.popScreen();
		} else if (c == EbookMenu.cmdChange) {
			dirty = true;
			saveSettings();
			CMidlet.popScreen();
		}
	}
	public final void itemStateChanged(Item item) {
		if(item == intervalGauge) {
			// The label shows the offset interval, e.g. a gauge value of 20 reads (-8).
			intervalGauge.setLabel(CMidlet.localize("INTERVAL") + ": " + "("+Integer.toString(intervalGauge.getValue()-28)+")");		
		} else if (item==fontChoice) {
			// fontName changes at once, before Change is pressed.
			fontName = fontChoice.getString(fontChoice.getSelectedIndex());
		}
	}
	public final int getWordWrap() {
		return wordWrapChoice.getSelectedIndex();
	}
	public final int getInterval() {
		return intervalGauge.getValue()-28;
	}
	public final String getFontName() {
		return fontName;
	}
	public final int getBackground() {
		// Fixed RGB light grey background, with black text below.
		return 0xf0f0f0;
	}
	public final int getForeground() {
		return 0x000000;
	}
	public final void setActive(boolean activate) {
		if (fontChoice!=null) {
			if (activate==false) {
				while (fontChoice.size() > 0) {
					fontChoice.delete(0);
				}
			} else {
				String[] sizeNames = TextFont.getSizeNames();
				// The entry whose name equals fontName is selected, so the list shows the current
				// size.
				for (int i = 0; i < sizeNames.length; ++i) {
					fontChoice.append(sizeNames[i], null);
					if (fontName.equals(sizeNames[i]))
						fontChoice.setSelectedIndex(i, true);
				}
			}
		}
	}
	public final void loadSettings() {
		ParamMap settings = DataStore.loadProperties(settingsPath);
		if (settings != null) {
			// Missing keys fall back to the current control values. The explicit itemStateChanged
			// call refreshes the interval label, because a programmatic setValue does not notify
			// the listener.
			wordWrapChoice.setSelectedIndex(settings.getInt("WORDWRAP",wordWrapChoice.getSelectedIndex()),true);
			intervalGauge.setValue(settings.getInt("INTERVAL",intervalGauge.getValue()));
			itemStateChanged(intervalGauge);
			if (fontChoice!=null) {
				fontName = settings.getString("FONT",fontName);
			}
		}
	}
	public final void saveSettings() {
		ParamMap settings = new ParamMap();
		settings.setInt("WORDWRAP",wordWrapChoice.getSelectedIndex());
		// INTERVAL is stored as the raw gauge value, not the offset interval.
		settings.setInt("INTERVAL",intervalGauge.getValue());
		settings.setString("FONT",fontName);
		DataStore.saveObject(settingsPath, settings);
	}
}
