/*
 * Sends a request on a separate thread while the caller waits, in one of two modes chosen by
 * fileName. With no file name, the map's own parameters plus USERKEY are sent, and a 200 response
 * body is parsed back into the same map. A 301 or 302 answer with redirectKey set stores the
 * redirect's directory in the properties as the new server root. With a file name, the response is
 * written into a DataStore, following at most one redirect, skipping offset bytes and stopping at
 * size bytes. download() sets url, fileName, offset and size, starts run() and waits for run() to
 * clear worker before returning success. A splash screen is shown throughout, and any error
 * appears as a localized alert.
 */
package vallarex.io;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import vallarex.app.CMidlet;
import vallarex.app.SplashScreen;
import vallarex.utils.ParamMap;

/** Класс взаимодействия с удаленным сервером */
public final class HttpRequest extends ParamMap implements Runnable
{
    /** Закладываемый в запрос User-Agent */
    protected String userAgent;

    /** Закладываемый в запрос ключ пользователя */
    protected String userKey;

    /** Задание обработки запроса */
    protected volatile Thread worker = null;

    /** Успешность завершения задания обработки запроса */
    protected boolean success;

    /** Ключ настроек с адресом сервера */
    protected String redirectKey = null;
    /**
     * Address of the current request, set by download() before run() reads it on the worker
     * thread.
     */
    protected String url = null;
    /**
     * A null value selects the ordinary parameter exchange, and any other value names the store
     * the download is written to; run() sets it back to null after each download.
     */
    protected String fileName = null;
    /**
     * Number of response bytes skipped before writing, used in download mode.
     */
    protected long offset = 0;
    /**
     * Expected download length in bytes; 0 means the length is unknown and turns off the
     * length-based stop and retry logic.
     */
    protected long size = 0;

    /** Конструктор */
    public HttpRequest(String userAgent)
    {
        super();
        this.userAgent = userAgent;
        // The user key is "0" until setUserKey() replaces it.
        this.userKey = "0";
        clear();
    }

