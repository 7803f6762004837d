/*
 * Produces candidate document numbers, birth dates and expiry dates from one MRZ string. enhance
 * parses the string with MRZProcessor2. If all four checksums pass, the parsed fields are stored.
 * Otherwise addZeroOVariants writes every 0/O combination of the document number into strList, and
 * each combination is re-checked, keeping those for which all checksums pass. The result lists and
 * strList are fields, so they accumulate across calls to enhance.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MRZEnhancer {

    private ArrayList<String> strList = new ArrayList<String>();
    
    private ArrayList<String> _documentNumber = new ArrayList<String>();
    private ArrayList<String> _dateOfBirth = new ArrayList<String>();
    private ArrayList<String> _dateOfExpiry = new ArrayList<String>();
    
    /**
     * The list must be ascending positions in original. Each call copies the original up to the
     * next position, then recurses once with "0" and once with "O", so k positions yield 2^k
     * strings. For example, "A0B" with [1] gives "A0B" and then "AOB".
     */
    private void addZeroOVariants(String original, String newStr, ArrayList<Integer> list)
    {
        ArrayList<Integer> clone = (ArrayList<Integer>) list.clone();
        if (!clone.isEmpty())
        {
            int index = clone.get(0);
            clone.remove(0);
            newStr = newStr + original.substring(newStr.length(), index) + "0";
            addZeroOVariants(original, newStr, clone);
            newStr = newStr.substring(0, newStr.length()-1) + "O";
            addZeroOVariants(original, newStr, clone);
        }
        else
        {
            newStr = newStr + original.substring(newStr.length());
            strList.add(newStr);
        }
    }
    
    /**
     * Returns every position of oneChar in ascending order by repeatedly searching the remaining
     * suffix and adding the offset consumed so far. For example, "0A00" with "0" gives [0, 2, 3].
     */
    private ArrayList<Integer> getIndicesOfChar(String str, String oneChar)
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        int index = str.indexOf(oneChar);
        int subIndex = index;
        if (index != -1)
        {
            list.add(index);
            boolean b = str.substring(index+1).contains(oneChar);
            while(b)
            {
                str = str.substring(index+1);
                index = str.indexOf(oneChar);
                    
                list.add(subIndex+index+1);
                    
                subIndex = subIndex+index+1;
                b = str.substring(index+1).contains(oneChar);
            }
        }
        
        return list;
    }
    
    public ArrayList<String> getEnhancedDocumentNumber()
    {
        return _documentNumber;
    }
    
    public ArrayList<String> getEnhancedDateOfBirth()
    {
        return _dateOfBirth;
    }
    
    public ArrayList<String> getEnhancedDateOfExpiry()
    {
        return _dateOfExpiry;
    }
    
    public void enhance(String mrz)
    {
        MRZProcessor2 ocr = new MRZProcessor2();
        ocr.setMRZ(mrz);
        ocr.extractDataAndRects();
        
        System.out.println(ocr.getChecksumDocumentNumberResult() + " "+ ocr.getChecksumDateOfBirthResult() + " "+ ocr.getChecksumDateOfExpiryResult() + " "+ ocr.getChecksumOverallResult() + " ");
        
        String documentNumber = ocr.getDocumentNumber();
        String documentNumberCD = ocr.getDocumentNumberCD();
        
        System.out.println("-> "+documentNumber+" "+documentNumberCD);

        // A failure in any one of the four checksums starts the variant search, because a misread
        // 0 or O in the document number also breaks the overall checksum.
        if (!ocr.getChecksumDocumentNumberResult() || !ocr.getChecksumDateOfBirthResult() || !ocr.getChecksumDateOfExpiryResult() || !ocr.getChecksumOverallResult())
        {
            ArrayList<Integer> list = getIndicesOfChar(documentNumber, "0");
            ArrayList<Integer> listO = getIndicesOfChar(documentNumber, "O");
            
            ArrayList<Integer> all = new ArrayList<Integer>();
            all.addAll(list);
            all.addAll(listO);
            
            // Merges the two ascending lists into one ascending list, as addZeroOVariants requires.
            Collections.sort(all, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                 return o1.compareTo(o2);
            }});
            
            // The variant count doubles with each 0 or O; for example, four such characters give
            // 16 variants, each re-parsed below.
            addZeroOVariants(documentNumber, "", all);
            
            System.out.println("lists: "+list+", "+listO);
            System.out.println(all);
            System.out.println(strList);
            
            ArrayList<String> cdList = new ArrayList<String>();
            cdList.add(ocr.getDocumentNumberCD());
            // A check digit read as O is replaced by 0, since a check digit is numeric; cdList
            // holds exactly one entry either way.
            if (ocr.getDocumentNumberCD().equals("O"))
            {
                cdList.remove(0);
                cdList.add("0");
            }
            
            for (int i = 0; i<strList.size(); i++)
            {
                for (int j = 0; j < cdList.size(); j++)
                {
                    String s = cdList.get(j);
                    System.out.println(strList.get(i)+" ? "+s);
                    System.out.println(ocr.checkICAOChecksum(strList.get(i), s));
                    ocr.setDocumentNumber(strList.get(i));
                    ocr.setDocumentNumberCD(s);
                    // readIn is cleared before extractDataAndRects runs again on the substituted
                    // number and check digit.
                    ocr.readIn=false;
                    ocr.extractDataAndRects();
                    
                    System.out.println(ocr.getChecksumDocumentNumberResult() + " "+ ocr.getChecksumDateOfBirthResult() + " "+ ocr.getChecksumDateOfExpiryResult() + " "+ ocr.getChecksumOverallResult() + " ");
                    
                    if (ocr.getChecksumDocumentNumberResult() && ocr.getChecksumDateOfBirthResult() && ocr.getChecksumDateOfExpiryResult() && ocr.getChecksumOverallResult())
                    {
                        _documentNumber.add(ocr.getDocumentNumber());
                        _dateOfBirth.add(ocr.getDateOfBirth());
                        _dateOfExpiry.add(ocr.getDateOfExpiry());
                    }
                }
            }
        }
        else
        {
            _documentNumber.add(ocr.getDocumentNumber());
            _dateOfBirth.add(ocr.getDateOfBirth());
            _dateOfExpiry.add(ocr.getDateOfExpiry());
        }
        
        System.out.println("-> "+documentNumber+" "+documentNumberCD);
    }
}
