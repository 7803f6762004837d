/*
 * Tests MRZProcessor and MRZProcessor2 on text MRZs: each case sets the rows, extracts, and
 * compares the parsed fields and check results as one joined string. Cases cover TD3, TD1, TD2 and
 * visa layouts, driving licences with one or two rows, long document numbers, given names that
 * fill their field, and wrong check digits. Comparing one string per case shows every differing
 * field in a single failure message.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The MRZ layouts and check digits the capture and the NFC read rest on (ICAO 9303 samples). */
@RunWith(RobolectricTestRunner.class)
public class MRZProcessorTest {

    /**
     * setMRZ must come before extractDataAndRects; the getters read what the extraction left.
     */
    private static MRZProcessor read(String... rows) {
        MRZProcessor p = new MRZProcessor();
        p.setMRZ(String.join("\n", rows));
        p.extractDataAndRects();
        return p;
    }

    /**
     * Eight fields joined by '|', followed by the four check results concatenated with no
     * separator, e.g. "truetruetruetrue".
     */
    private static String fields(MRZProcessor p) {
        return p.getDocType() + "|" + p.getIssuingState() + "|" + p.getSurname() + "|" + p.getGivenName() + "|"
                + p.getDocumentNumber() + "|" + p.getDateOfBirth() + "|" + p.getSex() + "|" + p.getDateOfExpiry() + "|"
                + p.getChecksumDocumentNumberResult() + p.getChecksumDateOfBirthResult() + p.getChecksumDateOfExpiryResult()
                + p.getChecksumOverallResult();
    }

    @Test
    public void layouts() {
        // Two 44-character rows: the passport layout with its overall check digit.
        assertEquals("P|UTO|ERIKSSON|ANNA MARIA|L898902C3|740812|F|120415|truetruetruetrue", fields(read(
                "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")));
        // Three 30-character rows: the ID card layout.
        assertEquals("I|UTO|ERIKSSON|ANNA MARIA|D23145890|740812|F|120415|truetruetruetrue", fields(read(
                "I<UTOD231458907<<<<<<<<<<<<<<<", "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<")));
        // Visas: 44 and 36 characters, no overall check digit.
        assertEquals("V|UTO|ERIKSSON|ANNA MARIA|L8988901C|400907|F|961210|truetruetruetrue", fields(read(
                "V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L8988901C4XXX4009078F96121096ZE184226B<<<<<<")));
        assertEquals("V|UTO|ERIKSSON|ANNA MARIA|L8988901C|400907|F|961210|truetruetruetrue", fields(read(
                "V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<", "L8988901C4XXX4009078F9612109<<<<<<<<")));
        // Swiss licence: number in the optional data, the birth date where column 16 puts it.
        MRZProcessor che = read("FACHEAB1234567<<2<<740812<<<<<", "MUSTER<<HANS<<<<<<<<<<<<<<<<<<");
        // The part after the last '|' (the check results) is cut off; the number, sex and expiry
        // fields are empty for this licence.
        assertEquals("FA|CHE|MUSTER|HANS||740812||", fields(che).substring(0, fields(che).lastIndexOf('|')));
        assertEquals("AB1234567", che.getOptionalData());
        // Here index 16 holds 1 instead of 2 and the date starts one column earlier (index 18, not
        // 19); the birth date must still come out as 740812.
        assertEquals("740812", read("FACHEAB1234567<<1<740812<<<<<<", "MUSTER<<HANS<<<<<<<<<<<<<<<<<<").getDateOfBirth());
        // One-line licences.
        MRZProcessor fra = read("D1FRA12AB345671234567MARTIN<<5");
        // A single 30-character row yields number, surname and optional data, and its overall
        // check passes.
        assertEquals("12AB34567|MARTIN|1234567|true", fra.getDocumentNumber() + "|" + fra.getSurname() + "|"
                + fra.getOptionalData() + "|" + fra.getChecksumOverallResult());
        // A single-row licence whose document number is ten characters long.
        assertEquals("1234567890", read("D1NLD11234567890ABCDEFGHIJKLM7").getDocumentNumber());
    }

