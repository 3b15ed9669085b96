/*
 * Caches images loaded by index and buffers draw commands in a fixed ring of QUEUE_SIZE slots held
 * as parallel arrays. Each queue method writes its fields into slot queueTail. advanceQueue then
 * records that slot in queueOrder at position queueHead and moves queueTail on, wrapping to 0.
 * drawQueued later renders one slot by its kind, reading only the fields that the matching queue
 * method filled. Image entries go through getImage, which loads and caches on first use, and
 * drawImageAligned, which clips to one region and then restores the full-screen clip.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteQueue
{

    public SpriteQueue()
    {
    }

    /**
     * Loads the image on first use and caches it. A failed load leaves null in the cache, so the
     * next call tries again. The index must be below imageNames.length (86).
     */
    public static Image getImage(int i)
    {
        if(imageCache[i] == null)
            imageCache[i] = loadImage(imageNames[i]);
        return imageCache[i];
    }

    /**
     * Builds the resource path from the name, so "card" loads /images/card.png. Any exception is
     * printed and null is returned, which getImage treats as not yet loaded.
     */
    public static Image loadImage(String name)
    {
        Image image = null;
        try
        {
            image = Image.createImage("/images/" + name + ".png");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return image;
    }

    public static void clearImage(int index)
    {
        imageCache[index] = null;
    }

    /**
     * Drops every cached reference, so each later getImage reloads its image from the resource
     * file.
     */
    public static void clearAllImages()
    {
        for(int i = 0; i < imageCache.length; i++)
            clearImage(i);
    }

    /**
     * Stores a KIND_TEXT entry; only the string, position, anchor, color and parent are written.
     * Coordinates are cast to short, so values outside -32768..32767 wrap around.
     */
    public static void queueText(byte _kind, String s, int _x, int _y, int _anchor, int _color, int _parent)
    {
        string[queueTail] = s;
        kind[queueTail] = _kind;
        xPos[queueTail] = (short)_x;
        yPos[queueTail] = (short)_y;
        anchor[queueTail] = _anchor;
        color[queueTail] = _color;
        parent[queueTail] = (short)_parent;
        advanceQueue();
    }

    /**
     * Feeds KIND_POLYGON and KIND_LINE entries. For a polygon, drawQueued takes _x, _y, _width and
     * _height as the four x coordinates and _x2, _y2, _w and _h as the four y coordinates. For a
     * line, _x, _y is the start point and _width, _height the end point.
     */
    public static void queueShape(byte _kind, int _x, int _y, int _width, int _height, int _x2, int _y2, int _w, int _h, int _color, 
            int _parent)
    {
        kind[queueTail] = _kind;
        xPos[queueTail] = (short)_x;
        yPos[queueTail] = (short)_y;
        boxWidth[queueTail] = (short)_width;
        boxHeight[queueTail] = (short)_height;
        xs[queueTail] = (short)_x2;
        ys[queueTail] = (short)_y2;
        widths[queueTail] = (short)_w;
        heights[queueTail] = (short)_h;
        color[queueTail] = _color;
        parent[queueTail] = (short)_parent;
        advanceQueue();
    }

    /**
     * Fills the fields read by KIND_ROUND_RECT and KIND_ARC. For an arc, drawQueued passes
     * _arcWidth and _arcHeight to Graphics as the start angle and the arc angle in degrees, and
     * flag chooses filled or outlined.
     */
    public static void queueBox(byte _kind, int _x, int _y, int _width, int _height, int _arcWidth, int _arcHeight, boolean flag, int _anchor, int _color, 
            int _parent)
    {
        if(!isFree(_x, _y, _width, _height, _anchor))
            return;
        kind[queueTail] = _kind;
        xPos[queueTail] = (short)_x;
        yPos[queueTail] = (short)_y;
        boxWidth[queueTail] = (short)_width;
        boxHeight[queueTail] = (short)_height;
        arcWidth[queueTail] = (short)_arcWidth;
        arcHeight[queueTail] = (short)_arcHeight;
        filled[queueTail] = flag;
        anchor[queueTail] = _anchor;
        color[queueTail] = _color;
        parent[queueTail] = (short)_parent;
        advanceQueue();
    }

    public static void queueRect(byte _kind, int _x, int _y, int _width, int _height, int _anchor, int _color, int _parent)
    {
        if(!isFree(_x, _y, _width, _height, _anchor))
            return;
        kind[queueTail] = _kind;
        xPos[queueTail] = (short)_x;
        yPos[queueTail] = (short)_y;
        boxWidth[queueTail] = (short)_width;
        boxHeight[queueTail] = (short)_height;
        anchor[queueTail] = _anchor;
        color[queueTail] = _color;
        parent[queueTail] = (short)_parent;
        advanceQueue();
    }

    /**
     * Like queueRect, but also sets filled, which drawQueued uses to choose between fill and
     * outline.
     */
    public static void queueFlaggedRect(byte _kind, int _x, int _y, int _width, int _height, boolean flag, int _anchor, int _color, int _parent)
    {
        if(!isFree(_x, _y, _width, _height, _anchor))
            return;
        kind[queueTail] = _kind;
        xPos[queueTail] = (short)_x;
        yPos[queueTail] = (short)_y;
        boxWidth[queueTail] = (short)_width;
        boxHeight[queueTail] = (short)_height;
        anchor[queueTail] = _anchor;
        color[queueTail] = _color;
        filled[queueTail] = flag;
        parent[queueTail] = (short)_parent;
        advanceQueue();
    }

    /**
     * Queues the whole image, with source origin 0, 0 and its full size, so drawImageAligned draws
     * it uncut. getImage runs before any field is written, so an image that fails to load makes
     * getWidth throw NullPointerException and nothing is queued.
     */
    public static void queueImage(int _image, int _x, int _y, int _anchor, byte _alignment, int _parent)
    {
        if(!isFree(_x, _y, getImage(_image).getWidth(), getImage(_image).getHeight(), _anchor))
        {
            return;
        } else
        {
            imageId[queueTail] = (short)_image;
            xPos[queueTail] = (short)_x;
            yPos[queueTail] = (short)_y;
            xs[queueTail] = 0;
            ys[queueTail] = 0;
            widths[queueTail] = (short)getImage(_image).getWidth();
            heights[queueTail] = (short)getImage(_image).getHeight();
            anchor[queueTail] = _anchor;
            alignment[queueTail] = _alignment;
            parent[queueTail] = (short)_parent;
            kind[queueTail] = KIND_IMAGE;
            advanceQueue();
            return;
        }
    }

    /**
     * Queues a _width by _height part of the image starting at _srcX, _srcY inside it. The image
     * is not loaded here, only when the entry is drawn.
     */
    public static void queueImageRegion(int _image, int _x, int _y, int _srcX, int _srcY, int _width, int _height, int _anchor, byte _alignment, int _parent)
    {
        if(!isFree(_x, _y, _width, _height, _anchor))
        {
            return;
        } else
        {
            imageId[queueTail] = (short)_image;
            xPos[queueTail] = (short)_x;
            yPos[queueTail] = (short)_y;
            xs[queueTail] = (short)_srcX;
            ys[queueTail] = (short)_srcY;
            widths[queueTail] = (short)_width;
            heights[queueTail] = (short)_height;
            anchor[queueTail] = _anchor;
            alignment[queueTail] = _alignment;
            parent[queueTail] = (short)_parent;
            kind[queueTail] = KIND_IMAGE;
            advanceQueue();
            return;
        }
    }

    /**
     * Reads the region from _bytes as srcX, srcY, width and height in elements 0 to 3. Java bytes
     * are signed, so each value is limited to -128..127.
     */
    public static void queueImageBytes(int _image, int _x, int _y, byte _bytes[], int _anchor, byte _alignment, int _parent)
    {
        if(!isFree(_x, _y, _bytes[2], _bytes[3], _anchor))
        {
            return;
        } else
        {
            imageId[queueTail] = (short)_image;
            xPos[queueTail] = (short)_x;
            yPos[queueTail] = (short)_y;
            xs[queueTail] = (short)_bytes[0];
            ys[queueTail] = (short)_bytes[1];
            widths[queueTail] = (short)_bytes[2];
            heights[queueTail] = (short)_bytes[3];
            anchor[queueTail] = _anchor;
            alignment[queueTail] = _alignment;
            parent[queueTail] = (short)_parent;
            kind[queueTail] = KIND_IMAGE;
            advanceQueue();
            return;
        }
    }

    /**
     * Same four-element layout as queueImageBytes, taken from a short array.
     */
    public static void queueImageShorts(int _image, int _x, int _y, short _shorts[], int _anchor, byte _alignment, int _parent)
    {
        if(!isFree(_x, _y, _shorts[2], _shorts[3], _anchor))
        {
            return;
        } else
        {
            imageId[queueTail] = (short)_image;
            xPos[queueTail] = (short)_x;
            yPos[queueTail] = (short)_y;
            xs[queueTail] = _shorts[0];
            ys[queueTail] = _shorts[1];
            widths[queueTail] = _shorts[2];
            heights[queueTail] = _shorts[3];
            anchor[queueTail] = _anchor;
            alignment[queueTail] = _alignment;
            parent[queueTail] = (short)_parent;
            kind[queueTail] = KIND_IMAGE;
            advanceQueue();
            return;
        }
    }

    /**
     * Same four-element layout, taken from an int array; each value is cast to short when stored.
     */
    public static void queueImageInts(int _image, int _x, int _y, int _ints[], int _anchor, byte _alignment, int _parent)
    {
        if(!isFree(_x, _y, _ints[2], _ints[3], _anchor))
        {
            return;
        } else
        {
            imageId[queueTail] = (short)_image;
            xPos[queueTail] = (short)_x;
            yPos[queueTail] = (short)_y;
            xs[queueTail] = (short)_ints[0];
            ys[queueTail] = (short)_ints[1];
            widths[queueTail] = (short)_ints[2];
            heights[queueTail] = (short)_ints[3];
            anchor[queueTail] = _anchor;
            alignment[queueTail] = _alignment;
            parent[queueTail] = (short)_parent;
            kind[queueTail] = KIND_IMAGE;
            advanceQueue();
            return;
        }
    }

    // Draws the region (_srcX, _srcY, _width, _height) of an image, clipped and positioned by the anchor.
    public static void drawImageAligned(Graphics g, int _image, int _x, int _y, int _srcX, int _srcY, int _width, int _height, int _anchor, int _alignment)
    {
        Image img = getImage(_image);
        // Clips to the destination box and shifts the whole image so the source point lands on the
        // box corner. For BOTTOM|HCENTER at x 120, y 200, with source 32, 0 and size 16 by 24, the
        // clip is 112, 176, 16, 24 and the image is drawn at 80, 176. An anchor not listed draws
        // nothing, but the clip is still reset.
        switch(_anchor)
        {
        case Graphics.TOP | Graphics.RIGHT:
            g.setClip(_x - _width, _y, _width, _height);
            g.drawImage(img, _x - _srcX - _width, _y - _srcY, Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.BOTTOM | Graphics.HCENTER:
            g.setClip(_x - (_width >>> 1), _y - _height, _width, _height);
            g.drawImage(img, _x - _srcX - (_width >>> 1), _y - _srcY - _height, Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.BOTTOM | Graphics.LEFT:
            g.setClip(_x, _y - _height, _width, _height);
            g.drawImage(img, _x - _srcX, _y - _srcY - _height, Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.VCENTER | Graphics.HCENTER:
            g.setClip(_x - (_width >>> 1), _y - (_height >>> 1), _width, _height);
            g.drawImage(img, _x - _srcX - (_width >>> 1), _y - _srcY - (_height >>> 1), Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.TOP | Graphics.HCENTER:
            g.setClip(_x - (_width >>> 1), _y, _width, _height);
            g.drawImage(img, _x - _srcX - (_width >>> 1), _y - _srcY, Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.BOTTOM | Graphics.RIGHT:
            g.setClip(_x - _width, _y - _height, _width, _height);
            g.drawImage(img, _x - _srcX - _width, _y - _srcY - _height, Graphics.TOP | Graphics.LEFT);
            break;

        case Graphics.TOP | Graphics.LEFT:
            g.setClip(_x, _y, _width, _height);
            g.drawImage(img, _x - _srcX, _y - _srcY, Graphics.TOP | Graphics.LEFT);
            break;
        }
        // Restores the full-screen clip, so later drawing is not limited to this box.
        g.setClip(0, 0, LandlordCanvas.SCREEN_WIDTH, LandlordCanvas.SCREEN_HEIGHT);
    }

    // Every item is accepted for queueing.
    public static final boolean isFree(int _x, int _y, int _w, int _h, int _anchor)
    {
        return true;
    }

    /**
     * Inclusive on all four edges: with _x2 10 and _w 5, x values 10 through 15 pass, six in all.
     */
    public static boolean inRect(int _x, int _y, int _x2, int _y2, int _w, int _h)
    {
        return _x <= _x2 + _w && _x >= _x2 && _y <= _y2 + _h && _y >= _y2;
    }

    // The color 0xffff00 draws the text in two shades, upper and lower half.
    public static void drawText(Graphics g, String s, int _x, int _y, int _anchor, int _color)
    {
        if(_color != 0xffff00)
        {
            g.setColor(_color);
            g.drawString(s, _x, _y, _anchor);
        } else
        {
            // The first pass is clipped to rows _y.._y+19 and the second to _y+8.._y+27. The
            // second shade therefore overdraws everything from row _y+8 down, and the top eight
            // rows keep the first shade.
            g.setClip(0, _y, LandlordCanvas.SCREEN_WIDTH, 20);
            g.setColor(255, 180, 21);
            g.drawString(s, _x, _y, _anchor);
            g.setClip(0, _y + 8, LandlordCanvas.SCREEN_WIDTH, 20);
            g.setColor(217, 128, 0);
            g.drawString(s, _x, _y, _anchor);
            g.setClip(0, 0, LandlordCanvas.SCREEN_WIDTH, LandlordCanvas.SCREEN_HEIGHT);
        }
    }

    /**
     * Records the filled slot in queueOrder and moves queueTail on. After slot 199 it wraps to 0,
     * and later entries overwrite older ones. queueHead is not wrapped here: it must be set back
     * below QUEUE_SIZE before the 201st call, or the store into queueOrder throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void advanceQueue()
    {
        queueOrder[queueHead++] = queueTail;
        if(++queueTail == QUEUE_SIZE)
            queueTail = 0;
    }

    /**
     * Renders slot i by its kind; kinds above 6 fall to default and draw nothing. KIND_DEFAULT
     * shares the value 0 with KIND_ROUND_RECT, so kind 0 always takes the round-rectangle branch.
     */
    public static void drawQueued(Graphics g, int i)
    {
        switch(kind[i])
        {
        default:
            break;

        case KIND_ROUND_RECT:
            int start = yPos[i];
            // Any anchor other than TOP|LEFT is treated as bottom-left: with yPos 100 and
            // boxHeight 20, the shape starts at y 80. x is never adjusted.
            if(anchor[i] != (Graphics.TOP | Graphics.LEFT))
                start = yPos[i] - boxHeight[i];
            g.setColor(color[i]);
            if(filled[i])
                g.fillRoundRect(xPos[i], start, boxWidth[i], boxHeight[i], arcWidth[i], arcHeight[i]);
            else
                g.drawRoundRect(xPos[i], start, boxWidth[i], boxHeight[i], arcWidth[i], arcHeight[i]);
            break;

        case KIND_RECT:
            start = yPos[i];
            if(anchor[i] != (Graphics.TOP | Graphics.LEFT))
                start = yPos[i] - boxHeight[i];
            g.setColor(color[i]);
            if(filled[i])
                g.fillRect(xPos[i], start, boxWidth[i], boxHeight[i]);
            else
                g.drawRect(xPos[i], start, boxWidth[i], boxHeight[i]);
            break;

        case KIND_ARC:
            start = yPos[i];
            if(anchor[i] != (Graphics.TOP | Graphics.LEFT))
                start = yPos[i] - boxHeight[i];
            g.setColor(color[i]);
            if(filled[i])
                g.fillArc(xPos[i], start, boxWidth[i], boxHeight[i], arcWidth[i], arcHeight[i]);
            else
                g.drawArc(xPos[i], start, boxWidth[i], boxHeight[i], arcWidth[i], arcHeight[i]);
            break;

        case KIND_LINE:
            g.setColor(color[i]);
            // boxWidth and boxHeight hold the end point here, not a size.
            g.drawLine(xPos[i], yPos[i], boxWidth[i], boxHeight[i]);
            break;

        case KIND_TEXT:
            drawText(g, string[i], xPos[i], yPos[i], anchor[i], color[i]);
            // Clears the string once it is drawn, so the slot keeps no reference to it. Drawing
            // the same slot again would pass null to drawString, which throws
            // NullPointerException.
            string[i] = null;
            break;

        case KIND_POLYGON:
            // The color is passed to DirectGraphics as an ARGB value, with alpha in its top byte.
            // The polygon always has exactly four corners.
            DirectUtils.getDirectGraphics(g).fillPolygon(new int[] {
                xPos[i], yPos[i], boxWidth[i], boxHeight[i]
            }, 0, new int[] {
                xs[i], ys[i], widths[i], heights[i]
            }, 0, 4, color[i]);
            break;

        case KIND_IMAGE:
            drawImageAligned(g, imageId[i], xPos[i], yPos[i], xs[i], ys[i], widths[i], heights[i], anchor[i], alignment[i]);
            break;
        }
    }

    /**
     * Shifts the value, sign-extended to int, right by bit and tests the lowest bit. Value 5
     * (binary 101) gives true for bit 2 and false for bit 1.
     */
    public static boolean testBit(short value, byte bit)
    {
        return (value >> bit & 1) == 1;
    }

    public static final int MAX_PERCENT = 100;
    /**
     * Resource names indexed by image id, as used by getImage and the IMG_ constants.
     */
    public static final String imageNames[] = {
        "active", "call", "callNum", "card", "cardBg2", "cardJoker", "cover", "cp", "cursor", "down", 
        "film", "frame", "iconFrame", "icons", "itemFrame", "items", "lord", "menubg", "monternet", "num", 
        "power", "select", "sp", "time", "", "", "floor", "tab", "", "", 
        "textBox", "figure0", "figure1", "figure2", "figure3", "figure4", "figure5", "figure6", "figure7", "figure8", 
        "figure9", "figureFrame", "", "pick", "portraits", "itemPanel", "itemIcons", "opening", "loadBar", "openingBg", 
        "", "menuText", "introLeft", "introRight", "introTop", "introBottom", "menuFrame", "title", "arrows", "levels", 
        "", "splash1", "figureNames", "itemNum", "", "", "", "tableBg", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "modeCard", "modeCardSmall", "menuBg", "button", "", "splash2"
    };
    /**
     * One slot per name in imageNames; null means not loaded yet or cleared.
     */
    private static Image imageCache[] = new Image[imageNames.length];
    private static Image scaledImageCache[] = new Image[imageNames.length];
    public static final int QUEUE_SIZE = 200;
    /**
     * Slot the next queue call writes; advanceQueue keeps it in 0..QUEUE_SIZE-1.
     */
    static int queueTail = 0;
    /**
     * Slot indexes in the order they were queued, filled from position 0 up to queueHead.
     */
    public static int queueOrder[] = new int[QUEUE_SIZE];
    public static short queueHead = 0;
    /**
     * Image source origin and size for KIND_IMAGE, or the four polygon y coordinates for
     * KIND_POLYGON.
     */
    static short xs[] = new short[QUEUE_SIZE];
    static short ys[] = new short[QUEUE_SIZE];
    static short widths[] = new short[QUEUE_SIZE];
    static short heights[] = new short[QUEUE_SIZE];
    static short xPos[] = new short[QUEUE_SIZE];
    static short yPos[] = new short[QUEUE_SIZE];
    /**
     * Box size for shapes, end point for a line, or the last two polygon x coordinates.
     */
    static short boxWidth[] = new short[QUEUE_SIZE];
    static short boxHeight[] = new short[QUEUE_SIZE];
    /**
     * Corner arc size for round rectangles, or start angle and arc angle for arcs.
     */
    static short arcWidth[] = new short[QUEUE_SIZE];
    static short arcHeight[] = new short[QUEUE_SIZE];
    static short parent[] = new short[QUEUE_SIZE];
    static short imageId[] = new short[QUEUE_SIZE];
    static int anchor[] = new int[QUEUE_SIZE];
    static byte alignment[] = new byte[QUEUE_SIZE];
    static boolean filled[] = new boolean[QUEUE_SIZE];
    static int color[] = new int[QUEUE_SIZE];
    static String string[] = new String[QUEUE_SIZE];
    static byte kind[] = new byte[QUEUE_SIZE];
    /**
     * Positions in imageNames, so IMG_TIME (23) selects "time".
     */
    public static final byte IMG_ACTIVE = 0;
    public static final byte IMG_CALL = 1;
    public static final byte IMG_CALL_NUM = 2;
    public static final byte IMG_CARD = 3;
    public static final byte IMG_CARD_BG2 = 4;
    public static final byte IMG_CARD_JOKER = 5;
    public static final byte IMG_COVER = 6;
    public static final byte IMG_CP = 7;
    public static final byte IMG_CURSOR = 8;
    public static final byte IMG_DOWN = 9;
    public static final byte IMG_FILM = 10;
    public static final byte IMG_FRAME = 11;
    public static final byte IMG_ICON_FRAME = 12;
    public static final byte IMG_ICONS = 13;
    public static final byte IMG_ITEM_FRAME = 14;
    public static final byte IMG_ITEMS = 15;
    public static final byte IMG_LORD = 16;
    public static final byte IMG_MENU_BG = 17;
    public static final byte IMG_MONTERNET = 18;
    public static final byte IMG_NUM = 19;
    public static final byte IMG_POWER = 20;
    public static final byte IMG_SELECT = 21;
    public static final byte IMG_SP = 22;
    public static final byte IMG_TIME = 23;
    public static final byte KIND_DEFAULT = 0;
    public static final byte KIND_ROUND_RECT = 0;
    public static final byte KIND_RECT = 1;
    public static final byte KIND_ARC = 2;
    public static final byte KIND_LINE = 3;
    public static final byte KIND_TEXT = 4;
    public static final byte KIND_IMAGE = 5;
    public static final byte KIND_POLYGON = 6;
    /**
     * Sums of Graphics anchor bits: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 17 is TOP|HCENTER.
     */
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    public static final int ANCHOR_TOP_HCENTER = 17;
    public static final byte LAYER_15 = 15;
    public static final byte LAYER_14 = 14;
    public static final byte LAYER_13 = 13;
    public static final byte LAYER_12 = 12;
    public static final byte LAYER_11 = 11;
    public static final byte LAYER_10 = 10;
    public static final byte LAYER_9 = 9;
    public static final byte LAYER_8 = 8;
    public static final byte LAYER_7 = 7;
    public static final byte LAYER_6 = 6;
    public static final byte LAYER_5 = 5;
    public static final byte LAYER_4 = 4;
    public static final byte LAYER_3 = 3;
    public static final byte LAYER_2 = 2;
    public static final byte LAYER_1 = 1;
    public static final byte LAYER_0 = 0;
}
