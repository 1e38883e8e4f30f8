/*
 * Pins CopySOResult's text form: the code alone when built with no arguments, and the code and
 * message joined by a comma otherwise. It also pins fromInt, which maps 1 to kOK and sends numbers
 * outside the codes, high or negative, to kInvalid.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CopySOResultTest {

    @Test
    public void resultReadsAsCodeAndMessageAndCodesMapFromTheirNumbers() {
        assertEquals("kInvalid", new CopySOResult().toString());
        assertEquals("kError_File_Copy, disk full", new CopySOResult(CopySOResult.eErrorCode.kError_File_Copy, "disk full").toString());
        assertEquals(CopySOResult.eErrorCode.kOK, CopySOResult.eErrorCode.fromInt(1));
        assertEquals(CopySOResult.eErrorCode.kInvalid, CopySOResult.eErrorCode.fromInt(99));
        assertEquals(CopySOResult.eErrorCode.kInvalid, CopySOResult.eErrorCode.fromInt(-1));
    }
}
