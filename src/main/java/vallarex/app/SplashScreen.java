/*
 * A form used in two ways: as an animated loading screen and as a yes/no question. The no-argument
 * constructor reads the startimg and startkadrs application properties and splits that image strip
 * into frames. startAnimation then shows the form and starts a thread that steps one frame every
 * 777 ms while the form is visible. The question constructor adds yes and no commands whose
 * handler records the answer and pops the form. The static showAlert and askYesNo block through
 * CMidlet.showScreenAndWait until the alert or question is dismissed.
 */
package vallarex.app;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class SplashScreen extends Form implements Runnable, CommandListener
{
    /**
     * The run loop ends once stopAnimation sets this to null; it is volatile so the worker thread
     * sees that change.
     */
    protected volatile Thread thread = null;
    protected ImageItem imageItem = null;
    protected volatile StringItem textItem = null;
    protected volatile Image[] frames = null;

    public SplashScreen()
    {
        super("");

        imageItem = new ImageItem("", null, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null);
        append(imageItem);

        textItem = new StringItem("", "");
        append(textItem);

        {
            String imagename = CMidlet.instance.getAppProperty("startimg");
            if (imagename != null)
            {
                String kadrs = CMidlet.instance.getAppProperty("startkadrs");
                int count = 1;
                // Without startkadrs the whole image counts as one frame.
                if (kadrs != null) { count = Integer.parseInt(kadrs); }
                loadFrames(imagename, count);
                // If the image cannot be loaded, frames holds a single null entry.
                imageItem.setImage(frames[0]);
            }
        }
    }

    /**
     * Stays false unless the yes command is chosen.
     */
    protected boolean answer = false;

    protected Command yesCommand = null;
    protected Command noCommand = null;

    public SplashScreen(String question)
    {
        super("?");

        yesCommand = new Command(CMidlet.localize("YES"), Command.OK, 0);
        noCommand = new Command(CMidlet.localize("NO"), Command.CANCEL, 0);

        append(new StringItem("", question));

        addCommand(yesCommand);
        addCommand(noCommand);

        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Any command other than yes, the no command included, gives false.
        if (command == yesCommand) { answer = true; }
        else { answer = false; }
        CMidlet.popScreen();
    }

    public final void setMessage(String message)
    {
        textItem.setText(message);
    }


    public final void loadFrames(String source, int count)
    {
        Image src = null;
        try {  src = Image.createImage(source);  }
        catch (Exception e) {  src = null;  }
        splitFrames(src, count);
    }

    public final void splitFrames(Image source, int count)
    {
        Image[] images = null;

        // A missing strip gives one empty frame.
        if (count == 1 || source == null)
        {
            images = new Image[1];
            images[0] = source;
        }
        else
        {
            images = new Image[count];
            // Each frame is count-th of the strip's width, for example a 300-pixel strip with
            // count 3 gives three 100-pixel frames; leftover pixels at the right edge are dropped.
            int width = source.getWidth() / count;
            // порезать картинку на составляющие
            for (int j = 0; j < images.length; j++)
            {
                Image img = Image.createImage(width, source.getHeight());
                // Drawing the strip shifted left by j frame widths puts frame j at the origin of
                // the new image.
                img.getGraphics().drawImage(source, -j * width, 0, Graphics.TOP | Graphics.LEFT);
                // Image.createImage(img) turns the drawn frame into an immutable copy.
                images[j] = Image.createImage(img);
            }
        }
        setFrames(images);
    }

    public final void setFrames(Image[] frames_)
    {
        frames = frames_;
    }

    public final void startAnimation()
    {
        // Starts from the first frame so the form never appears showing a stale image.
        if (frames != null) { imageItem.setImage(frames[0]); }
        CMidlet.showScreen(this);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Removes the form whether or not it is on top and drops the image references. The worker
     * stops at its next check of thread, and run's catch absorbs a step that meets the cleared
     * fields.
     */
    public final void stopAnimation()
    {
        CMidlet.removeScreen(this);
        thread = null;
        imageItem = null;
        textItem = null;
        frames = null;
    }

    public final void run()
    {
        // Runs at the lowest priority, which leaves the processor to the startup thread that is
        // loading.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        int i = 0;
        while (thread != null)
        {
            Thread.currentThread().yield();
            try {
                Thread.currentThread().sleep(777);
                if (isShown())
                {
                    i++;
                    // Wraps back to frame 0; with 3 frames the index runs 1, 2, 0, 1, and with one
                    // frame it stays at 0.
                    i %= frames.length;
                    imageItem.setImage(frames[i]);
                }
            }
            catch (Exception e) { }
        }
    }


    public static final void showAlert(String caption, String text, Image icon, AlertType type)
    {
        Alert alert = new Alert(caption, text, icon, type);
        // FOREVER keeps the alert up until the user dismisses it, so the wait below ends only
        // then.
        alert.setTimeout(Alert.FOREVER);
        CMidlet.showScreenAndWait(alert);
    }

    /**
     * Blocks the caller until a command pops the question, then returns true only for yes. Must
     * run after startApp, since the command labels come from CMidlet.localize.
     */
    public static final boolean askYesNo(String question)
    {
        SplashScreen screen;
        screen = new SplashScreen(question);
        CMidlet.showScreenAndWait(screen);
        return screen.answer;
    }
}
