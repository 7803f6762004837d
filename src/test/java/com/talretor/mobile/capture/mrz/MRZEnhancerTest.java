/*
 * Tests the document-number repair of MRZEnhancer and MRZProcessor2's re-check of values set on it
 * with readIn off. The first test shows that a misread O is replaced so the check digit holds, and
 * that no reading is returned when no spelling fits.
 */
package com.talretor.mobile.capture.mrz;

import com.talretor.genuineidmobilemrz.mrzreader.MRZProcessor2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 0/O repair of the OCR'd document number, on MRZProcessor2's re-check (readIn off). */
@RunWith(RobolectricTestRunner.class)
public class MRZEnhancerTest {
    /**
     * Only the first TD3 line, ending in a newline; each case appends its own second line.
     */
    private static final String TD3_1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n";

    @Test
    public void repairsZeroAndOhInTheDocumentNumber() {
        MRZEnhancer enhancer = new MRZEnhancer();
        // The number reads "L8989O2C3" with check digit 6; the dates come back unchanged.
        enhancer.enhance(TD3_1 + "L8989O2C36UTO7408122F1204159ZE184226B<<<<<10");
        assertEquals(Arrays.asList("L898902C3"), enhancer.getEnhancedDocumentNumber());
        assertEquals(Arrays.asList("740812"), enhancer.getEnhancedDateOfBirth());
        assertEquals(Arrays.asList("120415"), enhancer.getEnhancedDateOfExpiry());

        // A check digit no spelling satisfies leaves no reading.
        enhancer = new MRZEnhancer();
        enhancer.enhance(TD3_1 + "L8989O2C37UTO7408122F1204159ZE184226B<<<<<10");
        assertEquals(Collections.emptyList(), enhancer.getEnhancedDocumentNumber());
    }

    @Test
    public void processor2RechecksSetValuesWithoutReadingIn() {
        MRZProcessor2 p = new MRZProcessor2();
        // A complete TD1 MRZ of three lines, whose checks all pass on the first read.
        p.setMRZ("I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<");
        p.extractDataAndRects();
        assertTrue(p.getChecksumDocumentNumberResult() && p.getChecksumOverallResult());
        p.setDocumentNumber("D23145891");
        // With readIn off, extractDataAndRects re-checks the values set since the last read
        // instead of reading the MRZ text again. The changed number fails against the old digit 7,
        // while the dates stay as read.
        p.readIn = false;
        p.extractDataAndRects();
        assertFalse(p.getChecksumDocumentNumberResult());
        assertEquals("740812", p.getDateOfBirth());
        p.setDocumentNumberCD("8");
        p.extractDataAndRects();
        assertTrue(p.getChecksumDocumentNumberResult() && p.getChecksumDateOfExpiryResult());
    }
}
