/*
 * Reads and writes named byte streams kept in one of three places, chosen for each name by
 * probeType. Mode 1 uses record stores named name?0, name?1 and so on; mode 2 uses a single
 * bundled resource; mode 3 uses the bundled resources name/0, name/1 and so on. Only mode 1 can be
 * written: each of its parts is a record store of up to 30 records of 2048 bytes, so a byte offset
 * maps to a part, a record and a position in that record. An instance opens one name, works out
 * its total size, then serves reads and append-only writes until close, and static helpers such as
 * loadBytes, saveBytes and listStores wrap this for whole stores. A static freeSpace estimate is
 * rebuilt by refreshFreeSpace from the MIDlet-Data-Size attribute and adjusted by writes and
 * deletes.
 */
package vallarex.io;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import vallarex.app.CMidlet;
import vallarex.utils.ParamMap;
import vallarex.utils.TextUtil;

public final class DataStore
{
    protected String name = null;
    /**
     * 0 only before open; open turns a name that exists nowhere into 1 so that writing can create
     * it.
     */
    protected int mode = 0;
    /**
     * Total byte length of the open store; write appends at this position and advances it.
     */
    protected int size = 0;

    /**
     * Holds one record and is reused for reads and writes of part of a record in mode 1.
     */
    protected byte[] buffer = null;
    protected RecordStore recordStore = null;
    /**
     * Maps a part number to its open RecordStore, so each part is opened once per open and
     * everything is closed together by close.
     */
    protected Hashtable openStores = null;

    public DataStore()
    {
    }

    public DataStore(String name)
    {
        open(name);
    }


    public final boolean open(String name_)
    {
        // A name found nowhere opens as an empty mode 1 store, which a later write can create.
        mode = probeType(name_);
        if (mode == 0) { mode = 1; }

        boolean ok = false;
        name = name_;
        size = 0;

        switch (mode)
        {
            case 1:
            {
                // Makes sure freeSpace has been computed once before any write adjusts it.
                if (!initialized) { refreshFreeSpace(); }

                openStores = new Hashtable();
                size = 0;
                // Adds up the parts in order until one cannot be opened. Every record but the last
                // counts as a full CHUNKSIZE, and only the last record's real size is read; for
                // example, a part with 3 records whose last holds 500 bytes adds 2048*2+500 =
                // 4596.
                for (int i = 0; i < 3333; i++)
                {
                    try
                    {
                        selectRecordStore(i, false);
                        try
                        {
                            int numrecs;
                            if ((numrecs = recordStore.getNumRecords()) > 0)
                            {
                                size += CHUNKSIZE * (numrecs - 1);
                                size += recordStore.getRecordSize(numrecs);
                            }
                        }
                        catch (Exception e) { }
                    }
                    catch (Exception e)
                    {
                        // Stops the scan at the first part that is missing.
                        i = 3333;
                    }
                }
                buffer = new byte[CHUNKSIZE];
                ok = true;
                break;
            }

            case 2:
            {
                Object obj = new Object();
                try
                {
                    DataInputStream dis;
                    dis = new DataInputStream(obj.getClass().getResourceAsStream(name_));
                    // Skipping as far as the stream allows gives the resource's length in bytes.
                    size = dis.skipBytes(204800000);
                    dis.close();
                }
                catch (Exception e)
                { }
                ok = true;
                break;
            }

            case 3:
            {
                size = 0;
                // Each part resource adds the count its skip returns; the first part that throws
                // ends the loop.
                for (int i = 0; i < 100000; i++)
                {
                    DataInputStream dis;
                    dis = openPart(name, i);
                    try
                    {
                        size += dis.skip(204800000L);
                        dis.close();
                    }
                    catch (Exception e)
                    {
                        i = 100000;
                    }
                }
                ok = true;
                break;
            }
        }
        return ok;
    }

    /**
     * Closes every part that selectRecordStore opened; modes 2 and 3 keep no streams open between
     * calls.
     */
    public final void close()
    {
        switch (mode)
        {
            case 1:
                try
                {
                    Enumeration enumeration = openStores.elements();
                    while (enumeration.hasMoreElements())
                    {
                        RecordStore recordStore;
                        recordStore = (RecordStore) enumeration.nextElement();
                        recordStore.closeRecordStore();
                    }
                    openStores.clear();
                    openStores = null;
                }
                catch (Exception e) { }
                buffer = null;
                break;
        }
        name = null;
        size = 0;
    }

