/*
 * Stand-in for se.krka.kahlua.stdlib.BaseLib of the Kahlua Lua VM, which cannot be had.
 * Only the two conversions the game calls, with Kahlua's types (numbers are Double).
 */
package se.krka.kahlua.stdlib;

import org.luaj.vm2.LuaValue;

public class BaseLib
{
    public static Double rawTonumber(Object value)
    {
        if (value instanceof Double)
            return (Double) value;
        if (value instanceof String)
        {
            LuaValue number = LuaValue.valueOf((String) value).tonumber();
            return number.isnil() ? null : Double.valueOf(number.todouble());
        }
        return null;
    }

    public static String rawTostring(Object value)
    {
        if (value instanceof String)
            return (String) value;
        if (value instanceof Double)
            return LuaValue.valueOf(((Double) value).doubleValue()).tojstring();
        return null;
    }
}
