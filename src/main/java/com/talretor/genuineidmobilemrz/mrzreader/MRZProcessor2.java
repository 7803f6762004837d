/*
 * Turns the text of a machine readable zone, one to three lines separated by '\n', into document
 * fields and check-digit results kept in this object's fields. The caller stores the text with
 * setMRZ, runs extractDataAndRects or extractData, and then reads the getters; resetData clears
 * everything before the next scan. extractDataAndRects picks a layout from the line count, the
 * first line's first character and length, and the document type and issuing state cut from the
 * first line, then hands off to one extract method per layout. Each extract method cuts fixed
 * positions with getDataFromMRZ and the two name helpers, then sets the check flags, mostly
 * through the weighted 7-3-1 sum in checkICAOChecksum. The public readIn flag lets several extract
 * methods skip the cutting and re-check values already held, such as a document number given
 * through the setters.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MRZProcessor2 {
    /**
     * When false, extractTD1Data, extractTD3Data, extractCHEDLData and the two visa methods skip
     * reading from m_mrz and only recompute flags from the fields as they stand. extractTD2Data
     * then recomputes only the overall flag. The FRA, NLD and one-line methods ignore this flag.
     */
    public boolean readIn = true;

    /**
     * Raw fields keep the characters exactly as cut from the MRZ, '<' fillers included; the
     * getters strip or replace the fillers on read. An empty string means the field was not read
     * or the chosen layout has no such field.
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

    // booleans to store the data checks
    boolean m_checksumDocumentNumberResult = true;
    /**
     * Each flag starts true, and resetData sets it back to true, so a check that a layout never
     * runs reads as passed.
     */
    boolean m_checksumDateOfBirthResult = true;
    boolean m_checksumDateOfExpiryResult = true;
    boolean m_checksumOptionalDataResult = true;
    boolean m_checksumOverallResult = true;

    /**
     * These four return the same flags as the getChecksum...Result methods further down.
     */
    public boolean getDocumentNumberCheck() {return m_checksumDocumentNumberResult;}
    public boolean getDateOfBirthCheck() {return m_checksumDateOfBirthResult;}
    public boolean getDateOfExpiryCheck() {return m_checksumDateOfExpiryResult;}
    public boolean getOverallCheck() {return m_checksumOverallResult;}

    /**
     * The text is split on '\n' only. String.split drops trailing empty strings, so "L1\nL2\n"
     * still gives two lines. A '\r' left before each '\n' stays at the end of its line and adds
     * one to every line length the dispatch tests.
     */
    public void setMRZ(String in)
    {
        // Arrays.asList returns a fixed-size list backed by the split array; no code here adds to
        // it or removes from it.
        m_mrz = Arrays.asList(in.split("\n"));
        // print the MRZ
        System.out.println(m_mrz);
    }

    /**
     * Call this between scans: extractData and the extract methods overwrite only the fields their
     * layout sets. readIn is left as it is.
     */
    public void resetData()
    {
        m_docType ="";
        m_issuingState ="";
        m_surname ="";
        m_givenName ="";
        m_documentNumber ="";
        m_documentNumberCD ="";
        m_nationality ="";
        m_dateOfBirth ="";
        m_dateOfBirthCD ="";
        m_sex ="";
        m_dateOfExpiry ="";
        m_dateOfExpiryCD ="";
        m_optionalData ="";
        m_optionalDataCD ="";
        m_overallCD ="";
        m_optionalData2 ="";

        m_checksumDocumentNumberResult = true;
        m_checksumDateOfBirthResult = true;
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;
        m_checksumOverallResult = true;

        // A fresh empty list, so the getMRZ getters return "" and extractDataAndRects does nothing
        // until setMRZ is called again.
        m_mrz = new ArrayList<>();
    }

    /**
     * One entry per MRZ line, with index 0 the top line. The declaration sits below the methods
     * but is still set up when the object is constructed.
     */
    List<String> m_mrz = new ArrayList<>();

    // MRZ getters
    String getMRZ1()
    {
        // With no lines read this returns "" and does not throw.
        if (m_mrz.size() < 1)
        {
            return "";
        }
        return m_mrz.get(0);
    }
    String getMRZ2()
    {
        if (m_mrz.size() < 2)
        {
            return "";
        }
        return m_mrz.get(1);
    }
    String getMRZ3()
    {
        // The third line is returned only when there are exactly three lines; four or more lines
        // also give "".
        if (m_mrz.size() == 3)
        {
            return m_mrz.get(2);
        }
        return "";
    }


    // getters
    String getDocType()
    {
        // Every filler is removed, so a raw type of "I<" is returned as "I".
        return m_docType.replace("<", "");
    }
    String getIssuingState()
    {
        return m_issuingState.replace("<", "");
    }
    String getSurname()
    {
        // Each '<' becomes a space, so "VAN<DER<BERG" is returned as "VAN DER BERG".
        return m_surname.replace("<", " ");
    }
    String getGivenName()
    {
        return m_givenName.replace("<", " ");
    }
    public String getDocumentNumber()
    {
        return m_documentNumber;
    }
    public void setDocumentNumber(String documentNumber)
    {
        m_documentNumber = documentNumber;
    }
    public String getDocumentNumberCD()
    {
        return m_documentNumberCD;
    }
    public void setDocumentNumberCD(String documentNumberCD)
    {
        m_documentNumberCD = documentNumberCD;
    }
    String getNationality()
    {
        return m_nationality.replace("<", "");
    }
    public String getDateOfBirth()
    {
        // Fillers become 'X' while the six positions are kept, so "8501<<" is returned as
        // "8501XX".
        return m_dateOfBirth.replace("<", "X");
    }
    public String getDateOfBirthCD()
    {
        return m_dateOfBirthCD;
    }
    String getSex()
    {
        return m_sex;
    }
    public String getDateOfExpiry()
    {
        return m_dateOfExpiry;
    }
    public String getDateOfExpiryCD()
    {
        return m_dateOfExpiryCD;
    }
    String getOptionalData()
    {
        // A field made only of fillers gives "" and the regex is skipped.
        String temp = m_optionalData.replace("<", "");
        if (temp.length() > 0)
        {
            // Greedy group 1 backs off until group 2 is the last letter or digit and only '<'
            // follows it. "AB<12<<<" becomes "AB<12", keeping the inner filler. If any character
            // is outside 0-9, A-Z and '<', the pattern does not match and the raw field, fillers
            // included, is returned.
            temp = m_optionalData.replaceAll("^([0-9A-Z<]*)([0-9A-Z]{1})([<]*)$", "$1$2");
        }
        return temp;
    }
    String getOptionalData2()
    {
        String temp = m_optionalData2.replace("<", "");
        if (temp.length() > 0)
        {
            // Works like getOptionalData on the second optional field: "X1<<<" becomes "X1", and
            // an all-filler field gives "".
            temp = m_optionalData2.replaceAll("^([0-9A-Z<]*)([0-9A-Z]{1})([<]*)$", "$1$2");
        }
        return temp;
    }
    String getOptionalDataCD()
    {
        return m_optionalDataCD;
    }
    String getOverallCD()
    {
        return m_overallCD;
    }

    public boolean getChecksumDocumentNumberResult() {return m_checksumDocumentNumberResult;}
    public boolean getChecksumDateOfBirthResult() {return m_checksumDateOfBirthResult;}
    public boolean getChecksumDateOfExpiryResult() {return m_checksumDateOfExpiryResult;}
    public boolean getChecksumOptionalDataResult() {return m_checksumOptionalDataResult;}
    public boolean getChecksumOverallResult() {return m_checksumOverallResult;}


    // check data
    boolean checkValidityUntil(short current_year, short current_month, short current_day)
    {
        return true;
    }

    // the document number and its check digit as printed in the composite: a longer number is
    // printed as its first 9 chars, '<' and the rest in the optional data
    String getPrintedDocumentNumber()
    {
        // A 9-character number "123456789" with check digit "7" gives "1234567897". A 12-character
        // number "ABC123456789" gives "ABC123456<", and its check digit is left out because it is
        // printed inside the optional data.
        return m_documentNumber.length() > 9 ? m_documentNumber.substring(0, 9) + "<" : m_documentNumber + m_documentNumberCD;
    }

    /**
     * Each character is weighted 7, 3, 1 in turn and the weighted values are summed mod 10. For
     * "520727" this gives 5*7 + 2*3 + 0*1 + 7*7 + 2*3 + 7*1 = 103, so 3, and only the check digit
     * "3" passes. Empty data sums to 0 and passes only with "0".
     */
    public boolean checkICAOChecksum(String data, String check_digit)
    {

        boolean valid = true;
        int weighting_factors[] = {7, 3, 1};

        int checksum = 0;
        for (int i = 0; i < data.length(); ++i)
        {
            // The weight comes from the position in data, so every caller must pass fields in the
            // order they are printed, without gaps or extra characters.
            int weight = weighting_factors[i%3];
            char cc = data.charAt(i);
            // characters outside 0-9, A-Z and '<' keep their raw code
            int value = cc;
            if (cc >= '0' && cc <= '9')
            {
                value = cc - '0';
            }
            else if (cc >= 'A' && cc <= 'Z')
            {
                // Letters map to 10 through 35, for example 'A' is 10 and 'Z' is 35.
                value = cc - 'A' + 10;
            }
            else if (cc == '<')
            {
                value = 0;
            }

            checksum += (weight*value);
        }
        // All values are non-negative, so the result is always a single digit 0 to 9.
        checksum %= 10;

        try
        {
            // A check digit such as "<" or "" cannot be parsed and fails through the catch below.
            // A two-digit string such as "13" parses but can never equal a 0-9 sum.
            int cd_number = Integer.parseInt(check_digit);
            if (checksum != cd_number)
            {
                valid = false;
            }
        } catch (Exception e) {
            valid = false;
        }

        return valid;
    }


    /**
     * The dispatch order matters: the 'V' test comes first, so a 44-character visa line is not
     * taken for a passport, and the 30-character 'F' test comes before the plain length tests. The
     * document type and issuing state are cut first because several branches depend on them.
     */
    public void extractDataAndRects()
    {
        // determine how many lines MRZ has and then case statement on type

        int number_lines_of_mrz = m_mrz.size();

        Log.d("MRZProcessor2", "extractDataAndRects " + number_lines_of_mrz);

        // An empty list leaves every field unchanged. A first line shorter than 5 characters
        // leaves the type or state "", which selects the generic layout for its line count.
        if (number_lines_of_mrz > 0)
        {
            m_docType = getDataFromMRZ(0,0,2);
            m_issuingState = getDataFromMRZ(0,2,3);

            Log.d("MRZProcessor2", "doc type: " + m_docType);
            Log.d("MRZProcessor2", "state: " + m_issuingState);

            if (number_lines_of_mrz == 3)
            {
                Log.d("MRZProcessor2", "td1...");
                extractTD1Data();
            }
            else if (number_lines_of_mrz == 2)
            {
                // Reaching here needs a first line of at least one character; charAt(0) on an
                // empty line throws.
                if (m_mrz.get(0).charAt(0) == 'V')
                {
                    // A first line of more than 39 characters, the 44-character form, is visa A. A
                    // shorter one, for example 36 characters, is visa B.
                    if (m_mrz.get(0).length() > 39)
                    {
                        // visa A
                        extractVISAAData();
                    }
                    else
                    {
                        // visa B
                        extractVISABData();
                    }
                }
                else if (m_mrz.get(0).length() == 30 && m_mrz.get(0).charAt(0) == 'F')
                {
                    // CHE driver license
                    extractCHEDLData();
                }
                else if (m_mrz.get(0).length() > 39 )
                {
                    // A first line longer than 39 characters is TD3 unless the type is "CR" and
                    // the state "FRA".
                    if (m_docType.equals("CR") && m_issuingState.equals("FRA"))
                    {
                        extractCRFRAData();
                    }
                    else
                    {
                        extractTD3Data();
                    }
                }
                else
                {
                    // Any other two-line input with a first line of 39 characters or fewer is read
                    // as TD2, except type "ID" with state "FRA".
                    if (m_docType.equals("ID") && m_issuingState.equals("FRA"))
                    {
                        extractIDFRAData();
                    }
                    else
                    {
                        extractTD2Data();
                    }
                }
            }
            else if (number_lines_of_mrz == 1 )
            {
                // For single-line input the type and state pair alone picks the reader: D1/FRA,
                // D1/NLD, ID/NLD, and then everything else.
                if (m_docType.equals("D1") && m_issuingState.equals("FRA"))
                {
                    extractOLDLFRAData();
                }
                else if (m_docType.equals("D1") && m_issuingState.equals("NLD"))
                {
                    extractOLDLNLDData();
                }
                else if (m_docType.equals("ID") && m_issuingState.equals("NLD"))
                {
                    extractOL1Data();
                }
                else
                {
                    extractOL2Data();
                }
            }
        }
    }

    void extractTD1Data()
    {
        Log.d("MRZProcessor2", "extractTD1Data()");
        if (readIn)
        {
            m_documentNumber = getDataFromMRZ(0,5, 9);
            String doc_cd_test = getDataFromMRZ(0,14, 1);
            // A '<' where the check digit belongs means the document number goes on into the
            // 15-character optional field.
            if (doc_cd_test.equals("<"))
            {
                // if there is a filled character, then the cd could follow in the next field
                String other_chars = getDataFromMRZ(0,15, 15);
                int valid_length_doc = other_chars.indexOf('<');
                if (valid_length_doc == -1)
                {
                    valid_length_doc = 0;
                }
                // When the field has no '<', or starts with one, the whole 15 characters are taken
                // and their first 14 are appended.
                if (valid_length_doc != 0)
                {
                    m_documentNumberCD = "" + other_chars.charAt(valid_length_doc -1);
                }
                else
                {
                    // if there is no fill char then use whole string
                    valid_length_doc = other_chars.length();
                }

                m_documentNumber += other_chars.substring(0, valid_length_doc -1);
            }
            else
            {
                m_documentNumberCD = getDataFromMRZ(0,14, 1);
            }
            // The optional field is kept whole, continuation included, because the overall check
            // below needs it as printed.
            m_optionalData = getDataFromMRZ(0,15, 15);

            m_dateOfBirth = getDataFromMRZ(1,0, 6);
            m_dateOfBirthCD = getDataFromMRZ(1,6, 1);
            m_sex = getDataFromMRZ(1,7, 1);
            m_dateOfExpiry = getDataFromMRZ(1,8, 6);
            m_dateOfExpiryCD = getDataFromMRZ(1,14, 1);
            m_nationality = getDataFromMRZ(1,15, 3);
            m_optionalData2 = getDataFromMRZ(1,18, 11);
            m_optionalDataCD = "";

            m_overallCD = getDataFromMRZ(1,29, 1);

            // Both helpers read the same 30 characters: the surname is the part before the first
            // "<<" and the given names the part after it.
            m_surname = getSurnameFromMRZ(2,0, 30);
            m_givenName = getGivennameFromMRZ(2,0,30);
        }

        Log.d("MRZProcessor2", m_documentNumber + " " + m_documentNumberCD);
        Log.d("MRZProcessor2", m_dateOfBirth + " " + m_dateOfBirthCD);
        Log.d("MRZProcessor2", m_dateOfExpiry + " " + m_dateOfExpiryCD);


        // These checks run outside the readIn block, so with readIn false they re-check whatever
        // values the fields now hold.
        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
        m_checksumOptionalDataResult = true;



        Log.d("MRZProcessor2", ""+ m_checksumDocumentNumberResult);
        Log.d("MRZProcessor2", ""+ m_checksumDateOfBirthResult);
        Log.d("MRZProcessor2", ""+ m_checksumDateOfExpiryResult);


        // workaround for PRT documents
        String doc_number_temp = "";
        String doc_cd_temp = "";
        // For type "I<" and state "PRT" with '<' at index 14, a 13-character number from index 5
        // and a check digit at index 18 are also read. The first line must have at least 15
        // characters for the charAt below.
        if (m_docType.equals("I<") && m_issuingState.equals("PRT"))
        {
            if (m_mrz.get(0).charAt(14) == '<')
            {
                if (readIn)
                {
                    doc_number_temp = getDataFromMRZ(0,5, 13);
                    doc_cd_temp = getDataFromMRZ(0,18, 1);
                }
                // The longer number is tried only when the standard check failed, and a pass on
                // either reading counts.
                if (!m_checksumDocumentNumberResult)
                {
                    m_checksumDocumentNumberResult = checkICAOChecksum(doc_number_temp, doc_cd_temp);
                }

                // don't use sex and nationality for detail checksum
                String overall_data_temp = doc_number_temp + doc_cd_temp + m_optionalData + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData2;
                checkICAOChecksum(overall_data_temp, m_overallCD);
            }

        }

        // The composite is 10 + 15 + 7 + 7 + 11 = 50 characters: the number as printed, the whole
        // optional field, both dates with their digits, and the second optional field. Sex and
        // nationality are left out.
        String overall_data = getPrintedDocumentNumber() + m_optionalData + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData2;
        Log.d("MRZProcessor2", "" + overall_data);
        Log.d("MRZProcessor2", "" + m_overallCD);

        if (!m_overallCD.equals(""))
        {
            // check checksum if CD present
            m_checksumOverallResult = checkICAOChecksum(overall_data, m_overallCD);
        }
        else
        {
            m_checksumOverallResult = false;
        }

        Log.d("MRZProcessor2", ""+ m_checksumOverallResult);

        if (m_docType.equals("I<") && m_issuingState.equals("PRT"))
        {
            // The swap comes after the overall check, so that check still used the number as first
            // read.
            if (m_mrz.get(0).charAt(14) == '<')
            {
                // keep the PRT document number and check digit read from the longer field
                m_documentNumber = doc_number_temp;
                m_documentNumberCD = doc_cd_temp;
            }
        }

    }

    void extractTD2Data()
    {
        if (readIn)
        {
            m_surname = getSurnameFromMRZ(0,5, 31);
            m_givenName = getGivennameFromMRZ(0,5,31);

            m_documentNumber = getDataFromMRZ(1,0, 9);

            String doc_cd_test = getDataFromMRZ(1, 9, 1);
            if (doc_cd_test.equals("<"))
            {
                // if there is a filled character, then the cd could follow in the optional data
                String other_chars = getDataFromMRZ(1, 28, 7);
                // Example: optional field "345<<<<" puts the first '<' at 3, so the check digit is
                // '5' and "34" is appended. If the field has no '<', or starts with one, its last
                // character is the check digit and the first six are appended.
                int valid_length_doc = other_chars.indexOf('<');
                if (valid_length_doc <= 0)
                {
                    // no fill char, or one in the first place: the last char is the cd
                    valid_length_doc = other_chars.length();
                }
                m_documentNumberCD = "" + other_chars.charAt(valid_length_doc - 1);

                m_documentNumber += other_chars.substring(0, valid_length_doc - 1);
            }
            else
            {
                m_documentNumberCD = getDataFromMRZ(1, 9, 1);
            }
            m_nationality = getDataFromMRZ(1,10, 3);

            m_dateOfBirth = getDataFromMRZ(1,13, 6);
            m_dateOfBirthCD = getDataFromMRZ(1,19, 1);

            m_sex = getDataFromMRZ(1,20, 1);
            m_dateOfExpiry = getDataFromMRZ(1,21, 6);
            m_dateOfExpiryCD = getDataFromMRZ(1,27, 1);

            m_optionalData = getDataFromMRZ(1,28, 7);
            m_optionalDataCD = ""; // no optional data CD
            m_overallCD = getDataFromMRZ(1,m_mrz.get(1).length() - 1, 1);

            m_optionalData2 = ""; // no optional data 2

            // These individual checks sit inside the readIn block, so with readIn false only the
            // overall flag below is recomputed and the other flags keep their earlier values.
            m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
            m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
            m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
            m_checksumOptionalDataResult = true;
        }
        // don't use nationality and sex for detail checksum; a longer document number as printed
        String overall_data = getPrintedDocumentNumber() + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry +
                m_dateOfExpiryCD + m_optionalData;

        // The composite above is 10 + 7 + 7 + 7 = 31 characters for a 36-character line.
        if (!m_overallCD.equals(""))
        {
            // check checksum if CD present
            m_checksumOverallResult = checkICAOChecksum(overall_data, m_overallCD);
        }
        else
        {
            m_checksumOverallResult = false;
        }
    }

    void extractTD3Data()
    {
        Log.d("MRZPro2", "TD3");
        if (readIn)
        {
            m_surname = getSurnameFromMRZ(0,5, 39);
            m_givenName = getGivennameFromMRZ(0,5, 39);

            m_documentNumber = getDataFromMRZ(1, 0, 9);
            m_documentNumberCD = getDataFromMRZ(1, 9, 1);

            m_nationality = getDataFromMRZ(1,10, 3);

            m_dateOfBirth = getDataFromMRZ(1, 13, 6);
            m_dateOfBirthCD = getDataFromMRZ(1,19, 1);

            m_sex = getDataFromMRZ(1,20, 1);
            m_dateOfExpiry = getDataFromMRZ(1,21, 6);
            m_dateOfExpiryCD = getDataFromMRZ(1,27, 1);

            m_optionalData = getDataFromMRZ(1,28, 14);
            m_optionalDataCD = getDataFromMRZ(1,42, 1);
            m_overallCD = getDataFromMRZ(1,43, 1);

            m_optionalData2 = "";
        }


        Log.d("MRZPro2", "#" + m_documentNumber + "#");


        if (m_documentNumberCD.equals("<"))
        {
            // a '<' document number CD is accepted as valid
            m_checksumDocumentNumberResult = true;
        }
        else
        {
            // TD3 numbers are cut as exactly 9 characters, so the number is checked without any
            // continuation handling.
            m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        }

        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);

        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);

        // The optional check digit must parse as a digit, otherwise this flag is false.
        m_checksumOptionalDataResult = checkICAOChecksum(m_optionalData, m_optionalDataCD);


        // separate var for overall data
        String overall_data = m_documentNumber + m_documentNumberCD + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry +
                m_dateOfExpiryCD + m_optionalData + m_optionalDataCD;

        if (!m_overallCD.equals(""))
        {
            // check checksum if CD present
            m_checksumOverallResult = checkICAOChecksum(overall_data, m_overallCD);
        }
        else
        {
            m_checksumOverallResult = false;
        }
    }

    void extractCHEDLData()
    {
        if (readIn)
        {


            m_surname = getSurnameFromMRZ(1,0, 39);
            m_givenName = getGivennameFromMRZ(1,0, 39);

            // the date of birth position depends on the character at index 16
            if (m_mrz.get(0).charAt(16) == '1')
            {
                m_dateOfBirth = getDataFromMRZ(0,18, 6);
            }
            else
            {
                m_dateOfBirth = getDataFromMRZ(0,19, 6);
            }

            m_optionalData = getDataFromMRZ(0, 5, 9);

            // clear unused fields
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
        }

        // None of these fields has a check digit, so every flag is set to pass, even when readIn
        // is false.
        m_checksumDocumentNumberResult = true;
        m_checksumDateOfBirthResult = true;
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;
        m_checksumOverallResult = true;
    }

    /**
     * The 44-character visa has a 16-character optional field from 28 and no overall digit, so the
     * overall flag is set to pass.
     */
    void extractVISAAData()
    {
        if (readIn)
        {
            m_surname = getSurnameFromMRZ(0,5, 39);
            m_givenName = getGivennameFromMRZ(0,5, 39);

            m_documentNumber = getDataFromMRZ(1,0, 9);
            m_documentNumberCD = getDataFromMRZ(1,9, 1);

            m_nationality = getDataFromMRZ(1,10, 3);

            m_dateOfBirth = getDataFromMRZ(1,13, 6);
            m_dateOfBirthCD = getDataFromMRZ(1,19, 1);

            m_sex = getDataFromMRZ(1,20, 1);
            m_dateOfExpiry = getDataFromMRZ(1,21, 6);
            m_dateOfExpiryCD = getDataFromMRZ(1,27, 1);

            m_optionalData = getDataFromMRZ(1,28, 16);
            m_optionalDataCD = "";
            m_overallCD = "";

            m_optionalData2 = "";
        }

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
        m_checksumOptionalDataResult = true;
        m_checksumOverallResult = true;
    }

    void extractVISABData()
    {
        if (readIn)
        {
            m_surname = getSurnameFromMRZ(0,5, 31);
            m_givenName = getGivennameFromMRZ(0,5, 31);

            m_documentNumber = getDataFromMRZ(1,0, 9);
            m_documentNumberCD = getDataFromMRZ(1,9, 1);

            m_nationality = getDataFromMRZ(1,10, 3);

            m_dateOfBirth = getDataFromMRZ(1,13, 6);
            m_dateOfBirthCD = getDataFromMRZ(1,19, 1);

            m_sex = getDataFromMRZ(1,20, 1);
            m_dateOfExpiry = getDataFromMRZ(1,21, 6);
            m_dateOfExpiryCD = getDataFromMRZ(1,27, 1);

            m_optionalData = getDataFromMRZ(1,28, 8);
            m_optionalDataCD = "";
            m_overallCD = "";

            m_optionalData2 = "";
        }

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
        m_checksumOptionalDataResult = true;
        m_checksumOverallResult = true;
    }

    void extractIDFRAData()
    {
        m_surname = getSurnameFromMRZ(0,5, 25);
        m_givenName = getDataFromMRZ(1,13, 14);

        m_documentNumber = getDataFromMRZ(1,0, 12);
        m_documentNumberCD = getDataFromMRZ(1,12, 1);

        m_nationality = "";

        m_dateOfBirth = getDataFromMRZ(1, 27, 6);
        m_dateOfBirthCD = getDataFromMRZ(1,33, 1);

        m_sex = getDataFromMRZ(1,34, 1);
        m_dateOfExpiry = "";
        m_dateOfExpiryCD = "";

        m_optionalData = getDataFromMRZ(0,30, 6);
        m_optionalDataCD = "";
        m_overallCD = getDataFromMRZ(1,35, 1);

        m_optionalData2 = "";

        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;


        // separate var for overall data
        String overall_data = m_documentNumber + m_documentNumberCD + m_givenName + m_dateOfBirth + m_dateOfBirthCD;

        if (!m_overallCD.equals(""))
        {
            // still can check if optional data and document number is ok
            if (m_checksumDocumentNumberResult && m_checksumOptionalDataResult)
            {
                m_checksumOverallResult = true;
            }
            else
            {
                m_checksumOverallResult = false;
            }
        }
        else
        {
            m_checksumOverallResult = false;
        }
    }

    void extractCRFRAData()
    {
        // not worrying about surname and given name
        m_surname = "";
        m_givenName = "";

        m_documentNumber = getDataFromMRZ(0,13, 16);
        m_documentNumberCD = "";

        m_nationality = "";

        m_dateOfBirth = "";
        m_dateOfBirthCD = "";

        m_sex = "";
        m_dateOfExpiry = "";
        m_dateOfExpiryCD = "";

        m_optionalData = getDataFromMRZ(0,5, 8);
        m_optionalData = m_optionalData + getDataFromMRZ(0,29, 15);
        m_optionalDataCD = "";
        m_overallCD = getDataFromMRZ(1,43, 1);

        m_optionalData2 = getDataFromMRZ(1,0, 43);

        // checksums are always true for this file type
        m_checksumDocumentNumberResult = true;
        m_checksumDateOfBirthResult = true;
        m_checksumDateOfExpiryResult = true;
        m_checksumOptionalDataResult = true;

        String overall_data = m_documentNumber + m_documentNumberCD + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry +
                m_dateOfExpiryCD + m_optionalData + m_optionalDataCD;

        if (!m_overallCD.equals(""))
        {
            // accept if CD present
            m_checksumOverallResult = true;
        }
        else
        {
            m_checksumOverallResult = false;
        }
    }


    /**
     * Single line: a 9-character number at 5, 7 optional characters at 14, and a surname cut at
     * the first "<<" within 8 characters from 21. A surname field with no "<<" in those 8
     * characters comes back "".
     */
    void extractOLDLFRAData()
    {
        m_documentNumber = getDataFromMRZ(0,5, 9);
        m_documentNumberCD = "";
        m_optionalData = getDataFromMRZ(0,14, 7);
        m_surname = getSurnameFromMRZ(0,21, 8);

        m_overallCD = getDataFromMRZ(0,29, 1);
        m_givenName = ""; m_nationality = ""; m_dateOfBirth = ""; m_dateOfBirthCD = ""; m_sex = ""; m_dateOfExpiry = ""; m_dateOfExpiryCD = "";
        m_optionalDataCD = ""; m_optionalData2 = "";

        m_checksumDocumentNumberResult = true; m_checksumDateOfBirthResult = true; m_checksumDateOfExpiryResult = true; m_checksumOptionalDataResult = true;


        String overall_data = m_documentNumber + m_optionalData + m_surname;
        // The overall flag passes exactly when the line has at least 30 characters, so that index
        // 29 could be read.
        if (!m_overallCD.equals(""))
        {
            // accept if CD present
            m_checksumOverallResult = true;
        }
        else
        {
            m_checksumOverallResult = false;
        }
    }

    /**
     * Single line: a 10-character number from index 6 and 13 optional characters from 16. The
     * overall flag depends only on whether index 29 exists.
     */
    void extractOLDLNLDData()
    {
        m_documentNumber = getDataFromMRZ(0, 6,10);
        m_documentNumberCD = "";
        m_optionalData = getDataFromMRZ(0,16, 13);
        m_surname = "";

        m_overallCD = getDataFromMRZ(0, 29, 1);
        m_givenName = ""; m_nationality = ""; m_dateOfBirth = ""; m_dateOfBirthCD = ""; m_sex = ""; m_dateOfExpiry = ""; m_dateOfExpiryCD = "";
        m_optionalDataCD = ""; m_optionalData2 = "";

        m_checksumDocumentNumberResult = true; m_checksumDateOfBirthResult = true; m_checksumDateOfExpiryResult = true; m_checksumOptionalDataResult = true;


        String overall_data = m_documentNumber + m_optionalData + m_surname;
        if (!m_overallCD.equals(""))
        {
            // accept if CD present
            m_checksumOverallResult = true;
        }
        else
        {
            m_checksumOverallResult = false;
        }
    }


    void extractOL1Data()
    {

    }
    void extractOL2Data()
    {

    }


    // extracts the fields without the per-document handling of extractDataAndRects
    public void extractData()
    {
        // Ignores readIn and always runs its checks. The number is never continued past 9
        // characters and no FRA, PRT or one-line layouts are handled, so a single line sets only
        // the type and state. The TD1 and TD2 composites use the raw number and check digit, which
        // equal getPrintedDocumentNumber only for 9-character numbers.
        int number_lines_of_mrz = m_mrz.size();

        if (number_lines_of_mrz > 0)
        {
            m_docType = getDataFromMRZ(0,0,2);
            m_issuingState = getDataFromMRZ(0,2,3);

            if (number_lines_of_mrz == 3)
            {
                m_documentNumber = getDataFromMRZ(0,5, 9);
                // The check digit is taken at 14 even when it is '<', so such a number fails the
                // check here.
                m_documentNumberCD = getDataFromMRZ(0,14, 1);
                m_optionalData = getDataFromMRZ(0,15, 15);

                m_dateOfBirth = getDataFromMRZ(1,0, 6);
                m_dateOfBirthCD = getDataFromMRZ(1,6, 1);
                m_sex = getDataFromMRZ(1,7, 1);
                m_dateOfExpiry = getDataFromMRZ(1,8, 6);
                m_dateOfExpiryCD = getDataFromMRZ(1,14, 1);
                m_nationality = getDataFromMRZ(1,15, 3);
                m_optionalData2 = getDataFromMRZ(1,18, 11);
                m_optionalDataCD = "";

                m_overallCD = getDataFromMRZ(1,29, 1);

                m_surname = getSurnameFromMRZ(2,0, 30);
                m_givenName = getGivennameFromMRZ(2,0,30);

                m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                m_checksumOptionalDataResult = true;

                String overall_data = m_documentNumber + m_documentNumberCD + m_optionalData + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry + m_dateOfExpiryCD + m_optionalData2;

                if (!m_overallCD.equals(""))
                {
                    // check checksum if CD present
                    m_checksumOverallResult = checkICAOChecksum(overall_data, m_overallCD);
                }
                else
                {
                    m_checksumOverallResult = false;
                }
            }
            else if (number_lines_of_mrz == 2)
            {
                // Uses the same branch order as extractDataAndRects, so the same inputs reach the
                // visa, 'F' and TD3 cases.
                if (m_mrz.get(0).charAt(0) == 'V')
                {
                    if (m_mrz.get(0).length() > 39)
                    {
                        // visa A
                        m_surname = getSurnameFromMRZ(0,5, 39);
                        m_givenName = getGivennameFromMRZ(0,5, 39);

                        m_documentNumber = getDataFromMRZ(1,0, 9);
                        m_documentNumberCD = getDataFromMRZ(1,9, 1);

                        m_nationality = getDataFromMRZ(1,10, 3);

                        m_dateOfBirth = getDataFromMRZ(1,13, 6);
                        m_dateOfBirthCD = getDataFromMRZ(1,19, 1);

                        m_sex = getDataFromMRZ(1,20, 1);
                        m_dateOfExpiry = getDataFromMRZ(1,21, 6);
                        m_dateOfExpiryCD = getDataFromMRZ(1,27, 1);

                        m_optionalData = getDataFromMRZ(1,28, 16);
                        m_optionalDataCD = "";
                        m_overallCD = "";

                        m_optionalData2 = "";

                        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                        m_checksumOptionalDataResult = true;
                        m_checksumOverallResult = true;
                    }
                    else
                    {
                        // visa B
                        m_surname = getSurnameFromMRZ(0,5, 31);
                        m_givenName = getGivennameFromMRZ(0,5, 31);

                        m_documentNumber = getDataFromMRZ(1,0, 9);
                        m_documentNumberCD = getDataFromMRZ(1,9, 1);

                        m_nationality = getDataFromMRZ(1,10, 3);

                        m_dateOfBirth = getDataFromMRZ(1,13, 6);
                        m_dateOfBirthCD = getDataFromMRZ(1,19, 1);

                        m_sex = getDataFromMRZ(1,20, 1);
                        m_dateOfExpiry = getDataFromMRZ(1,21, 6);
                        m_dateOfExpiryCD = getDataFromMRZ(1,27, 1);

                        m_optionalData = getDataFromMRZ(1,28, 8);
                        m_optionalDataCD = "";
                        m_overallCD = "";

                        m_optionalData2 = "";

                        m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                        m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                        m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                        m_checksumOptionalDataResult = true;
                        m_checksumOverallResult = true;
                    }
                }
                else if (m_mrz.get(0).length() == 30 && m_mrz.get(0).charAt(0) == 'F')
                {
                    // CHE driver license
                    m_surname = getSurnameFromMRZ(1,0, 39);
                    m_givenName = getGivennameFromMRZ(1,0, 39);

                    if (m_mrz.get(0).charAt(16) == '1')
                    {
                        m_dateOfBirth = getDataFromMRZ(0,18, 6);
                    }
                    else
                    {
                        m_dateOfBirth = getDataFromMRZ(0,19, 6);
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
                else if (m_mrz.get(0).length() > 39)
                {
                    // TD3
                    m_surname = getSurnameFromMRZ(0,5, 39);
                    m_givenName = getGivennameFromMRZ(0,5, 39);

                    m_documentNumber = getDataFromMRZ(1, 0, 9);
                    m_documentNumberCD = getDataFromMRZ(1, 9, 1);

                    m_nationality = getDataFromMRZ(1,10, 3);

                    m_dateOfBirth = getDataFromMRZ(1, 13, 6);
                    m_dateOfBirthCD = getDataFromMRZ(1,19, 1);

                    m_sex = getDataFromMRZ(1,20, 1);
                    m_dateOfExpiry = getDataFromMRZ(1,21, 6);
                    m_dateOfExpiryCD = getDataFromMRZ(1,27, 1);

                    m_optionalData = getDataFromMRZ(1,28, 14);
                    m_optionalDataCD = getDataFromMRZ(1,42, 1);
                    m_overallCD = getDataFromMRZ(1,43, 1);

                    m_optionalData2 = "";

                    m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                    m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                    m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                    m_checksumOptionalDataResult = checkICAOChecksum(m_optionalData, m_optionalDataCD);

                    String overall_data = m_documentNumber + m_documentNumberCD + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry +
                            m_dateOfExpiryCD + m_optionalData + m_optionalDataCD;

                    if (!m_overallCD.equals(""))
                    {
                        // check checksum if CD present
                        m_checksumOverallResult = checkICAOChecksum(overall_data, m_overallCD);
                    }
                    else
                    {
                        m_checksumOverallResult = false;
                    }
                }
                else
                {
                    // TD2
                    m_surname = getSurnameFromMRZ(0,5, 31);
                    m_givenName = getGivennameFromMRZ(0,5,31);

                    m_documentNumber = getDataFromMRZ(1,0, 9);
                    m_documentNumberCD = getDataFromMRZ(1, 9, 1);

                    m_nationality = getDataFromMRZ(1,10, 3);

                    m_dateOfBirth = getDataFromMRZ(1,13, 6);
                    m_dateOfBirthCD = getDataFromMRZ(1,19, 1);

                    m_sex = getDataFromMRZ(1,20, 1);
                    m_dateOfExpiry = getDataFromMRZ(1,21, 6);
                    m_dateOfExpiryCD = getDataFromMRZ(1,27, 1);

                    m_optionalData = getDataFromMRZ(1,28, 7);
                    m_optionalDataCD = "";
                    m_overallCD = getDataFromMRZ(1,m_mrz.get(1).length() - 1, 1);

                    m_optionalData2 = "";

                    m_checksumDocumentNumberResult = checkICAOChecksum(m_documentNumber, m_documentNumberCD);
                    m_checksumDateOfBirthResult = checkICAOChecksum(m_dateOfBirth, m_dateOfBirthCD);
                    m_checksumDateOfExpiryResult = checkICAOChecksum(m_dateOfExpiry, m_dateOfExpiryCD);
                    m_checksumOptionalDataResult = true;

                    // don't use nationality and sex for detail checksum
                    String overall_data = m_documentNumber + m_documentNumberCD + m_dateOfBirth + m_dateOfBirthCD + m_dateOfExpiry +
                            m_dateOfExpiryCD + m_optionalData;

                    if (!m_overallCD.equals(""))
                    {
                        // check checksum if CD present
                        m_checksumOverallResult = checkICAOChecksum(overall_data, m_overallCD);
                    }
                    else
                    {
                        m_checksumOverallResult = false;
                    }
                }
            }
        }
    }


    // utility functions
    String getDataFromMRZ(int line_number, int start_index, int number_of_chars_to_copy)
    {
        // Returns exactly number_of_chars_to_copy characters or "", never a partial field. On a
        // 30-character line, (1, 29, 1) gives one character and (1, 29, 2) gives "". line_number
        // must be below the number of lines, otherwise get throws.
        String data = "";
        int line_length = m_mrz.get(line_number).length();
        if (start_index + number_of_chars_to_copy <= line_length)
        {
            data = m_mrz.get(line_number).substring(start_index, start_index + number_of_chars_to_copy);
        }
        // if longer that line length just return a empty string
        return data;
    }

    /**
     * Returns the text before the first "<<" in the field: "SMITH<<JOHN<<<<" gives "SMITH". A
     * field with no "<<", or a start past the end of the line, gives "".
     */
    String getSurnameFromMRZ(int line_number, int start_index, int number_of_chars_to_copy)
    {
        String surname = "";
        int line_length = m_mrz.get(line_number).length();
        if (start_index + number_of_chars_to_copy <= line_length)
        {
            // check that the mrz line is long enough to copy the number of chars needed
            surname = m_mrz.get(line_number).substring(start_index, start_index + number_of_chars_to_copy);
        }
        else
        {
            // else use the maximum number of characters allowed (using remaining characters i.e. after start_index to end of line)
            number_of_chars_to_copy = line_length - start_index;
        }

        if (number_of_chars_to_copy > 0)
        {
            surname = m_mrz.get(line_number).substring(start_index, start_index + number_of_chars_to_copy);
            // An index of 0, whether found there or set for "not found", makes the substring below
            // empty.
            int filler_print_index = surname.indexOf("<<", 0);
            if (filler_print_index == -1)
            {
                // not found;
                filler_print_index = 0;
            }

            surname = surname.substring(0, filler_print_index);
        }
        return surname;
    }

    /**
     * Returns the text between the first "<<" and the next one: "SMITH<<JOHN<PAUL<<<<" gives
     * "JOHN<PAUL", which getGivenName shows as "JOHN PAUL". A short field size is handled as in
     * getSurnameFromMRZ.
     */
    String getGivennameFromMRZ(int line_number, int start_index, int number_of_chars_to_copy)
    {
        String given_name = "";
        int line_length = m_mrz.get(line_number).length();
        if (start_index + number_of_chars_to_copy <= line_length)
        {
            // check that the mrz line is long enough to copy the number of chars needed
            given_name = m_mrz.get(line_number).substring(start_index, start_index + number_of_chars_to_copy);
        }
        else
        {
            // else use the maximum number of characters allowed (using remaining characters i.e. after start_index to end of line)
            number_of_chars_to_copy = line_length - start_index;
        }

        if (number_of_chars_to_copy > 0)
        {
            given_name = m_mrz.get(line_number).substring(start_index, start_index + number_of_chars_to_copy);
            int given_name_length = given_name.length();
            int filler_print_index = given_name.indexOf("<<", 0);
            if (filler_print_index == -1)
            {
                // not found: no given names
                filler_print_index = given_name_length - 2;
            }

            // Moves past the two separator characters; in the example the index goes from 5 to 7,
            // leaving "JOHN<PAUL<<<<".
            filler_print_index += 2;

            given_name = given_name.substring(filler_print_index, given_name_length);
            filler_print_index = given_name.indexOf("<<", 0);

            // also check for a single trailing '<'
            if (filler_print_index == -1)
            {
                // Without a second "<<" the name runs to the end, dropping one trailing filler: a
                // remainder of "ANN<" gives "ANN". An empty remainder keeps the index at 0 and
                // gives "".
                filler_print_index = given_name.length();
                if (filler_print_index == 0) {}
                else
                {
                    if (given_name.substring(filler_print_index -1 , filler_print_index).equals("<"))
                    {
                        filler_print_index -= 1;
                    }
                }
            }

            given_name = given_name.substring(0, filler_print_index);
        }

        return given_name;
    }

}