    @Test
    public void checkDigitsAndFailures() {
        MRZProcessor p = new MRZProcessor();
        // Weights 7, 3, 1 repeat: 5*7 + 2*3 + 0*1 + 7*7 + 2*3 + 7*1 = 103, and 103 mod 10 = 3.
        assertTrue(p.checkICAOChecksum("520727", "3"));
        assertTrue(p.checkICAOChecksum("L898902C3", "6"));
        // Letters count from A = 10 and '<' counts 0: 10*7 + 11*3 = 103, so the check digit is 3.
        assertTrue(p.checkICAOChecksum("AB<<", String.valueOf((10 * 7 + 11 * 3) % 10)));
        assertFalse(p.checkICAOChecksum("520727", "4"));
        // A filler '<' is never accepted as a check digit, even though '<' counts 0 as a data
        // character.
        assertFalse(p.checkICAOChecksum("520727", "<"));
        // A wrong document number digit fails that check and the overall one, not the dates.
        MRZProcessor wrong = read("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C37UTO7408122F1204159ZE184226B<<<<<10");
        // Only the document number's check digit changes (6 to 7): that check and the overall one
        // fail, both date checks still pass.
        assertEquals("falsetruetruefalse", fields(wrong).substring(fields(wrong).lastIndexOf('|') + 1));
        // French ID card (2x36): a wrong document number digit fails the overall result, also after a valid card.
        MRZProcessor fra = read("IDFRABERTHIER<<<<<<<<<<<<<<<<<750123", "8806923102858CORINNE<<<<<<<6501015F2");
        assertEquals("truetrue", "" + fra.getChecksumDocumentNumberResult() + fra.getChecksumOverallResult());
        // The same processor is reused with one digit of the number changed; both checks must turn
        // false, so a second extraction cannot keep the earlier true results.
        fra.setMRZ("IDFRABERTHIER<<<<<<<<<<<<<<<<<750123\n8806923102859CORINNE<<<<<<<6501015F2");
        fra.extractDataAndRects();
        assertEquals("falsefalse", "" + fra.getChecksumDocumentNumberResult() + fra.getChecksumOverallResult());
    }

    /** A TD1 number longer than nine characters, a TD2 of 2x36 and given names that run to the field's end. */
    @Test
    public void longNumbersTd2AndFullNameFields() {
        // The check-digit position holds '<' and the number continues into the optional data:
        // D23145890 plus AB.
        assertEquals("I|UTO|ERIKSSON|ANNA MARIA|D23145890AB|740812|F|120415|truetruetruetrue", fields(read(
                "I<UTOD23145890<AB0<<<<<<<<<<<<", "7408122F1204159UTO<<<<<<<<<<<8", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<")));
        // Two 36-character rows: the TD2 layout gives the same fields as the TD1 sample.
        assertEquals("I|UTO|ERIKSSON|ANNA MARIA|D23145890|740812|F|120415|truetruetruetrue", fields(read(
                "I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<", "D231458907UTO7408122F1204159<<<<<<<6")));
        // The name row has no trailing filler, so the last given name runs to the end of the row
        // and must not be cut short.
        assertEquals("MARIA CHRISTINA ELISA", read("P<UTOVANDERSTEENHOVEN<<MARIA<CHRISTINA<ELISA",
                "L898902C36UTO7408122F3404159ZE184226B<<<<<16").getGivenName());
    }

    /** MRZProcessor2, which the MRZ enhancers use: the same layouts. */
    @Test
    public void processor2() {
        MRZProcessor2 td2 = new MRZProcessor2();
        td2.setMRZ("I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<\nD231458907UTO7408122F1204159<<<<<<<6");
        td2.extractDataAndRects();
        assertEquals("ERIKSSON|ANNA MARIA|D23145890|740812|120415|true", td2.getSurname() + "|" + td2.getGivenName() + "|"
                + td2.getDocumentNumber() + "|" + td2.getDateOfBirth() + "|" + td2.getDateOfExpiry() + "|" + td2.getOverallCheck());
        MRZProcessor2 td1 = new MRZProcessor2();
        // The name row ends in the middle of a given name; MRZProcessor2 returns the cut part,
        // giving "MARIA CHRIST".
        td1.setMRZ("I<UTOD23145890<AB0<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<8\nVANDERSTEENHOVEN<<MARIA<CHRIST");
        td1.extractDataAndRects();
        assertEquals("MARIA CHRIST|D23145890AB|truetrue", td1.getGivenName() + "|" + td1.getDocumentNumber() + "|"
                + td1.getDocumentNumberCheck() + td1.getOverallCheck());
        MRZProcessor2 fra = new MRZProcessor2();
        fra.setMRZ("IDFRABERTHIER<<<<<<<<<<<<<<<<<750123\n8806923102859CORINNE<<<<<<<6501015F2");
        fra.extractDataAndRects();
        // The same changed French number as in checkDigitsAndFailures must fail both of
        // MRZProcessor2's checks.
        assertEquals("falsefalse", "" + fra.getDocumentNumberCheck() + fra.getOverallCheck());
    }
}
