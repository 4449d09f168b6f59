/*
 * Reads a packed string table from a DataStore. From offset 0x20, four strings (key, name, value,
 * group) each end in two zero bytes. They are followed by a 4-byte entry count, 16-byte entries, a
 * 2-byte translation count with its character map, and then the data bytes. open() works out all
 * offsets once; readChars() maps each data byte to a char through charMap, and getEntries() builds
 * StringEntry objects for one parent id from those chars. close() drops the shared buffer, so
 * readChars() and getEntries() need a fresh full open afterwards.
 */
package vallarex.seb.decode;

import vallarex.io.DataStore;
import vallarex.utils.TextUtil;

public final class ResourceTable
{

    private DataStore source;
    /**
     * Offsets are absolute byte positions in the store, and lengths exclude the two-byte
     * terminator.
     */
    private int nameOffset, nameLength;
    /**
     * Translation table indexed by the unsigned value of each data byte.
     */
    private char[] charMap;
    private int valueOffset, valueLength;
    private int groupOffset, groupLength;
    private int keyOffset, keyLength;
    private int entryOffset, entryCount;
    /**
     * Start of the data region and the number of bytes from there to the end of the store; entry
     * offsets are relative to dataOffset.
     */
    private int dataOffset, dataSize;
    private byte[] buffer;

    /**
     * With light set, only the key and name are located. readValue(), readGroup(), readChars() and
     * getEntries() rely on a full open.
     */
    public final boolean open(DataStore store, boolean light)
    {
        // результат работы функции
        boolean isOk = false;
        try {
            // источник данных
            source = store;
            // считываем данные таблицы
            keyOffset = 0x20;
            // Each length is the byte count before the two zero bytes, so the next field starts at
            // length plus 2. For example, keyLength 10 puts the key at 0x20 to 0x29, the
            // terminator at 0x2A to 0x2B and the name at 0x2C.
            keyLength = findTerminator(keyOffset, 0x1000);
            nameOffset = keyOffset + keyLength + 2;
            nameLength = findTerminator(nameOffset, 0x1000);
            if (!light) {
                valueOffset = nameOffset + nameLength + 2;
                valueLength = findTerminator(valueOffset, 0x1000);
                groupOffset = valueOffset + valueLength + 2;
                groupLength = findTerminator(groupOffset, 0x1000);

                // таблица записей
                byte[] entryData = new byte[4];
                // The count sits right after the group terminator, and the entries start 4 bytes
                // after it.
                source.read(entryData, 0, groupOffset + groupLength + 2, entryData.length);
                entryOffset = groupOffset + groupLength + 2 + 4;
                entryCount = (int) TextUtil.readLittleEndian(entryData, 0, 4);
                // A negative count, or entries running past the end of the file, fails the open.
                // entryCount is reset to 0 so getEntries() returns an empty array. Long
                // arithmetic keeps the check from overflowing.
                if (entryCount < 0
                  || (long) entryOffset + (long) entryCount * 16 + 2 > source.getSize()) {
                    entryCount = 0;
                    return isOk;
                }

                // таблица трансляций
                int translationCount;
                byte[] translationData = new byte[2];
                source.read(translationData, 0, entryOffset + entryCount * 16, translationData.length);
                // The 2-byte count is doubled into a byte length; a count of 256 reads 512 bytes
                // for the map.
                translationCount = (int) TextUtil.readLittleEndian(translationData, 0, 2) * 2;
                if ((long) entryOffset + (long) entryCount * 16 + 2 + translationCount > source.getSize()) {
                    return isOk;
                }
                translationData = new byte[translationCount];
                source.read(translationData, 0, entryOffset + entryCount * 16 + 2, translationData.length);
                charMap = TextUtil.bytesToChars(translationData);
                dataOffset = entryOffset + entryCount * 16 + 2 + translationData.length;
                // The data region runs from after the translation map to the end of the store.
                dataSize = source.getSize() - dataOffset;
                // One 4096-byte buffer is shared by all readChars() calls, which match their chunk
                // size to it.
                buffer = new byte[0x1000];
            }
            isOk = true;
            // иначе операция не удалась
        } catch (Exception ex) {
        }
        return isOk;
    }

