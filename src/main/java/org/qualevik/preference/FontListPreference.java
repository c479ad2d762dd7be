/*
 * Offers a font list whose choices are filled the first time the preference is clicked. A
 * background task loads each file in /system/fonts as a Typeface into a static map that already
 * holds three built-in faces. It then turns the map keys into display names and values, sets them
 * as entries, and opens the normal list dialog. Later clicks open the dialog directly, because the
 * entries are no longer null.
 */
package org.qualevik.preference;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.io.File;
import java.lang.reflect.Array;
import java.util.HashMap;

import org.qualevik.utils.Log;

public class FontListPreference extends ListPreference
{
    /**
     * Shared by all instances. Keys are either built-in names or absolute file paths, and a
     * repeated scan replaces the entry for the same path.
     */
    private static final HashMap<String, Typeface> fontMap = new HashMap<String, Typeface>();
    private static final String TAG="FontListPref";
    private class FillerTask extends AsyncTask<Void, Void, String[][] >

    {
    	private ProgressDialog dialog;
    	
    	@Override
    	protected void onPreExecute()
    	{
    		Log.v(TAG, "Asyncfill starting dialog");
    		dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
    	}
    	
    	@Override
    	protected void onCancelled()
    	{
			   if (dialog!=null) {dialog.dismiss();}
			super.onCancelled();
    	}

    	@Override
        protected String[][] doInBackground(final Void... parms)
        {
    		Log.v(TAG, "Asyncfill background job started");
    		File dir= new File("/system/fonts");
    		File[] filelist=dir.listFiles();
    		for (File file:filelist) {
    			Typeface tf = Typeface.createFromFile(file.getAbsolutePath());
    			fontMap.put(file.getAbsolutePath(),tf);

    		}
    		Log.v(TAG, "Fill done");
    		int[] dimensions={2,fontMap.size()};
    		// Creates a String[2][n], with display names in row 0 and the matching values in row
    		// 1. n is the map size, so counter never runs past it, and the order follows HashMap
    		// iteration.
    		String[][] result=(String[][]) Array.newInstance(String.class, dimensions);
    		int counter=0;
    		for (String font:fontMap.keySet()) {
    			// For "/system/fonts/Roboto.ttf" the last path segment is "Roboto.ttf" and the
    			// ".ttf" split leaves "Roboto". Built-in keys such as "Normal" contain no
    			// separator and pass through unchanged.
    			result[0][counter]=font.split(File.separatorChar+"")[font.split(File.separatorChar+"").length-1].split(".ttf")[0];
    			result[1][counter]=font;
    			counter++;
    		}
            return result;
        }

    	@Override
    	protected void onPostExecute(String[][] result)
    	{
    		Log.v(TAG, "Asyncfill finished");
    		try {
    		   if (dialog!=null) {dialog.dismiss();}
    		   if (FontListPreference.this!=null) {
		        	FontListPreference.this.setEntries(result[0]);
		        	FontListPreference.this.setEntryValues(result[1]);
		        	// Calls ListPreference's own onClick rather than this class's override, so the
		        	// dialog opens without starting another scan.
		        	FontListPreference.super.onClick();
    		   }
    		} catch (IllegalArgumentException e) {
    			Log.d(TAG,"Problem closing dialog");	
    		}
    	}
    }

    private FillerTask filler;

    public FontListPreference(final Context context)
    {
        super(context);
    }

    public FontListPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    static {
		fontMap.put("Normal",Typeface.DEFAULT);
		fontMap.put("NormalBold",Typeface.DEFAULT_BOLD);
		fontMap.put("Monospace",Typeface.MONOSPACE);
    }

    @Override
    protected void onClick()
    {
    	Log.v(TAG,"OnClick");

    	if (getEntries()==null) {
    		filler=new FillerTask();
    		filler.execute();
    	}
    	else {
    		super.onClick();
    	}
    }
}
