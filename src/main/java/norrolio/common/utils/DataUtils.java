package norrolio.common.utils;

public class DataUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * @return the bytes as lower-case hex, two digits a byte
     */
    public static String hexEncode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends the byte; masking with 0x0f keeps only the high nibble.
            // (byte) 0xAB gives "ab".
            out[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Decodes hex digits (either case) two to a byte. White space between the digits, such as the
     * space between the salt and the value of a stored balance, is skipped.
     *
     * @throws IllegalArgumentException on any other character or an odd number of digits
     */
    public static byte[] hexDecode(String hex) {
        // Sized for the most pairs possible; skipped white space leaves it partly unused, hence
        // the copy to count bytes at the end.
        byte[] buffer = new byte[hex.length() / 2];
        int count = 0;
        int high = -1;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            // Character.digit also accepts non-ASCII Unicode digits and full-width letters.
            int digit = Character.digit(c, 16);
            if (digit < 0) {
                throw new IllegalArgumentException("Not a hex digit: '" + c + "'");
            }
            if (high < 0) {
                high = digit;
            } else {
                buffer[count++] = (byte) ((high << 4) | digit);
                high = -1;
            }
        }
        if (high >= 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    /**
     * The RC4 stream cipher: {@link #schedule} sets the key, then each {@link #next} gives the next
     * keystream byte, to be XORed with the data (the same keystream encrypts and decrypts). An
     * empty key is allowed: the state is then only stirred by its own values.
     */
    public static class RC4 {
        private static final int DROP_BYTES = 768;

        private final int[] mState = new int[256];
        private int mI;
        private int mJ;

        /**
         * @param dropInitialBytes when true the first 768 keystream bytes, the weakest, are
         *                         discarded (RC4-drop[768])
         */
        public void schedule(byte[] key, boolean dropInitialBytes) {
            for (int i = 0; i < 256; i++) {
                mState[i] = i;
            }
            int j = 0;
            for (int i = 0; i < 256; i++) {
                // Key bytes are taken as 0 to 255 and repeat cyclically: with a 5-byte key, i = 7
                // uses key[2].
                int k = key.length == 0 ? 0 : key[i % key.length] & 0xff;
                j = (j + mState[i] + k) & 0xff;
                swap(i, j);
            }
            // The counters reset here, so schedule can be called again to re-key the same
            // instance.
            mI = 0;
            mJ = 0;
            if (dropInitialBytes) {
                for (int n = 0; n < DROP_BYTES; n++) {
                    next();
                }
            }
        }

        /**
         * Each call changes the state, so one instance must not be shared between concurrent
         * users.
         */
        public byte next() {
            mI = (mI + 1) & 0xff;
            mJ = (mJ + mState[mI]) & 0xff;
            swap(mI, mJ);
            return (byte) mState[(mState[mI] + mState[mJ]) & 0xff];
        }

        private void swap(int a, int b) {
            int t = mState[a];
            mState[a] = mState[b];
            mState[b] = t;
        }
    }
}
