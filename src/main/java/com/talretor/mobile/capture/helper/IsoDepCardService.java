package com.talretor.mobile.capture.helper;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import java.io.IOException;

/**
 * Hands the APDUs of a chip read to the IsoDep connection of an NFC tag, so that jmrtd's
 * PassportService can run on top of it.
 */
public class IsoDepCardService extends CardService {

    /**
     * Milliseconds a single APDU may take; reading the face image takes longer than the
     * default allows.
     */
    private static final int TIMEOUT = 10000;

    private IsoDep _isoDep;

    public IsoDepCardService(IsoDep isoDep) {
        _isoDep = isoDep;
    }

    @Override
    public void open() throws CardServiceException {
        if(isOpen()) {
            return;
        }
        try {
            _isoDep.connect();
            _isoDep.setTimeout(TIMEOUT);
        } catch (IOException e) {
            throw new CardServiceException(e.toString(), e);
        }
        state = SESSION_STARTED_STATE;
    }

    @Override
    public boolean isOpen() {
        return _isoDep.isConnected();
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        try {
            return new ResponseAPDU(_isoDep.transceive(command.getBytes()));
        } catch (IOException e) {
            throw new CardServiceException(e.toString(), e);
        }
    }

    @Override
    public byte[] getATR() {
        return _isoDep.getHistoricalBytes();
    }

    @Override
    public boolean isExtendedAPDULengthSupported() {
        return _isoDep.isExtendedLengthApduSupported();
    }

    @Override
    public void close() {
        try {
            _isoDep.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        state = SESSION_STOPPED_STATE;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return e instanceof TagLostException || e.getCause() instanceof TagLostException;
    }
}
