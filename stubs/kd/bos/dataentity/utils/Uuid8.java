// Stand-in for the host platform (kd.bos): short random ids (8 characters of [0-9A-Za-z]).
package kd.bos.dataentity.utils;

import java.util.UUID;

public final class Uuid8 {
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private Uuid8() {
    }

    public static String generateShortUuid() {
        long bits = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(CHARS.charAt((int) (bits % CHARS.length())));
            bits /= CHARS.length();
        }
        return sb.toString();
    }
}
