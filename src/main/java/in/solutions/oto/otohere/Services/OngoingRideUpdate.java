/*
 * Keeps a foreground notification up for the current ride and polls the server every five seconds
 * for its status until the ride ends or is cancelled. updateRide starts the service.
 * onStartCommand passes the intent to a handler on a background HandlerThread, which posts the
 * first foreground notification and starts the poll loop once. Each pass of the loop thread starts
 * a worker that fetches the status, stores it in the shared State.rideData, posts a status
 * notification and forwards events to State.rideEvent on the main looper. The static volatile
 * flags running and updatePaused are shared by callers and these threads; clearing running ends
 * the loop, removes the foreground notification and stops the service.
 */
package in.solutions.oto.otohere.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.NotificationManagerCompat;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.entity.RideUpdates;
import in.solutions.oto.otohere.repository.RideData;
import in.solutions.oto.otohere.utils.NetworkTools;
import in.solutions.oto.otohere.views.BookingScreen;
import in.solutions.oto.otohere.views.OnGoingRide;

public class OngoingRideUpdate extends Service {
    /**
     * The foreground notification uses the first id and per-status alerts use the second, so each
     * new status alert replaces the previous one without touching the foreground one.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1;
    private static final int OTHER_NOTIFICATION_ID = 2;
    public Context context;
    private ServiceHandler mServiceHandler;
    /**
     * Set by Start before polling begins and cleared by stopRide; the poll loop runs while it is
     * true.
     */
    static volatile boolean running;
    static volatile boolean updatePaused;
    private Looper mServiceLooper;
    private PendingIntent pendingIntent;
    private PendingIntent pendingMainIntent;
    /**
     * Last status the server returned, -1 before any reply; once it reaches 4 or more the worker
     * makes no further requests.
     */
    private int lastStatus = -1;
    private boolean lastStatusReturned = true;

    /**
     * Each call reaches onStartCommand again, even when the service is already running; a running
     * poll is not started twice.
     */
    public static void updateRide(Context context) {
        context.startService(new Intent(context, OngoingRideUpdate.class));
    }
    /**
     * While paused is true, the poll loop makes no status requests but keeps going until running
     * is cleared.
     */
    public static void pauseUpdate(boolean paused)
    {
        updatePaused = paused;
    }
    public static boolean isRunning()
    {
        return running;
    }
    /**
     * Only clears the flag; the loop sees it after its current pass, then drops the foreground
     * notification and stops the service.
     */
    public static void stopRide()
    {
        running = false;
    }

