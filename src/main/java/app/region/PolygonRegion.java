/*
 * Holds a planar region built from a few integer line segments and decides which of two such
 * regions comes first. setSegments copies, orients and offsets the segments and resets the per-use
 * fields. computeBounds must run next, because it derives the shape type, the box in plain and in
 * grid coordinates, the wedge edges and their grid vertices. compareRegions reads those derived
 * fields from both regions, comparing grid vertices and boxes when both are simple and wedge
 * containment and plain boxes otherwise. If that settles nothing, the first crossing segment pair,
 * tried as given and then lengthened by half a unit, goes to sideOf.
 */
package app.region;

import app.MathUtils;

public final class PolygonRegion {
    private static final int[] SCRATCH_QUAD = new int[4];
    private static final int[] SCRATCH_OCTET = new int[8];
    /**
     * Four ints per segment (x1, y1, x2, y2); setSegments orients each so the first end has the
     * smaller x, or the larger y on equal x, and keeps at least 8 slots so computeBounds can read
     * two segments' indices.
     */
    public int[] segments;
    public int segmentCount;
    /**
     * Six ints per edge: an apex, then two points; relationTo counts a point inside when it lies
     * between the ray from the apex to the first point and the ray to the second.
     */
    public int[] edges;
    public int edgeCount;
    /**
     * Grid coordinates of each edge apex, two ints per edge, rewritten only while simple is true.
     */
    public int[] vertices;
    /**
     * Inclusive bounds, so width and height are max - min + 1; a single point gives 1 by 1.
     */
    public int minX, minY, maxX, maxY;
    public int width, height;
    public int gridX, gridY, gridWidth, gridHeight;
    /**
     * 0 one sloped segment, 3 one vertical, 4 one horizontal, 2 two or more segments where the
     * first does not rise in y and the second does not fall, 1 any other multi-segment case.
     */
    public int shapeType;
    /**
     * True when no segment spans more than one unit along both grid axes at once.
     */
    public boolean simple;
    public int scanX, scanY, scanCount;
    public int[] spanCache;
    public int[] pairCache;
    public int tag;
    public int index;
    public int pos;
    public float weight;
    public boolean done;

    // Orders two crossing segments by testing the midpoint of one against the line of the other; returns 1 or 2.
    private static int sideOf(int px, int py, int ax, int ay, int bx, int by, int cx, int cy, boolean preferIncoming) {
        // With preferIncoming the midpoint of p-a is tested against the line b-c, otherwise the
        // midpoint of b-c against the line p-a; e.g. p=(0,0), a=(2,0), b=(2,2), c=(2,-2) gives
        // midpoint (1,0), side -4, so 2.
        int result = 0;
        int aDx = ax - px;
        int aDy = ay - py;
        int bDx = cx - bx;
        int bDy = cy - by;
        if (preferIncoming) {
            int mx = aDx / 2 + px;
            int my = aDy / 2 + py;
            int side = mx * (by - cy) + (cy - my) * bx + (my - by) * cx;
            if (side == 0) {
                // On a collinear midpoint, 1 when the higher y of p and a is at least both by and
                // cy.
                result = (py > ay) ? ((py >= by && py >= cy) ? 1 : 0) : ((ay >= by && ay >= cy) ? 1 : 0);
            } else if (side > 0) {
                result = 1;
            }
            if (result == 0) result = 2;
        } else {
            // Halving truncates toward zero, so a span of 3 puts the midpoint one unit from the
            // start.
            int mx = bDx / 2 + bx;
            int my = bDy / 2 + by;
            int side = mx * (py - ay) + (ay - my) * px + (my - py) * ax;
            if (side == 0) {
                result = (cy > by) ? ((cy >= ay && cy >= py) ? 1 : 0) : ((by >= ay && by >= py) ? 1 : 0);
            } else if (side > 0) {
                result = 1;
            }
            // Inverts the meaning, so a positive side or a collinear tie won by b-c yields 2.
            result = result != 0 ? 2 : 1;
        }
        return result;
    }

