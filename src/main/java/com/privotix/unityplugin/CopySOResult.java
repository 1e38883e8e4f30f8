/*
 * A copy result that pairs an error code with an optional message. fromInt turns a stored integer
 * back into a code, and toString formats the pair for logs.
 */
package com.privotix.unityplugin;

public class CopySOResult {

    public static enum eErrorCode {
        kInvalid,
        kOK,
        kError,
        kError_WithoutExtracted,
        kError_OverrideInstall,
        kError_Logic_Copy,
        kError_Metadata_Copy,
        kError_Metadata_Delete,
        kError_BinaryPatchMD5Missing,
        kError_Logic_MD5,
        kError_Metadata_MD5,
        kError_Metadata_Invalid,
        kError_Files_Empty,
        kError_File_Copy,
        kError_Logic_Move,
        kError_Metadata_Move,
        kError_File_Move,
        kError_MaxCount,
        ;

        /**
         * Matches by declaration order, so 1 gives kOK and 17 gives kError_MaxCount. Negative or
         * larger values give kInvalid, and reordering the constants changes every mapping.
         */
        public static eErrorCode fromInt(int value) {
            try{
                eErrorCode[] values = eErrorCode.values();
                for(eErrorCode e : values) {
                    if (e.ordinal() == value) {
                        return e;
                    }
                }
            }catch(Throwable e) {

            }

            return kInvalid;
        }
    }

    private eErrorCode mErrorCode;
    private String mErrorMsg;

    /**
     * A fresh result reads as kInvalid with an empty message until setError is called.
     */
    public CopySOResult() {
        mErrorCode = eErrorCode.kInvalid;
        mErrorMsg = "";
    }

    public CopySOResult(eErrorCode errorCode, String errorMsg) {
        setError(errorCode, errorMsg);
    }

    public void setError(eErrorCode errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public eErrorCode getErrorCode() {
        return mErrorCode;
    }
    public String getErrorMsg() {
        return mErrorMsg;
    }

    //重写toString()方法
    @Override
    public String toString(){
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(mErrorCode.toString());

        // The message is appended only when present: kError with "disk full" prints "kError, disk
        // full", and kOK with "" prints "kOK".
        if (null != mErrorMsg && !mErrorMsg.isEmpty()) {
            strBuilder.append(", ");
            strBuilder.append(mErrorMsg);
        }

        return strBuilder.toString();
    }
}
