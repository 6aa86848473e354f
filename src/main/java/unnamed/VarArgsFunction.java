/*
 * Lua-callable function that copies its call arguments into ScriptHandler.luaArgs, sets Kahlua's
 * no-run flag, clears waitFinished and calls ResumeWaitFunction.hold, returning no Lua results.
 */
package unnamed;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;

public final class VarArgsFunction implements JavaFunction {

    public final int call(LuaCallFrame callFrame, int nArguments) {

        Object[] luaArgs = new Object[nArguments];
        for (int i = 0; i < nArguments; i++)
            luaArgs[i] = callFrame.get(i);
        LuaState.setbNoRun(true);
        ScriptHandler.luaArgs = luaArgs;
        ScriptHandler.waitFinished = false;
        ResumeWaitFunction.hold();
        return 0;
    }
}
