/*
 * Stand-in for se.krka.kahlua.vm.LuaTable of the Kahlua Lua VM, which cannot be had.
 * Only what the game calls: the global table, where it puts its Java functions.
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.Globals;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaTable
{
    public final Globals globals;

    LuaTable(Globals globals)
    {
        this.globals = globals;
    }

    public void rawset(Object key, final Object value)
    {
        globals.rawset((String) key, new VarArgFunction()
        {
            public Varargs invoke(Varargs args)
            {
                ((JavaFunction) value).call(new LuaCallFrame(args), args.narg());
                return NONE;
            }
        });
    }
}
