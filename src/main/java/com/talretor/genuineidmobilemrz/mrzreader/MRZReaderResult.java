package com.talretor.genuineidmobilemrz.mrzreader;

/**
 * Outcome of MRZReader.initReader and MRZReader.processFrame.
 */
public enum MRZReaderResult {
	INITSUCCESS, INITFAIL, MRZLICEXPIRED, MRZFOUND, MRZNOTFOUND, MRZFAIL
}
