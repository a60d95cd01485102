/*
 * Scores a QR module grid under four penalty rules, and gives each of eight mask patterns' bit for
 * a cell. The penalty methods read the matrix only through getArray, getWidth and getHeight, with
 * the array indexed as [y][x]. Rule 1 counts long runs of one color, rule 2 one-color 2x2 blocks,
 * rule 3 finder-like patterns beside light space, and rule 4 how far the dark share strays from
 * half.
 */
package com.google.zxing.qrcode.encoder;

/**
 * Mask scoring over the byte array from getArray(). Cells are compared as bytes, and 1 counts as dark.
 */
final class MaskUtil {

    /**
     * Each direction is scored on its own and the two results are summed.
     */
    static int applyMaskPenaltyRule1(ByteMatrix matrix) {
        return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
    }

    // Penalty for runs of five or more equal modules, along rows (horizontal) or columns
    private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean horizontal) {
        // When horizontal, the outer index walks rows. Otherwise it walks columns and the inner
        // index walks down the rows, which is why the vertical read below swaps the indexes.
        int outerLimit = horizontal ? matrix.getHeight() : matrix.getWidth();
        int innerLimit = horizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int penalty = 0;
        for (int i = 0; i < outerLimit; i++) {
            // -1 makes the first cell always start a new run, as long as no cell holds -1.
            byte previous = -1;
            int runLength = 0;
            for (int j = 0; j < innerLimit; j++) {
                byte bit;
                if (horizontal) {
                    bit = array[i][j];
                } else {
                    bit = array[j][i];
                }
                if (bit == previous) {
                    runLength++;
                } else {
                    // A run of five or more costs 3 plus 1 per extra module. For example, a run of
                    // 7 adds (7 - 5) + 3 = 5.
                    if (runLength >= 5) {
                        penalty += (runLength - 5) + 3;
                    }
                    // The cell just read starts the new run, so the count begins at 1.
                    runLength = 1;
                    previous = bit;
                }
            }
            // A run that reaches the end of the line is scored here, because no change of value
            // closes it.
            if (runLength >= 5) {
                penalty += (runLength - 5) + 3;
            }
        }
        return penalty;
    }

    /**
     * Only patterns 0 to 7 exist, and anything else throws IllegalArgumentException. Swapping x
     * and y changes the asymmetric patterns, such as 1, 2 and 4.
     */
    static boolean getDataMaskBit(int maskPattern, int x, int y) {
        int product;
        switch (maskPattern) {
            case 0:
                // A checkerboard that is true at (0, 0).
                return ((y + x) & 1) == 0;
            case 1:
                return (y & 1) == 0;
            case 2:
                return x % 3 == 0;
            case 3:
                return (y + x) % 3 == 0;
            case 4:
                // Integer division makes blocks two rows high and three columns wide that
                // alternate; x = 3, y = 0 gives (0 + 1) & 1 = 1, so false.
                return (((y / 2) + (x / 3)) & 1) == 0;
            case 5:
                // This is zero only when the product divides by both 2 and 3. For example, x = 2
                // and y = 3 give 0 + 0, so true.
                product = y * x;
                return (product & 1) + (product % 3) == 0;
            case 6:
                product = y * x;
                // x = 1, y = 5 give product 5, so (1 + 2) & 1 = 1 and the result is false; x = 1,
                // y = 2 give (0 + 2) & 1 = 0, so true.
                return (((product & 1) + (product % 3)) & 1) == 0;
            case 7:
                // x = 1, y = 1 give 1 % 3 = 1 plus (2 & 1) = 0, an odd sum, so false.
                return ((((y * x) % 3) + ((y + x) & 1)) & 1) == 0;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
    }

    // True if no dark module lies in [from, to) of the row
    private static boolean isWhiteHorizontal(byte[] row, int from, int to) {
        // Bounds are clamped, so a window past either end checks only cells that exist. A window
        // wholly outside returns true.
        int i = Math.max(from, 0);
        int end = Math.min(to, row.length);
        for (; i < end; i++) {
            if (row[i] == 1) {
                return false;
            }
        }
        return true;
    }

    // True if no dark module lies in rows [from, to) of the given column
    private static boolean isWhiteVertical(byte[][] array, int column, int from, int to) {
        // Clamped like isWhiteHorizontal, so rows above the top or below the bottom count as
        // light.
        int i = Math.max(from, 0);
        int end = Math.min(to, array.length);
        for (; i < end; i++) {
            if (array[i][column] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A grid one cell high or one cell wide has no 2x2 block and scores 0.
     */
    static int applyMaskPenaltyRule2(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int count = 0;
        // Each 2x2 block is scored once, from its top-left cell. Blocks overlap, so a one-color
        // 3x3 area holds four blocks and costs 12.
        for (int y = 0; y < height - 1; y++) {
            int x = 0;
            // x steps by one, so neighbouring blocks share a column and each of them is still
            // checked.
            while (x < width - 1) {
                byte value = array[y][x];
                byte[] row = array[y];
                int next = x + 1;
                // Every cell is compared to the top-left one, so all-dark and all-light blocks
                // both count.
                if (value == row[next] && value == array[y + 1][x] && value == array[y + 1][next]) {
                    count++;
                }
                x = next;
            }
        }
        return count * 3;
    }

    static int applyMaskPenaltyRule3(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int count = 0;
        // The bounds test comes first, so the cell reads never run past the edge. A match with
        // light space on both sides still counts only once.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] row = array[y];
                // A 1:0:1:1:1:0:1 run counts when four light cells lie before or after it. Cells
                // beyond the edge are treated as light.
                if (x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1 && (isWhiteHorizontal(row, x - 4, x) || isWhiteHorizontal(row, x + 7, x + 11))) {
                    count++;
                }
                // This is the same test down the column, so one cell can count once per direction.
                if (y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1 && (isWhiteVertical(array, x, y - 4, y) || isWhiteVertical(array, x, y + 7, y + 11))) {
                    count++;
                }
            }
        }
        return count * 40;
    }

    static int applyMaskPenaltyRule4(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int darkCount = 0;
        for (int y = 0; y < height; y++) {
            byte[] row = array[y];
            for (int x = 0; x < width; x++) {
                if (row[x] == 1) {
                    darkCount++;
                }
            }
        }
        // The step count is |2 * dark - total| * 10 / total, truncated, which is the distance of
        // the dark share from one half in 5% units. An empty matrix has a total of 0, and the
        // division throws ArithmeticException.
        int total = matrix.getHeight() * matrix.getWidth();
        // Each full 5% step away from half dark adds 10. For example, 441 cells with 250 dark give
        // |500 - 441| * 10 / 441 = 1, so the result is 10.
        return ((Math.abs((darkCount * 2) - total) * 10) / total) * 10;
    }
}
