/* Stand-in for the OAID SDK's native library libsecsdk.so: empty, so that System.loadLibrary("secsdk") loads. */