    /**
     * Runs on the handler thread. A sticky restart by the system can deliver a null intent, and
     * then nothing is rebuilt.
     */
    protected void Start(Intent intent) {
        if (intent == null)
            return;

        Intent onGoingRide = new Intent(this, OnGoingRide.class);
        // Brings an existing OnGoingRide screen to the front when the notification is tapped.
        onGoingRide.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        pendingIntent = PendingIntent.getActivity(this, 0, onGoingRide, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mainActivity = new Intent(this, BookingScreen.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pendingMainIntent = PendingIntent.getActivity(this, 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        // Goes foreground using only the first word of the driver's name, before any polling
        // starts. A ride with no driver name yet has no name to show.
        updateNotification("Ongoing ride with " + (State.rideData.driver_name == null ? "" : State.rideData.driver_name.split(" ")[0]), "Your destination is \n" + State.rideData._to, "We are processing your ride.");
        try {
            // Polling starts unless it is running already, or the stored ride is cancelled
            // (status 3) and has no driver name.
            if (!running && (State.rideData.status != 3 || State.rideData.driver_name != null)) {
                running = true;
                getRideUpdates();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateNotification(String Title, String message, String ticker) {
        updateNotification(Title, message, ticker, false);
    }

    /**
     * autoCancel adds FLAG_AUTO_CANCEL. Reusing ONGOING_NOTIFICATION_ID replaces the current
     * foreground notification instead of adding another.
     */
    private void updateNotification(String Title, String message, String ticker, Boolean autoCancel) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder mBuilder =
                new Notification.Builder(this)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentTitle(Title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_cab_notification)
                        .setTicker(ticker)
                        .setSound(defaultSoundUri);
        if(pendingIntent != null)
            mBuilder.setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        if (autoCancel)
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting under the same id on each call keeps one foreground notification.
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * The loop runs on its own thread so that sleeping never blocks the handler thread or the main
     * thread.
     */
    private void getRideUpdates() {
        Thread backgroundThread = new Thread(() ->
        {
                while (running) {
                    if(updatePaused)
                        continue;
                try{
                    UpdateRideData();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally {
                    try {
                        // Sleeping in finally makes every pass wait five seconds, even when
                        // UpdateRideData threw.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            // Reached only after running is cleared; true removes the notification before the
            // service stops itself.
            stopForeground(true);
            stopSelf();
        });
        backgroundThread.start();
    }

    /**
     * Returns at once; the request and all handling run on a new thread for each pass.
     */
    private void UpdateRideData() {
        if (lastStatusReturned)
            lastStatusReturned = false;

        Thread t = new Thread(() ->
        {
            // With no driver there is nothing to poll, so the loop is stopped and the service
            // leaves the foreground, with false keeping its notification on screen.
            if(State.rideData.driver_name == null)
            {
                stopRide();
                stopForeground(false);
                return;
            }
            try {
                if (lastStatus >= 4)
                    return;

                // Both path parts are base64-encoded: the user's phone, then the ride otp.
                RideUpdates update = NetworkTools.DownloadJSON(this, "api/ride/status/driver/" + NetworkTools.base64String(State.userStatus.phone) + "/" + NetworkTools.base64String(State.rideData.otp), RideUpdates.class);

                // An unchanged status posts nothing, so each state notifies once: replies 1, 1, 2
                // notify on the first 1 and on the 2.
                if (lastStatus == update.status)
                    return;
                else
                    lastStatus = update.status;

                if (update.status == 0) {
                    Notify("Ride request sent to " + State.rideData.driver_name.split(" ")[0], "Your destination is \n" + State.rideData._to, "We are processing your ride.");
                } else if (update.status == 3) {
                    Notify(State.rideData.driver_name.split(" ")[0] + " have canceled your ride.", "Your destination is \n" + State.rideData._to, "We are processing your ride.", true);
                    State.rideData.delete();
                    State.rideData = new RideData();
                    stopRide();
                    if(State.rideEvent != null)
                    {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            State.rideEvent.onCancled();
                        });
                        // Runs only when a listener is set; otherwise the loop's own
                        // stopForeground(true) removes the notification once it exits.
                        stopForeground(true);
                    }
                } else if (update.status != -1) {
                    State.rideData.approx = update.price + "";
                    State.rideData.status = update.status;
                    new Thread(() -> State.rideData.save()).start();


                    if(State.rideEvent != null)
                    {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            State.rideEvent.onUpdate();
                        });
                    }

                    if (update.status == 1) {
                        Notify(State.rideData.driver_name.split(" ")[0] + " is out for pickup.", "Your destination is \n" + State.rideData._to, State.rideData.driver_name.split(" ")[0] + " is on the way to pickup point.");
                    } else if (update.status == 2) {
                        Notify("Your are now riding with " + State.rideData.driver_name.split(" ")[0], "Your destination is \n" + State.rideData._to, "Ride has started enjoy your ride.");
                    } else if ((lastStatus == 4 || (update.status == 5 && lastStatus != 4)) || update.status == 4) {
                        Notify("Ride with " + State.rideData.driver_name.split(" ")[0] + " ended.", "Your have reached \n" + State.rideData._to, "You have reached your destination.", true);
                        State.rideData.status = update.status;
                        State.rideData.save();
                        stopRide();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            lastStatusReturned = true;
        });
        t.start();
    }

    /**
     * Its looper runs ServiceHandler and is quit in onDestroy.
     */
    public void onCreate() {
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Hands the start intent to the handler, which sets up the ride notification and polling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceHandler.handleIntent(intent);
        // START_STICKY asks the system to restart the service if it is killed. Such a restart may
        // pass a null intent, which Start ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        mServiceLooper.quit();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void Notify(String Title, String message, String ticker) {
        Notify(Title, message, ticker, false);
    }


    /**
     * Unlike updateNotification, this posts a separate alert that opens OnGoingRide and is never
     * made foreground.
     */
    public void Notify(String Title, String message, String ticker, boolean autoCancel) {
        Intent intent = new Intent(this, OnGoingRide.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification =
                new Notification.Builder(this)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentTitle(Title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_cab_notification)
                        .setTicker(ticker)
                        .setContentIntent(pendingIntent)
                        .setSound(defaultSoundUri).build();

        // From Android O a notification needs a channel, so it is rebuilt on the OnGoingRide
        // channel, and the channel carries the sound and high importance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "OngoingRideUpdate";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Ride Update", NotificationManager.IMPORTANCE_HIGH);
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(Title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_cab_notification)
                    .setTicker(ticker)
                    .setContentIntent(pendingIntent)
                    .build();
            channel.setSound(defaultSoundUri, null);
            // The channel must be registered for notifications posted to it to be shown
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.createNotificationChannel(channel);
        }
        if (autoCancel)
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Cancelling first removes the previous alert, so the new one is shown afresh.
        notificationManager.cancel(OTHER_NOTIFICATION_ID);
        notificationManager.notify(OTHER_NOTIFICATION_ID, notification);
    }

    /**
     * Handler bound to the background HandlerThread's looper.
     */
    private final class ServiceHandler extends Handler {
        /**
         * Constructor, using the Looper which equates to the HandlerThread we created
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Starts ride tracking for the given intent.
         */
        public void handleIntent(Intent intent) {
            Start(intent);
        }
    }
}
