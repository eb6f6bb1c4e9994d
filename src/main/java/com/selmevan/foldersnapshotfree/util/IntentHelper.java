/*
 * Static helpers that build and start Android intents for opening files, URLs, store pages, mail,
 * sharing and the about screen. Each launch goes through startIntent, which turns any exception
 * from startActivity into false, so callers chain fallbacks: openFile tries a folder type then a
 * wildcard type, openInStore tries the Play Store app then a browser URL, and shareText tries a
 * chooser with per-app extra intents before a plain chooser. Most void entry points end with a
 * toast when every attempt failed.
 */
package com.selmevan.foldersnapshotfree.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;

import com.selmevan.foldersnapshotfree.AboutActivity;
import com.selmevan.foldersnapshotfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class IntentHelper
{
	/* constants */
	private static final String []mimeTypes = { "resource/folder", "*/*" };
	
	/* methods */
	public static void showAbout(Context context)
	{
		if(context == null)
			return;
		
        Intent intent = new Intent(context, AboutActivity.class);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP reuses an AboutActivity
        // already on the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if(startIntent(context, intent))
        	return;
        
        // The toast text joins a string resource with the activity's class name.
        UiUtils.showToast(
        		context,
        		Format.join(context.getString(R.string.ob), AboutActivity.class.getCanonicalName()),
        		null, null
        );
	}
    
    public static boolean supportsApi22()
    {
    	// SDK_INT above 21 means API level 22 or later.
    	return android.os.Build.VERSION.SDK_INT > 21;
    }
	
	/**
	 * Any exception, for example no matching activity or a null context, is reported as false
	 * instead of propagating.
	 */
	public static boolean startIntent(Context context, Intent intent)
	{
		boolean started;
		try
		{
			context.startActivity(intent);
			started = true;
		}
		catch(Exception e)
		{
			started =  false;
		}
		
		return started;
	}
	
    public static boolean startViewUri(Context context, Uri uri, String mimeType)
    {
		if(uri == null)
			return false;
	
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, (mimeType == null) ? "*/*" : mimeType);
		if(supportsApi22() && "*/*".equals(intent.getType()))
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
		
		return startIntent(context, intent);
    }
    
	public static boolean openFile(Context context, File fileOrDir)
	{
		if(fileOrDir == null)
			return false;
		
		Uri uri = Uri.fromFile(fileOrDir);
		int i = 0;
		while(i < mimeTypes.length && !startViewUri(context, uri, mimeTypes[i]))
			i++;
		
		return i < mimeTypes.length;
	}
	
    public static boolean openUrlInBrowser(Context context, String url)
    {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Passing the package name as the application id lets a browser tie repeated opens to this
		// app.
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		
		return startIntent(context, intent);
    }
    
    /**
     * Opens marketUri only through the Play Store app's activity; a missing package manager, a
     * null result list, no such entry or a failed start all fall back to browserUrl.
     */
    public static boolean openInStore(Context context, String marketUri, String browserUrl)
    {
    	if(context == null || marketUri == null || browserUrl == null)
    		return false;
    	
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));

    	PackageManager pm = context.getPackageManager();
    	if(pm == null)
    		return openUrlInBrowser(context, browserUrl); 
    	List<ResolveInfo> list = pm.queryIntentActivities(i, /* defaults */0);
    	if(list == null)
    		return openUrlInBrowser(context, browserUrl);
    	
    	for(int j = 0, len = list.size(); j < len; j++)
		{
			ResolveInfo ri = list.get(j);
			if(ri == null)
				continue;
			ActivityInfo ai = ri.activityInfo;
			if(ai == null)
				continue;
			//google play android
			if("com.android.vending".equals(ai.packageName))
			{
				i.setComponent(new ComponentName(ai.packageName, ai.name));
				if(startIntent(context, i))
					return true;
				// After the store activity fails, no other resolver is tried; control goes to the
				// browser fallback.
				break;
			}
		}
    	
    	return openUrlInBrowser(context, browserUrl); 
    }
    
    /**
     * The URI string is parsed as the VIEW data, with subject and body carried as extras.
     */
    public static boolean sendMail(Context context, String uri, String subject, String content)
    {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		
		return startIntent(context, intent);
    }
	
	/**
	 * Facebook targets receive facebookText and Twitter targets receive noFacebookText, each as a
	 * labeled explicit intent added to the chooser's initial list; every other target gets the
	 * plain intent with noFacebookText.
	 */
	public static boolean shareText(
			Context context,
			String chooseTitle,
			String title,
			String noFacebookText,
			String facebookText
	)
	{
		if(context == null)
			return false;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, noFacebookText);
		
		PackageManager pm = context.getPackageManager();
		if(pm != null)
		{
			List<ResolveInfo> list = pm.queryIntentActivities(intent, /* defaults */0);
			if(list != null)
			{
				List<LabeledIntent> extraIntents = new ArrayList<LabeledIntent>();
				for(int i = 0, len = list.size(); i < len; i++)
				{
					ResolveInfo ri = list.get(i);
					if(ri == null)
						continue;
					ActivityInfo ai = ri.activityInfo;
					if(ai == null)
						continue;
					String packageName = ai.packageName;
					if(packageName == null)
						continue;
					// Lowercasing makes the prefix checks below case-insensitive.
					packageName = packageName.toLowerCase();
					//facebook text
					if(packageName.startsWith("com.facebook."))
					{
						Intent intent2 = new Intent(Intent.ACTION_SEND);
						intent2.setType("text/plain");
						intent2.putExtra(Intent.EXTRA_SUBJECT, title);
						intent2.putExtra(Intent.EXTRA_TEXT, facebookText);
						intent2.setComponent(new ComponentName(ai.packageName, ai.name));
						extraIntents.add(new LabeledIntent(intent2, ai.packageName, ri.loadLabel(pm), ri.icon));
					}
					else
					{
						if(packageName.startsWith("com.twitter."))
						{
							Intent intent2 = new Intent(Intent.ACTION_SEND);
							intent2.setType("text/plain");
							intent2.putExtra(Intent.EXTRA_SUBJECT, title);
							intent2.putExtra(Intent.EXTRA_TEXT, noFacebookText);
							intent2.setComponent(new ComponentName(ai.packageName, ai.name));
							extraIntents.add(new LabeledIntent(intent2, ai.packageName, ri.loadLabel(pm), ri.icon));
						}
					}
				}
				
				try
				{
					Intent chooser = Intent.createChooser(intent, chooseTitle);
					chooser.putExtra(
							Intent.EXTRA_INITIAL_INTENTS,
							extraIntents.toArray(new LabeledIntent[extraIntents.size()])
					);
					
					if(startIntent(context, chooser))
						return true;
					// If the chooser with extra intents fails, a plain chooser is tried once more.
					return startIntent(context, Intent.createChooser(intent, chooseTitle));
				}
				catch(Exception e)
				{
				}
			}
		}
		
		// Reached when there is no package manager, the query returned null, or building the
		// chooser threw.
		return startIntent(context, Intent.createChooser(intent, chooseTitle));
	}
	
    /**
     * Shares a feedback text built from string resources and a store link, which is also passed as
     * the Facebook text; a toast follows when no chooser could start.
     */
    public static void sendFeedback(Context context)
    {
    	String msg = context.getString(R.string.x);
    	
		String subject = context.getString(R.string.ln);
		String dummy = new String(new char[]{});
		dummy = "market://details?id=" + dummy;
		CharSequence content = Format.join(context.getString(R.string.jn), msg, dummy);
		if(shareText(context, subject, msg, content.toString(), dummy))
			return;

		UiUtils.showToast(context, context.getString(R.string.ob), null, null);
    }
    
	public static void shareLink(Context context, String content)
	{
		if(context == null)
			return;
		
		String dummy = new String(new char[]{});
		String subject = getAppVersionLabel(context);
		// Uses the app version label as the mail subject and shows a toast when no activity could
		// handle the intent.
		if(sendMail(context, dummy, subject, content))
			return;

		UiUtils.showToast(context, context.getString(R.string.ob), null, null);
	}
	
    public static boolean supportsApi24()
    {
    	return android.os.Build.VERSION.SDK_INT > 23;
    }
	
    public static boolean shareFile(Context context, Uri fileUri, String fileType)
    {
		if(fileUri == null)
			return false;
    	
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType((fileType == null) ? "*/*" : (fileType));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getAppVersionLabel(context));
		shareIntent.putExtra(Intent.EXTRA_TEXT, fileUri.getPath());
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		
		return startIntent(context, shareIntent);
    }
    
    /**
     * Returns null when the package is not found or any other exception occurs, including a null
     * context.
     */
    public static PackageInfo getPackageInfo(Context context, String pkgName)
    {
    	try
    	{
    		return context.getPackageManager().getPackageInfo(pkgName, /* defaults */0);
    	}
    	catch(Exception e)
    	{
    	}
    	
    	return null;
    }
    
    /**
     * Tries the market URI for this package in the Play Store app, then the web store page, and
     * finally shows a toast.
     */
    public static void rateApp(Context context)
    {
    	if(context == null)
    		return;
    	
    	String pkgName = context.getPackageName();
    	if(openInStore(
    			context,
    			"market://details?id=" + pkgName,
    			"https://play.google.com/store/apps/details?id=" + pkgName
    	))
    		return;
    	
    	UiUtils.showToast(context, context.getString(R.string.ob), null, null);
    }
    
    public static boolean supportsApi26()
    {
    	return android.os.Build.VERSION.SDK_INT > 25;
    }
    
    public static void openDeveloperPage(Context context)
    {
    	if(context == null)
    		return;
    	
    	if(openInStore(
    			context,
    			"market://search?q=pub:SampleStudio",
    			"https://play.google.com/store/apps/developer?id=SampleStudio"
    	))
    		return;
    	
    	UiUtils.showToast(context, context.getString(R.string.ob), null, null);
    }
    
    public static void openWebsite(Context context)
    {
    	// Unlike the other entry points, failure here is silent because the result is ignored.
    	openUrlInBrowser(context, /* site */"https://samplestudio.example/");
    }
    
	/**
	 * Appends versionName and the package in angle brackets to a string resource; for version
	 * "1.2" and package "a.b" the tail is "1.2 <a.b>".
	 */
	public static String getAppVersionLabel(Context context)
	{
		if(context == null)
			return null;
		
		String pkgName = context.getPackageName();
		PackageInfo pkgInfo = IntentHelper.getPackageInfo(context, pkgName);
		
        return 
          	context.getString(R.string.x)
          		+ ""
           		+ pkgInfo.versionName + " <" + pkgName + ">";
	}
}
