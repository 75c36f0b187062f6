/*
 * Turns two broadcasts into user notifications. For an incoming SMS it rebuilds the full text from
 * every PDU in the intent, takes the sender from the first one, shows a toast and posts a
 * notification titled with the sender. For a Wi-Fi state change it shows the same toast and posts
 * a notification with fixed text. Each notification gets an id from the current time, so separate
 * events normally appear as separate entries.
 */
package com.galdarex.android.recargas.retail.Receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.galdarex.android.recargas.retail.R;

public class SmsReceiver extends BroadcastReceiver {

    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";

    public void onReceive(Context context, Intent intent) {

        // The two actions are checked independently; an intent carries a single action, so at most
        // one branch runs.
        if(intent.getAction().equals( SMS_RECEIVED)) {
            // Retrieves a map of extended data from the intent.
            final Bundle bundle = intent.getExtras();

            if(bundle != null){
                // The "pdus" extra holds one byte array per SMS segment; a long message arrives as
                // several.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                // A missing or empty PDU array produces no toast and no notification.
                if(pdusObj != null && pdusObj.length != 0){
                    SmsMessage[] sms = new SmsMessage[pdusObj.length];

                    StringBuilder msgBody = new StringBuilder();

                    for(int i=0; i<pdusObj.length; i++){
                        sms[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        // Appending the segment bodies in order joins a message split across
                        // segments into one text.
                        msgBody.append(sms[i].getMessageBody());
                    }

                    // The sender shown is taken from the first segment only.
                    String msgFrom = sms[0].getOriginatingAddress();
                    String msj = "Nuevo mensaje de " + msgFrom;

                    Toast.makeText(context, "Notificando", Toast.LENGTH_LONG).show();

                    //Código de notificación
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(msj)
                                    .setContentText(msgBody.toString())
                                    .setVibrate(new long[] { 500, 1000})
                                    .setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) );

                    NotificationManager notificationManager =
                            (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

                    // The id is the clock in milliseconds modulo 100000, so it lies in 0..99999;
                    // for example, 123456789 ms gives 56789. Two posts in the same millisecond, or
                    // a multiple of 100 seconds apart, share an id, and the later one replaces the
                    // earlier.
                    notificationManager.notify( (int) (System.currentTimeMillis()%100000), builder.build());
                }
            }

        }

        if (intent.getAction().equals( WIFI_STATE_CHANGED) ){

            Toast.makeText(context, "Notificando", Toast.LENGTH_LONG).show();

            //Código de notificación
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("La wifi cambioooo")
                            .setContentText("Este es su mensaje")
                            .setVibrate(new long[] { 500, 1000})
                            .setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) );

            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

            // Uses the same time-based id scheme as the SMS branch.
            notificationManager.notify( (int) (System.currentTimeMillis()%100000), builder.build());
        }
    }
}
