/*
 * Stand-in for the vendor fingerprint algorithm's result type (the vendor library can't be had):
 * only the member the app reads, arg2, the comparison score.
 */
package cn.com.aratek;

public class Result {
    public int arg2;
}
