import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs SeBook headless in MicroEmulator, with in-memory record stores, and acts as its user. */
final class Phone {
    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet, with the MicroEmulator options given, and waits for its language list. */
    static Phone start(String... options) {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("--rms", "memory"));
        args.addAll(java.util.List.of(options));
        args.add("SeBook");
        Thread t = new Thread(() -> Headless.main(args.toArray(new String[0])));
        t.setDaemon(true);
        t.start();
        MIDlet midlet = waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != old && m != null && m.getClass().getName().equals("SeBook") ? m : null;
        });
        Phone phone = new Phone(midlet);
        waitFor(() -> phone.current() instanceof List && "Language".equals(phone.current().getTitle()) ? 1 : null);
        settle();
        return phone;
    }

    /** Starts the MIDlet, stores the books and picks the language, ending on the book list. */
    static Phone startWith(String language, Object... namesAndBooks) {
        Phone phone = start();
        for (int i = 0; i < namesAndBooks.length; i += 2) {
            phone.call("vallarex.io.DataStore", "saveBytes", "/books/" + namesAndBooks[i], namesAndBooks[i + 1]);
        }
        phone.choose(language);
        phone.waitFor(phone.cls("EbookMenu"));
        return phone;
    }

    Class<?> cls(String name) {
        try {
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String cls, String method, Object... args) {
        return invoke(cls(cls), null, method, args);
    }

    static Object invoke(Class<?> cls, Object target, String method, Object... args) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + method);
    }

    Object get(String cls, String field) {
        try {
            return cls(cls).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Waits for a screen of that class to be shown, and returns it. */
    Displayable waitFor(Class<?> screen) {
        return waitFor(() -> screen.isInstance(current()) ? current() : null);
    }

    static <T> T waitFor(Supplier<T> what) {
        long end = System.currentTimeMillis() + 20000;
        T value;
        while ((value = what.get()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return value;
    }

    /** Chooses the command, named by its EbookMenu field, on the current screen. */
    void command(String name) {
        command((Command) get("EbookMenu", name));
    }

    void command(Command command) {
        idle();
        display().commandAction(command, current());
    }

    /**
     * CMidlet polls every 10 ms until a screen it shows is shown; a screen that leaves before
     * that would hang it. No user is that fast: a modal screen is answered after this pause.
     */
    static void settle() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until no command is being carried out, as a user waits for the screen to settle. */
    void idle() {
        waitFor(() -> {
            try {
                java.lang.reflect.Field dispatching = cls("vallarex.app.CMidlet").getDeclaredField("dispatching");
                dispatching.setAccessible(true);
                return dispatching.getBoolean(null) ? null : 1;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Selects the entry with that text in the current list. */
    void choose(String text) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                select(i);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    /** Presses the device's key of a game action (Canvas.UP and the rest) on the current screen. */
    void key(int gameAction) {
        idle();
        int keyCode;
        try {
            Method getKeyCode = Display.class.getDeclaredMethod("getKeyCode", int.class);
            getKeyCode.setAccessible(true);
            keyCode = (Integer) getKeyCode.invoke(null, gameAction);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** The record-store text of a store, as DataStore reads it. */
    String text(String store) {
        return new String((byte[]) call("vallarex.io.DataStore", "loadBytes", store));
    }

    /**
     * A book in the layout ResourceTable reads: a 32-byte header, the key, name, value and group
     * strings, the entries {parent, id, offset, length}, a 256-char translation table and the
     * text, one byte a char. Bytes below 0xC0 stand for themselves, the rest for Cyrillic.
     */
    static byte[] book(String name, String text, int[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[32], 0, 32);
        for (String s : new String[] {"KEY", name, "", ""}) {
            out.writeBytes((s + "\0").getBytes(StandardCharsets.UTF_16LE));
        }
        little(out, entries.length, 4);
        for (int[] entry : entries) {
            for (int v : entry) {
                little(out, v, 4);
            }
        }
        little(out, 256, 2);
        for (int b = 0; b < 256; b++) {
            little(out, b < 0xC0 ? b : b - 0xC0 + 0x410, 2);
        }
        for (char c : text.toCharArray()) {
            out.write(c < 0xC0 ? c : c - 0x410 + 0xC0);
        }
        return out.toByteArray();
    }

    private static void little(ByteArrayOutputStream out, int v, int length) {
        for (int i = 0; i < length; i++) {
            out.write(v >> (8 * i));
        }
    }
}
