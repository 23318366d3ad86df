package com.eldato.cnf.spec;

public class StringTools {

    private StringTools() {
    }

    /**
     * Tool to convert binary byte data into a hex string
     */
    public static final String toHexString(byte[] bytes) {

        String result = "";

        for (byte b : bytes) {
            // Masking stops sign extension, so byte -1 becomes "ff" and not "ffffffff".
            String hex = Integer.toHexString(b & 0xff);// java Hex string not always 2 chars
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            result += hex;
        }
        return result;
    }

    public static final String toHexString(String string) {
        try {
            // getBytes declares a checked encoding exception, which is rewrapped unchecked.
            byte[] bytes = string.getBytes("UTF-8");
            return toHexString(bytes);
        } catch (Exception e) {
            throw new NativeFormsException(e);
        }

    }

    /**
     * Returns the class name without its package
     */
    public static final String unqualifiedName(Class<?> klass) {
        String result = klass.getName();
        int pos = result.lastIndexOf('.');
        // A class in the default package has no dot and comes back unchanged. A nested class keeps
        // its Outer$Inner form.
        if (pos > 0) {
            result = result.substring(pos + 1);
        }
        return result;
    }

}