    public final void close()
    {
        // Only the buffer is released; the DataStore passed to open() is not closed here.
        buffer = null;
    }

    public final String readName()
    {
        return readString(nameOffset, nameLength);
    }

    public final String readValue()
    {
        return readString(valueOffset, valueLength);
    }

    public final String readGroup()
    {
        return readString(groupOffset, groupLength);
    }

    public final String readKey()
    {
        return readString(keyOffset, keyLength);
    }

    public final int getLength()
    {
        return dataSize;
    }

    public final int readChars(char[] destination,
      int offset, int size)
    {
        int nread = 0;
        // The count is limited to the data left after offset and read in chunks of at most 0x1000.
        // For example, offset 10, size 5000 and dataSize 6000 read 4096 and then 904. The
        // destination is filled from index 0, and the 0xFF mask keeps the charMap index within 0
        // to 255.
        int len = Math.min(size,dataSize-offset);
        int ncount;
        while (nread < len) {
            ncount = Math.min(0x1000,len-nread);
            source.read(buffer, 0, dataOffset + offset + nread, ncount);
            for (int i =0; i < ncount; i++) {
                destination[nread+i] = charMap[ 0xFF & buffer[i]];
            }
            nread += ncount;
        }
        return nread;
    }

    /**
     * Checks only even positions, since the strings are scanned two bytes at a time. If no zero
     * pair is found in max bytes, the result is max itself, for example 0x1000.
     */
    private int findTerminator(
          int offset, int max)
    {
        // счетчик длины строки
        int nlen = 0;
        // выделение буфера
        byte[] buffer = new byte[max];
        // чтение данных
        source.read(buffer, 0, offset, buffer.length);
        // поиск двух нулей
        for (nlen = 0; nlen + 1 < buffer.length &&
          !(0x00 == buffer[nlen]
          && 0x00 == buffer[nlen + 1]); nlen += 2);
        return nlen;
    }

    private String readString(int offset, int size)
    {
        byte[] data = new byte[size];
        source.read(data, 0, offset, data.length);
        // Decoding of the raw bytes is left to TextUtil.bytesToString().
        return TextUtil.bytesToString(data, 0, data.length);
    }

    /**
     * Reads the whole entry table once and makes two passes: the first counts the entries whose
     * parent matches id to size the array, and the second fills it. Without entries an empty array
     * is returned.
     */
    public final StringEntry[] getEntries(int id)
    {
        StringEntry[] entries = null;

        if (entryCount > 0) {
            int nfound = 0;
            // Each 16-byte entry holds four little-endian ints: parent id, entry id, data
            // offset and length.
            byte[] buffer = new byte[16 * entryCount];
            source.read(buffer, 0, entryOffset, buffer.length);

            for (int i = 0; i < entryCount; i++) {
                int parentId = (int) TextUtil
                  .readLittleEndian(buffer,
                  i * 4 * 4, 4);
                if (parentId == id) {
                    nfound++;
                }
            }
            entries = new StringEntry[nfound];

            nfound = 0;
            for (int i = 0; i < entryCount; i++) {
                int parentId = (int) TextUtil
                  .readLittleEndian(buffer, i * 4 * 4, 4);
                if (parentId == id) {
                    int entryId = (int) TextUtil
                      .readLittleEndian(buffer, i * 4 * 4 + 4, 4);

                    int offset;
                    offset = (int) TextUtil
                      .readLittleEndian(buffer,
                      i * 4 * 4 + 8, 4);

                    int length = (int) TextUtil
                      .readLittleEndian(buffer, i * 4 * 4 + 12, 4);
                    // Out-of-range offsets or negative lengths give empty text, and lengths
                    // running past the data are cut. For example, dataSize 100, offset 90 and
                    // length 30 give 10 chars.
                    if (offset < 0 || offset > dataSize || length < 0) {
                        length = 0;
                    } else if (length > dataSize - offset) {
                        length = dataSize - offset;
                    }

                    char[] sdata = new char[length];
                    readChars(sdata, offset, sdata.length);
                    entries[nfound] = new StringEntry(entryId, parentId,
                      new String(sdata), offset, 1);
                    nfound++;
                }
            }
        } else {
            entries = new StringEntry[0];
        }
        return entries;
    }
}
