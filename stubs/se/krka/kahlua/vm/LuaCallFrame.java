/*
 * Stand-in for se.krka.kahlua.vm.LuaCallFrame of the Kahlua Lua VM, which cannot be had:
 * the arguments of a call into Java, as Kahlua hands them over (number -> Double, string -> String).
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class LuaCallFrame
{
    private final Varargs args;

    LuaCallFrame(Varargs args)
    {
        this.args = args;
    }

    public Object get(int index)
    {
        return toObject(args.arg(index + 1));
    }

    static Object toObject(LuaValue value)
    {
        switch (value.type())
        {
        case LuaValue.TNIL:
            return null;
        case LuaValue.TNUMBER:
            return Double.valueOf(value.todouble());
        case LuaValue.TSTRING:
            return value.tojstring();
        case LuaValue.TBOOLEAN:
            return Boolean.valueOf(value.toboolean());
        default:
            return value;
        }
    }
}
