// Stand-in for the Nokia UI API, which no registry serves: only the member SpriteQueue calls, drawn
// on the plain MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Fills the polygon in the RGB part of argbColor, as a fan of triangles from the first point.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        // Unlike the Nokia API, which blends with the alpha byte of argbColor, this stub always
        // paints fully opaque.
        g.setColor(argbColor & 0xffffff);
        // A fan from the first point fills convex polygons exactly, but the Nokia method fills any
        // polygon shape.
        for (int i = 1; i < nPoints - 1; i++) {
            g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
                    xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
        }
    }
}
