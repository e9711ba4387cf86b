/*
 * Driver vehicle details. The type is CAR or AUTO, rating and rides start at zero, and isAC
 * defaults false.
 */
package in.solutions.oto.otohere.entity;

public class Vehicle {
    public CarType type;
    public String model;
    public String number_plate;
    public int id;
    public int rating = 0;
    public int rides = 0;
    public boolean isCommercial;
    public boolean isAC = false;

    public enum CarType{
        CAR,
        AUTO
    }
}
