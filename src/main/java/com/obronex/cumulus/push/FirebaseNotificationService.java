package com.obronex.cumulus.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.smartapp.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.ui.compat.DrawableUtil;

import com.google.firebase.iid.InstanceIdResult;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Receives FCM messages and shows each as a notification on the channel that
 * createNotificationChannel creates.
 */
public class FirebaseNotificationService extends FirebaseMessagingService {

    private static final String logTag              = FirebaseNotificationService.class.getSimpleName();

    private static final String NOTIFICATION_CHANNEL_ID = "devi_push_channel";

    static Context              appContext;


    /**
     * Needs to be called before using the class
     *
     * @param context Context from the application. Used to retrieve the application resources
     */
    public static void createNotificationChannel(Context context) {
        // The app's start calls this, so the channel exists before the first message arrives.
        appContext = context;

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "obronex";
            String description = "ICON notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id must match the one passed to the builder in showNotification, or
            // notifications on API 26+ go to no channel.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Fetches device token from FCM - result is returned asynchronously
     */
    public static void refreshPushToken() {


        // Final so the asynchronous listener below can write the new token into it.
        final SharedPreferences appPrefs = CumulusApplication.getAppPreferences();


        {


            try {
                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                instanceId.getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure the stored token is left as it was.
                        if(!task.isSuccessful()) {
                            Log.w(logTag, "getInstanceId failed", task.getException());
                            return;
                        }

                        String pushToken = task.getResult().getToken();

                        Log.d(logTag, "Received FCM token " + pushToken);


                        // Writes only when the token changed; a missing entry reads as "" and so
                        // always differs from a received token.
                        if (!appPrefs.getString("pushRegistrationToken", "").equals(pushToken)) {
                            SharedPreferences.Editor prefsEditor = appPrefs.edit();
                            prefsEditor.putString("pushRegistrationToken", pushToken);
                            prefsEditor.apply(); // Note this is an async commit
                        }
                    }

                });
            }
            catch (java.lang.Exception e) {

                // A synchronous failure clears the stored token instead of leaving the previous
                // one in place.
                Log.d(logTag, "Failed to complete token refresh", e);

                SharedPreferences.Editor prefsEditor = appPrefs.edit();
                prefsEditor.remove("pushRegistrationToken");
                prefsEditor.apply(); // Note this is an async commit

            }

        }
    }

    private void showNotification(String message) {

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The last intent in the array is the one shown, with the first below it in the back
        // stack. FLAG_ONE_SHOT lets the PendingIntent fire only once.
        PendingIntent intents = PendingIntent.getActivities(
                this,
                9000,
                new Intent[]{
                        mainActivityIntent,
                        new Intent(this, MainActivity.class)
                },
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String title = getBaseContext().getString(R.string.app_name);
        // Set up a notification builder:
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle() .bigText(message)) // Important - makes the whole message text visible
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(intents)
                .setColor(DrawableUtil.getColor(this, R.color.active_red));
        // A fixed id means each new message replaces the previous notification.
        final int NOTIFICATION_ID = 1;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String text = null;
        Log.d(logTag, "Notification message received");
        Log.d(logTag, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if(remoteMessage.getNotification() != null) {
            Log.d(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            text = remoteMessage.getNotification().getBody();
        }
        else {
            // A data-only message shows the first value of the data map; next() throws if the map
            // is empty.
            text = remoteMessage.getData().values().iterator().next();
        }

        showNotification(text);
    }


    @Override
    public void onNewToken(String token) {
        // Nothing is stored here; the saved token changes only through refreshPushToken.
        super.onNewToken(token);
    }

}
