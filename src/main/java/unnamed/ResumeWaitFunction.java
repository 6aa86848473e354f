package unnamed;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;

/**
 * The Lua global "wait": the game thread runs the posted op again every frame until it releases it
 * (setbWait(false)); meanwhile the script thread waits here.
 */
public final class ResumeWaitFunction implements JavaFunction {

    public final int call(LuaCallFrame callFrame, int nArguments) {
        LuaState.setbWait(true);
        ScriptHandler.waitFinished = false;
        hold();
        ScriptHandler.waitFinished = true;
        return 0;
    }

    // Holds the script thread while the game has an op pending; endScript() stops the script.
    static void hold() {
        while ((LuaState.getbWait() || LuaState.getbNoRun()) && LuaRunner.enabled) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
        if (!LuaRunner.enabled)
            throw new RuntimeException("endScript");
    }
}
