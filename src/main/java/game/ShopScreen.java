/*
 * Shows a five-row shop list inside a menu frame and turns confirm presses into game.purchase
 * calls, using a separate purchase code for each row. On success, each row applies its reward
 * (levels, gold and flags, a one-time unlock, or items) and calls autoSave. The constructor sizes
 * the visible window from the frame's sprite points. paint draws the rows, cursor and scroll
 * arrows and clears game.dirty. handleKey moves the selection or buys, then sets bit 0 of
 * game.dirty again. Some rows record a purchase in canvas.purchaseFlags, so later presses show a
 * message instead of buying.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends MenuScreen {

    /**
     * Holds a SaveMenu only while its open() runs; each assignment is followed by open() and then
     * null.
     */
    private SaveMenu saveMenu;

    public ShopScreen(GameState gameState) {
        super(gameState);
        this.canvas = gameState.canvas;
        // The distance between frame points 2 and 3 is the list's vertical space; 8 pixels go to
        // the top margin, matching the rowY = top + 8 start in paint.
        int startY = frameDistance(frameIndex, 2, frameIndex, 3, true) - 8;
        this.rowCount = 5;
        this.layout[2] = 36;
        // Visible rows are the space divided by the 36-pixel row height, capped at rowCount. For
        // example, a distance of 160 gives 152 / 36 = 4 rows, and 250 gives 242 / 36 = 6, capped
        // to 5.
        this.layout[1] = (byte) (startY / this.layout[2]);
        if (this.layout[1] > this.rowCount) {
            this.layout[1] = (byte) this.rowCount;
        }
    }

    final void paint(Graphics graphics) {
        drawFrame(graphics, frameIndex, 0);
        int cursorX = -1;
        int cursorY = -1;
        // These are the same two frame points the constructor measured, both taken around the
        // screen centre.
        short top = this.canvas.getSpritePoint(null, this.canvas.frameSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frameIndex, 2)[1];
        short[] bottom = this.canvas.getSpritePoint(null, this.canvas.frameSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frameIndex, 3);
        byte visibleRows = this.layout[1];
        // Places the selection on the last visible row once it passes the window. With 3 visible
        // rows, selection 4 gives firstRow 2 (rows 2, 3 and 4); selection 1 gives -2, clamped to
        // 0.
        int firstRow = this.selection - visibleRows + 1;
        if (firstRow < 0) {
            firstRow = 0;
        }
        int rowY = top + 8;
        byte rowHeight = this.layout[2];
        for (int row = 0; row < visibleRows; row++) {
            // While selection stays below rowCount and visibleRows is at most rowCount, the modulo
            // leaves entry equal to row + firstRow.
            int entry = (row + firstRow) % this.rowCount;
            // Each row's picture is hudSprites frame entry + 28, so the five rows use frames 28 to
            // 32.
            this.canvas.drawSprite(graphics, this.canvas.hudSprites, GameCanvas.screenWidth / 2, rowY + 6, entry + 28, -1, null);
            if (entry == this.selection) {
                cursorX = (GameCanvas.screenWidth / 2) + 25;
                cursorY = rowY + 10 + 2;
            }
            rowY += rowHeight;
        }
        if (cursorX != -1 && cursorY != -1) {
            // the cursor bobs with the tick counter
            int offset = (this.game.tick[0] / 2) % 3 + 1;
            // offset cycles through 1, 2 and 3; for example, tick 8 gives 4 % 3 + 1 = 2.
            this.canvas.drawSprite(graphics, this.canvas.hudSprites, cursorX + offset, cursorY + offset, 5, 2, null);
        }
        // The up arrow shows when rows are hidden above the window.
        if (firstRow > 0) {
            this.canvas.drawSprite(graphics, this.canvas.menuSprites, (GameCanvas.screenWidth / 2) - 4, top, 1, 6, null);
        }
        // The down arrow shows when rows remain below; for example, 4 visible rows from firstRow 0
        // gives 4 < 5, so it is drawn.
        if (firstRow + visibleRows < this.rowCount) {
            this.canvas.drawSprite(graphics, this.canvas.menuSprites, (GameCanvas.screenWidth / 2) - 4, bottom[1], 1, 5, null);
        }
        short[] corner = this.canvas.getSpritePoint(null, this.canvas.frameSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frameIndex, 1);
        // Draws frame part 3 at point 1 mirrored across the screen width.
        drawFrame(graphics, GameCanvas.screenWidth - corner[0], corner[1], 3);
        this.game.dirty = 0;
    }

    /**
     * Key -7 closes and returns at once. -6, -5 and 5 confirm the selected row. The arrow codes
     * and 2, 4, 6 and 8 move the cursor. Every other key, confirm included, falls through to the
     * frameIndex and dirty update at the end.
     */
    final void handleKey(int i) {
        switch (i) {
            case -7:
                close();
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (this.selection) {
                    case 0: {
                        short level = this.game.player.stats[25];
                        // The level is checked before purchase, so a player at 99 is never
                        // charged. A failed purchase below 99 shows no message, because the check
                        // below matches only 99.
                        if (level < 99 && this.game.purchase(3)) {
                            // Each purchaseFlags slot opens the SaveMenu only the first time a
                            // purchase succeeds. The field is cleared straight after open(), so no
                            // menu reference outlives the call.
                            if (this.canvas.purchaseFlags[1] <= 0) {
                                this.canvas.purchaseFlags[1] = 1;
                                this.saveMenu = new SaveMenu(this.game);
                                this.saveMenu.open();
                                this.saveMenu = null;
                            }
                            // Five levelUp calls, each passing experience[1] - experience[0] as
                            // read at that moment, so the amount is recomputed after every call.
                            for (int n = 0; n < 5; n++) {
                                this.game.player.levelUp(this.game.player.experience[1] - this.game.player.experience[0], true);
                            }
                            this.canvas.autoSave();
                            break;
                        }
                        if (this.game.player.stats[25] == 99) {
                            MessageBox.of(this.game).show("Has the highest level", null, 2);
                        }
                        break;
                    }
                    case 1:
                        if (this.game.purchase(4)) {
                            if (this.canvas.purchaseFlags[2] <= 0) {
                                this.canvas.purchaseFlags[2] = 1;
                                this.saveMenu = new SaveMenu(this.game);
                                this.saveMenu.open();
                                this.saveMenu = null;
                            }
                            // Gold is clamped only after the flags are set. For example, 99990000
                            // + 30000 = 100020000 becomes 99999999.
                            this.game.player.gold += 30000;
                            this.game.setFlag(5, true);
                            this.game.setFlag(6, true);
                            this.game.setFlag(7, true);
                            this.game.setFlag(8, true);
                            this.game.setFlag(9, true);
                            if (this.game.player.gold > 99999999) {
                                this.game.player.gold = 99999999;
                            }
                            this.canvas.autoSave();
                            break;
                        }
                        break;
                    case 2:
                        // This row can be bought only once. A set purchaseFlags[7] shows a
                        // message, and option2Value equal to 10 shows another; neither charges. A
                        // successful purchase sets the flag, opens the SaveMenu, autosaves and
                        // shows strings[104].
                        if (this.canvas.purchaseFlags[7] != 1) {
                            if (this.game.player.option2Value != 10) {
                                if (this.game.purchase(2)) {
                                    this.canvas.purchaseFlags[7] = 1;
                                    this.saveMenu = new SaveMenu(this.game);
                                    this.saveMenu.open();
                                    this.saveMenu = null;
                                    this.canvas.autoSave();
                                    MessageBox.of(this.game).show(this.game.strings[104], null, 2);
                                    break;
                                }
                            } else {
                                MessageBox.of(this.game).show("Unopened Flight Mode", null, 2);
                                break;
                            }
                        } else {
                            MessageBox.of(this.game).show("Already purchased Flight", null, 2);
                            break;
                        }
                        break;
                    case 3:
                        // purchaseFlags[0] gates this row the same way; a second press shows a
                        // message instead of buying.
                        if (this.canvas.purchaseFlags[0] != 1) {
                            if (this.game.purchase(7)) {
                                this.canvas.purchaseFlags[0] = 1;
                                this.saveMenu = new SaveMenu(this.game);
                                this.saveMenu.open();
                                this.saveMenu = null;
                                this.canvas.autoSave();
                                break;
                            }
                        } else {
                            MessageBox.of(this.game).show("\u5df2\u7ecf\u8d2d\u4e70\u6253\u6298\u5361", null, 2);
                            break;
                        }
                        break;
                    case 4:
                        if (this.game.purchase(8)) {
                            int firstItem = 0;
                            // The first of four consecutive item ids depends on the map; for
                            // example, map 1 grants items 298 to 301. Map indexes other than 0 to
                            // 2 leave firstItem at 0.
                            switch (this.game.mapIndex) {
                                case 0:
                                    firstItem = 294;
                                    break;
                                case 1:
                                    firstItem = 298;
                                    break;
                                case 2:
                                    firstItem = 290;
                                    break;
                            }
                            for (int n = 0; n < 4; n++) {
                                // items that do not fit are dropped on the map at the player's position
                                if (!this.game.player.addItem(firstItem + n, 0, 1, true)) {
                                    // The drop entry holds the item id in slot 0, the grid cell in
                                    // slots 1 and 2, and then the same 0 and 1 that were passed to
                                    // addItem.
                                    short[] drop = new short[5];
                                    short[] cell = new short[2];
                                    // The player position, cast to short, plus the map's first
                                    // origin gives the coordinates that toGridPosition turns into
                                    // a cell.
                                    int x = ((short) this.game.player.pos[0]) + this.game.map.origin[0][0];
                                    int y = ((short) this.game.player.pos[1]) + this.game.map.origin[0][1];
                                    drop[0] = (short) (firstItem + n);
                                    drop[3] = 0;
                                    drop[4] = 1;
                                    this.game.toGridPosition(x, y, cell);
                                    drop[1] = cell[0];
                                    drop[2] = cell[1];
                                    this.game.map.items.addElement(drop);
                                }
                            }
                            this.canvas.autoSave();
                            break;
                        }
                        break;
                }
                // Keys are reset after every confirm, whether or not the purchase succeeded.
                this.canvas.resetKeys();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                // The new index wraps within rowCount and is stored back as a byte.
                this.selection = (byte) GameCanvas.moveCursorWrapped(this.selection, this.rowCount, i, 6);
                this.canvas.resetKeys();
                break;
        }
        // frameIndex is static on MenuScreen, so this value is shared by every menu screen.
        MenuScreen.frameIndex = 9;
        this.game.dirty |= 1;
    }
}
