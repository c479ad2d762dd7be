/*
 * Scans storage for .ttf files and caches their paths in the global preferences as one string
 * joined by ARRAY_SEP. Clicking the preference starts two background scans, one of /data and one
 * of external storage. Each scan writes its result under its own cache key when it finishes.
 * Static helpers read those caches back as arrays and list /system/fonts directly;
 * FontPickerActivity uses these to build its list.
 */
package org.qualevik.preference;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;

import java.io.File;

import org.qualevik.configure.ConfigHelper;
import org.qualevik.utils.Log;

public class FontScanPreference extends Preference
{
    private static final String PATH_SYSTEM="/system/fonts";
    private static final String PATH_APPS="/data";
    private static final String TAG="ApplicationListPref";
	/**
	 * Joins cached paths; fontStringToArray splits on the same separator.
	 */
	private static final String ARRAY_SEP=";";
    private class FontScanner extends AsyncTask<String, String, String >

    {
    	private ProgressDialog dialog;
    	private String pref;

    	@Override
    	protected void onPreExecute()
    	{
    		Log.v(TAG, "Asyncfill starting dialog");
    		dialog = ProgressDialog.show(getContext(), "", "Scanning...", true);
    	}

    	@Override
    	protected void onCancelled()
    	{
			   if (dialog!=null) {dialog.dismiss();}
			super.onCancelled();
    	}

    	@Override
        protected String doInBackground(final String... path)
        {
    		Log.v(TAG, "Asyncfill background job started");
    		// path[0] is the directory to scan, and path[1] is the preference key that
    		// onPostExecute writes the result to.
    		pref=path[1];
            return fontScan(path[0],"");
        }

    	@Override
    	protected void onProgressUpdate(final String... progress)
    	{
  		   // Shows the directory currently being scanned, as published by fontScan.
  		   if (dialog!=null) {dialog.setMessage("Scanning...\n"+progress[0]);}
    	   super.onProgressUpdate(progress);
    	}

    	@Override
    	protected void onPostExecute(final String result)
    	{
    		Log.v(TAG, "Asyncfill finished");
    		try {
    		   final SharedPreferences prefs=ConfigHelper.getGlobalPrefs(getContext());  
    		   final SharedPreferences.Editor editor=prefs.edit();
    		   editor.putString(pref,result);
    		   editor.commit();
    		   if (dialog!=null) {dialog.dismiss();}
    		} catch (final IllegalArgumentException e) {
    			Log.d(TAG,"Problem closing dialog");	
    		}
    	}

    	/**
    	 * Walks the tree depth first. It appends ";path" for each entry whose name ends in ".ttf"
    	 * and recurses into other directories; a null listFiles result adds nothing. For example,
    	 * a.ttf then b.ttf in /x give ";/x/a.ttf;/x/b.ttf", which the trim below turns into
    	 * "/x/a.ttf;/x/b.ttf".
    	 */
    	private String fontScan(final String base, String cache) {
    		final File dir = new File(base);
    		Log.v(TAG, "Scanning: "+base);
    		publishProgress(base);
    		final File[] filelist=dir.listFiles();
    		if (filelist!=null&&filelist.length>0) {
	    		for (final File file:filelist) {
	    			if (file.getName().endsWith(".ttf")) {
		    			cache=cache+ARRAY_SEP+file.getAbsolutePath();
		    			Log.v(TAG,"Found: "+file.getName());
	    			}
	    			else {
	    				if (file.isDirectory())
	    				{
	    					cache=fontScan(file.getAbsolutePath(),cache);
	    				}
	    			}
	    		}
    		}
    		// Removes only a leading separator, so repeating this at each recursion level leaves
    		// the inner separators intact.
    		if (cache.length()>0&&ARRAY_SEP.equals(cache.substring(0, 1))) {
    			cache=cache.substring(1);
    		}
    		return cache;
    	}
    }

    public FontScanPreference(final Context context)
    {
        super(context);
    }

    public FontScanPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    private static String[] fontStringToArray(final String fontString) {
    	// An empty string must map to no entries, because splitting "" would give one empty
    	// element.
    	if (fontString.equals("")) {
    		return new String[0];
    	}
    	else
    	{
    		return fontString.split(ARRAY_SEP);
    	}
    }

    public static String[] getCachedFonts(final Context c,final String pref) {
    	final SharedPreferences prefs=ConfigHelper.getGlobalPrefs(c);  
    	return fontStringToArray(prefs.getString(pref,""));
    }

    public static String[] getSystemFonts() {

		final File dir= new File(PATH_SYSTEM);
		final File[] filelist=dir.listFiles();
		String result = "";
		for (final File file:filelist) {
			// Takes only plain files directly inside /system/fonts. Unlike fontScan, this does not
			// go down into subdirectories.
			if (file.isFile()&&file.getName().endsWith(".ttf")) {
				Log.v(TAG,"Found system font: "+file.getName());
				result=result+ARRAY_SEP+file.getAbsolutePath();
			}	
		}
		if (result.length()>0&&ARRAY_SEP.equals(result.substring(0, 1))) {
			result=result.substring(1);
		}
		return fontStringToArray(result);
	}

    @Override
    protected void onClick()
    {
    	Log.v(TAG,"OnClick");
    	final FontScanner scannerApps=new FontScanner();
    	scannerApps.execute(PATH_APPS,ConfigHelper.GLOBAL_FONTCACHE_APPS);
    	final FontScanner scannerSD=new FontScanner();
    	scannerSD.execute(Environment.getExternalStorageDirectory().getAbsolutePath(),ConfigHelper.GLOBAL_FONTCACHE_SD);
    }
}
