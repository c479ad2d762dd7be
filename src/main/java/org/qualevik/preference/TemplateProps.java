/*
 * Parses a template tag "width:areaFlags:clockFont,textFont" into public fields next to the
 * template's layout id, turning the font names into Typeface objects via
 * FontPickerActivity.getFont.
 */
package org.qualevik.preference;

import android.graphics.Typeface;

public class TemplateProps {
    public int width; // in columns
    /**
     * A tag with fewer than six flags leaves later slots at these defaults; more than six runs
     * past the array.
     */
    public int[] areas = {1,0,0,0,0,0}; // first area active by default until the tag is read

    public int id;

    public Typeface clockFont;
    public Typeface textFont;

    public TemplateProps(int id, String tag){
        this.id = id;

        String[] stag = tag.split(":");

        // For "2:1,0,0,0,0,0:Normal,Normal", width is 2 and only areas[0] is 1.
        this.width = Integer.parseInt(stag[0]);
        String[] sareas = stag[1].split(",");
        for (int i = 0; i < sareas.length; i++) {
            areas[i] = Integer.parseInt(sareas[i]);
        }

        this.clockFont = FontPickerActivity.getFont(stag[2].split(",")[0]);
        this.textFont = FontPickerActivity.getFont(stag[2].split(",")[1]);
    }


}
