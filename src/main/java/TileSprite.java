/**
 * Draws one 16x16 tile from a sprite sheet, anchored at its bottom centre. When
 * settings.splitImages is set, it instead draws one of two half-width images cut from the sheet
 * once in the constructor.
 */
public final class TileSprite extends Sprite {
   private byte currentRow;
   private javax.microedition.lcdui.Image sheet;
   public byte frameIndex;
   public short tileWidth;
   public short tileHeight;
   public byte rowIndex;
   public byte[] pixelData;
   public byte[] maskData;
   public javax.microedition.lcdui.Image[] halves;

   public TileSprite(int x, int y) {
      setPosition(x, y);
      this.tileWidth = 16;
      this.tileHeight = 16;
   }

   public TileSprite(javax.microedition.lcdui.Image sheet, int x, int y) {
      this.sheet = sheet;
      setPosition(x, y);
      this.tileWidth = 16;
      this.tileHeight = 16;
      if (GameMIDlet.settings.splitImages) {
         byte width = (byte)sheet.getWidth();
         byte height = (byte)sheet.getHeight();
         this.halves = new javax.microedition.lcdui.Image[2];
         // Splitting at width / 2 gives exactly two frames, so frameIndex must be 0 or 1 in this
         // mode; for example, a 32-wide sheet yields two 16-wide halves.
         this.halves[0] = javax.microedition.lcdui.Image.createImage(sheet, 0, 0, width / 2, height, 0);
         this.halves[1] = javax.microedition.lcdui.Image.createImage(sheet, width / 2, 0, width / 2, height, 0);
      }
   }

   public final void resetRow() {
      this.currentRow = 0;
   }

   @Override
   public final void paint(javax.microedition.lcdui.Graphics g) {
      if (this.enabled) {
         if (GameMIDlet.settings.splitImages) {
            g.drawImage(this.halves[this.frameIndex], this.x, this.y, 33);
         } else {
            // The source x is frameIndex times tileWidth and the source y is currentRow times
            // tileHeight; for example, frame 2 of row 0 starts at (32, 0).
            g.drawRegion(this.sheet, this.tileWidth * this.frameIndex, this.tileHeight * this.currentRow, this.tileWidth, this.tileHeight, 0, this.x, this.y, 33);
         }
      }
   }

   @Override
   public final Rect2 getBounds() {
      // Matches the bottom-centre anchor: x, y is the tile's bottom middle, so the box starts half
      // a width to the left and a full height up.
      return new Rect2(this.x - this.tileWidth / 2, this.y - this.tileHeight, this.tileWidth, this.tileHeight);
   }
}
