/*
 * Recovers document number, date of birth and date of expiry from OCR'd MRZ text, retrying with
 * 0/O swaps in the document number when checksums fail. enhance parses the text with MRZProcessor2
 * and stores the three fields if their checks pass; otherwise it builds every 0/O variant of the
 * document number into strList and reparses each one, keeping each variant whose three checks
 * pass. Results pile up in three parallel lists that the getters return directly, and
 * MRZOCRRunnable creates a fresh instance for each text.
 */
package com.talretor.mobile.capture.mrz;

import android.util.Log;

import com.talretor.genuineidmobilemrz.mrzreader.MRZProcessor2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MRZEnhancer {

    private static String TAG = "MRZEnhancer";

    private ArrayList<String> strList = new ArrayList<>();

    private ArrayList<String> _mrz = new ArrayList<String>();
    /**
     * Parallel lists: entry k of each comes from the same accepted parse, so they always have
     * equal sizes.
     */
    private ArrayList<String> _documentNumber = new ArrayList<String>();
    private ArrayList<String> _dateOfBirth = new ArrayList<String>();
    private ArrayList<String> _dateOfExpiry = new ArrayList<String>();

    public MRZEnhancer ()    {

    }

    /**
     * Emits into strList every variant of original in which each listed position holds '0' or 'O',
     * giving 2^n strings for n positions. For example, "A0O" with [1, 2] gives "A00", "A0O",
     * "AO0", "AOO". Positions must be ascending and distinct, because prefix's length marks where
     * copying from original resumes.
     */
    private void addZeroOVariants(String original, String prefix, ArrayList<Integer> positions) {

        // Each call copies the list before removing its head, so both recursive calls below
        // receive the same remaining positions.
        ArrayList<Integer> clone = (ArrayList<Integer>) positions.clone();

        if (!clone.isEmpty()) {

            int i = clone.get(0);
            clone.remove(0);

            // Takes the untouched characters between the previous substitution and this one; for
            // "X0Y" with [1] and prefix "", this is "X", giving branches "X0" and "XO", each later
            // finished with "Y".
            String substr = original.substring(prefix.length(), i);

            addZeroOVariants(original, prefix + substr + "0", clone);
            addZeroOVariants(original, prefix + substr + "O", clone);

        }
        else {

            String substr = original.substring(prefix.length());

            strList.add(prefix + substr);
        }
    }

    /**
     * Returns the absolute index of each occurrence of c in s, ascending, by repeatedly cutting s
     * after the last match and adding the running offset. For s "A0B0" and c "0": first match 1,
     * then s becomes "B0" with index 1, giving 1 + 1 + 1 = 3, so the result is [1, 3]. No match
     * gives an empty list.
     */
    private ArrayList<Integer> getIndicesOfChar(String s, String c)    {

        ArrayList<Integer> pos = new ArrayList<>();

        int sum = 0;

        int i = s.indexOf(c);

        if (i!=-1) {

            pos.add(i);

            sum += i;

            boolean contains = s.substring(i + 1).contains(c);

            while (contains) {

                s = s.substring(i + 1);

                int index = s.indexOf(c);

                // sum holds the absolute position of the previous match
                pos.add(sum + 1 + index);

                sum += 1 + index;

                i = index;

                contains = s.substring(i + 1).contains(c);
            }

        }

        return pos;

    }

    public ArrayList<String> getMRZ()   {

        return _mrz;
    }

    public ArrayList<String> getEnhancedDocumentNumber()    {

        return _documentNumber;
    }

    public ArrayList<String> getEnhancedDateOfBirth()   {

        return _dateOfBirth;
    }

    public ArrayList<String> getEnhancedDateOfExpiry() {

        return _dateOfExpiry;
    }

    public void enhance (String str)    {

        Log.d(TAG, "enhance: "+str);

        MRZProcessor2 processor = new MRZProcessor2();
        processor.setMRZ(str);
        processor.extractDataAndRects();

        Log.d(TAG, "document number check: "+processor.getChecksumDocumentNumberResult()+" date of birth check: "+processor.getChecksumDateOfBirthResult()+" date of expiry check: "+processor.getChecksumDateOfExpiryResult()+" overall check: "+processor.getChecksumOverallResult()+" ");

        String documentNumber = processor.getDocumentNumber();
        String cd = processor.getDocumentNumberCD();

        Log.d(TAG, "-> #"+documentNumber+"# "+cd);

        // All three field checks pass as read, so no variants are tried; the overall checksum is
        // not required here.
        if (processor.getChecksumDocumentNumberResult() && processor.getChecksumDateOfBirthResult() && processor.getChecksumDateOfExpiryResult())   {

            _documentNumber.add(processor.getDocumentNumber());
            _dateOfBirth.add(processor.getDateOfBirth());
            _dateOfExpiry.add(processor.getDateOfExpiry());
        }
        else {

            ArrayList<Integer> pos0 = getIndicesOfChar(documentNumber, "0");
            ArrayList<Integer> posO = getIndicesOfChar(documentNumber, "O");

            ArrayList<Integer> posl = new ArrayList<>();

            posl.addAll(pos0);
            posl.addAll(posO);

            // Merges both position lists into the ascending order addZeroOVariants needs. No index can
            // appear in both lists.
            Collections.sort(posl, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            // n positions give 2^n variants, the read string among them; a number with four 0/O
            // characters is reparsed 16 times.
            addZeroOVariants(documentNumber, "", posl);

            Log.d(TAG, "lists: " + pos0 + ", " + posO);
            Log.d(TAG, "" + posl);
            Log.d(TAG, "" + strList);

            ArrayList<String> cds = new ArrayList<>();
            cds.add(processor.getDocumentNumberCD());

            // An 'O' read as the check digit is replaced by '0', since ICAO check digits are
            // numerals; any other value is kept as read.
            if (processor.getDocumentNumberCD().equals("O"))    {

                cds.remove(0);
                cds.add("0");
            }

            for (int i = 0; i < strList.size(); i++) {

                for (int j=0; j<cds.size(); j++)    {

                    String _cd = cds.get(j);

                    Log.d(TAG, strList.get(i) + " ? " + _cd);

                    Log.d(TAG, "" + processor.checkICAOChecksum(strList.get(i), _cd));

                    // The same processor is reused: each pass overwrites document number and check
                    // digit and resets readIn to false before extractDataAndRects recomputes the
                    // checksum results.
                    processor.setDocumentNumber(strList.get(i));
                    processor.setDocumentNumberCD(_cd);
                    processor.readIn = false;
                    processor.extractDataAndRects();

                    Log.d(TAG, "document number check: "+processor.getChecksumDocumentNumberResult()+" date of birth check: "+processor.getChecksumDateOfBirthResult()+" date of expiry check: "+processor.getChecksumDateOfExpiryResult()+" overall check: "+processor.getChecksumOverallResult()+" ");

                    // Every variant passing all three checks is added, so the lists may hold
                    // several candidates or stay empty.
                    if (processor.getChecksumDocumentNumberResult() && processor.getChecksumDateOfBirthResult() && processor.getChecksumDateOfExpiryResult()) {

                        _documentNumber.add(processor.getDocumentNumber());
                        _dateOfBirth.add(processor.getDateOfBirth());
                        _dateOfExpiry.add(processor.getDateOfExpiry());
                    }
                }
            }
        }

        Log.d(TAG, "-> "+documentNumber+" "+cd);


    }
}
