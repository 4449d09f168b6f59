package vallarex.utils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Параметры запроса
 */
public class ParamMap extends Hashtable {

    /**
     * Конструктор
     */
    public ParamMap() {
        super.clear();
    }

    /**
     * Установить значение параметра-строки
     */
    public final void setString(String name, String value) {
        // если значение определено
        if (value != null) {
            // установить параметр
            super.put(name, value);
        } else {
            // удалить параметр
            super.remove(name);
        }
    }

    /**
     * Считать строковое значение параметра
     */
    public final String getString(String name, String defaultValue) {
        if (get(name) == null) {
            // нет параметра
            return defaultValue;
        } else {
            // A table stored by parse is not a String and makes this cast throw; read tables with
            // getGrid.
            return (String) super.get(name);
        }
    }

    /**
     * Установить значение параметра-целого числа
     */
    public final void setInt(String name, int value) {
        // The value is stored as text so that getString and getInt can read it back.
        put(name, Integer.toString(value));
    }

    /**
     * Считать целое значение параметра
     */
    public final int getInt(String name, int defaultValue) {
        if (get(name) == null) {
            // нет параметра
            return defaultValue;
        } else {
            return Integer.parseInt(getString(name, "0"));
        }
    }

    /**
     * Установить значение параметра-длинного целого числа
     */
    public final void setLong(String name, long value) {
        put(name, Long.toString(value));
    }

    /**
     * Считать таблицу по имени параметра
     */
    public final GridData getGrid(String name) {
        return (GridData) get(name);
    }

    /**
     * Вернуть строку параметров запроса вида: a=1&b=1&c=1
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // A table value has no text form here and is left out. Keys are written unencoded and in
        // Hashtable order, not insertion order.
        try {
            Enumeration e = super.keys();
            String key;
            while (e.hasMoreElements()) {
                // считать ключ
                key = e.nextElement().toString();
                if (!(get(key) instanceof String)) {
                    continue;
                }
                // если уже есть
                if (sb.length() > 0) {
                    sb.append("&");
                }
                // добавить ключ
                sb.append(key);
                sb.append("=");
                // сохранить его значение с кодированием
                sb.append(TextUtil.encode(getString(key, "")));
            }
        } catch (Exception ex) {
        }
        return sb.toString();
    }

    /**
     * Подставить значения параметров вместо их имен
     */
    public final String expand(String s) {
        String key, value, m;
        int index;
        Enumeration e = super.keys();
        while (e.hasMoreElements()) {
            key = e.nextElement().toString();
            value = getString(key, "");
            m = "%" + key + "%";
            // The search goes on after each inserted value, so a value holding its own %name% is
            // kept as it is. Keys are taken in Hashtable order, so a value containing another
            // %name% is expanded only if that key comes later.
            index = 0;
            while ((index = s.indexOf(m, index)) >= 0) {
                s
                        = s.substring(0, index) + value + s.substring(index + m.length());
                index += value.length();
            }
        }
        return s;
    }

    /**
     * Загрузить параметры из массива байтов
     */
    public final boolean loadProperties(byte bytes[]) {
        if (bytes != null) {
            // The bytes are decoded with the platform default charset.
            return parse(new String(bytes));
        }
        return false;
    }

    /**
     * Разобрать строку с параметрами
     */
    public final boolean parse(String s) {
        boolean success = false;
        if (s != null) {
            // Empty input counts as success and adds nothing; only null input returns false.
            if (s.length() > 0) {
                // разбить запрос
                String rows[] = TextUtil.split(s, "&");
                String sp[];
                GridData grid;
                for (int i = 0; i < rows.length; i++) {
                    // считать пару имя-значение
                    sp = TextUtil.split(rows[i], "=");
                    // A piece without "=", such as the one after a trailing "&", is skipped.
                    if (sp.length < 2) {
                        continue;
                    }
                    // если это таблица
                    if (((sp[1].indexOf("x") >= 0) || (sp[1].indexOf("y") >= 0))) {
                        grid = new GridData(sp[1]);
                        put(TextUtil.decode(sp[0]), grid);
                    } else {
                        // если это строка
                        setString(TextUtil.decode(sp[0]), TextUtil.decode(sp[1]));
                    }
                }
                success = true;
            } else {
                success = true;
            }
        }
        return success;
    }

    /**
     * Вернуть массив ключей
     */
    public final String[] keyArray() {
        Enumeration e = null;
        String[] ss = null;
        ss = new String[size()];
        e = this.keys();
        int i = 0;
        while (e.hasMoreElements()) {
            ss[i] = e.nextElement().toString();
            i++;
        }
        return ss;
    }

    /**
     * Загрузить параметры из текста properties
     */
    public final void parseProperties(String s) {
        String[] rows = TextUtil.split(s, "\n");
        String[] sp = null;
        for (int i = 0; i < rows.length; i++) {
            sp = TextUtil.split(rows[i], "=");
            // A line without "=", such as a blank or comment line, is skipped. Names and values
            // are stored as written, without decode.
            if (sp.length < 2) {
                continue;
            }
            while ((sp[1].endsWith("\r") || sp[1].endsWith("\n"))) {
                sp[1]
                        = sp[1].substring(0, sp[1].length() - 1);
            }
            setString(sp[0], sp[1]);
        }
    }
}
