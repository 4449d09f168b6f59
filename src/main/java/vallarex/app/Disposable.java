/*
 * Called by CMidlet.popScreen on a screen as it leaves the stack top.
 */
package vallarex.app;

public interface Disposable
{
    public void dispose();
}
