/*
 * Checks each mask penalty rule and every mask pattern on small matrices typed as strings of 0s
 * and 1s.
 */
package com.google.zxing.qrcode.encoder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MaskUtilTest {
    /** A matrix from rows of '1' (dark) and '0' (light). */
    private static ByteMatrix matrix(String... rows) {
        // The width comes from the first row, so all rows are expected to be that long; set takes
        // x before y.
        ByteMatrix m = new ByteMatrix(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                m.set(x, y, rows[y].charAt(x) - '0');
            }
        }
        return m;
    }

    @Test
    public void rule1ScoresRunsOfFiveOrMoreInRowsAndColumns() {
        // Each column here is one cell tall, so only the horizontal pass scores.
        assertEquals(5, MaskUtil.applyMaskPenaltyRule1(matrix("1111111000")));
        assertEquals(5, MaskUtil.applyMaskPenaltyRule1(matrix("0001111111")));
        assertEquals(0, MaskUtil.applyMaskPenaltyRule1(matrix("11110000")));
        // A single column gets the same score through the vertical pass: a run of five costs 3.
        assertEquals(3, MaskUtil.applyMaskPenaltyRule1(matrix("1", "1", "1", "1", "1")));
    }

    @Test
    public void rule2ScoresEachOneColourTwoByTwoBlock() {
        assertEquals(12, MaskUtil.applyMaskPenaltyRule2(matrix("000", "000", "000")));
        // Only the left block is one color; the right block holds a light cell.
        assertEquals(3, MaskUtil.applyMaskPenaltyRule2(matrix("110", "111")));
        assertEquals(0, MaskUtil.applyMaskPenaltyRule2(matrix("10", "01")));
    }

    @Test
    public void rule3ScoresTheFinderLikePatternBesideFourLightCells() {
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(matrix("00001011101")));
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(matrix("10111010000")));
        // Only two light cells follow the pattern, but the edge counts as light, so it scores; the
        // cell before the pattern is dark.
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(matrix("1101110100")));
        // A dark cell just before and just after the pattern stops any score.
        assertEquals(0, MaskUtil.applyMaskPenaltyRule3(matrix("110111011")));
        // Nothing lies above the column, so the clamped window before it counts as light.
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(matrix("1", "0", "1", "1", "1", "0", "1")));
    }

    @Test
    public void rule4ScoresTheDarkShareInFivePercentSteps() {
        String[] rows = new String[21];
        for (int y = 0; y < 21; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < 21; x++) {
                // The first 250 cells in reading order are dark.
                row.append(y * 21 + x < 250 ? '1' : '0');
            }
            rows[y] = row.toString();
        }
        assertEquals(10, MaskUtil.applyMaskPenaltyRule4(matrix(rows)));
        // One dark cell of two is exactly half and scores 0. One dark cell of one gives |2 - 1| *
        // 10 / 1 = 10 steps, so 100.
        assertEquals(0, MaskUtil.applyMaskPenaltyRule4(matrix("10")));
        assertEquals(100, MaskUtil.applyMaskPenaltyRule4(matrix("1")));
    }

    @Test
    public void maskPatternsZeroToSeven() {
        // Each string lists rows y = 0 to 5, left to right in x, so swapping x and y would show in
        // the asymmetric patterns.
        String[] expected = {
                "101010 010101 101010 010101 101010 010101",
                "111111 000000 111111 000000 111111 000000",
                "100100 100100 100100 100100 100100 100100",
                "100100 001001 010010 100100 001001 010010",
                "111000 111000 000111 000111 111000 111000",
                "111111 100000 100100 101010 100100 100000",
                "111111 111000 110110 101010 101101 100011",
                "101010 000111 100011 010101 111000 011100",
        };
        for (int pattern = 0; pattern < 8; pattern++) {
            StringBuilder bits = new StringBuilder();
            for (int y = 0; y < 6; y++) {
                bits.append(y == 0 ? "" : " ");
                for (int x = 0; x < 6; x++) {
                    bits.append(MaskUtil.getDataMaskBit(pattern, x, y) ? '1' : '0');
                }
            }
            assertEquals("pattern " + pattern, expected[pattern], bits.toString());
        }
        assertThrows(IllegalArgumentException.class, () -> MaskUtil.getDataMaskBit(8, 0, 0));
    }
}
