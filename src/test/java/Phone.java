import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ZombieMansion_N in MicroEmulator's headless launcher, drives it
 * through its own commands, keys and methods and reads its own state.
 */
public class Phone
{
    /**
     * The MIDlet this phone drives. Every get, set and call without a target acts on it.
     */
    final MIDlet game;

    private Phone(MIDlet game)
    {
        this.game = game;
    }

    /** Starts a fresh MIDlet, with launcher arguments such as --rms file. */
    static Phone start(String... args) throws Exception
    {
        // Tests share one JVM, so the new MIDlet is told apart from the previous one by identity.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        // The MIDlet class name goes after the launcher options.
        all.add("ZombieMansion_N");
        Headless.main(all.toArray(new String[0]));
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts a fresh MIDlet and waits for the title screen with its commands. */
    static Phone title(String... args) throws Exception
    {
        final Phone phone = start(args);
        // The title is ready once loading has ended, it is the current screen and both its
        // commands are on it.
        waitFor("the title screen", () -> phone.get("gameLoader") == null
                && phone.current() == phone.get("titleScreen") && phone.commands().size() == 2);
        return phone;
    }

    /** Plays a new game, then stops its loop with the game's own Pause command. */
    static Phone paused(String... args) throws Exception
    {
        Phone phone = title(args);
        phone.command("playCommand", "gameCanvas");
        phone.pause();
        return phone;
    }

    /**
     * Polls every 5 ms for at most 30 s, then fails naming what it waited for.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while(!condition.call())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException
    {
        // Only fields declared on the runtime class itself are found, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the game, or of one of its nested objects. */
    static Object get(Object target, String name)
    {
        try
        {
            return field(target.getClass(), name).get(target);
        }
        catch(Exception e)
        {
            // Unchecked, so the lambdas given to waitFor can read fields.
            throw new RuntimeException(e);
        }
    }

    Object get(String name)
    {
        return get(game, name);
    }

    int i(String name)
    {
        // Throws unless the field holds an int.
        return (Integer) get(name);
    }

    boolean is(String name)
    {
        return (Boolean) get(name);
    }

    void set(String name, Object value) throws Exception
    {
        field(game.getClass(), name).set(game, value);
    }

    /** Calls a method of the game, or of one of its nested objects, by name. */
    static Object call(Object target, String name, Object... args) throws Exception
    {
        // The first method with this name and argument count wins. getDeclaredMethods has no fixed
        // order, so overloads with the same count are not told apart.
        for(Method m : target.getClass().getDeclaredMethods())
        {
            if(m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                //A method handle: reflection's generated accessors fail in the MIDlet class loader
                m.setAccessible(true);
                List<Object> all = new ArrayList<Object>(Arrays.asList(args));
                // An instance method takes its receiver as the first handle argument.
                if(!Modifier.isStatic(m.getModifiers())) all.add(0, target);
                try
                {
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                }
                catch(Throwable t)
                {
                    // Anything the game throws, errors included, comes back wrapped.
                    throw new InvocationTargetException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object call(String name, Object... args) throws Exception
    {
        return call(game, name, args);
    }

    Displayable current()
    {
        return Display.getDisplay(game).getCurrent();
    }

    /** The labels of the current displayable's commands. */
    List<String> commands() throws Exception
    {
        // The labels come in the order the game added the commands, which the tests compare
        // against.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        List<String> labels = new ArrayList<String>();
        for(Object c : (Vector<?>) getCommands.invoke(current()))
        {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Runs a step on the phone's event thread, after the paints queued there, and waits for it. */
    Object serially(final Callable<Object> step) throws Exception
    {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final AtomicBoolean done = new AtomicBoolean();
        // MIDP runs a callSerially task after the repaints already pending, so the step never
        // overlaps a paint.
        Display.getDisplay(game).callSerially(() -> {
            try
            {
                result.set(step.call());
            }
            catch(Throwable t)
            {
                // The failure is caught here so the event thread lives on and done is still set.
                // It is rethrown on the test thread.
                failure.set(t);
            }
            done.set(true);
        });
        waitFor("the event thread", done::get);
        if(failure.get() != null)
        {
            throw new AssertionError(failure.get());
        }
        return result.get();
    }

    /** Issues one of the game's own commands on the current displayable, as the phone does. */
    void command(final String name) throws Exception
    {
        serially(() -> {
            ((CommandListener) game).commandAction((Command) get(name), current());
            return null;
        });
    }

    /** Issues a command and waits until the display shows the given displayable. */
    void command(String name, final String shows) throws Exception
    {
        command(name);
        waitFor(shows, () -> current() == get(shows));
    }

    /** Pauses the game loop and waits until it idles. */
    void pause() throws Exception
    {
        // The command toggles, so this only pauses a running game.
        command("pauseCommand");
        final Thread loop = (Thread) get("gameThread");
        waitFor("the game loop to idle", () -> {
            StackTraceElement[] stack = loop.getStackTrace();
            // The idle loop is recognised by a yield call on top of its stack. An empty stack does
            // not count.
            return stack.length > 0 && stack[0].getMethodName().startsWith("yield");
        });
        ((Canvas) get("gameCanvas")).serviceRepaints();
    }

    /** The player's height in level pixels, whichever way the map has scrolled. */
    int levelY()
    {
        // Example: a playerY of 120 and a mapOffsetY of 8 give 112.
        return i("playerY") - i("mapOffsetY");
    }

    /** Puts the player on a tile of the level map. */
    void put(int tx, int ty) throws Exception
    {
        set("playerX", tx * 8 + i("mapOffsetX"));
        set("playerY", ty * 8 + i("mapOffsetY"));
    }

    /** Puts the player on the first zombie for one update. */
    void touchZombie() throws Exception
    {
        set("playerX", ((int[]) get("enemy_X"))[0] + i("mapOffsetX"));
        set("playerY", ((int[]) get("enemy_Y"))[0] + i("mapOffsetY"));
        // Exactly one update, so the game sees the overlap once.
        update();
    }

    /** Holds a key down for a number of frames of the game's own update. */
    void hold(int action, int frames) throws Exception
    {
        // The key is pressed before the updates and released after them, so exactly frames updates
        // see it held.
        key("gameCanvas", "keyPressed", action, 0);
        for(int frame = 0; frame < frames; frame++)
        {
            update();
        }
        key("gameCanvas", "keyReleased", action, 0);
    }

    /** Presses or releases a key on a canvas of the game: a game action or a key code. */
    void key(String canvas, String method, int action, int keyCode) throws Exception
    {
        Canvas target = (Canvas) get(canvas);
        // No game action is 0, so an action of 0 selects the raw key code.
        call(target, method, action != 0 ? target.getKeyCode(action) : keyCode);
    }

    /** Runs the game's own update once, in turn with the paints. */
    void update() throws Exception
    {
        // Runs in turn with the paints, so an update and a paint never run at once.
        serially(() -> call("updateGame"));
    }

    /** Runs the game canvas's own paint once and returns what it drew. */
    Image paint() throws Exception
    {
        // A fresh 176 by 176 image each time, so earlier frames leave nothing behind.
        final Image screen = Image.createImage(176, 176);
        serially(() -> call(get("gameCanvas"), "paint", screen.getGraphics()));
        return screen;
    }

    /** Ends the game's threads, so that none of them touches the next test's MIDlet. */
    void stop() throws Exception
    {
        set("running", false);
        // Each thread is ended in its own way: the game loop through running, the title through
        // stopAnimation, and the score thread through its flag plus an interrupt to wake it from
        // its wait.
        call(get("titleScreen"), "stopAnimation");
        Thread scores = (Thread) get("scoreThread");
        field(scores.getClass(), "running").set(scores, false);
        scores.interrupt();
        // Waits at most 30 s for the score thread.
        scores.join(30000);
    }
}
