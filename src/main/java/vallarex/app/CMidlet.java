/*
 * Runs the MIDlet's startup and keeps a stack of screens that are shown through one shared static
 * Display. startApp shows a splash, loads the logo and the stored properties, settles the language
 * (asking through a list when several are stored), loads that language's strings and builds the
 * wait form, then calls load and exits if it returns false. showScreen, popScreen and their
 * helpers keep the stack top as the current screen and switch Activatable screens on and off.
 * Commands from screens registered with registerListener arrive at commandAction, which hands them
 * to a CommandTask so that dispatchCommand runs the real listener on its own thread while waitForm
 * is shown.
 */
package vallarex.app;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import vallarex.io.DataStore;
import vallarex.utils.ParamMap;
import vallarex.utils.TextUtil;

public class CMidlet extends MIDlet implements CommandListener
{
    /**
     * Set by the first startApp and cleared by exitApp; while it is non-null a later startApp
     * call, such as a resume after pauseApp, does nothing.
     */
    public static CMidlet instance=null;


    public static Display display = null;

    public static Image logo=null;


    /**
     * Holds the pushed screens, with the top being the one meant to be current; alerts are never
     * stored here.
     */
    private static Stack screenStack = null;

    public static ParamMap properties = null;

    List languageList = null;

    /**
     * Key-to-text map used by localize, filled from the chosen /locale store.
     */
    private static ParamMap localeStrings = null;


    /**
     * Maps a displayable's hashCode, boxed as an Integer, to the listener that commandAction
     * forwards its commands to.
     */
    private static Hashtable commandListeners = null;



    protected final void startApp()
    {
        if (instance == null)
        {
            instance = this;

            display = Display.getDisplay(instance);
            // The stack must exist before the splash is shown, because showScreen pushes onto it.
            screenStack = new Stack();

            SplashScreen splash;
            splash = new SplashScreen();
            splash.setMessage("Loading...");
            splash.startAnimation();

            logo=null;
            // A missing logoname attribute or an unreadable image leaves logo null, and waitForm
            // then gets an image item with no image.
            try {  logo = Image.createImage(instance.getAppProperty("logoname"));  }
            catch (Exception e) { logo = null; }

            properties = new ParamMap();
            // A store that exists nowhere loads as an empty byte array.
            properties.loadProperties(DataStore.loadBytes("/properties"));

            commandListeners = new Hashtable();

            localeStrings = new ParamMap();
            {
                String locale = System.getProperty("microedition.locale");
                // The device locale becomes LANG only when no LANG was stored and a /locale store
                // of that exact name exists.
                if (!properties.containsKey("LANG") && DataStore.exists("/locale/" + locale))
                {
                    properties.setString("LANG",locale);
                }
            }
            languageList = new List("Language", Choice.IMPLICIT);
            // Names come from both the record stores and the /dir resource listing under /locale.
            String[] list = DataStore.listStores("/locale");
            for (int i=0; i<list.length; i++) { languageList.append(list[i], null); }
            // With several languages the user picks one, and showScreenAndWait blocks until
            // commandAction pops the list. With exactly one, commandAction is called directly with
            // a null command, so that entry loads without the list ever showing. With none, no
            // strings load and localize returns forms such as <YES>.
            if (languageList.size() > 1)
            {
                selectCommand = new Command("Select", Command.OK, 0);
                languageList.addCommand(selectCommand);
                languageList.setCommandListener(this);
                showScreenAndWait(languageList);
            }
            else if (languageList.size() == 1)
            {
                commandAction(null, languageList);
            }
            // commandAction compares against this field to tell the language list apart from other
            // screens.
            languageList = null;

            // waitForm is shown while a command is dispatching, and alerts raised during that time
            // return to it.
            waitForm = new Form("wait...");
            waitForm.append(new ImageItem("", logo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null));

            // Called only now, because localize needs the locale strings that were loaded above.
            splash.setMessage(localize("LOADING"));

            DataStore.refreshFreeSpace();

            // A false result ends the app once the splash has been removed.
            boolean ok = load();

            splash.stopAnimation();

            if (!ok) { exitApp(); }
        }
    }




    protected final void destroyApp(boolean conditional)
    {
    }

    protected final void pauseApp()
    {
    }

    /**
     * Startup hook that runs after the locale and waitForm exist, while the splash is still up;
     * returning false makes startApp call exitApp.
     */
    protected boolean load()
    {
        return true;
    }

    /**
     * Saves the properties, pops every screen so each one gets setActive(false) and dispose, tells
     * the platform the MIDlet is destroyed, and drops the static references.
     */
    public static final void exitApp()
    {
        // Must run first, because properties is set to null further down.
        DataStore.saveObject("/properties", properties);

        while (!popScreen());

        instance.notifyDestroyed();
        instance=null;

        display=null;
        screenStack=null;
        properties=null;
        localeStrings=null;
    }



