package vallarex.utils;

import java.util.Hashtable;

/**
 * Класс для хранения и доступа к данным полученным в виде таблицы из строки
 * полученением в результате разбора запросов ( метод getString, метод getGrid
 * класса ParamMap )
 */
public final class GridData {

    /**
     * Связь между именем поля и его индексом
     */
    private Hashtable indexByName = null;

    /**
     * Число строк в таблице
     */
    private int rowCount = 0;

    /**
     * Данные
     */
    private String cells[][] = null;

    /**
     * Конструктор
     */
    public GridData(String gridText) {
        indexByName = new Hashtable();
        String[] rows, columnNames;
        // Rows are separated by "x" and fields by "y"; encode never emits either letter, so
        // encoded cell text cannot break the layout. Text with only a header row leaves cells null
        // and rowCount 0.
        if ((rows = TextUtil.split(gridText, "x")).length > 1) {
            // определить число полей в таблице
            if ((columnNames = TextUtil.split(rows[0], "y")).length > 0) {
                // установить содержимое индекса
                for (int i = 0; i < columnNames.length; i++) {
                    // A repeated header name maps to its last position.
                    indexByName.put(columnNames[i], new Integer(i));
                }
                // считать таблицу
                String[] fields = null;
                cells = new String[rows.length - 1][columnNames.length];
                for (int x = 1; x < rows.length; x++) {
                    fields = TextUtil.split(rows[x], "y");
                    for (int y = 0; y < columnNames.length; y++) {
                        // Each data row must have at least as many fields as the header; extra
                        // fields are ignored. Header names are kept as written, while cell values
                        // are decoded.
                        cells[x - 1][y] = TextUtil.decode(fields[y]);
                    }
                }
                rowCount = rows.length - 1;
            }
        }
    }

    /**
     * Вернуть число строк
     */
    public final int getRowCount() {
        return rowCount;
    }

    /**
     * Вернуть индекс столбца по его имени
     */
    public final int columnIndex(String columnName) {
        Object o = indexByName.get(columnName);
        if (o != null) {
            return ((Integer) o).intValue();
        }
        return -1;
    }

    /**
     * Вернуть строковое значение ячейки
     */
    public final String cell(int row, int col) {
        // An unknown column name arrives here as -1 and yields "" rather than an exception. The
        // row is not range-checked.
        if (col < 0) {
            return "";
        }
        return cells[row][col];
    }

    /**
     * Вернуть строковое значение ячейки по имени поля находящегося в этой
     * ячейки
     */
    public final String cellByName(String columnName, int row) {
        return cell(row, columnIndex(columnName));
    }

    /**
     * Вернуть целочисленное значение ячейки
     */
    public final int intCell(int row, int col) {
        // An unknown column yields 0, but a present non-numeric value throws
        // NumberFormatException.
        if (col < 0) {
            return 0;
        } else {
            return Integer.parseInt(cells[row][col]);
        }
    }

    /**
     * Вернуть целочисленное значение ячейки по имени поля находящегося в этой
     * ячейки
     */
    public final int intCellByName(String columnName, int row) {
        return intCell(row, columnIndex(columnName));
    }

    /**
     * Вернуть целочисленное значение ячейки
     */
    public final long longCell(int row, int col) {
        if (col < 0) {
            return 0;
        } else {
            return Long.parseLong(cells[row][col]);
        }
    }

    /**
     * Вернуть целочисленное значение ячейки по имени поля находящегося в этой
     * ячейки
     */
    public final long longCellByName(String columnName, int row) {
        return longCell(row, columnIndex(columnName));
    }

    /**
     * Удалить указанную строку
     */
    public final boolean removeRow(int iRow) {
        String[][] temp = new String[cells.length][cells[0].length];
        int i = 0, u = 0;
        for (i = 0; i < iRow; i++) {
            for (u = 0; u < temp[i].length; u++) {
                temp[i][u] = cells[i][u];
            }
        }
        for (i = iRow + 1; i < cells.length; i++) {
            for (u = 0; u < temp[i].length; u++) {
                temp[i - 1][u] = cells[i][u];
            }
        }
        // The array keeps its length, so after a removal the last row is null and only the first
        // rowCount rows hold data. Example: removing row 1 of three moves row 2 to index 1 and
        // leaves index 2 null.
        cells = temp;
        rowCount--;
        return true;
    }

}
