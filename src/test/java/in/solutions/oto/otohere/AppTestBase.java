package in.solutions.oto.otohere;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.Services.OngoingRideUpdate;
import in.solutions.oto.otohere.repository.RideData;
import in.solutions.oto.otohere.repository.UserStatus;
import in.solutions.oto.otohere.utils.NetworkTools;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the back-end stand-in in-process on a free port, points NetworkTools at it, and clears
 * the app's process-wide state, which Robolectric keeps from one test to the next.
 */
public abstract class AppTestBase {
    protected static final String PHONE = "9876543210";
    protected BackendServer server;
    protected Application app;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }
        }, true));
        server = BackendServer.start(0, app.getString(R.string.app_version), "stubs/server/seed.json");
        NetworkTools.API_URL = "http://localhost:" + server.port() + "/";
        State.userStatus = new UserStatus();
        State.rideData = new RideData();
        State.ScheduleRides.clear();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Ends the status service's polling loop now rather than after its 5 s sleep, so that it
        // can't poll the next test's ride.
        OngoingRideUpdate.stopRide();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (frame.getMethodName().startsWith("lambda$getRideUpdates")) {
                    thread.interrupt();
                    thread.join(1000);
                }
        State.rideEvent = null;
        server.stop();
        System.setOut(console);
    }

    /** The last OTP the server's SMS gateway printed for the phone, or null. */
    protected String otpSentTo(String phone) {
        Matcher m = Pattern.compile("OTP for " + phone + ": (\\d{4})").matcher(printed.toString());
        String otp = null;
        while (m.find()) otp = m.group(1);
        return otp;
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Waits for the next activity the app starts, checks its class and returns its intent. */
    protected Intent nextStarted(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (!next[0].getComponent().getClassName().equals(type.getName()))
            fail("started " + next[0].getComponent().getClassName() + ", not " + type.getName());
        return next[0];
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected void verifiedUser() {
        State.userStatus.phone = PHONE;
        State.userStatus.isVerifiedOTP = true;
        State.userStatus.save();
    }

    /** A verified user with a cab ride stored as the app stores a booked one, at this status. */
    protected void storedRide(int status) {
        verifiedUser();
        State.rideData.driver_name = "Ravi Kumar";
        State.rideData.car_number = "KA01AB1001";
        State.rideData._from = "MG Road>>12.9716,77.5946";
        State.rideData._to = "Koramangala>>12.9352,77.6245";
        State.rideData.otp = "1234";
        State.rideData.status = status;
    }

    /** The text of the snackbar shown in the activity, or null. */
    protected static String snackbarText(Activity activity) {
        TextView text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static TextView find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }
}
