/*
 * Wraps scheduleRideResponse entries in the single field list.
 */
package in.solutions.oto.otohere.responses;

import java.util.List;

public class scheduleRideListResponse {
    public List<scheduleRideResponse> list;
}
