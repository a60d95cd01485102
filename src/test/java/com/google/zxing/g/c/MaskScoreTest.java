package com.google.zxing.g.c;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MaskScoreTest {
    /** A matrix from rows of '1' (dark) and '0' (light). */
    private static b matrix(String... rows) {
        b m = new b(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                m.c()[y][x] = (byte) (rows[y].charAt(x) - '0');
            }
        }
        return m;
    }

    @Test
    public void rule1ScoresRunsOfFiveOrMoreInRowsAndColumns() {
        assertEquals(5, d.a(matrix("1111111000")));
        assertEquals(5, d.a(matrix("0001111111")));
        assertEquals(0, d.a(matrix("11110000")));
        assertEquals(3, d.a(matrix("1", "1", "1", "1", "1")));
    }

    @Test
    public void rule2ScoresEachOneColourTwoByTwoBlock() {
        assertEquals(12, d.b(matrix("000", "000", "000")));
        assertEquals(3, d.b(matrix("110", "111")));
        assertEquals(0, d.b(matrix("10", "01")));
    }

    @Test
    public void rule3ScoresTheFinderLikePatternBesideFourLightCells() {
        assertEquals(40, d.c(matrix("00001011101")));
        assertEquals(40, d.c(matrix("10111010000")));
        assertEquals(40, d.c(matrix("1101110100")));
        assertEquals(0, d.c(matrix("110111011")));
        assertEquals(40, d.c(matrix("1", "0", "1", "1", "1", "0", "1")));
    }

    @Test
    public void rule4ScoresTheDarkShareInFivePercentSteps() {
        String[] rows = new String[21];
        for (int y = 0; y < 21; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < 21; x++) {
                row.append(y * 21 + x < 250 ? '1' : '0');
            }
            rows[y] = row.toString();
        }
        assertEquals(10, d.d(matrix(rows)));
        assertEquals(0, d.d(matrix("10")));
        assertEquals(100, d.d(matrix("1")));
    }

    @Test
    public void maskPatternsZeroToSeven() {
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
                    bits.append(d.a(pattern, x, y) ? '1' : '0');
                }
            }
            assertEquals("pattern " + pattern, expected[pattern], bits.toString());
        }
        assertThrows(IllegalArgumentException.class, () -> d.a(8, 0, 0));
    }
}
