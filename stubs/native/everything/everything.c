/*
 * Stand-in for the native library "everything", which can't be had. The Java
 * (com.talretor.genuineidmobilemrz.mrzreader.MRZReader) only loads it, before
 * libgenuineidapimrzlib; it declares no natives of its own, so this library is empty.
 */
