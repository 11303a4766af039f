/**
 * Track geometry from a data resource: a track count byte, then per track a point count byte and
 * that many x, y byte pairs, a closed loop in screen orientation (y down) whose first point is the
 * start line. resample spreads the loop over evenly spaced rows, in reverse driving order when
 * asked, with row 0 on the start line.
 */
public class TrackLoader {

    /** Length units per row on the minimap outline: 300 rows make 24000. */
    private static final int ROW_LENGTH = 80;

    private RacerCanvas canvas;

    private int[] pointX;

    private int[] pointY;

    private int[][] rows;

    /** Row index at which each point lies. */
    private int[] pointRows;

    public TrackLoader(RacerCanvas canvas) {
        this.canvas = canvas;
    }

    public void load(String name, int track, boolean reverse) {
        DataReader reader = canvas.loadResource(name);
        // The counts are signed bytes, so at most 127 tracks and 127 points per track.
        int count = reader.readByte();
        for (int t = 0; t < count; t++) {
            int points = reader.readByte();
            if (t == track) {
                pointX = new int[points];
                pointY = new int[points];
                // Points are kept in driving order, so a reversed loop runs 0, K-1, ..., 1.
                for (int p = 0; p < points; p++) {
                    // For 4 points, p = 0, 1, 2, 3 go to 0, 3, 2, 1. The start point stays first
                    // and the rest run backwards.
                    int n = reverse ? (points - p) % points : p;
                    // Each byte becomes 8.8 fixed point. Bytes are signed, so values above 127
                    // give negative coordinates.
                    pointX[n] = reader.readByte() << 8;
                    pointY[n] = reader.readByte() << 8;
                }
            } else {
                // Other tracks are skipped at two bytes per point.
                for (int p = 0; p < points * 2; p++) {
                    reader.readByte();
                }
            }
        }
    }

    /** Resamples the loop into n rows spaced evenly along it. */
    public void resample(int n) {
        int points = pointX.length;
        // start[p] is the loop length before point p. start[points] includes the closing edge back
        // to point 0.
        int[] start = new int[points + 1];
        for (int p = 0; p < points; p++) {
            start[p + 1] = start[p] + edgeLength(p);
        }
        int total = start[points];
        rows = new int[n][];
        pointRows = new int[points];
        int p = 0;
        for (int r = 0; r < n; r++) {
            // long keeps total * r from overflowing. With total 24000 and n 300, row 150 lies at
            // 12000.
            int at = (int) ((long) total * r / n);
            // Zero-length edges are passed in the same loop. Each point gets the first row at or
            // past it, and point 0 keeps row 0.
            while (at >= start[p + 1]) {
                p++;
                pointRows[p] = r;
            }
            // q wraps, so the last edge ends at point 0.
            int q = (p + 1) % points;
            int part = at - start[p];
            // len is never 0, because at lies in [start[p], start[p + 1]).
            int len = start[p + 1] - start[p];
            rows[r] = new int[] {pointX[p] + (int) ((long) (pointX[q] - pointX[p]) * part / len),
                    pointY[p] + (int) ((long) (pointY[q] - pointY[p]) * part / len), 0};
        }
    }

    private int edgeLength(int p) {
        int q = (p + 1) % pointX.length;
        double dx = pointX[q] - pointX[p];
        double dy = pointY[q] - pointY[p];
        // The length is truncated to an int, so each edge may be shorter by under one unit.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** Row seg as a new {x, y, height} array. */
    public int[] readRow(int seg) {
        int[] row = rows[seg];
        // A copy, so the caller cannot change the stored row.
        return new int[] {row[0], row[1], row[2]};
    }

    /**
     * The loop as minimap points (x, y, length of the edge to the next point), fitted into a
     * size by size box, starting on the start line in driving order. Each length is 80 per row the
     * edge spans. The second argument is unused.
     */
    public int[] buildMapOutline(int size, int unused) {
        int points = pointX.length;
        int minX = pointX[0], maxX = minX, minY = pointY[0], maxY = minY;
        for (int p = 1; p < points; p++) {
            minX = Math.min(minX, pointX[p]);
            maxX = Math.max(maxX, pointX[p]);
            minY = Math.min(minY, pointY[p]);
            maxY = Math.max(maxY, pointY[p]);
        }
        // One span is used for both axes so the shape keeps its proportions. The floor of 1 avoids
        // dividing by zero when all points coincide.
        int span = Math.max(Math.max(maxX - minX, maxY - minY), 1);
        // This leaves a 3-pixel margin on each side. With size 50, points land in 3..47.
        int inner = size - 6;
        int[] data = new int[points * 3];
        for (int p = 0; p < points; p++) {
            data[p * 3] = 3 + (int) ((long) (pointX[p] - minX) * inner / span);
            data[p * 3 + 1] = 3 + (int) ((long) (pointY[p] - minY) * inner / span);
            // The last point's edge runs to the end of the rows. resample must have run first.
            int next = p + 1 < points ? pointRows[p + 1] : rows.length;
            // At least 1, even for points that share a row.
            data[p * 3 + 2] = Math.max(1, (next - pointRows[p]) * ROW_LENGTH);
        }
        return data;
    }

    public void releaseResources() {
        pointX = null;
        pointY = null;
        rows = null;
        pointRows = null;
    }
}
