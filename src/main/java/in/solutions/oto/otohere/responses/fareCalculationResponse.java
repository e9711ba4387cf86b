/*
 * Fare result: distance, price, endpoints and type, all as strings.
 */
package in.solutions.oto.otohere.responses;

public class fareCalculationResponse {
    public String distance;
    public String price;
    public String r_from;
    public String r_to;
    public String type;
}
