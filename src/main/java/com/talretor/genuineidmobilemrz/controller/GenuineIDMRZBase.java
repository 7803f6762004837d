/*
 * Callback that receives an MRZProcessor when MRZ processing finishes.
 */
package com.talretor.genuineidmobilemrz.controller;

import com.talretor.genuineidmobilemrz.mrzreader.MRZProcessor;

public interface GenuineIDMRZBase {
	public void MRZProcessingDone(MRZProcessor mrzInfo);
}
