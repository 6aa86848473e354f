/*
 * Keeps one modal box in static state, so only one box exists at a time. The show methods set the
 * text and reset the answer flags. paint, called once per frame, sizes a panel from the text
 * length, draws it centred and reads GameCanvas.lastKey. A plain message closes on a key or after
 * a frame count, while a choice records yes or no. Callers poll isDismissed and isCancelled, and
 * the next paint after an answer hides the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The modal box drawn over everything at the end of each frame: a message (closed by 5, fire or a soft key)
 * or a choice (left soft key, 5 or fire answers yes, right soft key no).
 */
public final class MessageBox {
    public static String title;
    public static String caption;
    public static Image icon;
    public static Actor iconAnimator;
    private static String text;
    private static String yesLabel;
    private static String noLabel;
    private static boolean visible = false;
    private static boolean dismissed = false;
    private static boolean cancelled = false;
    /**
     * Counts paints since show; keys are read only from the second paint on.
     */
    private static int frames;
    /**
     * -1 means no automatic close; otherwise it is counted down once per paint, and a paint that
     * finds 0 hides the box.
     */
    private static int timeout;
    private static Image background;
    private static int fillColor = 16772312;
    private static int fillAlpha = 100;
    private static int textColor = 7805191;

    public static boolean isVisible() {
        return visible;
    }

    public static boolean isDismissed() {
        return dismissed;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void clearFlags() {
        // Both answers are reset and the box is hidden, so any answered or open box is gone.
        dismissed = false;
        cancelled = false;
        hide();
    }

    public static void hide() {
        // Hiding a visible box while a tip is pending clears the tip flag and restarts the script
        // timer; hiding an already hidden box leaves the timer alone.
        if (visible && ScriptHandler.pendingTip) {
            ScriptHandler.pendingTip = false;
            ScriptHandler.resumeTimer();
        }
        visible = false;
        title = null;
        caption = null;
        icon = null;
        iconAnimator = null;
    }

    // The list and number modes that answer through the listener are not used by this game.
    public static void show(Updatable listener) {
    }

    public static int getSelectedIndex() {
        return -1;
    }

    public static Object getSelectedItem() {
        return null;
    }

    public static int getValue() {
        return 0;
    }

    public static void setBackground(Image image, int fill, int alpha, int cornerWidth, int cornerHeight, Image image2) {
        // Only the corner image, fill colour and alpha are stored; the corner sizes and image2 are
        // not kept.
        background = image;
        fillColor = fill;
        fillAlpha = alpha;
    }

    public static void setTextColor(int color) {
        textColor = color;
    }

    public static void setMessage(String body, String yes, String no) {
        text = body;
        yesLabel = yes;
        noLabel = no;
    }

    public static void show() {
        visible = true;
        dismissed = false;
        cancelled = false;
        frames = 0;
        // show alone never times out; showMessage sets the timeout afterwards.
        timeout = -1;
        caption = null;
        icon = null;
        iconAnimator = null;
    }

    public static void show(String body, String yes, String no) {
        showChoice(body, yes, no);
    }

    public static void showChoice(String body, String yes, String no) {
        setMessage(body, yes, no);
        show();
    }

    // frames < 0: until a key closes it; otherwise it also closes by itself after that many frames.
    public static void showMessage(String body, int frames) {
        setMessage(body, null, null);
        show();
        // With frames 3 the box is drawn three times and hidden on the fourth paint; with 0 the
        // first paint hides it without drawing.
        timeout = frames;
    }

    public static void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // An answer takes effect one paint later, and hide leaves dismissed and cancelled set, so
        // callers can read them until the next show or clearFlags.
        if (dismissed || cancelled || timeout == 0) {
            hide();
            return;
        }
        if (timeout > 0) {
            timeout--;
        }
        // Text is cut every perLine characters, not at word breaks: wideCharWidth 14 gives 14 per
        // line, and a 30-character text needs (30 + 13) / 14 = 3 lines.
        int perLine = 196 / GameConfig.wideCharWidth;
        int lines = (text.length() + perLine - 1) / perLine;
        int iconHeight = icon == null ? 0 : icon.getHeight() + 4;
        // One font row for each text line, plus one row each for the title, the caption and the
        // yes/no row, plus the icon height and 24 px of padding; the panel spans x 10 to 230 and
        // is centred on y 160.
        int h = (lines + (title == null ? 0 : 1) + (caption == null ? 0 : 1) + (yesLabel == null ? 0 : 1)) * GameCanvas.fontHeight
                + iconHeight + 24;
        int y = 160 - h / 2;
        drawFrame(g, background, fillColor, fillAlpha, 10, y, 220, h);
        g.setColor(textColor);
        // Top padding of 12 px; text lines start at x 22, 12 px inside the panel.
        y += 12;
        if (title != null) {
            g.drawString(title, 120, y, 17);
            y += GameCanvas.fontHeight;
        }
        if (iconAnimator != null) {
            // An animator is drawn in place of the still icon; either way y then moves down by the
            // icon height plus 4.
            iconAnimator.draw(120, y);
        } else if (icon != null) {
            g.drawImage(icon, 120, y, 17);
        }
        y += iconHeight;
        g.setColor(textColor);
        for (int i = 0; i < lines; i++) {
            g.drawString(text.substring(i * perLine, Math.min(text.length(), (i + 1) * perLine)), 22, y, 20);
            y += GameCanvas.fontHeight;
        }
        if (caption != null) {
            g.drawString(caption, 120, y, 17);
            y += GameCanvas.fontHeight;
        }
        if (yesLabel != null) {
            g.drawString(yesLabel, 22, y, 20);
            // The yes label is left-aligned at x 22, and the no label is right-aligned at x 218
            // (anchor 24 is RIGHT|TOP); noLabel is drawn whenever yesLabel is set.
            g.drawString(noLabel, 218, y, 24);
        }
        // The post-increment makes the first paint after show skip input, so a key read on that
        // frame does not close the box.
        if (frames++ == 0) {
            return;
        }
        int key = GameCanvas.lastKey;
        // The same four codes close a message; for a choice, -22 answers no and the other three
        // answer yes.
        if (key == -21 || key == -22 || key == -5 || key == 53) {
            if (yesLabel == null) {
                // A plain message hides at once; a choice only sets a flag here.
                hide();
            } else if (key == -22) {
                cancelled = true;
            } else {
                dismissed = true;
            }
        }
    }

    // A translucent panel with the corner image in each corner (mirrored), or a plain panel without one.
    public static void drawFrame(Graphics g, Image corner, int fill, int alpha, int x, int y, int w, int h) {
        // The fill is drawn first so that the corners sit on top of it.
        ImageUtils.drawTiledClip(x, y, w, h, fill, alpha);
        if (corner == null) {
            return;
        }
        int cw = corner.getWidth();
        int ch = corner.getHeight();
        // Each copy is anchored at its own panel corner (TOP|LEFT 20, TOP|RIGHT 24, BOTTOM|LEFT
        // 36, BOTTOM|RIGHT 40) and flipped to match, so one corner image serves all four corners.
        g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_NONE, x, y, 20);
        g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_MIRROR, x + w, y, 24);
        g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_MIRROR_ROT180, x, y + h, 36);
        g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_ROT180, x + w, y + h, 40);
    }
}
