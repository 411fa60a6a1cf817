import javax.microedition.lcdui.Graphics;

/**
 * What a card shows, drawn centred on a point: a colour swatch (type 0, value is a palette code),
 * a number (type 1), a shape of the pattern game (type 2, value 2 circle, 3 square, 4 triangle)
 * or a sign (type 3: 0 "=", 1 ">", 2 "<", 3 "+", 4 "-", 5 "*", 6 "/", 7 true, 8 false).
 */
public final class Card {
    /**
     * Indexed by value for signs 0..6. Values 7 and 8 use texts instead.
     */
    public static final String[] signs = { "=", ">", "<", "+", "-", "*", "/" };
    public int type;
    public int value;
    public int mode;
    // Shapes only: size is twice the drawn extent in pixels, so 60 gives a 30 px shape.
    public int size;
    public int red;
    public int green;
    public int blue;

    public Card(int type) {
        this.type = type;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    /**
     * Mode 1 rings a number, as on the corner cards that number the pattern rows.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setColor(int r, int g, int b) {
        this.red = r;
        this.green = g;
        this.blue = b;
    }

    public final void draw(Graphics g, int x, int y) {
        switch (type) {
            case 0:
                // The swatch is 16 x 12 pixels around the point, in the palette colour of value.
                // red, green and blue are not used here.
                ABT1.setPaletteIndex(g, value);
                g.fillRect(x - 8, y - 6, 16, 12);
                return;
            case 1:
                drawLabel(g, ABT1.formatText("$", value), x, y);
                if (mode == 1) {
                    // The ring's radius is half the small font's height plus one, so it clears the
                    // top and bottom of the digits.
                    int r = ABT1.fontHeight(Fonts.smallFont) / 2 + 1;
                    g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
                }
                return;
            case 2: {
                int extent = size >> 1;
                g.setColor(red, green, blue);
                if (value == 2) {
                    BrainTrainerCanvas.fillCircle(g, x, y, extent >> 1);
                } else if (value == 3) {
                    // A square fits inside the circle of the same size.
                    int side = extent * 7 / 10;
                    g.fillRect(x - (side >> 1), y - (side >> 1), side, side);
                } else {
                    // Any value other than 2 or 3 draws a triangle. For an extent of 30, the apex
                    // is at y - 15 and the base at y + 12, from x - 15 to x + 15.
                    BrainTrainerCanvas.fillTriangle(g, x - (extent >> 1), y + (extent >> 1) - (extent >> 3), x + (extent >> 1),
                            y + (extent >> 1) - (extent >> 3), x, y - (extent >> 1));
                }
                return;
            }
            default:
                // Every type other than 0, 1 and 2 is drawn as a sign, and any value from 8 up
                // shows the false text.
                if (value < 7) {
                    drawLabel(g, signs[value], x, y);
                } else {
                    drawLabel(g, ABT1.lookupText(value == 7 ? Fonts.TEXT_TRUE : Fonts.TEXT_FALSE), x, y);
                }
                return;
        }
    }

    private void drawLabel(Graphics g, String text, int x, int y) {
        g.setFont(Fonts.smallFont);
        // Anchor 0 counts as TOP | LEFT, so the offsets centre the text on the point. Afterwards
        // the font is DEFAULT_FONT, whatever it was before.
        ABT1.drawColoredText(g, text, x - (ABT1.textWidth(Fonts.smallFont, text) >> 1),
                y - (ABT1.fontHeight(Fonts.smallFont) >> 1), red, green, blue, 0);
        g.setFont(BrainTrainerCanvas.DEFAULT_FONT);
    }
}
