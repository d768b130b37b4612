/*
 * Holds one painting's fields as they are written to and read from the database, and formats them
 * as a multi-line text block whose date and size wording depends on the yearText and dimensionText
 * labels.
 */
package com.melvara.artpiece;

public class Painting {
    public String title;
    public String artist;

    public int year;
    public String yearText; //circa, century, etc...

    public String medium;
    public float width;
    public float height;
    public String dimensionText; //exact dimension, diameter, or each

    public String museum;

    //9 attributes
    private String getDateString() {
        // A circa label gives "circa 1880", any other label replaces the year outright, as "1860s"
        // does, and a null or empty label gives just the year.
        String dateString = "";
        if(yearText != null && !yearText.isEmpty()) {
            if("circa".equals(yearText)) {
                dateString += yearText + " " + Integer.toString(year);
            } else {
                dateString = yearText;
            }
        } else {
            dateString = Integer.toString(year);
        }
        return dateString;
    }

    /**
     * With no label, height 60 and width 80 give "60.0cm x 80.0cm". The each label appends "
     * each", diameter shows only the height, and any other label prints error.
     */
    private String getDimensionString() {
        String dimensionString = "";
        if(dimensionText != null && !dimensionText.isEmpty()) { //get width, unless null, or diameter
            if("each".equals(dimensionText)) {
                dimensionString = height + "cm" + " x " + width + "cm each";
            } else if("diameter".equals(dimensionText)) {
                dimensionString = height + "cm diameter";
            } else {
                dimensionString = "error";
            }
        } else {
            dimensionString = height + "cm" + " x " + width + "cm";
        }
        return dimensionString;
    }

    public String toString() {
        return "Title: " + title + "\n" + "Artist: " + artist + "\n" + "Date: " + getDateString() + "\n" + "Medium: " + medium + "\n"
                + "Dimensions: " + getDimensionString() + "\nMuseum: " + museum;
    }
}
