/*
 * Draws the heads-up layer: numbers, bars, a message banner, item icons, a trailing cursor and a
 * sliding layer. Each element is placed by a rectangle that Camera.getRect returns for a layer and
 * slot, then moved into screen space by subtracting Camera.offsetX and offsetY. Many draw methods
 * store that rectangle in the shared rect field and read it at once, so the field holds only the
 * latest lookup. The digit sheets and cursor frames are loaded once in the static initializer. The
 * cursor positions, the scroll offset and the slide animation keep state between calls, so they
 * advance once per call and need one call per frame.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPainter {
   /**
    * Read by drawItemStats. When it is non-zero and the item's stat 7 is non-zero, a signed line
    * showing finalStats[7] plus this delta goes into slot 49.
    */
   public static short statDelta;
   private static int scrollOffset;
   /**
    * Sprite set used by drawSpriteFrame. The static initializer takes it from CGame.sprites, so
    * CGame.sprites and iconSpriteId must be set before this class is first used.
    */
   static SlotData sprite;
   /**
    * Latest rectangle from Camera.getRect. Several draw methods reassign it right before reading
    * it, so it carries nothing from one call to the next.
    */
   private static short[] rect;
   /**
    * The four cursor frames cut from the mouse sheet. posX and posY hold one screen position for
    * each frame.
    */
   static Image[] frames;
   private static Image redDigits;
   private static Image greenDigits;
   private static Image mouseSheet;
   /**
    * Result of simulateStats: the stats the player would have with the previewed item.
    */
   private static short[] statValues;
   public static int[] posX;
   public static int[] posY;
   /**
    * State of runSlideTransition: the current offset, velocity and acceleration on each axis, set
    * up again whenever slideInit is true.
    */
   private static int slideX;
   private static int slideY;
   private static int slideTimer;
   private static int slideCount;
   private static int slideVelX;
   private static int slideVelY;
   private static int slideAccelX;
   private static int slideAccelY;
   private static boolean slideInit;

   // The first frame eases toward the slot's corner, every later frame toward the frame before it.
   public static void drawMouseFrames(Graphics graphics, int layer, int slot) {
      // Frames are walked from last to first, so each trailing frame chases the position its
      // predecessor had before this call moved it. Each frame is also drawn before it moves, so
      // the chain lags one step behind.
      short[] bounds = Camera.getRect(layer, slot);

      for(int frame = frames.length - 1; frame >= 0; --frame) {
         graphics.drawImage(frames[frame], posX[frame], posY[frame], 0);
         // The target is the slot's bottom-right corner in screen space.
         int targetX = bounds[0] + bounds[2] - Camera.offsetX;
         int targetY = bounds[1] + bounds[3] - Camera.offsetY;
         if (frame != 0) {
            targetX = posX[frame - 1];
            targetY = posY[frame - 1];
         }

         if (posX[frame] != targetX) {
            // Each call closes half the gap, and the position snaps once the remaining half rounds
            // to zero. Moving from 0 toward 10 gives 5, 7, 8, 9, then the gap of 1 halves to 0 and
            // the position is set to 10. Negative gaps behave the same way, because integer
            // division truncates toward zero.
            posX[frame] += (targetX - posX[frame]) / 2;
            if ((targetX - posX[frame]) / 2 == 0) {
               posX[frame] = targetX;
            }
         }

         if (posY[frame] != targetY) {
            posY[frame] += (targetY - posY[frame]) / 2;
            if ((targetY - posY[frame]) / 2 == 0) {
               posY[frame] = targetY;
            }
         }
      }

   }

   /**
    * Does nothing for itemId -1. Otherwise the item is looked up in the player's itemsByKey under
    * its id as a string, and its icon is drawn at the slot in layer 2. When the item's data[7] is
    * non-zero, a filled backdrop is painted first.
    */
   public static void drawSelectedItem(Graphics graphics, int layer, int slot, int itemId) {
      if (itemId != -1) {
         Item item = (Item)CGame.player.itemsByKey.get(String.valueOf(itemId));
         if (item.data[7] != 0) {
            short[] bounds = Camera.getRect(2, slot);
            graphics.setColor(16764536);
            graphics.fillRect(bounds[0] - Camera.offsetX, bounds[1] - Camera.offsetY, bounds[2], bounds[3]);
         }

         drawSpriteFrame(graphics, 2, slot, item.getIcon());
      }
   }

   public static void drawProgressBar(Graphics graphics, int layer, int slot, int value, int max) {
      short[] bounds = Camera.getRect(layer, slot);
      // The image's top edge moves down the slot in proportion to value over max, across the slot
      // height less 6. With a height of 106, value 50 and max 100, it sits 50 px below the top.
      // max must not be zero.
      int y = bounds[1] - Camera.offsetY + (bounds[3] - 6) * value / max;
      graphics.drawImage(CGame.progressBar, bounds[0] - Camera.offsetX, y, 0);
   }

   // Alpha is given in percent and packed into the top byte of the colour.
   public static void fillAlphaQuad(Graphics graphics, int rgb, int x, int y, int width, int height, int alphaPercent) {
      // A value of 50 percent puts 127 in the top byte. rgb is ORed in, so it must carry no alpha
      // bits of its own.
      int argb = alphaPercent * 255 / 100 << 24 | rgb;
      int[] xs = new int[]{x, x + width, x + width, x};
      int[] ys = new int[]{y, y, y + height, y + height};
      // DirectGraphics takes the ARGB value directly, so the alpha byte is applied.
      DirectUtils.getDirectGraphics(graphics).fillPolygon(xs, 0, ys, 0, 4, argb);
   }

   /**
    * A 5 px white frame of the given width holds a 3 px row inset by 1 px: the filled part is in
    * fillColor, the rest in emptyColor.
    */
   public static void drawStatBar(Graphics graphics, int layer, int slot, int width, int filled, int fillColor, int emptyColor, int maxValue, boolean highlight) {
      rect = Camera.getRect(layer, slot);
      int x = rect[0] + 3 - Camera.offsetX;
      int y = rect[1] + 6 - Camera.offsetY;
      // Fills above 2 lose two pixels so the bar stays inside the frame. With width 50 and filled
      // 40, the fill covers 38 px and the empty part covers 50 - 38 - 2 = 10 px, ending one pixel
      // before the frame's right edge.
      filled = filled > 2 ? filled - 2 : filled;
      graphics.setColor(16777215);
      graphics.fillRect(x, y, width, 5);
      graphics.setColor(fillColor);
      graphics.fillRect(x + 1, y + 1, filled, 3);
      graphics.setColor(emptyColor);
      ++x;
      ++y;
      graphics.fillRect(x + filled, y, width - filled - 2, 3);
   }

   /**
    * padded adds the same 3 by 4 px inset that drawSignedNumber uses.
    */
   public static void drawNumberAt(Graphics graphics, int value, int layer, int slot, boolean padded) {
      rect = Camera.getRect(layer, slot);
      drawSmallNumber(graphics, value, (padded ? rect[0] + 3 : rect[0]) - Camera.offsetX, (padded ? rect[1] + 4 : rect[1]) - Camera.offsetY);
   }

   /**
    * Base values go into layer 2 slots 39 to 44. For a previewed item, signed values go into slots
    * 45 to 50.
    */
   public static void drawItemStats(Graphics graphics, Item item, int x, int y, boolean hideDelta) {
      drawNumberUnpadded(graphics, CGame.player.stats[3], 2, 39);
      drawNumberUnpadded(graphics, CGame.player.stats[5], 2, 40);
      drawNumberAt(graphics, CGame.player.stats[6], 2, 41, true);
      drawNumberAt(graphics, CGame.player.stats[7], 2, 42, true);
      drawNumberAt(graphics, CGame.player.finalStats[7], 2, 43, true);
      drawNumberAt(graphics, CGame.player.stats[8], 2, 44, true);
      if (item != null && !hideDelta) {
         statValues = null;
         statValues = CGame.player.simulateStats(item);
         // line counts only the five shown stats 3, 5, 6, 7 and 8, in that order. It advances even
         // when a stat is unchanged, so each stat keeps its own slot.
         int line = 0;

         for(int stat = 0; stat < 34; ++stat) {
            if (stat == 3 || stat == 5 || stat == 6 || stat == 7 || stat == 8) {
               if (statValues[stat] != CGame.player.stats[stat]) {
                  // The sign comes from comparing with the current value, and the number printed
                  // is the new value, not the difference.
                  String text = new StringBuffer(String.valueOf(statValues[stat] < CGame.player.stats[stat] ? "-" : "+")).append(statValues[stat]).toString();
                  int row;
                  if (line == 4) {
                     row = 5;
                  } else {
                     row = line;
                  }

                  drawSignedNumber(graphics, text, 2, row + 45);
               }

               ++line;
            }
         }

         if (item.getStats()[7] != 0 && statDelta != 0) {
            drawSignedNumber(graphics, new StringBuffer(String.valueOf(statDelta < 0 ? "-" : "+")).append(CGame.player.finalStats[7] + statDelta).toString(), 2, 49);
         }
      }

   }

   public static void drawMessageBanner(Graphics graphics, String message) {
      // The banner is skipped only when there is no player and the message starts with the fixed
      // prefix. Every other message is drawn.
      if (CGame.player != null || !message.startsWith("你已获得")) {
         // A translucent band spans y 100 to 140 across 400 px, with two-pixel lines at top and
         // bottom and the text centred on it.
         GameMath.fillTranslucentRect(graphics, 0, 100, 400, 40, -802610135);
         graphics.setColor(11265340);
         graphics.drawLine(0, 100, 400, 100);
         graphics.drawLine(0, 101, 400, 101);
         graphics.drawLine(0, 139, 400, 139);
         graphics.drawLine(0, 140, 400, 140);
         TextRenderer.drawString(graphics, message, 200, 120, 3, 16764023);
      }

   }

   public static void drawTextAt(Graphics graphics, String text, int layer, int slot) {
      rect = Camera.getRect(layer, slot);
      // The text sits 3 px above the slot's top edge.
      drawSmallText(graphics, text, rect[0] - Camera.offsetX, rect[1] - Camera.offsetY - 3);
   }

   public static void drawScrollingText(Graphics graphics, String text, int x, int y, int color, int anchor) {
      short[] bounds = Camera.getRect(21, 4);
      // The text area is the rectangle of layer 21 slot 4, in screen space.
      Rect area = new Rect(bounds[0] - Camera.offsetX, bounds[1] - Camera.offsetY, bounds[2], bounds[3]);
      if (text != null && text != "") {
         boolean scrolling;
         // Scrolling is chosen only when the text, at 12 px per character, is wider than the area;
         // for example, 20 characters need 240 px.
         if (System.currentTimeMillis() >= 1500L && text.length() * 12 > area.width) {
            scrolling = true;
         } else {
            scrolling = false;
         }

         int offset;
         if (scrolling) {
            // scrollOffset is a single static counter, so every scrolling text shares it.
            offset = scrollOffset;
         } else {
            offset = 0;
         }

         // The clip trims 3 px off the right, so the text stops short of the area's edge.
         graphics.setClip(area.x, area.y, area.width - 3, area.height);
         GameMath.drawOutlinedText(graphics, text, area.x - offset, area.y, 20, color, -1);
         // The clip goes back to the screen, so that what is drawn next is not cut to the area.
         graphics.setClip(0, 0, 400, 240);
         if (scrolling) {
            // The text moves 3 px per call. Once the offset passes the measured width, it restarts
            // at minus the area width, so the text enters again from the right edge.
            scrollOffset += 3;
            if (scrollOffset > TextMetrics.measure(text)) {
               scrollOffset = (short)(-area.width);
            }
         }
      }

   }

   public static void drawNumberImage(Graphics graphics, Image digits, int id, int value, int x, int y, int anchor) {
      String text = String.valueOf(value);
      // The sheet holds ten equal-width columns for digits 0 to 9.
      int digitWidth = digits.getWidth() / 10;

      for(int index = 0; index < text.length(); ++index) {
         // Subtracting 48, the code of '0', picks the column: '7' reads from 7 * digitWidth. Each
         // digit is placed digitWidth further right than the one before.
         graphics.drawRegion(digits, (text.charAt(index) - 48) * digitWidth, 0, digitWidth, digits.getHeight(), 0, digitWidth * index + x, y, 20);
      }

   }

   /**
    * The point and the rectangle are both in screen space. The right and bottom edges are left +
    * width and top + height.
    */
   public static boolean hitTestRect(int layer, int slot, int px, int py) {
      short[] bounds = Camera.getRect(layer, slot);
      int left = bounds[0] - Camera.offsetX;
      int top = bounds[1] - Camera.offsetY;
      int right = bounds[2] + bounds[0] - Camera.offsetX;
      return GameMath.pointInRect(px, py, left, top, right, bounds[1] + bounds[3] - Camera.offsetY);
   }

   public static boolean hitTestRectOffset(int layer, int slot, int originLayer, int originSlot, int px, int py) {
      short[] bounds = Camera.getRect(layer, slot);
      short[] origin = Camera.getRect(2, originSlot);
      // The point is first made relative to the top-left corner of layer 2's origin slot, then
      // tested against the target rectangle in screen space.
      int localX = px - origin[0];
      int localY = py - origin[1];
      int left = bounds[0] - Camera.offsetX;
      int top = bounds[1] - Camera.offsetY;
      int right = bounds[2] + bounds[0] - Camera.offsetX;
      return GameMath.pointInRect(localX, localY, left, top, right, bounds[1] + bounds[3] - Camera.offsetY);
   }

   // Slides a layer in from off screen, bouncing once it passes its resting position.
   public static boolean runSlideTransition(Graphics graphics, int layer, int offsetX, int offsetY, int accelX, int accelY) {
      // Call once per frame until it returns true. That call sets slideInit again, so the next
      // transition starts from the beginning.
      short[] bounds = Camera.getRect(layer, 1);
      if (slideInit) {
         slideX = bounds[2] / 2 - 240;
         slideY = bounds[3] / 2 - 400;
         slideTimer = 0;
         slideCount = 0;
         slideInit = false;
         slideVelX = 0;
         // The accelerations are stored only on this first call. Later calls use the stored
         // values, and use accelY and accelX only to choose the axis, vertical first.
         slideAccelX = accelX;
         slideVelY = 0;
         slideAccelY = accelY;
      }

      if (accelY != 0) {
         GameUi.drawLayerAt(graphics, layer, 0, slideY);
         if (slideY == 0) {
            slideInit = true;
            return true;
         }

         // The position moves by the old velocity, then the velocity grows. Starting at -100 with
         // accel 10, the offset goes -100, -90, -70, -40, 0, and the next call draws at 0 and
         // returns true.
         slideY += slideVelY;
         slideVelY += slideAccelY;
         // The shake fires whenever the next step would reach or pass 0.
         if (slideY + slideVelY >= 0) {
            CGame.shakeScreen(3, 400);
         }

         // Passing 0 by 4 px or more bounces back with velocity -12, and the acceleration then
         // pulls it forward again. The layer oscillates until a step lands on 0 or within 4 px
         // past it.
         if (slideY > 0) {
            if (slideY < 4) {
               slideY = 0;
            }

            slideVelY = -12;
         }
      } else if (accelX != 0) {
         GameUi.drawLayerAt(graphics, layer, slideX, 0);
         if (slideX == 0) {
            slideInit = true;
            return true;
         }

         slideX += slideVelX;
         slideVelX += slideAccelX;
         if (slideX + slideVelX >= 0) {
            CGame.shakeScreen(3, 400);
         }

         // As vertically, landing within 4 px past zero snaps to rest.
         if (slideX >= 0) {
            if (slideX < 4) {
               slideX = 0;
            }

            slideVelX = -12;
         }
      }

      return false;
   }

   /**
    * A frameId of -1 draws nothing. Otherwise the frame is centred on the slot.
    */
   public static void drawSpriteFrame(Graphics graphics, int layer, int slot, int frameId) {
      if (frameId != -1) {
         rect = Camera.getRect(layer, slot);
         int centerX = rect[0] + rect[2] / 2 - Camera.offsetX;
         int centerY = rect[1] + rect[3] / 2 - Camera.offsetY;
         sprite.drawFrame(graphics, frameId, 0, centerX, centerY, false);
      }
   }

   public static void drawSmallText(Graphics graphics, String text, int x, int y) {
      for(int index = 0; index < text.length(); ++index) {
         // Spaces draw nothing but still take a 7 px cell. '/' comes from offset 70 and is 5 px
         // wide. Digits come from column (code - 48) * 7.
         if (text.charAt(index) != ' ') {
            graphics.drawRegion(CGame.digitSheet, text.charAt(index) == '/' ? 70 : (text.charAt(index) - 48) * 7, 0, text.charAt(index) == '/' ? 5 : 7, 7, 0, x + index * 7, y, 20);
         }
      }

   }

   public static void drawSmallNumber(Graphics graphics, int value, int x, int y) {
      // Negative values are shown as 0, so no minus glyph is needed.
      String digits = String.valueOf(value < 0 ? 0 : value);

      for(int index = 0; index < digits.length(); ++index) {
         graphics.drawRegion(CGame.digitSheet, (digits.charAt(index) - 48) * 7, 0, 7, 7, 0, x + index * 7, y, 20);
      }

   }

   // Negative values use the red digits, positive ones the green; the sign glyph sits at offset 70.
   private static void drawSignedNumber(Graphics graphics, String text, int layer, int slot) {
      rect = Camera.getRect(layer, slot);
      int x = rect[0] + 3 - Camera.offsetX;
      int y = rect[1] + 4 - Camera.offsetY;
      Image digits;
      if (text.charAt(0) == '-') {
         digits = redDigits;
         graphics.drawRegion(digits, 70, 0, 7, 7, 0, x, y, 20);
      } else {
         digits = greenDigits;
         graphics.drawRegion(digits, 70, 0, 7, 7, 0, x, y, 20);
      }

      // The loop starts at 1 because character 0 is the sign, already drawn. index * 7 places the
      // first digit right after the sign.
      for(int index = 1; index < text.length(); ++index) {
         graphics.drawRegion(digits, (text.charAt(index) - 48) * 7, 0, 7, 7, 0, x + index * 7, y, 20);
      }

   }

   private static void drawNumberUnpadded(Graphics graphics, int value, int layer, int slot) {
      drawNumberAt(graphics, value, layer, slot, false);
   }

   static {
      sprite = CGame.sprites[CGame.iconSpriteId];
      rect = new short[4];
      frames = new Image[4];
      redDigits = GameMath.loadImage("UI_shuzired");
      greenDigits = GameMath.loadImage("UI_shuzigreen");
      mouseSheet = GameMath.loadImage("mouse");
      // The mouse sheet is split into four equal-width frames side by side, and the sheet
      // reference is dropped once they are cut.
      int frameWidth = mouseSheet.getWidth() / frames.length, frameHeight = mouseSheet.getHeight();

      for(int frame = 0; frame < frames.length; ++frame) {
         frames[frame] = Image.createImage(mouseSheet, frame * frameWidth, 0, frameWidth, frameHeight, 0);
      }

      mouseSheet = null;
      statValues = new short[34];
      posX = new int[4];
      posY = new int[4];
      slideX = 0;
      slideY = 0;
      slideTimer = 0;
      slideCount = 0;
      slideVelX = 0;
      slideVelY = 0;
      slideAccelX = 10;
      slideAccelY = 10;
      // Set to true so that the first runSlideTransition call sets up its start position.
      slideInit = true;
   }
}