    /**
     * Alerts are never pushed, so popScreen does not have to remove them, and the top stays active
     * under them. While a command is dispatching, an alert returns to waitForm instead of the
     * previous top.
     */
    public static final void showScreen(Displayable display_)
    {
        Displayable oldscreen = null;

        if (!screenStack.empty())
        {
            // Only a non-alert replaces the top, so only then is the old top switched off.
            if ((oldscreen = (Displayable) screenStack.peek()) instanceof Activatable && !(display_ instanceof Alert)) { ((Activatable) oldscreen).setActive(false); }
        }

        if (!(display_ instanceof Alert)) { screenStack.push(display_); }

        if (display_ instanceof Activatable) { ((Activatable) display_).setActive(true); }

        if (display_ instanceof Alert)
        {
            if (dispatching) { display.setCurrent((Alert) display_, waitForm); }
            else { display.setCurrent((Alert) display_, oldscreen); }
        }
        else { display.setCurrent(display_); }

        // Polls every 10 ms, so callers can count on the screen being current when this returns.
        while (!display_.isShown())
        {
            Thread.currentThread().yield();
            sleep(10);
        }

        System.gc();
    }

    /**
     * Returns only once the screen stops being shown, for example after an alert is dismissed or a
     * form is popped; this is the blocking form used for dialogs and the language list.
     */
    public static final void showScreenAndWait(Displayable display_)
    {
        showScreen(display_);

        while (display_.isShown())
        {
            Thread.currentThread().yield();
            sleep(10);
        }
    }

    /**
     * Switches off and disposes the top, removes it, then switches on the new top. The new top
     * becomes current unless a command is dispatching; in that case waitForm stays, and
     * dispatchCommand restores the top when it finishes. Returns true once the stack is empty.
     */
    public static final boolean popScreen()
    {
        Displayable oldscreen;

        oldscreen = (Displayable) screenStack.peek();
        if (oldscreen instanceof Activatable) { ((Activatable) oldscreen).setActive(false); }

        if (oldscreen instanceof Disposable) { ((Disposable) oldscreen).dispose(); }
        screenStack.pop();

        if (!screenStack.empty())
        {
            Displayable newscreen = (Displayable) screenStack.peek();

            if (newscreen instanceof Activatable) { ((Activatable) newscreen).setActive(true); }

            if (dispatching) { display.setCurrent(waitForm); }
            else { display.setCurrent(newscreen); }
        }

        System.gc();
        return screenStack.empty();
    }

    /**
     * Pops until the given object is on top; if the object is not in the stack, every screen is
     * popped. Always returns true.
     */
    public static final boolean popUntil(Object display_)
    {
        while (!screenStack.empty() && screenStack.peek() != display_) { popScreen(); }
        return true;
    }

    /**
     * A screen below the top is removed without any setActive or dispose call; only the top goes
     * through popScreen.
     */
    public static final boolean removeScreen(Displayable display_)
    {
        if (display_ == screenStack.peek()) { popScreen(); }
        else { screenStack.removeElement(display_); }
        return true;
    }

    /**
     * Interruptions are swallowed, so the wait may end early.
     */
    public static final void sleep(long millis)
    {
        try
        {
            Thread.currentThread().sleep(millis);
        }
        catch (Exception e)
        { }

    }


    /**
     * Added to the language list only when that list has more than one entry.
     */
    public Command selectCommand = null;


    /**
     * A null command is allowed for the language list: it was then never shown, so nothing is
     * popped.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (displayable == languageList)
        {
            String lang = languageList.getString(languageList.getSelectedIndex());
            properties.setString("LANG", lang);

            byte[] bytes = DataStore.loadBytes("/locale/" + lang);

            // A store of 4 bytes or fewer loads no strings, so localize then falls back to <KEY>
            // forms.
            if (bytes.length > 4) { localeStrings.parseProperties(TextUtil.bytesToString(bytes, 2, bytes.length - 4)); }

            if (command != null) { popScreen(); }
        }
        else
        {
            // Commands from other screens run on a new thread through CommandTask, so the event
            // thread returns at once and the listener is free to block, for example in
            // showScreenAndWait.
            CommandTask task;
            task = new CommandTask();
            // Looked up by the displayable's hashCode, matching the key that registerListener
            // stored.
            task.listener = (CommandListener) commandListeners.get(new Integer(displayable.hashCode()));
            task.command = command;
            task.source = displayable;
            task.launch();
        }
    }


    public static final String localize(String name)
    {
        // For the name TITLE the fallback passed in is <TITLE>.
        return localeStrings.getString(name, '<' + name + '>');
    }

    public static final String getLabel(String name)
    {
        return localize(name) + ':';
    }


    /**
     * Sends the item's commands through this MIDlet so they run via CommandTask. Must be called
     * after startApp, since instance and commandListeners are set there.
     */
    public static final void registerListener(Displayable item, CommandListener listener)
    {
        item.setCommandListener(instance);
        commandListeners.put(new Integer(item.hashCode()), listener);
    }


    /**
     * True while dispatchCommand runs a listener. It is volatile because showScreen and popScreen
     * read it on other threads.
     */
    private static volatile boolean dispatching = false;

    private static Form waitForm = null;

    /**
     * Shows waitForm and spins until it is visible, runs the listener on the calling thread, then
     * makes the stack top current again unless the listener exited the app, which leaves instance
     * null.
     */
    public static final void dispatchCommand(CommandTask task)
    {
        dispatching = true;
        display.setCurrent(waitForm);
        while (!waitForm.isShown()) { Thread.currentThread().yield(); }
        task.listener.commandAction(task.command, task.source);
        if (instance != null)
        {
            // Screens pushed or popped during the listener were kept off the display; this step
            // shows the final top.
            Displayable top = (Displayable) screenStack.peek();
            if (display.getCurrent() != top) { display.setCurrent(top); }
        }
        dispatching = false;
    }
}
