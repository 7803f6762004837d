/*
 * Parses the text of a machine-readable zone into named fields and check-digit results. setMRZ
 * splits the text into rows. extractDataAndRects, or the shorter extractData, reads document type
 * and issuing state from row 0, picks a layout from the row count and the first row's length and
 * first character, and fills the m_ fields with fixed column slices taken by getDataFromMRZ and
 * the two name helpers. Check digits are verified with checkICAOChecksum and stored as booleans,
 * and the getters then strip or replace the '<' filler. These steps run in that order on one
 * shared instance, and resetData empties rows and fields between documents.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MRZProcessor {

    /**
     * Each field holds a raw slice of a row with its '<' filler kept; the getters below strip it
     * or turn it into spaces or 'X'. A layout that has no such field sets it to "".
     */
    String m_docType = "";
    String m_issuingState = "";
    String m_surname = "";
    String m_givenName = "";
    String m_documentNumber = "";
    String m_documentNumberCD = "";
    String m_nationality = "";
    String m_dateOfBirth = "";
    String m_dateOfBirthCD = "";
    String m_sex = "";
    String m_dateOfExpiry = "";
    String m_dateOfExpiryCD = "";
    String m_optionalData = "";
    String m_optionalDataCD = "";
    String m_overallCD = "";
    String m_optionalData2 = "";

    /**
     * These start false, so every check reports failure until an extract method runs; resetData
     * sets all five to true instead.
     */
    boolean m_checksumDocumentNumberResult = false;
    boolean m_checksumDateOfBirthResult = false;
    boolean m_checksumDateOfExpiryResult = false;
    boolean m_checksumOptionalDataResult = false;
    boolean m_checksumOverallResult = false;

    /**
     * Rows from top to bottom as split by setMRZ. Every extract method reads it by row and column
     * index, so it must hold the rows before extractDataAndRects or extractData runs.
     */
    List<String> m_mrz = new ArrayList<String>();

    /**
     * Returns the same field as getChecksumDocumentNumberResult; the next three getters likewise
     * share fields with their getChecksum...Result counterparts.
     */
    public boolean getDocumentNumberCheck() {
        return m_checksumDocumentNumberResult;
    }

    public boolean getDateOfBirthCheck() {
        return m_checksumDateOfBirthResult;
    }

    public boolean getDateOfExpiryCheck() {
        return m_checksumDateOfExpiryResult;
    }

    public boolean getOverallCheck() {
        return m_checksumOverallResult;
    }

    /**
     * Splitting on "\n" drops trailing empty strings, so "A\nB\n" gives two rows, while "\r\n"
     * endings leave a '\r' at the end of each row, which lengthens rows and shifts the
     * length-based layout choices. The list from Arrays.asList is fixed-size: set works but add
     * throws UnsupportedOperationException.
     */
    public void setMRZ(String s) {
        m_mrz = Arrays.asList(s.split("\n"));
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect later
     * extraction.
     */
    public List<String> getMRZ() {
        return m_mrz;
    }

    /**
     * Clears every parsed field and the rows, but sets the five check results to true, unlike
     * their initial false. An extract call made afterwards without setMRZ finds zero rows and
     * changes nothing.
     */
    public void resetData() {
        m_docType = "";
        m_issuingState = "";
        m_surname = "";
        m_givenName = "";
        m_documentNumber = "";
        m_documentNumberCD = "";
        m_nationality = "";
        m_dateOfBirth = "";
        m_dateOfBirthCD = "";
        m_sex = "";
        m_dateOfExpiry = "";
        m_dateOfExpiryCD = "";
        m_optionalData = "";
        m_optionalDataCD = "";
        m_overallCD = "";
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = true;
        m_checksumDateOfBirthResult = true;
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;
        m_checksumOverallResult = true;

        m_mrz = new ArrayList<String>();
    }

    public String getMRZ1() {
        if (m_mrz.size() < 1) {
            return "";
        }
        return m_mrz.get(0);
    }

    public String getMRZ2() {
        if (m_mrz.size() < 2) {
            return "";
        }
        return m_mrz.get(1);
    }

    /**
     * Unlike the two getters above, the third row is returned only when there are exactly three
     * rows; with four or more rows this gives "".
     */
    public String getMRZ3() {
        if (m_mrz.size() == 3) {
            return m_mrz.get(2);
        }

        return "";
    }

    /**
     * The raw two characters stay in m_docType, so the dispatchers compare "I<" as it is, but this
     * getter returns "I".
     */
    public String getDocType() {
        return m_docType.replace("<", "");
    }

    public String getIssuingState() {
        return m_issuingState.replace("<", "");
    }

    /**
     * The stored surname stops before the first "<<", so any '<' left in it is a single separator
     * between name parts and becomes a space: "VAN<DER<BERG" gives "VAN DER BERG".
     */
    public String getSurname() {
        return m_surname.replace("<", " ");
    }

    public String getGivenName() {
        return m_givenName.replace("<", " ");
    }

    public String getDocumentNumber() {
        return m_documentNumber.replace("<", "");
    }

    public String getDocumentNumberCD() {
        return m_documentNumberCD;
    }

    public String getNationality() {
        return m_nationality.replace("<", "");
    }

    /**
     * Unknown birth-date digits printed as '<' come back as 'X', so "85<<<<" gives "85XXXX". The
     * expiry getter below returns its value unchanged.
     */
    public String getDateOfBirth() {
        return m_dateOfBirth.replace("<", "X");
    }

    public String getDateOfBirthCD() {
        return m_dateOfBirthCD;
    }

    public String getSex() {
        return m_sex;
    }

    public String getDateOfExpiry() {
        return m_dateOfExpiry;
    }

    public String getDateOfExpiryCD() {
        return m_dateOfExpiryCD;
    }

    /**
     * When the field holds more than filler, the regex removes only the trailing '<' run after the
     * last letter or digit and keeps inner ones: "AB<C<<<" gives "AB<C". All-filler data returns
     * "". Text with characters outside 0-9, A-Z and '<' does not match and comes back unchanged,
     * filler included.
     */
    public String getOptionalData() {
        String data = m_optionalData.replace("<", "");
        return data.length() > 0 ? m_optionalData.replaceAll("^([0-9A-Z<]*)([0-9A-Z]{1})([<]*)$", "$1$2") : data;
    }

    /**
     * Same trimming rule as getOptionalData, applied to the second optional field.
     */
    public String getOptionalData2() {
        String data = m_optionalData2.replace("<", "");
        return data.length() > 0 ? m_optionalData2.replaceAll("^([0-9A-Z<]*)([0-9A-Z]{1})([<]*)$", "$1$2") : data;
    }

    public String getOptionalDataCD() {
        return m_optionalDataCD;
    }

    public String getOverallCD() {
        return m_overallCD;
    }

    public boolean getChecksumDocumentNumberResult() {
        return m_checksumDocumentNumberResult;
    }

    public boolean getChecksumDateOfBirthResult() {
        return m_checksumDateOfBirthResult;
    }

    public boolean getChecksumDateOfExpiryResult() {
        return m_checksumDateOfExpiryResult;
    }

    public boolean getChecksumOptionalDataResult() {
        return m_checksumOptionalDataResult;
    }

    public boolean getChecksumOverallResult() {
        return m_checksumOverallResult;
    }

    /**
     * Weights the characters 7, 3, 1 in turn, adds the weighted values, and compares the sum
     * modulo 10 with cd read as an integer.
     */
    public boolean checkICAOChecksum(String input, String cd) {
        int checksum = 0;
        int[] multiplier = {7, 3, 1};
        int length = input.length();
        for (int i = 0; i < length; i++) {
            // i % 3 cycles the weights, so positions 0, 1, 2 and 3 take 7, 3, 1 and 7.
            int mul = multiplier[i % 3];
            // Reads the character's UTF-16 code, which the branches below map to a value.
            int xi = input.charAt(i);
            // Characters outside 0-9, A-Z and "<" are weighted with their raw code
            int subresult = xi;
            // Digits '0' to '9' (codes 48 to 57) take their face value.
            if ((xi >= 48) && (xi <= 57)) {
                subresult = xi - 48;
            } else if ((xi >= 65) && (xi <= 90)) {
                // Letters 'A' to 'Z' (codes 65 to 90) map to 10 to 35; for example 'C' is 67 - 55
                // = 12.
                subresult = xi - 55;
            }
            // If needed replace value of "<" from 0 to 42
            else if (xi == 60) {
                subresult = 0;
            }
            subresult *= mul;
            checksum = checksum + subresult;
        }
        // Worked example: "520727" gives 5*7 + 2*3 + 0*1 + 7*7 + 2*3 + 7*1 = 103, and 103 % 10 =
        // 3, so cd "3" passes. An empty input sums to 0 and passes only with "0".
        checksum = checksum % 10;

        try {
            Log.d("MrzProcessor", "sum vs. checksum: " + checksum + " ?= " + cd);
            // An empty cd, a filler "<" or any other non-number makes parseInt throw, and the
            // catch turns that into false, so a missing check digit always fails.
            if (checksum == Integer.parseInt(cd)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picks a layout from the row count and the first row. Three rows give TD1. Two rows give a
     * visa (first char 'V', split at 40 characters), a 30-character row starting with 'F', a 40+
     * character row (CR FRA or TD3), or ID FRA or else TD2. One row is chosen by document type and
     * issuing state. Document type is the first two raw characters, so "I<" and "ID" differ.
     */
    public void extractDataAndRects() {
        // A row count other than 1, 2 or 3 leaves every field except type and state as it was.
        int rows = m_mrz.size();

        if (rows > 0) {
            // Type and state are set before dispatch because the one-row and two-row branches and
            // extractTD1Data compare these raw values.
            m_docType = getDataFromMRZ(0, 0, 2);
            m_issuingState = getDataFromMRZ(0, 2, 3);

            if (rows == 3) {

                extractTD1Data();

            } else if (rows == 2) {
                // Row 0 must not be empty here, since charAt(0) throws on an empty row. A row
                // starting with 'V' takes this branch ahead of every later test, including the
                // 40-character one.
                if ((m_mrz.get(0).charAt(0) == 'V')) {    // MRZ-specification for "VISA"
                    if (m_mrz.get(0).length() > 39) {
                        extractVISAAData();
                    } else {
                        extractVISABData();
                    }
                } else if ((m_mrz.get(0).length() == 30) && (m_mrz.get(0).charAt(0) == 'F')) {
                    // Only a first row of exactly 30 characters starting with 'F' gets here; a
                    // 30-character row starting with any other letter goes on to the ID FRA / TD2
                    // branch.
                    extractCHEDLData();
                } else if (m_mrz.get(0).length() > 39) {
                    // CRFRA: Carte de résident
                    if ((m_docType.equals("CR")) && (m_issuingState.equals("FRA"))) {
                        extractCRFRAData();
                    } else {
                        extractTD3Data();
                    }
                } else {
                    // Other two-row layouts of up to 39 characters: ID FRA, otherwise TD2.
                    if ((m_docType.equals("ID")) && (m_issuingState.equals("FRA"))) {
                        extractIDFRAData();
                    } else {
                        extractTD2Data();
                    }
                }
            } else if (rows == 1) {
                // Dispatch for one row rests only on type and state. A row shorter than 5
                // characters gives an empty state and falls through to the last branch.
                if ((m_docType.equals("D1")) && (m_issuingState.equals("FRA"))) {
                    extractOLDLFRAData();
                } else if ((m_docType.equals("D1")) && (m_issuingState.equals("NLD"))) {
                    extractOLDLNLDData();
                } else if ((m_docType.equals("ID")) && (m_issuingState.equals("NLD"))) {
                    extractOL1Data();
                } else {
                    extractOL2Data();
                }
            }
        }
    }

    /**
     * One-row layout read entirely from row 0: the number at columns 5-13, optional data at 14-20,
     * the surname from the 8 columns 21-28 and the overall digit at 29. No field digits exist, so
     * the four field checks are set true, and the overall result is true exactly when row 0
     * reaches column 29.
     */
    void extractOLDLFRAData() {
        m_documentNumber = getDataFromMRZ(0, 5, 9);
        m_documentNumberCD = "";
        m_optionalData = getDataFromMRZ(0, 14, 7);
        // Through getSurnameFromMRZ the surname needs a "<<" inside these 8 columns, so a name
        // that fills all of them comes back as "".
        m_surname = getSurnameFromMRZ(0, 21, 8);
        m_overallCD = getDataFromMRZ(0, 29, 1);

        m_givenName = "";
        m_nationality = "";
        m_dateOfBirth = "";
        m_dateOfBirthCD = "";
        m_sex = "";
        m_dateOfExpiry = "";
        m_dateOfExpiryCD = "";
        m_optionalDataCD = "";
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = true;
        m_checksumDateOfBirthResult = true;
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;
        String dataToCheck = "";

        dataToCheck = m_documentNumber + m_optionalData + m_surname;
        if (!m_overallCD.equals("")) {
            m_checksumOverallResult = true;
        } else {
            m_checksumOverallResult = false;
        }
    }

    /**
     * Follows the pattern of extractOLDLFRAData with a 10-character number at columns 6-15, 13
     * columns of optional data at 16-28, no surname and the overall digit at column 29. The
     * overall result is true exactly when row 0 reaches column 29.
     */
    void extractOLDLNLDData() {
        m_documentNumber = getDataFromMRZ(0, 6, 10);
        m_documentNumberCD = "";
        m_optionalData = getDataFromMRZ(0, 16, 13);
        m_surname = "";
        m_overallCD = getDataFromMRZ(0, 29, 1);

        m_givenName = "";
        m_nationality = "";
        m_dateOfBirth = "";
        m_dateOfBirthCD = "";
        m_sex = "";
        m_dateOfExpiry = "";
        m_dateOfExpiryCD = "";
        m_optionalDataCD = "";
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = true;
        m_checksumDateOfBirthResult = true;
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;
        String dataToCheck = "";

        dataToCheck = m_documentNumber + m_optionalData + m_surname;
        if (!m_overallCD.equals("")) {
            m_checksumOverallResult = true;
        } else {
            m_checksumOverallResult = false;
        }
    }

    /**
     * Two-row layout for CR FRA, reached only when row 0 has at least 40 characters. The number is
     * row 0 columns 13-28, the second optional field is row 1 columns 0-42 and the overall digit
     * is row 1 column 43. The overall result is true exactly when row 1 reaches column 43, and the
     * other checks are set true.
     */
    void extractCRFRAData() {
        m_surname = "";
        m_givenName = "";
        m_documentNumber = getDataFromMRZ(0, 13, 16);
        m_documentNumberCD = "";
        m_nationality = "";
        m_dateOfBirth = "";
        m_dateOfBirthCD = "";
        m_sex = "";
        m_dateOfExpiry = "";
        m_dateOfExpiryCD = "";
        // Joins columns 5-12 and 29-43 of row 0, the parts on either side of the number. If row 0
        // has fewer than 44 characters the second slice is "", so only columns 5-12 remain.
        m_optionalData = getDataFromMRZ(0, 5, 8) + getDataFromMRZ(0, 29, 15);
        m_optionalDataCD = "";
        m_overallCD = getDataFromMRZ(1, 43, 1);
        m_optionalData2 = getDataFromMRZ(1, 0, 43);

        m_checksumDocumentNumberResult = true;
        m_checksumDateOfBirthResult = true;
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;
        String dataToCheck = m_documentNumber + m_documentNumberCD + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData + m_optionalDataCD;
        if (!m_overallCD.equals("")) {
            m_checksumOverallResult = true;
        } else {
            m_checksumOverallResult = false;
        }
    }

    void extractOL1Data() { return;}
    void extractOL2Data() { return;}

    /**
     * Surname from row 0 columns 5-29 and optional data from row 0 columns 30-35. Row 1 holds the
     * number at 0-11 with its digit at 12, given names at 13-26, the birth date at 27-32 with its
     * digit at 33, sex at 34 and the overall digit at 35.
     */
    void extractIDFRAData() {

        m_surname = getSurnameFromMRZ(0, 5, 25);
        // The given names are a raw slice and do not pass through getGivennameFromMRZ, so the
        // filler stays and getGivenName turns each '<' into a space: "JEAN<<<<<<<<<<" gives "JEAN"
        // followed by ten spaces.
        m_givenName = getDataFromMRZ(1, 13, 14);
        m_documentNumber = getDataFromMRZ(1, 0, 12);
        m_documentNumberCD = getDataFromMRZ(1, 12, 1);
        m_nationality = "";
        m_dateOfBirth = getDataFromMRZ(1, 27, 6);
        m_dateOfBirthCD = getDataFromMRZ(1, 33, 1);
        m_sex = getDataFromMRZ(1, 34, 1);
        m_dateOfExpiry = "";
        m_dateOfExpiryCD = "";
        m_optionalData = getDataFromMRZ(0, 30, 6);
        m_optionalDataCD = "";
        m_overallCD = getDataFromMRZ(1, 35, 1);
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;

        String dataToCheck = m_documentNumber + m_documentNumberCD + m_givenName + m_dateOfBirth + m_dateOfBirthCD;
        // When the overall digit is present, the overall result follows the document-number check.
        if (!m_overallCD.equals("")) {
            // The overall check digit itself is not verified here
            if ((m_checksumDocumentNumberResult) && (m_checksumOptionalDataResult)) {
                m_checksumOverallResult = true;
            } else {
                m_checksumOverallResult = false;
            }
        } else {
            m_checksumOverallResult = false;
        }
    }

    /**
     * Visa whose row 0 has 40 or more characters. Names come from row 0 columns 5-43. Row 1 gives
     * the number, nationality, birth date, sex and expiry at the TD3 positions, then 16 columns of
     * optional data at 28-43. No optional or overall digit is read, so those two results are set
     * true and only the three field checks can fail.
     */
    void extractVISAAData() {

        m_surname = getSurnameFromMRZ(0, 5, 39);
        m_givenName = getGivennameFromMRZ(0, 5, 39);
        m_documentNumber = getDataFromMRZ(1, 0, 9);
        m_documentNumberCD = getDataFromMRZ(1, 9, 1);
        m_nationality = getDataFromMRZ(1, 10, 3);
        m_dateOfBirth = getDataFromMRZ(1, 13, 6);
        m_dateOfBirthCD = getDataFromMRZ(1, 19, 1);
        m_sex = getDataFromMRZ(1, 20, 1);
        m_dateOfExpiry = getDataFromMRZ(1, 21, 6);
        m_dateOfExpiryCD = getDataFromMRZ(1, 27, 1);
        m_optionalData = getDataFromMRZ(1, 28, 16);
        m_optionalDataCD = "";
        m_overallCD = "";
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
        m_checksumOptionalDataResult = true;
        m_checksumOverallResult = true;

    }

    /**
     * Shorter visa with the same row-1 positions as extractVISAAData, but the names span columns
     * 5-35 and the optional data only columns 28-35. A row 1 shorter than 36 characters makes the
     * optional data "".
     */
    void extractVISABData() {

        m_surname = getSurnameFromMRZ(0, 5, 31);
        m_givenName = getGivennameFromMRZ(0, 5, 31);
        m_documentNumber = getDataFromMRZ(1, 0, 9);
        m_documentNumberCD = getDataFromMRZ(1, 9, 1);
        m_nationality = getDataFromMRZ(1, 10, 3);
        m_dateOfBirth = getDataFromMRZ(1, 13, 6);
        m_dateOfBirthCD = getDataFromMRZ(1, 19, 1);
        m_sex = getDataFromMRZ(1, 20, 1);
        m_dateOfExpiry = getDataFromMRZ(1, 21, 6);
        m_dateOfExpiryCD = getDataFromMRZ(1, 27, 1);
        m_optionalData = getDataFromMRZ(1, 28, 8);
        m_optionalDataCD = "";
        m_overallCD = "";
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
        m_checksumOptionalDataResult = true;
        m_checksumOverallResult = true;

    }


    /**
     * Two-row layout whose row 0 has 30 characters and starts with 'F'. Optional data comes from
     * row 0 columns 5-13 and the birth date also from row 0, while the names come from row 1, up
     * to 39 columns and clipped to its length. No check digits are read, so every result is set
     * true.
     */
    void extractCHEDLData() {

        m_surname = getSurnameFromMRZ(1, 0, 39);
        m_givenName = getGivennameFromMRZ(1, 0, 39);

        // Column 16 decides where the birth date starts: '1' means columns 18-23, anything else
        // columns 19-24. charAt is in range because dispatch guarantees 30 characters.
        if (m_mrz.get(0).charAt(16) == '1') {
            m_dateOfBirth = getDataFromMRZ(0, 18, 6);
        } else {
            m_dateOfBirth = getDataFromMRZ(0, 19, 6);
        }

        m_optionalData = getDataFromMRZ(0, 5, 9);
        m_documentNumber = "";
        m_documentNumberCD = "";
        m_nationality = "";
        m_dateOfBirthCD = "";
        m_sex = "";
        m_dateOfExpiry = "";
        m_dateOfExpiryCD = "";
        m_optionalDataCD = "";
        m_overallCD = "";
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = true;
        m_checksumDateOfBirthResult = true;
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;
        m_checksumOverallResult = true;

    }


    /**
     * Names come from row 0 columns 5-43. Row 1 has the number at 0-8 with its digit at 9,
     * nationality at 10-12, the birth date at 13-18 with its digit at 19, sex at 20, the expiry at
     * 21-26 with its digit at 27, optional data at 28-41 with its digit at 42 and the overall
     * digit at 43.
     */
    void extractTD3Data() {

        m_surname = getSurnameFromMRZ(0, 5, 39);
        m_givenName = getGivennameFromMRZ(0, 5, 39);
        m_documentNumber = getDataFromMRZ(1, 0, 9);
        m_documentNumberCD = getDataFromMRZ(1, 9, 1);
        m_nationality = getDataFromMRZ(1, 10, 3);
        m_dateOfBirth = getDataFromMRZ(1, 13, 6);
        m_dateOfBirthCD = getDataFromMRZ(1, 19, 1);
        m_sex = getDataFromMRZ(1, 20, 1);
        m_dateOfExpiry = getDataFromMRZ(1, 21, 6);
        m_dateOfExpiryCD = getDataFromMRZ(1, 27, 1);
        m_optionalData = getDataFromMRZ(1, 28, 14);
        m_optionalDataCD = getDataFromMRZ(1, 42, 1);
        m_overallCD = getDataFromMRZ(1, 43, 1);
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
        // Only this layout gives the optional data its own digit. An all-filler field sums to 0,
        // so it passes only with "0"; a '<' digit fails because it does not parse.
        m_checksumOptionalDataResult = checkICAOChecksum(m_optionalData, m_optionalDataCD);
        // Nationality, sex and names are left out of the composite. If row 1 is shorter than 44
        // characters, the overall digit is "" and the result is false.
        String dataToCheck = m_documentNumber + m_documentNumberCD + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData + m_optionalDataCD;
        if (!m_overallCD.equals("")) {
            m_checksumOverallResult = checkICAOChecksum(dataToCheck, m_overallCD);
        } else {
            m_checksumOverallResult = false;
        }
    }

    /**
     * Names come from row 0 columns 5-35. Row 1 uses the TD3 positions up to column 27, then 7
     * columns of optional data at 28-34, and the overall digit is the last character of row 1
     * wherever it falls, which is column 35 in a 36-character row.
     */
    void extractTD2Data() {

        m_surname = getSurnameFromMRZ(0, 5, 31);
        m_givenName = getGivennameFromMRZ(0, 5, 31);
        m_documentNumber = getDataFromMRZ(1, 0, 9);

        // As in TD1, a "<" at column 9 means the number continues in the optional data. Here the
        // digit is the character before the first "<" of columns 28-34, so "AB5<<<<" gives digit
        // "5" and adds "AB". With no "<" in the optional data, or one in the first place, its last
        // character is taken as the digit.
        if (getDataFromMRZ(1, 9, 1).equals("<")) {
            // Row 1 must reach column 34 here. A shorter row makes data1 "", and charAt(-1) below
            // throws.
            String data1 = getDataFromMRZ(1, 28, 7);

            int pos_of_less = data1.indexOf('<');
            if (pos_of_less <= 0) {
                pos_of_less = data1.length();
            }
            pos_of_less--;
            m_documentNumberCD = "";
            m_documentNumberCD += data1.charAt(pos_of_less);
            // With "ABCDEF7", which has no '<', the digit is '7' and all six characters before it
            // are appended, so the number grows from 9 to 15 characters.
            String data2 = data1.substring(0, pos_of_less);
            m_documentNumber += data2;

        } else {
            m_documentNumberCD = getDataFromMRZ(1, 9, 1);
        }
        m_nationality = getDataFromMRZ(1, 10, 3);
        m_dateOfBirth = getDataFromMRZ(1, 13, 6);
        m_dateOfBirthCD = getDataFromMRZ(1, 19, 1);
        m_sex = getDataFromMRZ(1, 20, 1);
        m_dateOfExpiry = getDataFromMRZ(1, 21, 6);
        m_dateOfExpiryCD = getDataFromMRZ(1, 27, 1);
        m_optionalData = getDataFromMRZ(1, 28, 7);
        m_optionalDataCD = "";
        m_overallCD = getDataFromMRZ(1, m_mrz.get(1).length() - 1, 1);
        m_optionalData2 = "";

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
        m_checksumOptionalDataResult = true;
        // The composite reads row 1 columns 0-9 as printed, so an extended number enters as 9
        // characters plus the '<', and its remainder and digit count through the optional-data
        // slice.
        String dataToCheck = getDataFromMRZ(1, 0, 10) + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData;
        if (!m_overallCD.equals("")) {
            m_checksumOverallResult = checkICAOChecksum(dataToCheck, m_overallCD);
        } else {
            m_checksumOverallResult = false;
        }
    }

    /**
     * Row 0 has the number at columns 5-13, its digit or '<' at 14 and optional data at 15-29. Row
     * 1 has the birth date at 0-5 with its digit at 6, sex at 7, the expiry at 8-13 with its digit
     * at 14, nationality at 15-17, second optional data at 18-28 and the overall digit at 29. Row
     * 2 holds the names.
     */
    void extractTD1Data() {
        m_documentNumber = getDataFromMRZ(0, 5, 9);

        // A '<' at column 14 means the number goes on into columns 15-29. With "AB5<<<<<<<<<<<<"
        // the digit is '5' and "AB" is appended, giving an 11-character number.
        if (getDataFromMRZ(0, 14, 1).equals("<")) {
            // Row 0 must reach column 29 here. A shorter row gives data1 "", pos_of_less ends at 0
            // and then at the length 0, and substring(0, -1) throws.
            String data1 = getDataFromMRZ(0, 15, 15);

            int pos_of_less = data1.indexOf('<');

            // If data1 begins with '<' or has none, this branch takes no digit, so
            // m_documentNumberCD keeps its earlier value (empty after resetData), and the first 14
            // of the 15 characters are appended.
            if (pos_of_less == -1) {
                pos_of_less = 0;
            }

            if (pos_of_less != 0) {
                m_documentNumberCD = "";
                m_documentNumberCD += data1.charAt(pos_of_less - 1);
            } else {
                pos_of_less = data1.length();
            }

            String data2 = data1.substring(0, pos_of_less - 1);
            m_documentNumber += data2;
        } else {
            m_documentNumberCD = getDataFromMRZ(0, 14, 1);
        }
        // Stored in full, including any part already appended to the number.
        m_optionalData = getDataFromMRZ(0, 15, 15);
        m_dateOfBirth = getDataFromMRZ(1, 0, 6);
        m_dateOfBirthCD = getDataFromMRZ(1, 6, 1);
        m_sex = getDataFromMRZ(1, 7, 1);
        m_dateOfExpiry = getDataFromMRZ(1, 8, 6);
        m_dateOfExpiryCD = getDataFromMRZ(1, 14, 1);
        m_nationality = getDataFromMRZ(1, 15, 3);
        m_optionalData2 = getDataFromMRZ(1, 18, 11);
        m_optionalDataCD = "";
        m_overallCD = getDataFromMRZ(1, 29, 1);
        m_surname = getSurnameFromMRZ(2, 0, 30);
        m_givenName = getGivennameFromMRZ(2, 0, 30);

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
        m_checksumOptionalDataResult = true;
        String tmpDocumentNumber = "";
        String tmpDocumentNumberCD = "";

        // For "I<" cards from PRT with '<' at column 14, a 13-character number from columns 5-17
        // with its digit at column 18 is tried when the usual number check fails.
        if (m_docType.equals("I<") && m_issuingState.equals("PRT") && (m_mrz.get(0).charAt(14) == '<')) {
            tmpDocumentNumber = getDataFromMRZ(0,5, 13);
            tmpDocumentNumberCD = getDataFromMRZ(0,18,1);
            if (!m_checksumDocumentNumberResult) {
                m_checksumDocumentNumberResult = checkICAOChecksum(tmpDocumentNumber, tmpDocumentNumberCD);
            }
            String dataToCheck2 = tmpDocumentNumber + tmpDocumentNumberCD + m_optionalData + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry +
                    m_dateOfExpiryCD + m_optionalData2;
            checkICAOChecksum(dataToCheck2,m_overallCD);

        }

        // Composite for this layout: row 0 from column 5 as printed (number, its digit or "<" and
        // optional data), birth date, its digit, expiry, its digit, second optional data. Sex and
        // nationality are left out. A missing overall digit makes the result false.
        String dataToCheck = getDataFromMRZ(0, 5, 25) + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData2;
        if (!m_overallCD.equals("")) {
            m_checksumOverallResult = checkICAOChecksum(dataToCheck, m_overallCD);
        } else {
            m_checksumOverallResult = false;
        }

        // The PRT number replaces the other one only after the overall check, which reads row 0 as
        // printed.
        if (m_docType.equals("I<") && m_issuingState.equals("PRT") && (m_mrz.get(0).charAt(14) == '<')) {
            m_documentNumber = tmpDocumentNumber;
            m_documentNumberCD = tmpDocumentNumberCD;
        }
    }

    /**
     * Parses the same layouts inline, with fewer cases. Three rows are read as plain TD1 with the
     * digit always at column 14, with no extended number and no PRT rule. Two rows cover visas,
     * the 'F' layout, TD3 and TD2, without the FRA cases. One row sets only type and state.
     */
    public void extractData() {
        int rows = m_mrz.size();

        if (rows > 0) {
            m_docType = getDataFromMRZ(0, 0, 2);
            m_issuingState = getDataFromMRZ(0, 2, 3);

            if (rows == 3) {
                // TD1
                m_documentNumber = getDataFromMRZ(0, 5, 9);

                m_documentNumberCD = getDataFromMRZ(0, 14, 1);
                m_optionalData = getDataFromMRZ(0, 15, 15);
                m_dateOfBirth = getDataFromMRZ(1, 0, 6);
                m_dateOfBirthCD = getDataFromMRZ(1, 6, 1);
                m_sex = getDataFromMRZ(1, 7, 1);
                m_dateOfExpiry = getDataFromMRZ(1, 8, 6);
                m_dateOfExpiryCD = getDataFromMRZ(1, 14, 1);
                m_nationality = getDataFromMRZ(1, 15, 3);
                m_optionalData2 = getDataFromMRZ(1, 18, 11);
                m_optionalDataCD = "";
                m_overallCD = getDataFromMRZ(1, 29, 1);
                m_surname = getSurnameFromMRZ(2, 0, 30);
                m_givenName = getGivennameFromMRZ(2, 0, 30);

                m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                m_checksumOptionalDataResult = true;
                // Since no extension is appended here, these parsed fields together equal row 0
                // columns 5-29 as printed.
                String dataToCheck = m_documentNumber + m_documentNumberCD + m_optionalData + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData2;
                if (!m_overallCD.equals("")) {
                    m_checksumOverallResult = checkICAOChecksum(dataToCheck, m_overallCD);
                } else {
                    m_checksumOverallResult = false;
                }
            } else if (rows == 2) {
                    if ((m_mrz.get(0).charAt(0) == 'V')) {    // MRZ-specification for "VISA"
                        if (m_mrz.get(0).length() > 39) {
                            // VISAs with longer first rows...Special treatment

                            m_surname = getSurnameFromMRZ(0, 5, 39);
                            m_givenName = getGivennameFromMRZ(0, 5, 39);
                            m_documentNumber = getDataFromMRZ(1, 0, 9);
                            m_documentNumberCD = getDataFromMRZ(1, 9, 1);
                            m_nationality = getDataFromMRZ(1, 10, 3);
                            m_dateOfBirth = getDataFromMRZ(1, 13, 6);
                            m_dateOfBirthCD = getDataFromMRZ(1, 19, 1);
                            m_sex = getDataFromMRZ(1, 20, 1);
                            m_dateOfExpiry = getDataFromMRZ(1, 21, 6);
                            m_dateOfExpiryCD = getDataFromMRZ(1, 27, 1);
                            m_optionalData = getDataFromMRZ(1, 28, 16);
                            m_optionalDataCD = "";
                            m_overallCD = "";
                            m_optionalData2 = "";

                            m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                            m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                            m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                            m_checksumOptionalDataResult = true;
                            m_checksumOverallResult = true;

                        } else {

                            m_surname = getSurnameFromMRZ(0, 5, 31);
                            m_givenName = getGivennameFromMRZ(0, 5, 31);
                            m_documentNumber = getDataFromMRZ(1, 0, 9);
                            m_documentNumberCD = getDataFromMRZ(1, 9, 1);
                            m_nationality = getDataFromMRZ(1, 10, 3);
                            m_dateOfBirth = getDataFromMRZ(1, 13, 6);
                            m_dateOfBirthCD = getDataFromMRZ(1, 19, 1);
                            m_sex = getDataFromMRZ(1, 20, 1);
                            m_dateOfExpiry = getDataFromMRZ(1, 21, 6);
                            m_dateOfExpiryCD = getDataFromMRZ(1, 27, 1);
                            m_optionalData = getDataFromMRZ(1, 28, 8);
                            m_optionalDataCD = "";
                            m_overallCD = "";
                            m_optionalData2 = "";

                            m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                            m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                            m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                            m_checksumOptionalDataResult = true;
                            m_checksumOverallResult = true;
                        }
                    } else if ((m_mrz.get(0).length() == 30) && (m_mrz.get(0).charAt(0) == 'F')) {
                        m_surname = getSurnameFromMRZ(1, 0, 39);
                        m_givenName = getGivennameFromMRZ(1, 0, 39);

                        if (m_mrz.get(0).charAt(16) == '1') {
                            m_dateOfBirth = getDataFromMRZ(0, 18, 6);
                        } else {
                            m_dateOfBirth = getDataFromMRZ(0, 19, 6);
                        }

                        m_optionalData = getDataFromMRZ(0, 5, 9);
                        m_documentNumber = "";
                        m_documentNumberCD = "";
                        m_nationality = "";
                        m_dateOfBirthCD = "";
                        m_sex = "";
                        m_dateOfExpiry = "";
                        m_dateOfExpiryCD = "";
                        m_optionalDataCD = "";
                        m_overallCD = "";
                        m_optionalData2 = "";

                        m_checksumDocumentNumberResult = true;
                        m_checksumDateOfBirthResult = true;
                        m_checksumDateOfExpiryResult = true;
                        m_checksumOptionalDataResult = true;
                        m_checksumOverallResult = true;
                    } else if (m_mrz.get(0).length() > 39) {
                        // TD3
                        m_surname = getSurnameFromMRZ(0, 5, 39);
                        m_givenName = getGivennameFromMRZ(0, 5, 39);
                        m_documentNumber = getDataFromMRZ(1, 0, 9);
                        m_documentNumberCD = getDataFromMRZ(1, 9, 1);
                        m_nationality = getDataFromMRZ(1, 10, 3);
                        m_dateOfBirth = getDataFromMRZ(1, 13, 6);
                        m_dateOfBirthCD = getDataFromMRZ(1, 19, 1);
                        m_sex = getDataFromMRZ(1, 20, 1);
                        m_dateOfExpiry = getDataFromMRZ(1, 21, 6);
                        m_dateOfExpiryCD = getDataFromMRZ(1, 27, 1);
                        m_optionalData = getDataFromMRZ(1, 28, 14);
                        m_optionalDataCD = getDataFromMRZ(1, 42, 1);
                        m_overallCD = getDataFromMRZ(1, 43, 1);
                        m_optionalData2 = "";

                        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                        m_checksumOptionalDataResult = checkICAOChecksum(m_optionalData, m_optionalDataCD);
                        String dataToCheck = m_documentNumber + m_documentNumberCD + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData + m_optionalDataCD;
                        if (!m_overallCD.equals("")) {
                            m_checksumOverallResult = checkICAOChecksum(dataToCheck, m_overallCD);
                        } else {
                            m_checksumOverallResult = false;
                        }
                    } else {
                        // TD2
                        m_surname = getSurnameFromMRZ(0, 5, 31);
                        m_givenName = getGivennameFromMRZ(0, 5, 31);
                        m_documentNumber = getDataFromMRZ(1, 0, 9);
                        m_documentNumberCD = getDataFromMRZ(1, 9, 1);
                        m_nationality = getDataFromMRZ(1, 10, 3);
                        m_dateOfBirth = getDataFromMRZ(1, 13, 6);
                        m_dateOfBirthCD = getDataFromMRZ(1, 19, 1);
                        m_sex = getDataFromMRZ(1, 20, 1);
                        m_dateOfExpiry = getDataFromMRZ(1, 21, 6);
                        m_dateOfExpiryCD = getDataFromMRZ(1, 27, 1);
                        m_optionalData = getDataFromMRZ(1, 28, 7);
                        m_optionalDataCD = "";
                        m_overallCD = getDataFromMRZ(1, m_mrz.get(1).length() - 1, 1);
                        m_optionalData2 = "";

                        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                        m_checksumOptionalDataResult = true;
                        // This is the composite extractTD2Data builds, because the number is never
                        // extended here and m_documentNumber plus its digit equals row 1 columns
                        // 0-9.
                        String dataToCheck = m_documentNumber + m_documentNumberCD + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData;
                        if (!m_overallCD.equals("")) {
                            m_checksumOverallResult = checkICAOChecksum(dataToCheck, m_overallCD);
                        } else {
                            m_checksumOverallResult = false;
                        }
                    }
            }
        }
    }

    /**
     * Gives all or nothing: the slice comes back only if it ends within the row, otherwise "", so
     * columns 28-43 of a 36-character row give "". A row index beyond the list or a negative
     * column throws.
     */
    String getDataFromMRZ(int row, int col, int len) {
        int total_len = m_mrz.get(row).length();

        if (col+len <= total_len) {
            return m_mrz.get(row).substring(col, col + len);
        }
        else {
            return "";
        }
    }

    /**
     * Unlike getDataFromMRZ, this clips the field to the row's end, then keeps the text before the
     * first "<<": "ERIKSSON<<ANNA<MARIA" gives "ERIKSSON". Without a "<<" the result is "", as
     * when a name fills the whole field, and a column past the row's end also gives "".
     */
    String getSurnameFromMRZ(int row, int col, int len) {
        String data = "";

        int total_len = m_mrz.get(row).length();

        if ((col + len) > total_len) {
            len = total_len - col;
        }

        if (len > 0) {
            data = m_mrz.get(row).substring(col, col + len);
            int pos_of_less = data.indexOf("<<", 0);
            if (pos_of_less == -1) {
                pos_of_less = 0;
            }
            data = data.substring(0, pos_of_less);
            return data;
        } else {
            return "";
        }
    }

    /**
     * Given names start after the first "<<" in the field and end at the next "<<". A single "<"
     * between names stays, and getGivenName() turns it into a space. Example: "AAA<<BB<CC<<<"
     * gives "BB<CC". If no second "<<" follows, they run to the field's end, less one trailing "<".
     */
    String getGivennameFromMRZ(int row, int col, int len) {

        int total_len = m_mrz.get(row).length();

        if ((col + len) > total_len) {
            len = total_len - col;
        }

        if (len > 0) {

            String data = m_mrz.get(row).substring(col, col + len);
            int len2 = data.length();
            int pos_of_less = data.indexOf("<<", 0);
            if (pos_of_less == -1) {
                // Setting the start to len2 - 2 means the + 2 below lands exactly at the end, so
                // data2 becomes "".
                pos_of_less = len2 - 2;
            }
            // Skip past "<<"
            pos_of_less += 2;
            // Without any "<<" in the field, there are no given names.
            String data2 = data.substring(pos_of_less, len2);
            pos_of_less = data2.indexOf("<<", 0);

            // With no second "<<", the names run to the end of the field and at most one trailing
            // '<' is dropped. For "AAA<<BB<CC<", data2 is "BB<CC<" and the result is "BB<CC".
            if (pos_of_less == -1) {
                pos_of_less = data2.length();
                // In case that surname or givenname is larger than target field
                // a filling "<" is in position "-1" of the field
                if (pos_of_less == 0) {
                    pos_of_less = 0;
                } else {
                    if (data2.substring(pos_of_less - 1, pos_of_less).equals("<")) {
                        pos_of_less -= 1;
                    }
                }
            }
            data = data2.substring(0, pos_of_less);

            return data;
        } else {
            return "";
        }
    }

    boolean checkValidityUntil(short year, short month, short day)
    {
        return true;
    }
}
