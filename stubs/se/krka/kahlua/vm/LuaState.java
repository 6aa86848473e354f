/*
 * Stand-in for se.krka.kahlua.vm.LuaState of the vendor-modified Kahlua Lua VM, which cannot be had.
 * Only the members the game calls; the Lua work is done by LuaJ 3.0.1. The static bWait/bNoRun flags
 * are the vendor's additions: the script thread and the game thread hand the DO()/wait() steps over with them.
 */
package se.krka.kahlua.vm;

import java.io.InputStream;
import java.io.PrintStream;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

public class LuaState
{
    private static volatile boolean bWait;
    private static volatile boolean bNoRun;
    private final LuaTable environment;

    public LuaState(PrintStream out)
    {
        // Kahlua's own libraries (LuaJ's io, bit32 and luajava libraries bind by reflection, which MIDlets can't)
        Globals globals = new Globals();
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new JseOsLib());
        LoadState.install(globals);
        LuaC.install(globals);
        environment = new LuaTable(globals);
        environment.globals.STDOUT = out;
    }

    public LuaTable getEnvironment()
    {
        return environment;
    }

    /** The script ships as UTF-8 Lua source under the given name (LuaJ does not read Kahlua bytecode). */
    public LuaClosure loadByteCodeFromResource(String name, LuaTable env)
    {
        InputStream in = getClass().getResourceAsStream(name);
        return in == null ? null : new LuaClosure(env.globals.load(in, name, "t", env.globals));
    }

    public Object call(Object fn, Object arg1, Object arg2, Object arg3)
    {
        return LuaCallFrame.toObject(((LuaClosure) fn).function.call());
    }

    public Object[] pcall(Object fn)
    {
        try
        {
            return new Object[] { Boolean.TRUE, call(fn, null, null, null) };
        }
        catch (RuntimeException e)
        {
            return new Object[] { Boolean.FALSE, e.getMessage() };
        }
    }

    public static void setbWait(boolean value)
    {
        bWait = value;
    }

    public static boolean getbWait()
    {
        return bWait;
    }

    public static void setbNoRun(boolean value)
    {
        bNoRun = value;
    }

    public static boolean getbNoRun()
    {
        return bNoRun;
    }
}
