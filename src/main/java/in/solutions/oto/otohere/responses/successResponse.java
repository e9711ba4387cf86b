/*
 * Single boolean status, false until set.
 */
package in.solutions.oto.otohere.responses;

public class successResponse {
    public boolean status = false;
}
