package unnamed;

import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;

/**
 * This class is used to dispatch Lua scripts in a separate thread
 */
public final class LuaRunner extends Thread
{
    /**
     * The Lua state is static but is created only by the constructor, so getInstance must run
     * before runResource or runScript.
     */
    private static LuaRunner instance;
    private LuaClosure closure;
    private static Thread thread;
    public static boolean enabled = true;
    private static LuaState state;
    private static boolean running = false;
    
    public static boolean isRunning()
    {
        return running;
    }

    public static LuaRunner getInstance()
    {
        if (instance == null)
            instance = new LuaRunner();
        return instance;
    }

    private LuaRunner()
    {
        state = new LuaState(System.out);
        LuaCompiler.register(state);
        state.getEnvironment().rawset("wait", new ResumeWaitFunction());
        state.getEnvironment().rawset("DO", new VarArgsFunction());
    }
    
    public static void runResource(String name)
    {
        // Loads and runs precompiled bytecode synchronously on the caller's thread, not on the
        // worker thread.
        LuaClosure closure = state.loadByteCodeFromResource(name, state.getEnvironment());
        state.call(closure, null, null, null);
    }

    /**
     * Run a given script in a separate non-blocking thread
     *
     * @param script The script to run
     */
    public final void runScript(String script)
    {
        try
        {
            // Compilation happens on the caller's thread; a syntax error is printed and no thread
            // is started.
            closure = LuaCompiler.loadstring(script, "stdin", LuaRunner.state.getEnvironment());
            // Each call starts a new thread, and all of them share the one state and closure
            // field.
            thread = new Thread(this);
            thread.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Used for running the thread itself, not to be called directly
     */
    public final void run()
    {
        // The flag is true only while pcall executes the closure.
        running = true;
        state.pcall(closure);
        running = false;
    }
}