    public final int getSize()
    {
        return size;
    }

    public final String getPath()
    {
        return name;
    }


    // data is kept in record stores "name?N", each holding PARTSIZE bytes in records of CHUNKSIZE bytes
    private static final int CHUNKSIZE = 2048;

    /**
     * Thirty records per part.
     */
    private static final int PARTSIZE = 61440;



    /**
     * Copies up to len bytes, starting at byte offset of the store, into buff at pos. The count is
     * clipped to both the room left in buff and the bytes left in the store. Returns the number
     * copied, which is 0 for an offset at or past the end.
     */
    public final int read(byte[] buff, int pos, int offset, int len)
    {
        int readed = 0;

        len = Math.min(buff.length - pos, len);

        if (len > 0)
        {
            len = Math.min(getSize() - offset, len);

            if (len > 0)
            {
                switch (mode)
                {
                    case 1:
                    {
                        int i;
                        int n;

                        // Offset 65000 gives part 1 (65000/61440), record index 1 (3560/2048, with
                        // 3560 = 65000%61440) and first 1512 (65000%2048). first is also the
                        // position inside the record, because PARTSIZE is a whole number of
                        // records. Record ids are index + 1.
                        int part = offset / PARTSIZE;
                        int index = offset % PARTSIZE / CHUNKSIZE;
                        int first = offset % CHUNKSIZE;

                        // A start inside a record reads that whole record into buffer and copies
                        // only its tail.
                        if (first > 0)
                        {
                            try
                            {
                                selectRecordStore(part, false);
                                recordStore.getRecord(index + 1, buffer, 0);
                                n = Math.min(CHUNKSIZE - first, len);
                                System.arraycopy(buffer, first, buff, pos, n);
                                pos += n;
                                len -= n;
                                readed += n;
                                index++;
                            }
                            catch (Exception e) { }
                        }
                        // Passing the last record of a part moves on to record 0 of the next part.
                        if (index == (PARTSIZE / CHUNKSIZE))
                        {
                            part++;
                            index = 0;
                        }

                        for (i = part; len > 0; i++)
                        {
                            try
                            {
                                selectRecordStore(i, false);
                                for (int j = index; j < (PARTSIZE / CHUNKSIZE); j++)
                                {
                                    if (len > 0)
                                    {
                                        try
                                        {
                                            recordStore.getRecord(j + 1, buffer, 0);
                                            n = Math.min(CHUNKSIZE, len);
                                            System.arraycopy(buffer, 0, buff, pos, n);
                                            pos += n;
                                            len -= n;
                                            readed += n;
                                        }
                                        catch (Exception e)
                                        {
                                            // Ends the chunk loop for this part. The next part is
                                            // then tried.
                                            j = PARTSIZE / CHUNKSIZE;
                                        }
                                    }
                                }
                                // Every part after the first is read from its first record.
                                index = 0;
                            }
                            catch (Exception e)
                            {
                                // A part that cannot be opened ends the read, keeping what was
                                // copied so far.
                                len = 0;
                            }
                        }
                        break;
                    }

                    case 2:
                    {
                        Object obj = new Object();
                        try
                        {
                            DataInputStream dis;
                            // Each read reopens the resource and skips ahead to offset.
                            dis = new DataInputStream(obj.getClass().getResourceAsStream(name));
                            dis.skipBytes(offset);
                            // len is within the resource, so all of it is read.
                            dis.readFully(buff, pos, len);
                            readed = len;
                            dis.close();
                        }
                        catch (Exception e)
                        { }
                        break;
                    }

                    case 3:
                    {
                        int i;
                        int n;

                        int part = offset / CHUNKSIZE;
                        int first = offset % CHUNKSIZE;

                        for (i = part; len > 0; i++)
                        {
                            DataInputStream dis;
                            dis = openPart(name, i);
                            try
                            {
                                // Only the first part visited is entered at an offset; later parts
                                // are read from their start.
                                if (i == part) { dis.skipBytes(first); }
                                n = dis.read(buff, pos, len);
                                pos += n;
                                len -= n;
                                readed += n;
                                dis.close();
                            }
                            catch (Exception e)
                            { }
                        }
                        break;
                    }
                }
            }
        }
        return readed;
    }

