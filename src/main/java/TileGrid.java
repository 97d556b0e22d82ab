// TileGrid - the cafe map renderer (GameLevel.grid, drawn by GameMenu.paintWorld).
// The map is cols x rows cells of cellW x cellH pixels (24 x 12), one byte per cell, row after row, giving
// the index of the cell's tile in the tile image (262144); the tiles lie in that image left to right, then
// top to bottom, (image width / cellW) to a row.

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileGrid {
   private Image tiles;
   private int cellW, cellH, cols, rows;
   private byte[] cells;

   public final void init(Image tiles, int cellW, int cellH, int cols, int rows, int viewW, int viewH, byte[] cells) {
      this.tiles = tiles;
      this.cellW = cellW;
      this.cellH = cellH;
      this.cols = cols;
      this.rows = rows;
      this.cells = cells;
   }

   // the grid draws straight onto the screen, so a new screen size changes nothing here
   public final void resize(int w, int h) {
   }

   // draws the map part that starts at (srcX, srcY) into the rectangle x, y, w, h
   public final void drawRegion(Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
      // Tiles per image row; with a 240-pixel-wide image that is 10, so tile 23 is read from (72,
      // 24).
      int perRow = tiles == null ? 0 : tiles.getWidth() / cellW;
      if (perRow == 0 || cells == null) {
         return;
      }
      // The caller's clip is saved, narrowed to the rectangle and restored at the end, so later
      // drawing is not cut off.
      int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
      g.clipRect(x, y, w, h);
      // Only cells overlapping the visible part are drawn, from the cell under srcX/srcY up to the
      // grid edge.
      for (int r = Math.max(srcY / cellH, 0); r < rows && r * cellH < srcY + h; r++) {
         for (int c = Math.max(srcX / cellW, 0); c < cols && c * cellW < srcX + w; c++) {
            int tile = cells[r * cols + c] & 0xFF;
            // A tile index past the image's last tile row is skipped.
            if (tile / perRow * cellH < tiles.getHeight()) {
               g.drawRegion(tiles, tile % perRow * cellW, tile / perRow * cellH, cellW, cellH, 0,
                     x + c * cellW - srcX, y + r * cellH - srcY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      g.setClip(clipX, clipY, clipW, clipH);
   }
}
