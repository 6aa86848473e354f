package unnamed;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;

public final class VarArgsFunction implements JavaFunction {

    public final int call(LuaCallFrame callFrame, int nArguments) {

        LuaRunner.waitFinished = false;
        LuaRunner.luaArgs = new Object[nArguments];
        for (int i = 0; i < nArguments; i++)
            LuaRunner.luaArgs[i] = callFrame.get(i);
        LuaState.setbNoRun(true);
        return 0;
    }
}