    /**
     * getResourceAsStream returns null for a missing resource, so the stream built here throws on
     * its first read rather than here.
     */
    protected final DataInputStream openPart(String name_, int part)
    {
        DataInputStream dis;
        dis = new DataInputStream(getClass().getResourceAsStream(name_ + "/" + Integer.toString(part)));
        return dis;
    }


    /**
     * Appends at the current end (size), in mode 1 only. Returns the bytes written.
     */
    public final int write(byte[] buff, int pos, int len)
    {
        int written = 0;
        if (mode != 1) { return 0; }
        int n;

        // Uses the same split as read, but starting from size; size 4096 gives part 0, index 2 and
        // first 0, so the next bytes go into a new record 3.
        int part = size / PARTSIZE;
        int index = size % PARTSIZE / CHUNKSIZE;
        int first = size % CHUNKSIZE;

        // A partly filled last record is read, topped up, and written back with setRecord at its
        // new length first + n.
        if (first > 0)
        {
            try
            {
                selectRecordStore(part, true);
                recordStore.getRecord(index + 1, buffer, 0);
                n = Math.min(CHUNKSIZE - first, len);
                System.arraycopy(buff, pos, buffer, first, n);
                recordStore.setRecord(index + 1, buffer, 0, first + n);
                pos += n;
                len -= n;
                written += n;
                size += n;
                index++;
            }
            catch (Exception e)
            { }
        }
        if (index == (PARTSIZE / CHUNKSIZE))
        {
            part++;
            index = 0;
        }

        for (int i = part; len > 0; i++)
        {
            try
            {
                // Parts are created as needed, because create is true.
                selectRecordStore(i, true);
                for (int j = index; j < (PARTSIZE / CHUNKSIZE); j++)
                {
                    if (len > 0)
                    {
                        try
                        {
                            n = Math.min(CHUNKSIZE, len);
                            // Whole records are copied straight from buff by addRecord, which
                            // appends after the part's existing records.
                            recordStore.addRecord(buff, pos, n);
                            pos += n;
                            len -= n;
                            written += n;
                            size += n;
                        }
                        catch (Exception e)
                        {
                            // A failed add ends this part; if the next part cannot be opened or
                            // created either, the write stops short.
                            j = PARTSIZE / CHUNKSIZE;
                        }
                    }
                }
                index = 0;
            }
            catch (Exception e)
            {
                len = 0;
            }
        }
        // Keeps the static free-space estimate in step with the bytes appended.
        freeSpace -= written;
        return written;
    }



    /**
     * Returns the larger of two figures: the platform's available size, measured on a temporary
     * store that is created and then deleted (0 if that fails), and the freeSpace estimate.
     */
    public static final int getFreeSpace()
    {
        RecordStore recordStore;
        int space = 0;
        try
        {
            recordStore = RecordStore.openRecordStore("~?TMP?", true);
            space = recordStore.getSizeAvailable();
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("~?TMP?");
        }
        catch (Exception e)
        {
            space = 0;
        }

        if (!initialized) { refreshFreeSpace(); }

        return Math.max(freeSpace, space);
    }

