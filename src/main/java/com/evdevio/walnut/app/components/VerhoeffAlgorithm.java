/*
 * Checks a digit string with the Verhoeff scheme by walking its digits from the right and folding
 * each one into a running check value through the two tables. ValidateVerhoeff is the only entry
 * point and keeps no state between calls.
 */
package com.evdevio.walnut.app.components;

/**
 * The Verhoeff check digit scheme, which Aadhaar numbers use: a number is valid when its check
 * over all digits comes to 0.
 */
public class VerhoeffAlgorithm {
    // multiplication table of the dihedral group D5
    private static final int[][] D = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
            {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
            {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
            {4, 0, 1, 2, 3, 9, 5, 6, 7, 8},
            {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2},
            {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
            {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
            {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};

    // permutation applied by position
    private static final int[][] P = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
            {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
            {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
            {9, 4, 5, 3, 1, 2, 6, 8, 7, 0},
            {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5},
            {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    /**
     * False for anything that is not all digits.
     */
    public static boolean ValidateVerhoeff(String number) {
        // The pattern needs at least one digit, so empty strings, signs, spaces and separators all
        // give false before the loop runs.
        if (number == null || !number.matches("[0-9]+")) {
            return false;
        }
        int check = 0;
        int length = number.length();
        for (int i = 0; i < length; i++) {
            // Position 0 is the rightmost digit, so the check digit itself is part of the fold.
            int digit = number.charAt(length - 1 - i) - '0';
            // The permutation row repeats every eight positions: a digit at position 9 uses row 9
            // % 8 = 1.
            check = D[check][P[i % 8][digit]];
        }
        // A zero result means the check digit fits the digits before it.
        return check == 0;
    }
}
