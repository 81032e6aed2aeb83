/*
 * Immutable holder of one job position, built by LinkedInMainActivity from each entry of a
 * profile's positions JSON. The fields are set once and read through the getters.
 */
package com.elterix.contacts.android.activities.updates;

/**
 * One LinkedIn job position, as listed by LinkedInJobDataAdapter. Any value may be null.
 */
public class Position {
    private final String title;
    private final String company;
    private final String summary;
    /**
     * Already formatted for display, such as "2008 - Present".
     */
    private final String dateRange;

    public Position(String title, String company, String summary, String dateRange) {
        this.title = title;
        this.company = company;
        this.summary = summary;
        this.dateRange = dateRange;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    public String getSummary() {
        return summary;
    }

    public String getDateRange() {
        return dateRange;
    }
}
