/*
 * Stand-in for se.krka.kahlua.vm.JavaFunction of the Kahlua Lua VM, which cannot be had:
 * a Java function callable from Lua; returns the number of results it pushed.
 */
package se.krka.kahlua.vm;

public interface JavaFunction
{
    int call(LuaCallFrame callFrame, int nArguments);
}