    /**
     * Collects the distinct first path segments found under prefix, from record store names and
     * from the lines of the /dir resource. For example, stores /locale/en?0 and /locale/en/x?0
     * with prefix /locale both give en. Returns an empty array for an empty prefix or when nothing
     * matches.
     */
    public static final String[] listStores(String prefix)
    {
        String[] result = new String[0];

        if (prefix.length() > 0)
        {

            // The trailing slash keeps /locale from also matching names that begin /localeX.
            if (prefix.charAt(prefix.length() - 1) != '/') { prefix += '/'; }

            Vector stores = new Vector();
            try
            {
                String[] list = RecordStore.listRecordStores();
                for (int i = 0; i < list.length; i++)
                {
                    if (list[i].startsWith(prefix))
                    {
                        String name = list[i].substring(prefix.length());

                        int j;
                        if ((j = name.indexOf('/')) > 0) { name = name.substring(0, j); }

                        if ((j = name.indexOf('?')) > 0) { name = name.substring(0, j); }

                        boolean equals = false;
                        for (j = stores.size() - 1; j >= 0; j--)
                        {
                            if (name.equals(stores.elementAt(j))) { equals = true; }
                        }
                        if (!equals) { stores.addElement(name); }
                    }
                }
            }
            catch (Exception e) { }

            // Lines from /dir are used as they stand after the prefix, without being cut at / or
            // ?.
            String data = new String(readResource("/dir"));

            String[] lines = null;
            lines = TextUtil.split(data, "\r\n");

            for (int i = 0; i < lines.length; i++)
            {
                if (lines[i].startsWith(prefix))
                {
                    lines[i] = lines[i].substring(prefix.length());
                    boolean equals = false;
                    for (int j = stores.size() - 1; j >= 0; j--)
                    {
                        if (lines[i].equals(stores.elementAt(j))) { equals = true; }
                    }
                    if (!equals) { stores.addElement(lines[i]); }
                }
            }
            if (stores.size() > 0)
            {
                result = new String[stores.size()];
                for (int i = 0; i < stores.size(); i++) { result[i] = (String) stores.elementAt(i); }
            }
        }
        return result;
    }

    /**
     * Deletes the parts store?0, store?1 and so on; the first deleteRecordStore that throws ends
     * the loop through the outer catch. It then recurses into every name listStores finds under
     * store, so nested stores are removed too. Always returns true.
     */
    public static final boolean deleteStore(String store)
    {
        try
        {
            RecordStore openStore;
            for (int tryCount = 0; tryCount < 3333; tryCount++)
            {
                String name = store + '?' + Integer.toString(tryCount);
                try
                {
                    openStore = RecordStore.openRecordStore(name, false);
                    // freeSpace is raised by the part's size before the part is deleted.
                    freeSpace += openStore.getSize();
                    openStore.closeRecordStore();
                }
                catch (Exception e)
                { }
                RecordStore.deleteRecordStore(name);
            }
        }
        catch (Exception e) { }

        String[] list = listStores(store);
        for (int i = 0; i < list.length; i++) { deleteStore(store + '/' + list[i]); }

        return true;
    }

