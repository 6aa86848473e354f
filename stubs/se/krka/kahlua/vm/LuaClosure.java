/*
 * Stand-in for se.krka.kahlua.vm.LuaClosure of the Kahlua Lua VM, which cannot be had:
 * a compiled chunk, here a LuaJ function.
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;

public class LuaClosure
{
    final LuaValue function;

    public LuaClosure(LuaValue function)
    {
        this.function = function;
    }
}
