/*
 * Handles three screen states: 1 plays a block-wipe transition, 5 shows the loading backdrop while
 * load steps run on background threads, and 4 asks whether to turn sound on and sets the volume.
 * The per-frame work happens in draw, which reads GameScreen.currentState. startLoading prepares
 * state 5, and release frees the resources of the state just left. Most fields are static and
 * m_gameRef is set by the constructor, so the static load methods need an instance to have been
 * built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen
{
    public LoadingScreen(GameScreen gameRef)
    {
        int[] unused0 = { 5898289, 2293861, 1835040, 4259920 };
        int[] unused1 = { 5374004, 2424927, 2293796, 4259913 };
        int[] unused2 = { 360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575 };
        int[] unused3 = { 3801145, 3932220, 5111869, 2752585, 2490440 };
        m_gameRef = gameRef;
        m_loadStage = 0;
    }

    public void startLoading()
    {
        // Resets the wipe step and the load counter and loads the loading bin; a load failure is
        // ignored and leaves m_loadingBin as it was.
        switch(GameScreen.currentState)
        {
            case 5:
                Animation.logLevel("Change to loading.", (byte)1);
                m_wipeStep = 1;
                try { m_loadingBin = BinData.load("load", 5); }
                catch(Exception unused) {}
                m_loadTime = 0;
                if(GameController.cursor == null) { GameController.cursor = new Player2(); }
                if(GameMenuScreen.uiData == null) { GameMenuScreen.uiData = new TileCache(GameController.menu, "uidata", 40); }
                break;
            
        }
    }

    public void draw()
    {
        switch(GameScreen.currentState)
        {
        case 1:
            // Wipe transition: shrinking blocks until the screen is clear
            GameCanvas.fillScreen(16777215);
            GameCanvas.graphics.setColor(0);
            boolean done = true;
            // Each of the 9×11 cells of 30×32 pixels holds a centered black block whose size is
            // clamped to the cell and shrinks by one per frame, later for cells further right and
            // down. Example: at step 1, cell (0,0) gets 32, clamped to 30; it disappears at step
            // 34, while cell (8,10) lasts until step 52, when the wipe ends and state 0 is
            // entered.
            for(int col = 0; col < 9; col++)
            {
                for(int row = 0; row < 11; row++)
                {
                    int cellW = 30;
                    int cellH = 32;
                    int bw = col + row + cellW - m_wipeStep + 3;
                    int bh = col + row + cellH - m_wipeStep + 3;
                    if(bw >= 0 && bh >= 0)
                    {
                        if(bw > cellW) { bw = cellW; }
                        if(bh > cellH) { bh = cellH; }
                        GameCanvas.graphics.fillRect(col * 30 + (cellW - bw >> 1), (row << 5) + (cellH - bh >> 1), bw, bh);
                        // A zero-sized block still counts as drawn, so the wipe runs one more
                        // frame after the last block has shrunk to nothing.
                        done = false;
                    }
                }
            }
            m_wipeStep++;
            if(done) { m_gameRef.setState(0); }
            break;
        case 5:
            GameCanvas.fillScreen(0);
            GameMenuScreen.drawBackdrop(m_loadTime);
            // m_loadTime advances before updateLoading, so the first check sees 1.
            m_loadTime++;
            updateLoading();
            break;
        case 4:
            Graphics g = GameCanvas.graphics;
            GameCanvas.fillScreen(0);
            switch(GameCanvas.lastKey)
            {
            case -5:
            case 53:
            case -21:
                // On first run the default level 2 is stored; otherwise the saved level is used,
                // and a stored 0 is raised to 2 because choosing yes always turns sound on. Audio
                // gets level × 20, e.g. 40 for level 2.
                if(GameScreen.firstRun)
                {
                    GameScreen.volumeLevel = 2;
                    GameScreen.saveVolume();
                }
                else
                {
                    GameScreen.volumeLevel = GameScreen.loadVolume();
                }
                if(GameScreen.volumeLevel == 0) { GameScreen.volumeLevel = 2; }
                m_gameRef.setState(0);
                AudioManager.setVolume(GameScreen.volumeLevel * 20, GameScreen.volumeLevel * 20);
                GameScreen.soundOn = true;
                break;
            case -22:
                GameScreen.volumeLevel = 0;
                m_gameRef.setState(0);
                AudioManager.setVolume(0, 0);
                GameScreen.soundOn = false;
                System.out.println(" 关闭声音");
                break;
            }
            // The prompt image is loaded on the first frame of state 4 and dropped again by
            // release.
            if(m_voiceOpt == null)
            {
                try
                {
                    BinData tmpBin = BinData.load("load", 0);
                    m_voiceOpt = tmpBin.getTileImage(7);
                    tmpBin.release();
                    System.gc();
                }
                catch(Exception ex)
                {
                    Animation.logLevel("err @ create sound pic : " + ex.getMessage(), (byte)3);
                }
            }
            // Anchor 33 (HCENTER | BOTTOM) puts the image's bottom edge at y 160, just above the
            // text anchored by its top (17) at y 165.
            g.drawImage(m_voiceOpt, 120, 160, 33);
            g.setColor(16777215);
            g.drawString("开启声音？", 120, 165, 17);
            GameScreen.drawTextLeft("是", 16777215);
            GameScreen.drawTextRight("否", 16777215);
            break;
        }
    }

    public void release()
    {
        // Keyed on previousState, so it must be called after the state change to free what the old
        // state loaded.
        switch(GameScreen.previousState)
        {
        case 5:
            if(m_loadingBin != null)
            {
                m_loadingBin.release();
                m_loadingBin = null;
                System.gc();
            }
            break;
        case 4:
            m_voiceOpt = null;
            break;
        }
    }

    public static void drawPaused()
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawString("游戏暂停中...", 120, 150, 17);
        GameScreen.drawTextLeft("继续游戏", 1048575);
    }

    /**
     * Marks the step as in progress before starting a new TaskRunner thread; stopLoadThread marks
     * it done again.
     */
    private static synchronized void startLoadThread(int loadTaskId)
    {
        m_stepToLoad = loadTaskId;
        m_stepDone = false;
        m_loadThread = new TaskRunner();
        new Thread(m_loadThread).start();
    }

    public static synchronized void stopLoadThread()
    {
        m_stepDone = true;
        m_stepToLoad = -1;
        m_loadThread = null;
    }

    /**
     * Runs the current step through m_gameRef.loadStep unless loading has finished, which sets
     * m_loadStage to -100; exceptions are printed and swallowed.
     */
    public static final synchronized void tickLoad()
    {
        if(m_loadStage >= -1)
        {
            try { m_gameRef.loadStep(m_stepToLoad); }
            catch(Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * On even frames, each multiple of 5 in m_loadTime (5, 10 … 50) starts a thread for that step;
     * otherwise a step still in progress makes it return early and skip the finish check. Once
     * m_loadTime reaches 52, the screen moves to state 4 and later tickLoad calls do nothing.
     */
    private static void updateLoading()
    {
        if(GameScreen.frameCounter % 2 == 0)
        {
            try
            {
                if(m_loadTime % 5 == 0) { startLoadThread(m_loadTime); }
                else if(!m_stepDone) { return; }
            }
            catch(Exception ex)
            {
                String msg = ex.getMessage();
                if(Animation.isLogEnabled(3))
                {
                    System.out.println(Animation.getLogPrefix((byte)3) + "[" + "loading err:" + "]" + '\t' + '\t' + msg);
                }
            }
        }
        if(m_loadTime >= 52)
        {
            m_gameRef.setState(4);
            m_loadStage = -100;
        }
    }

    /**
     * Static, and overwritten by each constructor call.
     */
    private static GameScreen m_gameRef;
    private int m_wipeStep = 0;
    private static TaskRunner m_loadThread;
    private static boolean m_stepDone = true;
    private static int m_stepToLoad = 0;
    private static BinData m_loadingBin = null;
    private static int m_loadStage = 0;
    private Image m_voiceOpt;
    private static int m_loadTime = 0;
}
