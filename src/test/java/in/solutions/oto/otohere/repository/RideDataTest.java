/*
 * Checks RideData.create on a plain JVM, without Robolectric. It copies a Driver's name, phone and
 * vehicle into the ride and resets the ride's own progress.
 */
package in.solutions.oto.otohere.repository;

import org.junit.Test;

import in.solutions.oto.otohere.entity.Driver;
import in.solutions.oto.otohere.entity.PhoneNumber;
import in.solutions.oto.otohere.entity.Vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RideDataTest {

    @Test
    public void createTakesTheNameAfterTheFirstHashAndResetsTheRide() {
        Driver driver = new Driver();
        // create keeps only the part between the first and second '#', so the expected name is the
        // middle segment.
        driver.full_name = "Ravi K.#Ravi Kumar#KA";
        driver.phone = new PhoneNumber();
        driver.phone.number = 9876500001L;
        driver.vehicle = new Vehicle();
        driver.vehicle.model = "Sedan";
        driver.vehicle.number_plate = "KA01AB1001";
        driver.vehicle.rating = 4;
        driver.vehicle.rides = 120;
        RideData ride = new RideData();
        ride.status = 4;
        ride.otp = "1234";

        // create returns the same instance it filled, so calls can be chained.
        assertSame(ride, ride.create(driver));
        assertEquals("Ravi Kumar", ride.driver_name);
        assertEquals("9876500001", ride.call);
        assertEquals("Sedan", ride.car_type);
        assertEquals("KA01AB1001", ride.car_number);
        assertEquals(4, ride.raiting_desc);
        assertEquals(120, ride.rides);
        // The status and OTP set above must be cleared to the placeholders that create writes.
        assertEquals(0, ride.status);
        assertEquals("----", ride.otp);
        assertEquals("---", ride.approx);
        assertEquals("", ride._from);
    }
}
