/*
 * Holds one decoded string with its entry id and data offset; the no-argument form gives id -1,
 * empty text and position 0.
 */
package vallarex.seb.decode;

public final class StringEntry
{

    public int id;
    public String text;
    public int position;

    /**
     * parentId and type are accepted but not stored.
     */
    public StringEntry(int id, int parentId, String text,
      int position, int type)
    {
        this.id = id;
        this.text = text;
        this.position = position;
    }

    public StringEntry()
    {
        this(-1, 0, "", 0, 0);
    }
}
