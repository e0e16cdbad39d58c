package net.rentarex;

/**
 * The AB group last answered to requestAbTest; requests send it as "ab".
 */
public class AbTestCache {
    public static String abValue = "";
}