    /**
     * Reads the resource twice, first skipping to count its bytes and then copying them; a missing
     * resource gives an empty array.
     */
    public static final byte[] readResource(String name)
    {
        DataInputStream is;

        byte[] result = new byte[0];
        try
        {
            Object obj = new Object();
            is = new DataInputStream(obj.getClass().getResourceAsStream(name));
            result = new byte[is.skipBytes(204800000)];
            is.close();
            is = new DataInputStream(obj.getClass().getResourceAsStream(name));
            for (int i = 0; i < result.length; i++)
            {
                result[i] = TextUtil.toByte(is.read());
            }
            is.close();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Works for any mode probeType reports, and a name found nowhere gives an empty array.
     */
    public static final byte[] loadBytes(String store)
    {
        DataStore ds = new DataStore(store);
        byte[] buff = new byte[ds.getSize()];
        if (buff.length > 0) { ds.read(buff, 0, 0, buff.length); }
        ds.close();
        return buff;
    }

    public static final boolean saveBytes(String store, byte[] buff)
    {
        boolean ok = false;
        DataStore ds = new DataStore();
        // Deleting the old parts first makes the new content start at offset 0, so no records left
        // over from a longer old value can remain.
        deleteStore(store);
        if (ds.open(store))
        {
            // A short write, when storage runs out, fails the save.
            ok = ds.write(buff, 0, buff.length) == buff.length;
            ds.close();
        }
        return ok;
    }

    public static final boolean saveString(String store, String buff)
    {
        // getBytes uses the platform's default character encoding.
        return saveBytes(store, buff.getBytes());
    }


    public static final boolean exists(String store)
    {
        if (probeType(store) == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Stores the text that o.toString() returns.
     */
    public static final boolean saveObject(String store, Object o)
    {
        String s = o.toString();
        return saveBytes(store, s.getBytes());
    }

    /**
     * Reads the MIDlet-Data-Size attribute; an absent or non-numeric value gives 0, and freeSpace
     * then comes out as 0.
     */
    public static final int getDataSize()
    {
        int size = 0;
        try
        {
            String s = CMidlet.instance.getAppProperty("MIDlet-Data-Size");
            size = Integer.parseInt(s);
        }
        catch (Exception e) { }
        return size;
    }



    /**
     * Returns 1 when the part name?0 exists as a record store, 2 when name is a bundled resource,
     * 3 when name/0 is, and 0 otherwise. The resource checks run after the record store check and
     * override it, so a name that exists both ways reports 2 or 3, and open then treats it as
     * read-only.
     */
    public static final int probeType(String name)
    {
        int result = 0;

        RecordStore recordStore;

        try
        {
            recordStore = RecordStore.openRecordStore(name + "?0", false);
            recordStore.closeRecordStore();
            result = 1;
        }
        catch (Exception e) { }

        Object obj = new Object();
        try
        {
            DataInputStream dis;
            dis = new DataInputStream(obj.getClass().getResourceAsStream(name));
            dis.skipBytes(204800000);
            dis.close();
            result = 2;
        }
        catch (Exception e)
        {
            try
            {
                DataInputStream dis;
                dis = new DataInputStream(obj.getClass().getResourceAsStream(name + "/0"));
                dis.skipBytes(204800000);
                dis.close();
                result = 3;
            }
            catch (Exception e1) { }
        }
        return result;
    }

    /**
     * Set as soon as refreshFreeSpace starts, so open and getFreeSpace compute freeSpace only once
     * unless it is refreshed again.
     */
    protected static boolean initialized = false;

    protected static int freeSpace = 0;

    /**
     * Leaves the part in recordStore, reusing one that is already open. Throws when the part is
     * missing and create is false, which read and the size scan rely on to find the end.
     */
    protected final void selectRecordStore(int i, boolean create) throws RecordStoreException
    {
        recordStore = (RecordStore) openStores.get(new Integer(i));
        if (recordStore == null)
        {
            recordStore = RecordStore.openRecordStore(name + '?' + Integer.toString(i), create);
            openStores.put(new Integer(i), recordStore);
        }
    }

    /**
     * Returns null when p.loadProperties returns false.
     */
    public static final ParamMap loadProperties(String store)
    {
        ParamMap p = new ParamMap();
        if (p.loadProperties(DataStore.loadBytes(store))) { return p; }
        return null;
    }

    /**
     * First deletes each store set that has a part with no record 1. Then it sums getSize over all
     * record stores and sets freeSpace to MIDlet-Data-Size minus that sum, never below 0; a data
     * size of 100000 with 30000 in use gives 70000.
     */
    public static final boolean refreshFreeSpace()
    {
        try
        {
            initialized = true;


            RecordStore store;

            String[] storeName = RecordStore.listRecordStores();
            for (int j = 0; j < storeName.length; j++)
            {
                store = null;
                try
                {
                    store = RecordStore.openRecordStore(storeName[j], false);
                    boolean hasFirstRecord = true;
                    try { store.getRecordSize(1); }
                    catch (Exception e) { hasFirstRecord = false; }
                    store.closeRecordStore();
                    int index;
                    // Only names with a ? after the first character are treated as parts, and the
                    // whole store set of that name is deleted, not just the empty part.
                    if (!hasFirstRecord && (index = storeName[j].indexOf('?')) > 0)
                    {
                        DataStore.deleteStore(storeName[j].substring(0, index));
                    }
                }
                catch (Exception e)
                { }
            }


            int size = 0;
            storeName = RecordStore.listRecordStores();
            for (int j = 0; j < storeName.length; j++)
            {
                try
                {
                    store = RecordStore.openRecordStore(storeName[j], false);
                    size += store.getSize();
                    store.closeRecordStore();
                }
                catch (Exception e)
                { }
            }

            freeSpace = Math.max(0, getDataSize() - size);
        }
        catch (Exception e)
        { }

        return false;
    }
}
