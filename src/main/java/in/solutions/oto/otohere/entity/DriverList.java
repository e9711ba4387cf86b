/*
 * Wraps a list of Driver objects in the single field list.
 */
package in.solutions.oto.otohere.entity;

import java.util.List;

public class DriverList {
    public List<Driver> list;
}
