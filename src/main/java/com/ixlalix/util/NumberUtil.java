package com.ixlalix.util;

import java.util.Random;

public class NumberUtil {

    /**
     * It generate long datatype's random from random generator library randomly,
     * used for building transactionId. The number range from Long.MIN_VALUE to
     * The Long.MAX_VALUE.
     * 
     * @return generated long random
     */
    public static long getTransactionId() {
        // Unseeded, so each generator starts from its own distinct seed.
        Random rand = new Random();
        return rand.nextLong();
    }
}
