/*
 * Shows a carousel of three promoted games with an animated border, runs payment and
 * platform-request flows, and keeps per-item unlock bytes in a record store. Work is driven by
 * numeric states held in the shared Stateful object: update() performs the entry action of a
 * state, such as starting a PayThread in 200, loading images in 201 and 203, or issuing a platform
 * request in 204 and 205. draw() renders the current state and reads GameCanvas.lastKey to change
 * game, open a confirmation MessageBox or leave. The constructor reads the unlock record into
 * AssetBuffer.data, and setActive writes purchases back to it. draw() indexes images directly, so
 * loadImages must have run before states 201 or 203 are drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import st.STA;

public final class MoreGameScreen {
    /**
     * Index into the PaymentConfig arrays, set by select() and read by update() in state 200 to
     * build the payment request.
     */
    public int chosenGame;
    /**
     * A positive entry means the item has been bought; only the first 10 entries are persisted.
     */
    private int[] unlocks = new int[PaymentConfig.itemCount];
    /**
     * Cleared before each platform request; states 204 and 205 show their return prompt only while
     * it is false.
     */
    private boolean requestPending;
    /**
     * True when the screen was entered through state 203: soft key -22 then quits the MIDlet, the
     * right half of images[9] is drawn, and state 204 returns to 203 instead of 201.
     */
    private boolean exitEnabled;
    /**
     * The rail values bound the rectangle the trail runs on and are set on the first draw; dirX
     * and dirY are the head's step of 0 or ±2 pixels; pressDir is 0 for none, 1 for left and 2 for
     * right, and lasts one frame.
     */
    private int railLeft, railTop, railRight, railBottom, dirX, dirY, pressDir;
    /**
     * Sixteen points with the head at index 0; each other point holds its predecessor's earlier
     * position. Stays null until the first carousel frame.
     */
    private int[][] trail;
    /**
     * Cycles 0..3; the banner scrolls only on 0, and sprites swap halves or shift from frame 2 on.
     */
    private int blinkFrame;
    /**
     * Counts up to 20 and stops, driving the slide-in of images[11].
     */
    private int introFrame;
    private int scrollX = 206;
    /**
     * One-based game index, 1..3, selecting titles, descriptions and images 15..17.
     */
    private int currentGame = 1;
    /**
     * Static reveal counter, reset to 0 whenever the shown game changes.
     */
    private static int shineStep;
    private Stateful stateful;

    /**
     * An empty store gets a zeroed 10-byte record so that record 1 exists for the later setRecord
     * in setActive; otherwise record 1 is read as it is.
     */
    public MoreGameScreen(Stateful stateful) {
        railLeft = railTop = railRight = railBottom = dirX = dirY = pressDir = 0;
        exitEnabled = false;
        this.stateful = stateful;
        try {
            RecordStore recStore;
            if ((recStore = RecordStore.openRecordStore("zhadanr_v1aUCWEB", true)) != null) {
                if (recStore.getNumRecords() == 0) {
                    AssetBuffer.data = null;
                    AssetBuffer.data = new byte[10];
                    recStore.addRecord(AssetBuffer.data, 0, 10);
                } else {
                    AssetBuffer.data = null;
                    AssetBuffer.data = recStore.getRecord(1);
                }
                if (recStore != null) {
                    recStore.closeRecordStore();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One byte per item; items beyond the 10-byte record stay locked
        for (int index = 0; index < PaymentConfig.itemCount; index++)
            unlocks[index] = index < 10 ? (byte) (0xff & AssetBuffer.data[index]) : 0;
    }

    /**
     * Returns false only for a one-time item already bought, e.g. oneTimeItems[2] true with
     * unlocks[2] = 1; otherwise it stores the index and moves to state 200 so the next update
     * starts the payment.
     */
    public final boolean select(int selected) {
        if(!PaymentConfig.oneTimeItems[selected] || unlocks[selected] <= 0) {
            chosenGame = selected;
            stateful.setState(200);
            return true;
        }
        return false;
    }
    /**
     * The result depends only on item 0 being a one-time item that has been bought.
     */
    public final boolean isFirstUnlocked(int i) {
        if((PaymentConfig.oneTimeItems[0] && unlocks[0] > 0))
            return true;
        return false;
    }
    /**
     * The next update() loads the images and enables the exit key.
     */
    public final void openExit(boolean b) {
        stateful.setState(203);
        return;
    }
    /**
     * Only states 200, 201, 203, 204 and 205 have entry work; any other state returns at once.
     */
    public final void update() {
        switch (stateful.getState()) {
            default:
                return;
            case 200:
                AudioManager.clear();
                // The canvas is deactivated, and the PayThread is given this screen plus the
                // PaymentConfig fields at index chosenGame.
                GameCanvas.setActive(false);
                new PayThread(this, PaymentConfig.itemIds[chosenGame], PaymentConfig.itemNames[chosenGame],
                        PaymentConfig.itemDescriptions[chosenGame], PaymentConfig.itemPrices[chosenGame],
                        PaymentConfig.serviceUrl, PaymentConfig.serviceKey, chosenGame).start();
                return;
            case 201:
                AudioManager.clear();
                loadImages();
                exitEnabled = false;
                return;
            case 203:
                AudioManager.clear();
                loadImages();
                exitEnabled = true;
                break;
            case 204: {
                GameCanvas.setActive(false);
                // The link comes from an application property built from the current game, e.g.
                // game 2 reads "Tj2Url".
                String url = STA.instance.getAppProperty("Tj" + currentGame + "Url");
                requestPending = false;
                try {
                    STA.instance.platformRequest(url);
                    break;
                } catch (Exception e) {
                    return;
                }
            }
            case 205:
                AudioManager.clear();
                requestPending = false;
                try {
                    STA.instance.platformRequest("http://games.example/");
                    break;
                } catch (Exception e) {
                    return;
                }
        }
    }

    /**
     * State 200 draws nothing; 201 and 203 draw the carousel and handle keys; 204 and 205 show a
     * return prompt.
     */
    public final void draw() {
        switch (stateful.getState()) {
            case 200:
                return;
            case 201:
            case 203:
                Graphics graphics = GameCanvas.graphics;

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);

                // Background image
                graphics.drawImage(images[2], 0, 0, 20);

                // Anchor 36 is BOTTOM|LEFT and 20 is TOP|LEFT; the next two draws place images[5]
                // and its mirrored copy at both ends, just above images[1].
                graphics.drawImage(images[1], 0, 320, 36);
                graphics.drawImage(images[5], 239, 320 - images[1].getHeight(),  32|8);
                graphics.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), Sprite.TRANS_MIRROR, 1, 320 - images[1].getHeight(), 36);

                Image scrollText = images[14];
                // Scrolling text banner
                graphics.setClip(0, 5, 240, scrollText.getHeight());
                graphics.setColor(0xffffff);
                graphics.drawImage(scrollText, scrollX, 5, 20);
                // blinkFrame is 0 once in every four frames, so the banner moves 2 pixels per four
                // frames.
                if(blinkFrame == 0)
                    scrollX -= 2;

                // Once fully off the left edge the banner restarts at the right edge, x = 240.
                if(scrollX < -scrollText.getWidth()) {
                    scrollX = 240;
                }
                graphics.setClip(0, 0, 240, 320);
                if(introFrame < 20)
                    introFrame++;
                // images[11] slides in three steps: frames 0-4 at (19,-49), 5-9 at (4,-34), then
                // rests at (-16,-14); images[12] is skipped at frames 12 and 15, which makes it
                // flicker before introFrame settles at 20.
                if(introFrame < 5) {
                    graphics.drawImage(images[11], 19, -49, 20);
                } else if(introFrame < 10) {
                    graphics.drawImage(images[11], 4, -34, 20);
                } else {
                    graphics.drawImage(images[11], -16, -14, 20);
                    if(!(introFrame == 12 || introFrame == 15)) {
                        graphics.drawImage(images[12], 3, 3, 20);
                        graphics.drawImage(images[12], 3, 3, 20);
                    }
                }

                blinkFrame++;
                // The mask wraps the counter to 0..3: frames 0-1 use the top half of images[7],
                // frames 2-3 the bottom half, and images[6] and [8] shift 2 pixels.
                blinkFrame &= 0x03;
                graphics.drawRegion(images[7], 0, (blinkFrame < 2) ? 0 : images[7].getHeight()/2, images[7].getWidth(), images[7].getHeight()/2,Sprite.TRANS_NONE, 0, 320, Graphics.BOTTOM|Graphics.LEFT);
                graphics.drawImage(images[6], 1 + ((blinkFrame < 2) ? 0 : 2), 316 - 3, Graphics.BOTTOM|Graphics.LEFT);
                graphics.drawImage(images[8], 21, 316 - 2 + ((blinkFrame < 2) ? 0 : 2), Graphics.BOTTOM|Graphics.LEFT);
                graphics.drawRegion(images[9], exitEnabled ? images[9].getWidth()/2 : 0, 0, images[9].getWidth()/2, images[9].getHeight(), Sprite.TRANS_NONE, 240-4, 316, Graphics.BOTTOM|Graphics.RIGHT);

                // game name text
                drawOutlinedText(graphics, PaymentConfig.gameTitles[currentGame-1][0], 120, 37, Graphics.TOP|Graphics.HCENTER, 0x999999, 0x999999);

                // game image
                int gameImageIndex = 15;
                // Images 15, 16 and 17 belong to games 1, 2 and 3.
                Image gameImage = images[gameImageIndex + currentGame - 1];

                graphics.drawImage(gameImage, 120, 72, Graphics.TOP|Graphics.HCENTER);

                // draw game image animation
                graphics.setColor(0);
                // An 11x7 grid of black cells, 16 pixels each, covers the image; a cell's side is
                // 19 + w + h - shineStep, capped at 16, centred in its cell and skipped when
                // negative. With shineStep 10, cell (0,0) is 9 pixels, offset 3, while cell (5,2)
                // is still full, so the picture opens from the top-left corner.
                for(int w = 0; w < 11; w++) {
                    for (int h = 0; h < 7; h++) {
                        int xsize = 16 + w+h - shineStep + 3;
                        int ysize = 16 + w+h - shineStep + 3;
                        if(xsize < 0 || ysize < 0)
                            continue;
                        if(xsize > 16)
                            xsize = 16;
                        if(ysize > 16)
                            ysize = 16;
                        graphics.fillRect((240 - gameImage.getWidth())/2 + (w<<4) + ((16 - xsize)>>1),
                                72 + (h<<4) + ((16 - ysize)>>1), xsize, ysize);
                    }
                }

                // From shineStep 35 no cell has a positive size, so the image is fully shown.
                shineStep++;

                // Bounds are taken from the first game image seen: railLeft sits 3 pixels left of
                // it and railBottom at its bottom edge. Every point starts at the top-left corner
                // with the head moving down.
                if(trail == null) {
                    trail = new int[16][2];
                    dirY = 2;
                    dirX = 0;
                    railLeft = ((240 - gameImage.getWidth())/2-3);
                    railTop = 69;
                    railRight = ((240 + gameImage.getWidth())/2);
                    railBottom = 72 + gameImage.getHeight();
                    for(int i = 0; i < trail.length; i++) {
                        trail[i][0] = railLeft;
                        trail[i][1] = railTop;
                    }
                }
                // The trail runs around the frame of the game image, three steps per frame
                for(int step = 0; step < 3; step++) {
                    // The head goes down the left side, right along the bottom, up the right side
                    // and left along the top; the second check runs after the first, so the bottom
                    // and right rules win when both match.
                    if(trail[0][0] < railLeft + 2 && trail[0][1] < railTop + 10) {
                        dirY = 2;
                        dirX = 0;
                    } else if(trail[0][1] <= railTop && trail[0][0] < railRight + 10) {
                        dirX = -2;
                        dirY = 0;
                    }
                    if(trail[0][0] >= railRight && trail[0][1] > railBottom - 10) {
                        dirY = -2;
                        dirX = 0;
                    } else if(trail[0][1] >= railBottom && trail[0][0] > railLeft - 10) {
                        dirX = 2;
                        dirY = 0;
                    }
                    trail[0][0] += dirX;
                    trail[0][1] += dirY;
                    // Copying from the back keeps each point one move behind its predecessor, so
                    // the tail lags the head by 15 moves.
                    for(int i = trail.length - 1; i >= 1; i--) {
                        trail[i][0] = trail[i - 1][0];
                        trail[i][1] = trail[i - 1][1];
                    }
                    // The tail's position selects how many sides are painted solid, growing in
                    // order left, bottom, right, top up to the tail.
                    if(trail[trail.length - 1][0] == railLeft) {
                        graphics.setColor(0xFF6633);
                        graphics.fillRect(railLeft, railTop, 2, trail[trail.length - 1][1] - railTop);
                    } else if(trail[trail.length - 1][1] == railBottom + 1) {
                        graphics.setColor(0xFF6633);
                        graphics.fillRect(railLeft, railTop, 2, (railBottom + 1) - railTop);
                        graphics.fillRect(railLeft, railBottom + 1, trail[trail.length - 1][0] - railLeft, 2);
                    } else if(trail[trail.length - 1][0] == railRight + 1) {
                        graphics.setColor(0xFF6633);
                        graphics.fillRect(railLeft, railTop, 2, (railBottom + 1) - railTop);
                        graphics.fillRect(railLeft, railBottom + 1, (railRight+3) - railLeft, 2);
                        graphics.fillRect(railRight + 1, trail[trail.length - 1][1], 2, (railBottom + 1) - trail[trail.length - 1][1]);
                    } else if(trail[trail.length - 1][1] == railTop) {
                        graphics.setColor(0xFF6633);
                        graphics.fillRect(railLeft, railTop, 2, (railBottom + 1) - railTop);
                        graphics.fillRect(railLeft, railBottom + 1, (railRight+3) - railLeft, 2);
                        graphics.fillRect(railRight + 1, railTop, 2, (railBottom + 1) - railTop);
                        graphics.fillRect(trail[trail.length - 1][0], railTop, (railRight+3) - trail[trail.length - 1][0], 2);
                    }
                    for(int i = 0; i < trail.length; i++) {
                        // The colour brightens toward the head: at i = 15 the offset (1/2)*0x1300
                        // is 0, giving 0xFF6633, while at i = 0 it is 8*0x1300, giving 0xFFFE33.
                        graphics.setColor(0xFF6633 + ((trail.length - i)/2)*0x1300);
                        graphics.fillRect(trail[i][0], trail[i][1], 2, 2);
                    }

                    // While the head is in the first 18 pixels of the top edge, a white double
                    // frame flashes around the image.
                    if(trail[0][0] >= railLeft + 2 && trail[0][0] <= railLeft + 20 && trail[0][1] < railTop + 10) {
                        graphics.setColor(0xffffff);
                        graphics.drawRect((240 - gameImage.getWidth())/2-2,
                                70,
                                gameImage.getWidth()+1 + 2, gameImage.getHeight()+1 + 2);
                        graphics.drawRect((240 - gameImage.getWidth())/2-3,
                                69,
                                gameImage.getWidth()+4 + 1, gameImage.getHeight()+4 + 1);
                    }
                    // A full lap switches to the next game
                    if(trail[0][0] == railLeft + 2 && trail[0][1] < railTop + 10) {
                        // Games are not rotated while a message box is open; 3 wraps to 1, and the
                        // reveal restarts.
                        if(!MessageBox.isVisible()) {
                            currentGame = (currentGame == 3 ? 1 : currentGame + 1);
                            shineStep = 0;
                        }
                    }
                }

                graphics.setColor(0xffffff);
                // The indicator panel has three 17x8 cells 18 pixels apart; the current one is red
                // with the images[13] marker, and each cell clips a 4x5 window so that cell i
                // shows the i-th 4-pixel column of images[10].
                graphics.fillRect(railLeft + 2, railBottom - 10, 56, 10);
                Image textImage = images[10];
                for(int i = 0; i < 3; i++) {
                    graphics.setColor((currentGame-1 == i) ? 0xff0000 : 0x333333);
                    graphics.fillRect(railLeft + i*18 + 4, railBottom-9, 17, 8);
                    if(currentGame-1 == i)
                        graphics.drawImage(images[13], railLeft + i*18 + 10, railBottom-9, Graphics.BOTTOM|Graphics.LEFT);
                    graphics.setClip(railLeft + i*18 + 10, railBottom-7, 4, 5);
                    graphics.drawImage(textImage, railLeft + i*18 + 10 - 4*i, railBottom-7, Graphics.TOP|Graphics.LEFT);
                    graphics.setClip(0, 0, 240, 320);
                }

                graphics.setColor(0xffffff);
                graphics.drawRect((240 - gameImage.getWidth())/2 - 1, 71, gameImage.getWidth() + 1, gameImage.getHeight() + 1);
                graphics.drawRect((240 - gameImage.getWidth())/2 - 4, 68, gameImage.getWidth() + 7, gameImage.getHeight() + 7);

                // selection arrows, pushed outwards on the side last pressed
                int arrowLeft = (240 - gameImage.getWidth())/2 - 5;
                int arrowRight = (240 + gameImage.getWidth())/2 + 5;
                int arrowY = 72 + gameImage.getHeight()/2;
                graphics.drawImage(images[0], arrowLeft - (pressDir == 1 ? 5 : 0), arrowY, Graphics.VCENTER|Graphics.RIGHT);
                graphics.drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT180,
                        arrowRight + (pressDir == 2 ? 5 : 0), arrowY, Graphics.VCENTER|Graphics.LEFT);
                // images[18] is split into halves, drawn 5 pixels outside each arrow.
                graphics.drawRegion(images[18], 0, 0, images[18].getWidth()/2, images[18].getHeight(), Sprite.TRANS_NONE,
                        arrowLeft - (pressDir == 1 ? 5 : 0) - 5, arrowY, Graphics.VCENTER|Graphics.RIGHT);
                graphics.drawRegion(images[18], images[18].getWidth()/2, 0, images[18].getWidth()/2, images[18].getHeight(), Sprite.TRANS_NONE,
                        arrowRight + (pressDir == 2 ? 5 : 0) + 5, arrowY, Graphics.VCENTER|Graphics.LEFT);

                // game description lines
                int lineY = 72 + images[15].getHeight() + 15;
                for(int i = 0; i < 3; i++) {
                    drawOutlinedText(graphics, PaymentConfig.gameDescriptions[currentGame-1][i], 120, lineY, Graphics.TOP|Graphics.HCENTER, 0xffffff, 0xffffff);
                    lineY = lineY + 20 + 5;
                }

                // Cleared after drawing, so a press offsets its arrow for just one frame.
                pressDir = 0;
                // Keys are ignored while the box is open; once it reports dismissed, state 204
                // makes the next update open the link for currentGame.
                if (MessageBox.isVisible()) {
                    if (MessageBox.isDismissed())
                        stateful.setState(204);
                    return;
                }
                int key = GameCanvas.lastKey;
                switch (key) {
                    // Left and right wrap between 1 and 3, send the head back to the top-left
                    // corner moving down and restart the reveal; the other trail points keep their
                    // places.
                    case -3: // left
                    case '4':
                        currentGame = (currentGame == 1 ? 3 : currentGame - 1);
                        pressDir = 1;
                        trail[0][0] = (240 - gameImage.getWidth())/2-3;
                        trail[0][1] = railTop;
                        dirY = 2;
                        dirX = 0;
                        shineStep = 0;
                        break;
                    case -4: // right
                    case '6':
                        currentGame = (currentGame == 3 ? 1 : currentGame + 1);
                        pressDir = 2;
                        trail[0][0] = (240 - gameImage.getWidth())/2-3;
                        trail[0][1] = railTop;
                        dirY = 2;
                        dirX = 0;
                        shineStep = 0;
                        break;
                    // With exit enabled this key ends the MIDlet; otherwise the Stateful object is
                    // reset.
                    case -22:
                        if (exitEnabled) {
                            STA.instance.notifyDestroyed();
                            break;
                        }
                        stateful.reset();
                        break;
                    case -5: // fire
                    case '5':
                    case -21:
                        // The message asks whether to continue, since downloading a game may exit
                        // this one.
                        MessageBox.setMessage("下载游戏可能会退出游戏，是否确定？", "确定", "取消");
                        MessageBox.show();
                        break;
                }
                break;
            case 204:
                // After a request a black screen asks for any key; any lastKey other than the
                // sentinel reactivates the canvas and returns to 203 or 201, whose loadImages sets
                // the carousel back to game 1.
                if (!requestPending) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0xffffff);
                    GameCanvas.graphics.drawString("按任意键返回", 120, 160, Graphics.TOP|Graphics.HCENTER);
                    if (GameCanvas.lastKey != 268435455) {
                        GameCanvas.setActive(true);
                        if (exitEnabled) {
                            stateful.setState(203);
                            return;
                        }
                        stateful.setState(201);
                        return;
                    }
                }
                break;
            case 205:
                // The same prompt as state 204, but a key press resets the Stateful object.
                if (!requestPending) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0xffffff);
                    GameCanvas.graphics.drawString("按任意键返回", 120, 160, Graphics.TOP|Graphics.HCENTER);
                    if (GameCanvas.lastKey != 268435455) {
                        GameCanvas.setActive(true);
                        stateful.reset();
                        return;
                    }
                }
                break;
        }
    }

    /**
     * When c differs from o, four copies shifted 1 pixel draw an outline in o before the fill in
     * c; the shown callers pass equal colours, so only the centre copy is drawn.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int c, int o) {
        graphics.setFont(GameCanvas.font);
        if (c != o) {
            graphics.setColor(o);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(c);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Each entry resets the carousel to game 1, the intro and the banner position; the 19 images
     * are loaded only while images[0] is still null.
     */
    public final void loadImages() {
        currentGame = 1;
        introFrame = 0;
        scrollX = 206;
        if (images[0] == null) {
            try {
                for (int i = 0; i < 19; i++)
                    images[i] = Image.createImage("/moregame/" + i + ".png");
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println("加载更多游戏图片异常");
            }
        }
    }
    /**
     * Slots 0..18 hold the images at /moregame/0.png to /moregame/18.png.
     */
    public Image[] images = new Image[19];

    /**
     * On success the item is marked bought, the first 10 unlock entries are copied into
     * AssetBuffer.data, and record 1 is overwritten; the result, true or false, is always
     * forwarded to stateful.setActive.
     */
    public final void setActive(boolean b, int i) {
        if(b) {
            unlocks[i] = 1;
            for(int index = 0; index < PaymentConfig.itemCount; index++)
                if (index < 10)
                    AssetBuffer.data[index] = (byte) (0xff & unlocks[index]);
            try {
                RecordStore recStore;
                if ((recStore = RecordStore.openRecordStore("zhadanr_v1aUCWEB", true)) != null) {
                    recStore.setRecord(1, AssetBuffer.data, 0, AssetBuffer.data.length);
                    if (recStore != null) {
                        recStore.closeRecordStore();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stateful.setActive(b, i);
    }
}