    /** Запуск обработки запроса в режиме передачи параметров запроса */
    public final void run()
    {
        System.out.println("\nHttpRequest.run(" + url + ")");

        // Успешность загрузки
        success = false;

        // Показываем сплеш-скрин
        SplashScreen splash = new SplashScreen();
        // The message is replaced by a byte counter while a file downloads.
        splash.setMessage(CMidlet.localize("EXCHANGEDATA"));
        splash.startAnimation();

        // Текст ошибки
        String error = null;

        // Параметры для строки с текстом ошибки
        ParamMap errParams = new ParamMap();
        // Если идет обычное получение данных
        if (fileName == null) {
            // Коннекция и обработчик входного буфера
            HttpConnection connection = null;
            InputStream input = null;
            // Делаем запрос
            try {
                byte[] data;
                int code;
                // Открываем коннекцию
                connection = (HttpConnection) Connector.open(url);
                // Закладываем User-Agent
                connection.setRequestProperty("User-Agent", userAgent);
                // Закладываем TimeHost
                connection.setRequestProperty("TimeHost", "1977");
                // The key is stored as a map parameter, so it becomes part of the text form sent
                // as the body below.
                setString("USERKEY", userKey);
                // Определяем тип запроса
                System.out.println("body:" + toString());
                // The map's text form decides the method: a non-empty form is sent as a
                // form-encoded POST body, and an empty one gives a plain GET.
                if ((data = toString().getBytes()).length > 0) {
                    // и устанавливаем параметры POST запроса
                    connection.setRequestMethod(HttpConnection.POST);
                    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    // Content-Length is the byte count after getBytes(), not the character count.
                    connection.setRequestProperty("Content-Length",Integer.toString(data.length));
                    OutputStream posted = connection.openOutputStream();
                    posted.write(data);
                    posted.close();
                } else {
                    // или установим методом запроса - GET
                    connection.setRequestMethod(HttpConnection.GET);
                }
                // Проверка на редирект
                if ((code = connection.getResponseCode()) == HttpConnection.HTTP_OK) {
                    // On 200 the body is parsed into this map, and success is whatever
                    // readStream() returns.
                    success = readStream(input = connection.openInputStream());
                } else if (((code != HttpConnection.HTTP_MOVED_PERM)
                            && (code != HttpConnection.HTTP_MOVED_TEMP)) || redirectKey == null) {
                    errParams.setInt("RESPONSECODE", code);
                    error = errParams.expand(CMidlet.localize("ERRCONSERVER"));
                } else {
                    // The redirect is not followed here; only its address is kept for later calls.
                    String redirectUrl = connection.getHeaderField("Location");
                    // Выделяем корень адреса
                    redirectUrl = redirectUrl.substring(0, redirectUrl.lastIndexOf('/')+1);
                    // Сохраняем его в настройках
                    CMidlet.properties.setString(redirectKey, redirectUrl);
                    // И сохраняем обновленные настройки
                    DataStore.saveObject("/properties", CMidlet.properties);
                    // Even after the new root is saved the call is reported as an error and
                    // success stays false, so the caller has to repeat it; load() then builds the
                    // address from the saved root.
                    error = errParams.expand(CMidlet.localize("CHSERVERADDR"));
                }
            } catch (Throwable e) {
                // Throwable is caught here, so errors as well as exceptions become an alert
                // instead of ending the thread before worker is cleared.
                errParams.setString("EXCEPTION", e.toString());
                error = errParams.expand(CMidlet.localize("EXCEPTION"));
            }
            // Input and connection are closed in separate try blocks so that a failure closing one
            // does not skip the other; close failures are ignored.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            // Если функция работает в режиме загрузки файла
        } else {
            try {
                // No headers are set in download mode, so the first request uses the default GET.
                HttpConnection connection = (HttpConnection) Connector.open(url);
                int code = connection.getResponseCode();
                // Проверка на редирект
                if ((code == HttpConnection.HTTP_MOVED_PERM) || (code == HttpConnection.HTTP_MOVED_TEMP)) {
                    // The first connection is closed before the redirect target is opened, so only
                    // one connection is held at a time.
                    String redirectUrl = connection.getHeaderField("Location");
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {
                    }
                    // Only one redirect is followed; the second request goes to the Location value
                    // and sends the first address as Referer.
                    connection = (HttpConnection) Connector.open(redirectUrl);
                    // Определяем адрес, с которого попытались сделать редирект
                    connection.setRequestProperty("Referer", url);
                    // делаем запрос заново
                    code = connection.getResponseCode();
                }
                // Если запрос прошел нормально
                if (code == HttpConnection.HTTP_OK) {
                    // Создаем и открываем инпутстрим
                    InputStream input = connection.openInputStream();
                    // Получим размер свободного места
                    int free = DataStore.getFreeSpace();
                    // Если задан размер файла
                    if ((size != 0) && (size >= free)) {
                        // When the size is known and is at least the free space, nothing is
                        // written. For example, size 5000 with 5000 bytes free is rejected.
                        errParams.setInt("FREE", DataStore.getFreeSpace());
                        error = errParams.expand(CMidlet.localize("NOFREEMEMORY"));
                    } else {
                        int len;
                        DataStore store = new DataStore();
                        // If the store cannot be opened, the file name goes into ERRSAVEFILE and
                        // nothing is read.
                        if (store.open(fileName)) {
                            // progress counts only bytes written after the skipped offset, not the
                            // total read from the stream.
                            long progress = 0;
                            // Пропускаем данные, если нужно начать не с начала
                            input.skip(offset);
                            // Выставим флаг того, что файл имеет конечный размер
                            boolean isSize = (size != 0);
                            // Сделаем буфер
                            byte[] b = new byte[2048];
                            // Счетчик ожиданий без новых данных
                            int idleWaits = 0;
                            // Each idle wait sleeps 500 ms, so with a known size the loop gives up
                            // after 8 passes in a row without a written chunk, about 4 seconds.
                            int maxIdleWaits = 8;
                            // Если файл имеет конечную длину
                            int readSize = (int) size;
                            // Осталось прочесть
                            for (;;) {
                                // Читаем данные из socket
                                boolean isBreak = false;
                                // A result of 0 or -1, like a chunk that would reach the free
                                // space, goes straight to the idle wait below.
                                len = input.read(b);
                                if (len > 0) {
                                    // A chunk is written only if progress plus its length stays
                                    // below the free space measured before the loop.
                                    if (progress + len < free) {
                                        if (len > 0) {
                                            // Обнуляем таймер ожидания
                                            idleWaits = 0;
                                            if (isSize) {
                                                // The last chunk is cut to the bytes still expected.
                                                // For example, with size 5000 and 4096 written,
                                                // readSize is 904, so a 2048-byte read writes 904
                                                // bytes and sets isBreak.
                                                if (len < readSize) {
                                                    readSize -= len;
                                                } else {
                                                    len = readSize;
                                                    readSize = 0;
                                                    isBreak = true;
                                                }
                                            }
                                            // Кол-во считанных байт
                                            progress = progress + len;
                                            // Кол-во уже записанных байт
                                            splash.setMessage(progress+" "+CMidlet.localize("B"));
                                            // Пишем в хранилище
                                            store.write(b,0,len);
                                            // Ждем
                                            Thread.currentThread().yield();
                                        }
                                        // The loop reads again at once unless a known size has
                                        // just been completed. In that case it falls through, and
                                        // the check below ends the loop because progress equals
                                        // size.
                                        if (!isSize || !isBreak) {
                                            continue;
                                        }
                                    }
                                }
                                // Only a successful write resets idleWaits, so stalls, end of
                                // stream and full storage all use up the same allowance.
                                Thread.currentThread().yield();
                                CMidlet.sleep(500);
                                idleWaits++;
                                // Проверочка однако!
                                if ((size > 0) && (progress < size) && (idleWaits < maxIdleWaits)) {
                                    continue;
                                } 
                                break;
                            }
                            // Закрываем файл
                            store.close();
                            // Если блин, не полностью закачали
                            if ((size > 0) && (progress < size) && (idleWaits >= maxIdleWaits)) {
                                // With a known size, a short download can only leave the loop once
                                // the idle waits are used up, so it is reported with both byte
                                // counts and the partial store is deleted.
                                errParams.setLong("DOWNSIZE", progress);
                                errParams.setLong("SIZE", size);
                                error = errParams.expand(CMidlet.localize("DOWNLOADERR"));
                                DataStore.deleteStore(fileName);
                            } else if (progress+len >= free) {
                                // This branch runs when the last read length added to progress
                                // meets the free space; the partial file is deleted as well.
                                errParams.setInt("FREE", DataStore.getFreeSpace());
                                error = errParams.expand(CMidlet.localize("NOFREEMEMORY"));
                                DataStore.deleteStore(fileName);
                            } else {
                                // This also covers an unknown-size download that ended at end of
                                // stream or a stall.
                                success = true;
                            }
                        } else {
                            errParams.setString("FILENAME", fileName);
                            error = errParams.expand(CMidlet.localize("ERRSAVEFILE"));
                        }
                    }
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // This is the code of the second request when a redirect was followed.
                    errParams.setInt("RESPONSECODE", code);
                    error = errParams.expand(CMidlet.localize("ERRCONSERVER"));
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // Opening, reading and store errors in download mode end up here as the EXCEPTION
                // message.
                errParams.setString("EXCEPTION", e.toString());
                error = errParams.expand(CMidlet.localize("EXCEPTION"));
            }
            // Отключаемся от режима загрузки файла
            fileName = null;
        }
        // The alert is raised from the worker thread while the splash screen is still running.
        if (error != null) {
            SplashScreen.showAlert(CMidlet.localize("ERROR"), error, null, AlertType.ERROR);
        }
        // Убираем сплэш-скрин
        splash.stopAnimation();
        // Clearing worker releases the wait loop in download(), so it must come after success and
        // any alert are set.
        worker = null;
    }

    /** Выполнить запрос к серверу */
    public final boolean load(String url)
    {
        // Определяем адрес запроса
        String page = url;
        // With a redirect key set, the url argument is treated as a page name relative to the
        // stored server root.
        if (redirectKey != null) {
            String redirectUrl = CMidlet.properties.getString(redirectKey, "");
            page = redirectUrl + url;
        }
        // A null file name selects the parameter exchange mode of run().
        return download(page,null,0,0);
    }

    /** Выполнить запрос к серверу */
    public final boolean download(String url, String fileName, long offset, long size)
    {
        // Приготовления
        this.url = url;
        // All four fields are set before the thread starts, because run() reads them only from the
        // fields.
        this.fileName = fileName;
        this.offset = offset;
        this.size = size;
        // The calling thread yields in a loop until run() clears worker, which makes the request
        // synchronous for the caller.
        worker = new Thread(this);
        worker.start();
        //  Ждем ответ от сервера
        while (worker != null) {
            // Ждем ответ
            Thread.currentThread().yield();
        }
        return success;
    }

    /**
     * Names the properties key that holds the server root; it turns on address prefixing in load()
     * and saving of the root on redirect.
     */
    public final void setRedirectKey(String key)
    {
        redirectKey = key;
    }

    /**
     * The key is sent as USERKEY on every later parameter request.
     */
    public final void setUserKey(String key)
    {
        userKey = key;
    }

    /** Обработка данных из потока */
    protected final boolean readStream(InputStream input)
    {
        // Reads until read() returns 0 or -1 and decodes each 2048-byte chunk on its own with the
        // platform's default encoding. The whole text is then passed to the inherited parse() to
        // fill this map. Returns false for null input or any exception, and true once parse()
        // returns.
        boolean isOk = false;
        try {
            // Проверяем на правильность входящих данных
            if (input != null) {
                // Соберем ответ в кучу
                StringBuffer sb = new StringBuffer();
                int len;
                // Массивчик для чтения из вх.пот.
                byte b[] = new byte[2048];
                // Формируем строку из байт, принятых от сервера
                while ((len = input.read(b)) > 0) {
                    // и переводим байты в символы
                    sb.append((new String(b, 0, len)));
                }
                // DEBUG
                System.out.println("page:["+sb.toString()+"]");
                parse(sb.toString());
                isOk=true;
            }
        } catch (Exception e){
        }
        return isOk;
    }

    /** Заполнение внутренних параметров финкцией */
    public final void fillEnvironment()
    {
        // Свойства приложения
        setString("APPNAME", CMidlet.instance.getAppProperty("MIDlet-Name"));
        // Name and version come from the MIDlet's descriptor attributes, and the remaining entries
        // come from the standard microedition system properties.
        setString("VERSION", CMidlet.instance.getAppProperty("MIDlet-Version"));
        // Конфигурация устройства
        setString("CONFIGURATION", System.getProperty("microedition.configuration"));
        setString("PROFILES", System.getProperty("microedition.profiles"));
        setString("PLATFORM", System.getProperty("microedition.platform"));
        setString("LOCALE", System.getProperty("microedition.locale"));
        setString("ENCODING", System.getProperty("microedition.encoding"));
        // Параметры памяти
        int fmem = DataStore.getDataSize(),smem = DataStore.getFreeSpace();
        // MEMORY is the larger of the store's data size and its free space.
        setInt("MEMORY", fmem>smem?fmem:smem);
        // HEAP is the runtime's total heap, not the free heap.
        setLong("HEAP", Runtime.getRuntime().totalMemory());
        // Параметры дисплея
        setInt("ISCOLOR", CMidlet.display.isColor()?1:0);
        setInt("COLORS", CMidlet.display.numColors());
        // Разрешение экрана
        Canvas temp = (new Canvas(){
            protected final void paint(Graphics g){
            }
        });
        // The anonymous Canvas is never shown; it is created only so that its size reports the
        // screen area a full canvas gets.
        setInt("WIDTH", temp.getWidth());
        setInt("HEIGHT", temp.getHeight());
    }

}
