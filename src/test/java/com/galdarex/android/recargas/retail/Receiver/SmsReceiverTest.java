/*
 * Sends two broadcasts through the application and checks the notifications that follow. The SMS
 * broadcast carries one PDU in the "pdus" extra, and its sender and text become the notification's
 * title and body. The Wi-Fi state broadcast adds a second notification. The main looper is idled
 * after each broadcast because delivery is queued, so counting earlier would find nothing.
 */
package com.galdarex.android.recargas.retail.Receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * An incoming SMS and a Wi-Fi change, broadcast to the receiver the manifest declares,
 * each post a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /** An SMS-DELIVER PDU from +31641600986 saying "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private static byte[] bytes(String hex) {
        // Two hex characters make one byte, so "0A1F" gives {0x0A, 0x1F}. The length is halved
        // with integer division, so an odd final character is dropped. The cast wraps values above
        // 0x7F, so "F0" becomes -16.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    @Test
    public void smsAndWifiChangePostNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The PDU is wrapped in an Object array to match the shape of the "pdus" extra, an array
        // of byte arrays.
        sms.putExtra("pdus", new Object[]{bytes(PDU)});
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Nuevo mensaje de +31641600986", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("How are you?", shadowOf(posted.get(0)).getContentText().toString());

        app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        // Two notifications are active, so the Wi-Fi one is added rather than replacing the SMS
        // one.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}
