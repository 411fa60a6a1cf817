/*
 * Draws text from a bitmap strip image cut into a grid of equal cells, one glyph for each
 * character of a charset string. load records the image, charset and grid and derives one cell's
 * width and height. drawText looks each character up in the charset, stores the chosen glyph and
 * draw position in the shared fields, and then blits that cell. Every character advances by the
 * same width, which measure and drawCentered rely on, and load must run before drawing because the
 * lookup reads charset.
 */
import javax.microedition.lcdui.Graphics;

public final class GlyphFont
{
    public int imageId;
    public int cellWidth;
    public int cellHeight;
    public int drawX;
    public int drawY;
    public int advance;
    public int glyphHeight;
    public int columns;
    public int rows;
    public int srcX;
    public int srcY;
    public int glyphIndex;
    public int glyphCount;
    boolean upperCase;
    String charset = null;

    public GlyphFont()
    {
        setUpperCase(false);
        this.imageId = -1;
    }

    /**
     * @param imageId loaded image id of the font strip
     * @param charset characters in the strip, in order
     * @param columns number of columns in the strip
     * @param rows number of rows in the strip
     */
    public final boolean load(int imageId, String charset, int columns, int rows)
    {
        this.charset = charset;
        this.imageId = imageId;
        // These hold the size of the whole strip; setGrid divides them by the grid to get one
        // glyph's size.
        this.cellWidth = ABT1.imageWidth(this.imageId);
        this.cellHeight = ABT1.imageHeight(this.imageId);
        setGrid(columns, rows);
        selectGlyph(0);
        setDrawPos(0, 0);
        return true;
    }

    private void setGrid(int columns, int rows)
    {
        this.columns = columns;
        this.rows = rows;
        this.advance = this.cellWidth / columns;
        this.glyphHeight = this.cellHeight / rows;
        this.glyphCount = columns * rows;
    }

    private void selectGlyph(int glyph)
    {
        if (glyph >= 0 && glyph < this.glyphCount)
        {
            this.glyphIndex = glyph;
            computeSource();
        }
    }

    private void computeSource()
    {
        // Multiplying before dividing places each cell at its true offset even when the width is
        // not divisible by columns; e.g. width 130, 10 columns, glyph 13 gives srcX 3*130/10 = 39
        // and srcY 1*height/rows.
        this.srcX = this.glyphIndex % this.columns * this.cellWidth / this.columns;
        this.srcY = this.glyphIndex / this.columns * this.cellHeight / this.rows;
    }

    private void setDrawPos(int x, int y)
    {
        this.drawX = x;
        this.drawY = y;
    }

    public final void drawText(Graphics g, String text, int x, int y, int limit)
    {
        if (text != null)
        {
            int i = 0;

            for (int drawn = 0; i < text.length() && (limit < 0 || drawn < limit); ++drawn)
            {
                char c = text.charAt(i);

                if (this.upperCase && c >= 'a' && c <= 'z')
                {
                    c = (char)(c - 'a' + 'A');
                }

                int j;

                // A linear search; a character missing from charset draws nothing but still takes
                // one advance.
                for (j = 0; j < this.charset.length(); ++j)
                {
                    if (this.charset.charAt(j) == c)
                    {
                        break;
                    }
                }

                if (j < this.charset.length())
                {
                    setDrawPos(x, y);
                    selectGlyph(j);
                    drawGlyph(g);
                }

                x += this.advance;
                ++i;
            }
        }
    }

    private void drawGlyph(Graphics g)
    {
        ABT1.drawRegion(g, this.imageId, this.drawX, this.drawY, this.srcX, this.srcY, this.advance, this.glyphHeight, 0);
    }

    public final void drawCentered(Graphics g, String text, int y)
    {
        drawText(g, text, BrainTrainerCanvas.centerX - (measure(text) >> 1), y, -1);
    }

    public final int measure(String text)
    {
        if (text == null)
        {
            return 0;
        }
        else
        {
            // The width ignores drawText's limit and counts unknown characters too, matching
            // drawText's fixed advance.
            return text.length() * this.advance;
        }
    }

    public final void setUpperCase(boolean upper)
    {
        this.upperCase = upper;
    }
}