    /**
     * Returns 1 when every sampled point of other lies in one of this region's wedges, -1 when
     * none does and no segment of other meets a wedge ray, and 0 otherwise.
     */
    private int relationTo(PolygonRegion other) {
        int inside = 0;
        for (int i = 0; i < other.segmentCount + 1; i++) {
            // Maps i = 0, 1, 2 to points 0, 1, 3, so a two-segment region is sampled at both ends
            // of its first segment and the end of its second.
            int vertexIndex = i + i / 2;
            int px = other.segments[vertexIndex * 2 + 0];
            int py = other.segments[vertexIndex * 2 + 1];
            boolean anyEdgeContains = false;
            for (int j = 0; j < edgeCount; j++) {
                int ax = edges[j * 6 + 0];
                int ay = edges[j * 6 + 1];
                int bx = edges[j * 6 + 2];
                int by = edges[j * 6 + 3];
                // Both cross products place the point on or between the ray to the first point and
                // the ray to the second.
                if (ax * (by - py) + (ay - by) * px + bx * (py - ay) >= 0 &&
                    ax * (edges[j * 6 + 5] - py) + (ay - edges[j * 6 + 5]) * px + edges[j * 6 + 4] * (py - ay) <= 0) {
                    anyEdgeContains = true;
                    break;
                }
            }
            if (anyEdgeContains) {
                inside++;
            } else if (inside > 0) {
                break;
            }
        }

        if (other.segmentCount + 1 == inside) {
            return 1;
        } else if (inside <= 0) {
            // With no point inside, any crossing between a segment of other and either ray of a
            // wedge still counts as overlap.
            for (int i = 0; i < other.segmentCount * 2 * 2; i += 4) {
                for (int j = 0; j < edgeCount; j++) {
                    if (segmentsIntersect(edges[j * 6 + 0], edges[j * 6 + 1], edges[j * 6 + 2], edges[j * 6 + 3],
                            other.segments[i + 0], other.segments[i + 1], other.segments[i + 2], other.segments[i + 3])) {
                        return 0;
                    }
                    if (segmentsIntersect(edges[j * 6 + 0], edges[j * 6 + 1], edges[j * 6 + 4], edges[j * 6 + 5],
                            other.segments[i + 0], other.segments[i + 1], other.segments[i + 2], other.segments[i + 3])) {
                        return 0;
                    }
                }
            }
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns 1 or 2 to pick a or b, or -1 when no order is found; both regions need computeBounds
     * to have run.
     */
    public static int compareRegions(PolygonRegion a, PolygonRegion b) {
        if (a.simple && b.simple) {
            boolean allABelowB = true;
            // If b has no edges this stays true and 1 is returned at once.
            for (int i = 0; i < b.edgeCount; i++) {
                boolean belowAnyA = false;
                for (int j = 0; j < a.edgeCount; j++) {
                    if (b.vertices[i * 2 + 0] < a.vertices[j * 2 + 0] &&
                        b.vertices[i * 2 + 1] < a.vertices[j * 2 + 1]) {
                        belowAnyA = true;
                        break;
                    }
                }
                if (!belowAnyA) { allABelowB = false; break; }
            }
            if (allABelowB) return 1;

            boolean allBBelowA = true;
            for (int i = 0; i < a.edgeCount; i++) {
                boolean belowAnyB = false;
                for (int j = 0; j < b.edgeCount; j++) {
                    if (a.vertices[i * 2 + 0] < b.vertices[j * 2 + 0] &&
                        a.vertices[i * 2 + 1] < b.vertices[j * 2 + 1]) {
                        belowAnyB = true;
                        break;
                    }
                }
                if (!belowAnyB) { allBBelowA = false; break; }
            }
            if (allBBelowA) return 2;

            // True when some vertex of a lies at or beyond the low grid corner of b on both axes.
            boolean aUnderB = false;
            for (int i = 0; i < a.edgeCount; i++) {
                if (b.gridX <= a.vertices[i * 2 + 0] && b.gridY <= a.vertices[i * 2 + 1]) {
                    aUnderB = true;
                    break;
                }
            }
            boolean bUnderA = false;
            for (int i = 0; i < b.edgeCount; i++) {
                if (a.gridX <= b.vertices[i * 2 + 0] && a.gridY <= b.vertices[i * 2 + 1]) {
                    bUnderA = true;
                    break;
                }
            }

            // With neither side reaching the other's corner the regions are left unordered.
            if (!aUnderB) return bUnderA ? 2 : -1;
            if (!bUnderA) return 1;

            // Separated grid boxes give no order; the +1 in the sizes lets boxes one unit apart
            // still count as touching.
            if (a.gridX > b.gridX + b.gridWidth || a.gridY > b.gridY + b.gridHeight ||
                a.gridX + a.gridWidth < b.gridX || a.gridY + a.gridHeight < b.gridY)
                return -1;
        } else {
            // Non-simple regions are ordered by wedge containment, a full containment deciding at
            // once.
            int aAB = a.relationTo(b);
            if (aAB == 1) return 1;
            int bAB = b.relationTo(a);
            if (bAB == 1) return 2;

            boolean aUnderB = aAB == 0;
            boolean bUnderA = bAB == 0;

            if (!aUnderB) return bUnderA ? 2 : -1;
            if (!bUnderA) return 1;

            // Same separation test on the plain boxes.
            if (a.minX > b.minX + b.width || a.minY > b.minY + b.height ||
                a.minX + a.width < b.minX || a.minY + a.height < b.minY)
                return -1;
        }

        // The first crossing pair decides, with a ranked against b through sideOf.
        int sa = 0;
        for (int i = 0; i < a.segmentCount; i++, sa += 4) {
            int sb = 0;
            for (int j = 0; j < b.segmentCount; j++, sb += 4) {
                if (MathUtils.segmentsIntersect(a.segments[sa + 0], a.segments[sa + 1], a.segments[sa + 2], a.segments[sa + 3],
                        b.segments[sb + 0], b.segments[sb + 1], b.segments[sb + 2], b.segments[sb + 3])) {
                    // The float cast makes the squares and the sum float, so long segments cannot
                    // wrap around int.
                    float aLen = (float) (a.segments[sa + 2] - a.segments[sa + 0]) * (a.segments[sa + 2] - a.segments[sa + 0]) +
                                 (float) (a.segments[sa + 3] - a.segments[sa + 1]) * (a.segments[sa + 3] - a.segments[sa + 1]);
                    float bLen = (float) (b.segments[sb + 2] - b.segments[sb + 0]) * (b.segments[sb + 2] - b.segments[sb + 0]) +
                                 (float) (b.segments[sb + 3] - b.segments[sb + 1]) * (b.segments[sb + 3] - b.segments[sb + 1]);
                    // The shorter segment has its midpoint tested against the longer one's line.
                    boolean preferIncoming = aLen < bLen;
                    return sideOf(a.segments[sa + 0], a.segments[sa + 1], a.segments[sa + 2], a.segments[sa + 3],
                            b.segments[sb + 0], b.segments[sb + 1], b.segments[sb + 2], b.segments[sb + 3], preferIncoming);
                }
            }
        }
        // Retry with both segments extended by half a unit at each end.
        int offsetA = 0;
        for (int i = 0; i < a.segmentCount; i++, offsetA += 4) {
            float ax1 = a.segments[offsetA + 0], ay1 = a.segments[offsetA + 1];
            float ax2 = a.segments[offsetA + 2], ay2 = a.segments[offsetA + 3];
            // adx and ady form a half-unit step along a, added past each end before the retry.
            float aLen = (float)Math.sqrt((ax2 - ax1) * (ax2 - ax1) + (ay2 - ay1) * (ay2 - ay1));
            float adx = (ax2 - ax1) / aLen / 2f;
            float ady = (ay2 - ay1) / aLen / 2f;

            int offsetB = 0;
            for (int j = 0; j < b.segmentCount; j++, offsetB += 4) {
                int bx1 = b.segments[offsetB + 0], by1 = b.segments[offsetB + 1];
                int bx2 = b.segments[offsetB + 2], by2 = b.segments[offsetB + 3];
                float bLen = (float)Math.sqrt((float) (bx2 - bx1) * (bx2 - bx1) + (float) (by2 - by1) * (by2 - by1));
                float bdx = (bx2 - bx1) / bLen / 2f;
                float bdy = (by2 - by1) / bLen / 2f;
                if (MathUtils.segmentsIntersect(ax1 - adx, ay1 - ady, ax2 + adx, ay2 + ady,
                        bx1 - bdx, by1 - bdy, bx2 + bdx, by2 + bdy)) {
                    float aLen2 = (float) (a.segments[offsetA + 2] - a.segments[offsetA + 0]) * (a.segments[offsetA + 2] - a.segments[offsetA + 0]) +
                                  (float) (a.segments[offsetA + 3] - a.segments[offsetA + 1]) * (a.segments[offsetA + 3] - a.segments[offsetA + 1]);
                    float bLen2 = (float) (b.segments[offsetB + 2] - b.segments[offsetB + 0]) * (b.segments[offsetB + 2] - b.segments[offsetB + 0]) +
                                  (float) (b.segments[offsetB + 3] - b.segments[offsetB + 1]) * (b.segments[offsetB + 3] - b.segments[offsetB + 1]);
                    boolean preferIncoming = aLen2 < bLen2;
                    return sideOf(a.segments[offsetA + 0], a.segments[offsetA + 1], a.segments[offsetA + 2], a.segments[offsetA + 3],
                            b.segments[offsetB + 0], b.segments[offsetB + 1], b.segments[offsetB + 2], b.segments[offsetB + 3], preferIncoming);
                }
            }
        }
        // No crossing even after lengthening leaves the pair unordered.
        return -1;
    }

    /**
     * True when the endpoints of b lie on both sides of, or touch, the line through a, and a's
     * first point lies on the non-negative side of b's line; nothing bounds a beyond its second
     * point.
     */
    private static final boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        int d1 = (ay1 - ay2) * bx1 + (ay2 - by1) * ax1 + (by1 - ay1) * ax2;
        int d2 = (ay1 - ay2) * bx2 + (ay2 - by2) * ax1 + (by2 - ay1) * ax2;
        int d3 = (by1 - by2) * ax1 + (by2 - ay1) * bx1 + (ay1 - by1) * bx2;
        return (d1 == 0 || d1 * d2 <= 0) && d3 >= 0;
    }

    /**
     * Must run after setSegments and before compareRegions, since it fills every field that
     * compareRegions reads.
     */
    public final void computeBounds() {
        // Reads the first four slots even for zero segments; setSegments always leaves at least
        // eight.
        if (segmentCount <= 1) {
            if (segments[0] == segments[2]) shapeType = 3;
            else if (segments[1] == segments[3]) shapeType = 4;
            else shapeType = 0;
        } else {
            if (segments[1] >= segments[3] && segments[7] >= segments[5]) shapeType = 2;
            else shapeType = 1;
        }

        int mnX = segments[0], mxX = segments[0];
        int mnY = segments[1], mxY = segments[1];
        int segCount = segmentCount * 2 * 2;
        // Starts at the second point, since the first seeded the bounds.
        for (int i = 2; i < segCount; i += 2) {
            if (segments[i + 0] < mnX) mnX = segments[i + 0];
            if (segments[i + 0] > mxX) mxX = segments[i + 0];
            if (segments[i + 1] < mnY) mnY = segments[i + 1];
            if (segments[i + 1] > mxY) mxY = segments[i + 1];
        }
        minX = mnX; minY = mnY; maxX = mxX; maxY = mxY;
        width = maxX - minX + 1;
        height = maxY - minY + 1;

        if (edges == null) edges = new int[24];

        switch (shapeType) {
            case 0: {
                edgeCount = 1;
                // Apex becomes the end point; e.g. (0,0)-(4,2) gives apex (4,2), first point (0,0)
                // and derived point (4+4, 2-2) = (8,0).
                if (segments[1] < segments[3]) {
                    edges[0] = segments[2]; edges[1] = segments[3];
                    edges[2] = segments[0]; edges[3] = segments[1];
                    edges[4] = edges[0] - (edges[3] - edges[1]) * 2;
                    edges[5] = edges[1] + (edges[2] - edges[0]) / 2;
                } else {
                    // Apex is the start point, the end point bounds the second ray and the first
                    // ray's point is derived from the slope.
                    edges[0] = segments[0]; edges[1] = segments[1];
                    edges[4] = segments[2]; edges[5] = segments[3];
                    edges[2] = edges[0] + (edges[5] - edges[1]) * 2;
                    edges[3] = edges[1] - (edges[4] - edges[0]) / 2;
                }
                break;
            }
            // Apex is the end of the first segment, with rays to its start and to the end of the
            // second segment.
            case 1: {
                edgeCount = 1;
                edges[0] = segments[2]; edges[1] = segments[3];
                edges[2] = segments[0]; edges[3] = segments[1];
                edges[4] = segments[6]; edges[5] = segments[7];
                break;
            }
            // Two wedges: the first built like the falling sloped case, the second like the rising
            // one at the second segment's end.
            case 2: {
                edgeCount = 2;
                edges[0] = segments[0]; edges[1] = segments[1];
                edges[4] = segments[2]; edges[5] = segments[3];
                edges[2] = edges[0] + (edges[5] - edges[1]) * 2;
                edges[3] = edges[1] - (edges[4] - edges[0]) / 2;
                edges[6] = segments[6]; edges[7] = segments[7];
                edges[8] = segments[4]; edges[9] = segments[5];
                edges[10] = edges[6] - (edges[9] - edges[7]) * 2;
                edges[11] = edges[7] + (edges[8] - edges[6]) / 2;
                break;
            }
            // A vertical segment has no wedge, so relationTo finds nothing inside it.
            case 3:
                edgeCount = 0;
                break;
            // The first ray points to Integer.MAX_VALUE on both axes; the end point bounds the
            // second.
            case 4: {
                edgeCount = 1;
                edges[0] = segments[0]; edges[1] = segments[1];
                edges[4] = segments[2]; edges[5] = segments[3];
                edges[2] = Integer.MAX_VALUE;
                edges[3] = Integer.MAX_VALUE;
                break;
            }
        }

        // Bounds in grid space (x + 2y, y - x/2).
        simple = true;
        int gMnX = Integer.MAX_VALUE, gMxX = Integer.MIN_VALUE;
        int gMnY = Integer.MAX_VALUE, gMxY = Integer.MIN_VALUE;
        for (int i = 0; i < segmentCount * 2 * 2; i += 4) {
            int tlx = segments[i + 0] + segments[i + 1] * 2;
            int tly = segments[i + 1] - segments[i + 0] / 2;
            int brx = segments[i + 2] + segments[i + 3] * 2;
            int bry = segments[i + 3] - segments[i + 2] / 2;
            // E.g. (0,0)-(2,1) maps to (0,0)-(4,0), moving along only one grid axis, so it stays
            // simple.
            if (simple && Math.abs(brx - tlx) > 1 && Math.abs(bry - tly) > 1)
                simple = false;
            if (tlx < gMnX) gMnX = tlx;
            if (tlx > gMxX) gMxX = tlx;
            if (brx < gMnX) gMnX = brx;
            if (brx > gMxX) gMxX = brx;
            if (tly < gMnY) gMnY = tly;
            if (tly > gMxY) gMxY = tly;
            if (bry < gMnY) gMnY = bry;
            if (bry > gMxY) gMxY = bry;
        }
        gridX = gMnX; gridY = gMnY;
        gridWidth = gMxX - gMnX + 1;
        gridHeight = gMxY - gMnY + 1;

        if (vertices == null) vertices = new int[4];
        // Only the first edgeCount pairs are written, at most two, which fits the four slots.
        if (simple) {
            for (int i = 0; i < edgeCount; i++) {
                vertices[i * 2 + 0] = edges[i * 6 + 0] + edges[i * 6 + 1] * 2;
                vertices[i * 2 + 1] = edges[i * 6 + 1] - edges[i * 6 + 0] / 2;
            }
        }

        // Clears the scan state for the new shape.
        scanX = 0; scanY = 0; scanCount = 0;
    }

    /**
     * Fills segments from src and resets per-use state; computeBounds must follow before the
     * region is compared.
     */
    public final void setSegments(int offX, int offY, int[] src, int srcLen, int tag) {
        // Keeps room for two segments even when fewer are given.
        int targetLen = srcLen < 8 ? 8 : srcLen;
        if (this.segments == null || this.segments.length < targetLen) {
            this.segments = new int[targetLen];
        }
        this.segmentCount = srcLen / 4;
        for (int i = 0; i < segmentCount; i++) {
            int sx = i * 4;
            // E.g. (5,1)-(2,7) is stored as (2,7)-(5,1); on equal x the end with the larger y
            // comes first.
            if (src[sx + 0] < src[sx + 2] || (src[sx + 0] == src[sx + 2] && src[sx + 1] > src[sx + 3])) {
                this.segments[sx + 0] = src[sx + 0];
                this.segments[sx + 1] = src[sx + 1];
                this.segments[sx + 2] = src[sx + 2];
                this.segments[sx + 3] = src[sx + 3];
            } else {
                this.segments[sx + 0] = src[sx + 2];
                this.segments[sx + 1] = src[sx + 3];
                this.segments[sx + 2] = src[sx];
                this.segments[sx + 3] = src[sx + 1];
            }
        }
        // Offsets apply after orienting, so they never change which end comes first.
        for (int i = 0; i < segmentCount * 2 * 2; i += 2) {
            this.segments[i + 0] += offX;
            this.segments[i + 1] += offY;
        }
        // Resets the per-use fields; existing caches are kept, and only missing ones become empty
        // arrays.
        this.tag = tag;
        this.index = 0;
        this.pos = 0;
        this.weight = 0.0f;
        this.done = false;
        if (this.spanCache == null) this.spanCache = new int[0];
        if (this.pairCache == null) this.pairCache = new int[0];
    }
}
