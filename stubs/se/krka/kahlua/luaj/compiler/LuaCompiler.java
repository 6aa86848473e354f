/*
 * Stand-in for se.krka.kahlua.luaj.compiler.LuaCompiler of the Kahlua Lua VM, which cannot be had.
 * LuaJ 3.0.1 compiles the source itself.
 */
package se.krka.kahlua.luaj.compiler;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;

public class LuaCompiler
{
    public static void register(LuaState state)
    {
    }

    public static LuaClosure loadstring(String source, String chunkName, LuaTable environment)
    {
        return new LuaClosure(environment.globals.load(source, chunkName, environment.globals));
    }
}
