/*
 * Runs the book reader as a MIDlet. On first start it fills a chapter list with titles read from
 * the numbered resources "/1", "/2" and so on. It then routes commands between that list, the
 * reader canvas, a search box and the help, about, settings and info forms. One state field
 * records which secondary screen is open, so commandAction can tell whether a back or find command
 * came from the search box, the info form or the settings form. Settings are shown from and
 * written back to the static fields of Settings, and every label comes from Text.
 */
package T;

import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener{
public final boolean isColor=true;
public final boolean isLight=false;
public final boolean bPr=true;
public final boolean bImg=false;

private BookCanvas reader=new BookCanvas(this);
public String lastText="";
private int searchFlags=0;
private Display display;

private final static int STATE_NONE=0;
private final static int STATE_FIND=1;
private final static int STATE_INFO=2;
private final static int STATE_SETTINGS=3;
/**
 * searchDialog, InfoDialog and the settings branch set this, and it returns to STATE_NONE after
 * every command from a screen other than the chapter list.
 */
private int state=STATE_NONE;
private javax.microedition.lcdui.Form menuExtend=null;
public final List ChapterList;
/**
 * Every label is a Text lookup, so the order of entries in menuTexts fixes these indices.
 */
private final Command
 openCommand=new Command(Text(1), Command.OK, 1),
 settingsCommand=new Command(Text(2), Command.SCREEN, 2), helpCommand=new Command(Text(3), Command.SCREEN, 3),
 aboutCommand=new Command(Text(4), Command.SCREEN, 4),
 exitCommand=new Command(Text(5), Command.BACK, 1),
 findCommand=new Command(Text(6), Command.OK, 2),
 backCommand=new Command(Text(7), Command.BACK, 2),
 nextCommand=new Command(Text(16), Command.OK, 1);
public ML(){
	ChapterList=new List(Text(0), Choice.IMPLICIT);
	display=Display.getDisplay(this);
}

public void startApp(){
	Displayable r=display.getCurrent();
	// A null current screen means the first start. On a resume after pauseApp the screen already
	// showing is kept, so the list is not filled twice.
	if (r==null) {
		boolean hasChapters=false;
		int i=1;
		// Titles are read from "/1" up to "/255", and the first ReadTitle that throws ends the
		// loop, so a gap in the numbering hides every later chapter.
		while (i<256) try {
			ChapterList.append(reader.ReadTitle("/".concat(Integer.toString(i))), null);
			if (!hasChapters) {
				hasChapters=true;
				ChapterList.addCommand(openCommand);
			}
			++i;
		} catch (Exception e) {break;}
		
		if (Settings.showMenu!=0) {
			reader.addCommand(nextCommand);
			reader.addCommand(backCommand);
			reader.setCommandListener(reader);
		}
		ChapterList.addCommand(exitCommand);
		ChapterList.addCommand(settingsCommand);
		ChapterList.addCommand(findCommand);
		ChapterList.addCommand(helpCommand);
		ChapterList.addCommand(aboutCommand);
		ChapterList.setCommandListener(this);
		// This is skipped for an empty list, because List.setSelectedIndex throws on an index that
		// does not exist.
		if (hasChapters) ChapterList.setSelectedIndex(reader.chapter, true);
		r=ChapterList;
		// The extra form and the splash canvas are loaded by name. If loading or creating one
		// fails, the exception is swallowed and the chapter list stays the first screen.
		try {
			menuExtend=(javax.microedition.lcdui.Form)Class.forName("T.MenuExtend").newInstance();
			menuExtend.equals(this);
			menuExtend.equals(ChapterList);
		} catch (Exception e) {}
		try {
			Canvas c=(Canvas)Class.forName("T.Splash").newInstance();
			c.equals(this);
			c.equals(ChapterList);
			r=c;
		} catch (Exception e) {}
	}
	display.setCurrent(r);
}

public void pauseApp(){
	// stop scrolling
	reader.autoScroll=0;
}

public void destroyApp(boolean unconditional){
	reader.stop();
}

void exitRequested(){
	destroyApp(false);
	notifyDestroyed();
}

public void commandAction(Command c, Displayable r){
	if (r==ChapterList) {
		if (c==openCommand||c==List.SELECT_COMMAND) {
			// List indices start at 0 but resource names start at 1, so entry 0 opens "/1".
			reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
		} else if (c==exitCommand) {
			exitRequested();
		} else
		if (c==helpCommand||c==aboutCommand) {
			javax.microedition.lcdui.Form f=new javax.microedition.lcdui.Form(c.getLabel());
			if (c==aboutCommand) f.append(Text(40).concat(Text(41).trim()).concat(Text(42)));
			else f.append(Text(43));
			display.setCurrent(f);
			f.addCommand(backCommand);
			f.setCommandListener(this);
		} else if (c==settingsCommand) {
			javax.microedition.lcdui.Form f=new javax.microedition.lcdui.Form(c.getLabel());
			String[] items={Text(19), Text(20), Text(21), Text(22)};
			ChoiceGroup group;
			f.append(group=new ChoiceGroup(Text(18), Choice.EXCLUSIVE, items, null));
			// Font size sits in bits 0-1 of displayFlags, which gives the four values matching the
			// four items.
			group.setSelectedIndex(Settings.displayFlags&3, true);
			items=new String[]{"0°", "+90°", "-90°"};
			f.append(group=new ChoiceGroup(null, Choice.EXCLUSIVE, items, null));
			// Rotation sits in bits 3-4, so a displayFlags of 8 selects index 1, "+90°".
			group.setSelectedIndex(Settings.displayFlags>>3&3, true);
			items=new String[]{Text(23), Text(39), Text(24)};
			f.append(group=new ChoiceGroup(null, Choice.MULTIPLE, items, null));
			group.setSelectedIndex(0, ((Settings.displayFlags&4)!=0));
			group.setSelectedIndex(2, ((Settings.lightFlags&2)!=0));
			group.setSelectedIndex(1, ((Settings.displayFlags&128)!=0));
			items=new String[]{Text(26), Text(27), Text(28)};
			f.append(group=new ChoiceGroup(Text(25), Choice.MULTIPLE, items, null));
			group.setSelectedIndex(0, ((Settings.lightFlags&1)!=0));
			group.setSelectedIndex(1, (Settings.vibrate!=0));
			group.setSelectedIndex(2, ((Settings.scrollFlags&4)!=0));
			items=new String[]{Text(30), Text(31)};
			f.append(group=new ChoiceGroup(Text(29), Choice.EXCLUSIVE, items, null));
			group.setSelectedIndex(Settings.hyphenMode, true);
			// Colours are shown as uppercase hex of up to six digits and are parsed back with
			// radix 16 when back is pressed.
			f.append(new TextField(Text(32), Integer.toHexString(Settings.colorText).toUpperCase(), 6, TextField.EMAILADDR));
			f.append(new TextField(null, Integer.toHexString(Settings.colorBackground).toUpperCase(), 6, TextField.EMAILADDR));
			display.setCurrent(f);
			f.addCommand(backCommand);
			f.setCommandListener(this);
			state=STATE_SETTINGS;
		} else if (c==findCommand) {
			searchDialog();
			// searching from the chapter list looks up chapter titles
			state=STATE_NONE;
		} else
			if (menuExtend!=null) display.setCurrent(menuExtend);
	} else {
		
		if (state==STATE_FIND) {
			if (c==findCommand) {
				TextBox tb=(TextBox)r;
				lastText=tb.getString();
				searchFlags=tb.getConstraints();
				// The constraints are kept in searchFlags so that the next searchDialog reopens in
				// the same input mode.
				tb.setString(Text(10));
				display.setCurrent(reader);
				// The search runs once the reader is shown, so a "not found" alert is not replaced by it.
				if (0<lastText.length()) display.callSerially(new Runnable(){public void run(){reader.findText(lastText);}});
			} else display.setCurrent(reader);
		} else if (c==backCommand) {
			if (state==STATE_INFO) {
				display.setCurrent(reader);
			} else {
				if (state==STATE_SETTINGS) {
					javax.microedition.lcdui.Form t=(javax.microedition.lcdui.Form)r;
					// These indices must match the order in which the settings branch appended
					// items: 0 size, 1 rotation, 2 options, 3 backlight, vibration and smooth
					// scrolling, 4 hyphenation, 5 and 6 colours.
					ChoiceGroup sizeGroup=(ChoiceGroup)t.get(0), optionGroup=(ChoiceGroup)t.get(2);
					ChoiceGroup scrollGroup=(ChoiceGroup)t.get(3), hyphenGroup=(ChoiceGroup)t.get(4);
					Settings.displayFlags=(byte)((sizeGroup.getSelectedIndex()&3)+(optionGroup.isSelected(0)? 4: 0));
					// The compound assignment narrows the result to byte, so 128 lands in bit 7 as
					// the sign bit.
					Settings.displayFlags|=((ChoiceGroup)t.get(1)).getSelectedIndex()<<3|(optionGroup.isSelected(1)? 128: 0);
					Settings.lightFlags=(byte)((scrollGroup.isSelected(0)? 1: 0)+(optionGroup.isSelected(2)? 2: 0));
					Settings.vibrate=(byte)(scrollGroup.isSelected(1)? 1: 0);
					if (scrollGroup.isSelected(2)) Settings.scrollFlags|=4; else Settings.scrollFlags&=~4;
					Settings.hyphenMode=(byte)hyphenGroup.getSelectedIndex();
					// Text colour is stored before the background is parsed. If only the
					// background fails, the new text colour is kept and the old background stays.
					try {
						Settings.colorText=Integer.parseInt(((TextField)t.get(5)).getString(), 16);
						Settings.colorBackground=Integer.parseInt(((TextField)t.get(6)).getString(), 16);
					} catch (NumberFormatException e) {}
				}
				display.setCurrent(ChapterList);
			}
		} else if (c==findCommand) {
			lastText=((TextBox)r).getString();
			String upperText="";
			int lastTextLen=lastText.length(), i, k;
			for (i=0; i<lastTextLen; ++i)
				upperText=upperText.concat(String.valueOf(reader.CharUpperCase(lastText.charAt(i))));
			// An empty query counts as found at once, so both loops are skipped and the list is
			// shown unchanged.
			boolean found=lastTextLen==0;
			for (i=0; i<ChapterList.size()&&!found; ++i)
			{
				String title=ChapterList.getString(i);
				int titleLength=title.length();
				// Each start k where the query still fits is tested by comparing upper-cased
				// characters. For example, "ab" in "Cab" fails at k=0 and matches at k=1. The
				// outer loop stops at the first matching title, which then becomes selected.
				for (k=0; k<=titleLength-lastTextLen&&!found; ++k) {
					found=reader.CharUpperCase(title.charAt(k))==upperText.charAt(0);
					for (int upperstep=1; upperstep<lastTextLen&&found; ++upperstep)
						found=reader.CharUpperCase(title.charAt(k+upperstep))==upperText.charAt(upperstep);
				}
				if (found) ChapterList.setSelectedIndex(i, true);
			}
			if (found) display.setCurrent(ChapterList);
			else {
				// The alert returns to the chapter list when dismissed.
				display.setCurrent(new Alert(null, Text(11), null, AlertType.INFO), ChapterList);
			}
		}
		state=STATE_NONE;
	}
}

public void searchDialog() {
	// The box is prefilled with the last query, holds up to 100 characters and uses the saved
	// constraints.
	TextBox tb=new TextBox(findCommand.getLabel(), lastText, 100, searchFlags);
	display.setCurrent(tb);
	tb.addCommand(findCommand);
	tb.addCommand(backCommand);
	tb.setCommandListener(this);
	state=STATE_FIND;
}

public void Next() {
	// The next list index is also the current resource number, since resource numbers are the
	// index plus 1. Past the last chapter the application exits.
	int i=ChapterList.getSelectedIndex()+1;
	if (i<ChapterList.size()) {
		reader.stop();
		ChapterList.setSelectedIndex(i, true);
		reader.ShowBook(Integer.toString(i+1));
	} else exitRequested();
}

public void InfoDialog(int p, int c, int a, int time, int ps) {
	javax.microedition.lcdui.Form f=null;
	f=new javax.microedition.lcdui.Form(Text(12));
	// The raw zone offset is added unless bit 5 of scrollFlags is set. Dividing by 60000 and
	// taking the remainder by 1440 gives minutes since midnight, so 125 prints as 2:05 because
	// minutes are written as tens and units digits.
	long ms=System.currentTimeMillis()+((Settings.scrollFlags&  32)==0? TimeZone.getDefault().getRawOffset(): 0);
	ms/=60 * 1000;
	ms%=24 * 60;
	// This gives the remaining seconds. With time 2000, c-p 500 and ps 100 it gives 10, printed
	// below as 0:0:10 since those fields are not padded.
	int t2=time*(c-p)/ps/1000;
	// The percentage is p*100/(c-1), and it is skipped when c<=1 so there is no division by zero.
	// With p 50 and c 101 it shows 50.
	f.append(Text(13).concat(Long.toString(ms/60)).concat(":").concat(Long.toString(ms%60/10)).concat(Long.toString(ms%60%10)).concat(Text(14)).concat(Integer.toString(p)).concat(" (").concat(Integer.toString(c>1? p*100/(c-1): 0)).concat(Text(15)).concat(Integer.toString(c)).concat(" (").concat(Integer.toString(a)).concat(Text(37)).concat(Integer.toString(t2/3600)).concat(":").concat(Integer.toString(t2%3600/60)).concat(":").concat(Integer.toString(t2%60)).concat("\n").concat(Text(25)).concat(":\n  ").concat(Integer.toString(time)).concat(" ms"));
	display.setCurrent(f);
	f.addCommand(backCommand);
	f.setCommandListener(this);
	state=STATE_INFO;
}

// returns the n-th '|'-separated entry of the text table
public static String Text(int n) {
	// Each of the n+1 passes starts after the previous '|' and finds the next one. For menuTexts
	// "a|b|", Text(1) ends with i=2 and k=3 and returns "b", while Text(2) finds no third '|' and
	// returns "".
	int i=0, k=-1;
	while (0<=n--) if ((k=Settings.menuTexts.indexOf('|', i=k+1))<0) break;
	return k<0? "": Settings.menuTexts.substring(i, k);
}
}
