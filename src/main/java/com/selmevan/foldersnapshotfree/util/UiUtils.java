/*
 * Provides Android UI helpers: a status-bar notification that opens a given activity, the default
 * display's metrics, and long toasts. buildNotification branches on API level 26, where a
 * notification channel must exist and be set on the builder.
 */
package com.selmevan.foldersnapshotfree.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.selmevan.foldersnapshotfree.R;

public final class UiUtils
{
	@SuppressWarnings("deprecation")
  public static Notification buildNotification(final Context context, final Class<?> activityClass, final int smallIcon,
		final String tickerText, final String contentTitle, final String contentText)
	{
	  // Returns null rather than building a notification without a target activity.
	  if (context == null || activityClass == null)
	  	return null;
	  
		// On API 26 and later the channel is created on every call under a fixed id, with errors
		// ignored, and then attached to the builder.
		if (IntentHelper.supportsApi26())
		{
			final String CHANNEL_ID = "NCI_02051308290101";
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			try
			{
				notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				    context.getString(R.string.x), NotificationManager.IMPORTANCE_DEFAULT));
			}
			catch (Exception e)
			{
				// do nothing
			}

			Notification.Builder builder = new Notification.Builder(context);
			builder.setChannelId(CHANNEL_ID);
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(smallIcon);
			builder.setTicker(tickerText);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setVibrate(null);
			// Tapping the notification starts activityClass through a PendingIntent with request
			// code 0 and no flags.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, activityClass), 0));

			return builder.build();
		}
		else
		{
			Notification.Builder builder = new Notification.Builder(context);
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(smallIcon);
			builder.setTicker(tickerText);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setVibrate(null);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, activityClass), 0));

			// Older platforms build the notification through getNotification.
			return builder.getNotification();
		}
	}
	
	/**
	 * Leaves metrics untouched when the context, window manager or display is missing, so callers
	 * then see its prior values.
	 */
	public static void getScreenMetrics(final Context context, DisplayMetrics metrics)
	{
	  if (context == null || metrics == null)
	  	return;
		
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null)
			return;
		
		final Display display = wm.getDefaultDisplay();
		if (display == null)
			return;
		
		display.getMetrics(metrics);
	}
	
	public static void showToast(Context context, CharSequence message,
      CharSequence type, View.OnClickListener listener)
	{
		// Null or empty messages show nothing; others appear as a long toast.
		if (StringUtils.isEmpty(message))
			return;
		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
