/*
 * Carries one command, its source screen and the listener CMidlet looked up for it, runs
 * CMidlet.dispatchCommand for them on a new thread, then clears the references.
 */
package vallarex.app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandTask implements Runnable
{
    public CommandListener listener = null;
    public Command command = null;
    public Displayable source = null;

    public final void launch()
    {
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        CMidlet.dispatchCommand(this);

        listener = null;
        command = null;
        source = null;
    }
}
