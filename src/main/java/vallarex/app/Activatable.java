/*
 * Lets CMidlet's screen stack tell a screen when it gains or loses the top.
 */
package vallarex.app;

public interface Activatable
{
    public void setActive(boolean state);
}
