package com.dalrevel.elbenix.util;

/**
 * Static helpers only; the constructor throws so the class is never instantiated.
 */
public class ObjectUtils {

    private ObjectUtils(){
        throw new AssertionError();
    }

    /**
     * Returns true if the arguments are equal to each other and false otherwise.
     * Consequently, if both arguments are null, true is returned and if exactly
     * one argument is null, false is returned. Otherwise, equality is determined
     * by using the equals method of the first argument.
     *
     */
    public static boolean isEquals(Object a, Object b) {
        return (a == b) || (a == null ? b == null : a.equals(b));
    }

    /**
     * If obj is null, returns "", otherwise returns obj.toString()
     */
    public static String nullStrToEmpty(Object obj) {
        return (obj == null ? "" : (obj instanceof String ? (String) obj : obj.toString()));
    }

    /**
     * long[] to Long[]
     */
    public static Long[] transformLongArray(long[] array) {

        Long[] Longs = new Long[array.length];

        for (int i = 0; i < array.length; i++) {

            Longs[i] = array[i];
        }

        return Longs;
    }

    /**
     * Long[] to long[]
     */
    public static long[] transformLongArray(Long[] array) {

        long[] longs = new long[array.length];

        // A null element throws NullPointerException on unboxing.
        for (int i = 0; i < array.length; i++) {

            longs[i] = array[i];
        }

        return longs;
    }

    /**
     * int[] to Integer[]
     */
    public static Integer[] transformIntArray(int[] array) {

        Integer[] Ints = new Integer[array.length];

        for (int i = 0; i < array.length; i++) {

            Ints[i] = array[i];
        }

        return Ints;
    }

    /**
     * Integer[] to int[]
     */
    public static int[] transformIntArray(Integer[] array) {

        int[] ints = new int[array.length];

        // A null element throws NullPointerException on unboxing.
        for (int i = 0; i < array.length; i++) {

            ints[i] = array[i];
        }

        return ints;
    }

    /**
     * Compares two values a and b.
     */
    public static <V> int compare(V a, V b) {
        if (a == null) {
            return b == null ? 0 : -1;
        } else {
            return b == null ? 1 : ((Comparable) a).compareTo(b);
        }
    }
}
