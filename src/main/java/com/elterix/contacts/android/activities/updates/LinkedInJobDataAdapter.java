/*
 * Lists job positions from a raw Vector whose elements are cast to Position, one row per element.
 * Each row shows title, company and date range, plus a summary that toggles between a short and a
 * full form. Two TextViews carry the two forms. A clickable span at the end of each one swaps
 * which view is visible, and every bind starts collapsed. Rows are recycled through a ViewHolder
 * kept in the view's tag.
 */
package com.elterix.contacts.android.activities.updates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.social.NonUnderlinedClickableSpan;

import java.util.Vector;

public class LinkedInJobDataAdapter extends BaseAdapter {
    /**
     * Raw Vector: each element must be a Position, or the casts in getView throw
     * ClassCastException; its size is the row count.
     */
    private Vector data;

    private LayoutInflater inflater = null;
    private Handler mHandler;
    boolean state = true;

    public LinkedInJobDataAdapter(Activity activity, Handler handler, Vector store) {
        data = store;
        mHandler = handler;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row only when none is offered for reuse, and otherwise takes the holder from its
     * tag. Each call builds new spans and click handlers for the summary.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.updates_tab_linkedin_job_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.title);
            holder.company = (TextView) vi.findViewById(R.id.company);
            holder.dateRange = (TextView) vi.findViewById(R.id.date_range);
            holder.summary_half = (TextView) vi.findViewById(R.id.linkedin_profile_summary_half);
            holder.summary_full = (TextView) vi.findViewById(R.id.linkedin_profile_summary_full);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        
        // A null title, company or date range empties its view, so a recycled row keeps no
        // earlier job's text.
        String titleStr = ((Position) data.get(position)).getTitle();
        if (titleStr != null) {
            holder.title.setText(titleStr);
        } else {
            holder.title.setText("");
        }
        
        String companyStr = ((Position) data.get(position)).getCompany();
        if (companyStr != null) {
            holder.company.setText(companyStr);
        } else {
            holder.company.setText("");
        }
        
        // A null or empty summary hides both summary views, so a recycled row shows no earlier
        // summary.
        String summaryStr = ((Position) data.get(position)).getSummary();
        if (summaryStr != null && summaryStr.length() > 0) {
            holder.summary_half.setVisibility(View.VISIBLE);
            String leading_half;
            // Cuts the text to 45 characters. A 100-character summary shows characters 0 to 44
            // followed by " (more)", while a 30-character summary shows in full, still followed by
            // " (more)".
            if (summaryStr != null && summaryStr.length() > 45) {
                leading_half = summaryStr.substring(0, 45);
            } else {
                leading_half = summaryStr;
            }
            String trailing_half = " (more)";
            
            SpannableStringBuilder stringBuilderHalf = new SpannableStringBuilder();
            stringBuilderHalf.append(leading_half);
            stringBuilderHalf.append(trailing_half);
            // The span covers only " (more)"; with a 45-character leading part it runs from 45 to
            // 52, since the suffix is 7 characters. It is built with the short view first and the
            // full view second, and its click hides firstView and shows secondView.
            stringBuilderHalf.setSpan(new NonUnderlinedClickableSpan(holder.summary_half, holder.summary_full) {
                @Override
                public void onClick(View widget) {
                    Log.i("Linkedin Profile got clicks", "The link was clicked!");
                    firstView.setVisibility(View.GONE);
                    secondView.setVisibility(View.VISIBLE);
                }
            }, leading_half.length(), leading_half.length()+trailing_half.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.summary_half.setText(stringBuilderHalf);  
            // LinkMovementMethod lets the clickable span receive taps; without it the suffix would
            // not react.
            holder.summary_half.setMovementMethod(LinkMovementMethod.getInstance());
            holder.summary_half.setLinkTextColor(Color.GRAY);

            
            // Reset to collapsed on every bind, so a recycled row that was expanded earlier shows
            // the short form again.
            holder.summary_full.setVisibility(View.GONE);
            String leading_full = summaryStr;
            String trailing_full = " (less)";
            
            SpannableStringBuilder stringBuilderFull = new SpannableStringBuilder();
            stringBuilderFull.append(leading_full);
            stringBuilderFull.append(trailing_full);
            // The span covers " (less)", the last 7 characters of the full text. Clicking reverses
            // the swap by showing firstView and hiding secondView.
            stringBuilderFull.setSpan(new NonUnderlinedClickableSpan(holder.summary_half, holder.summary_full) {
                @Override
                public void onClick(View widget) {
                    Log.i("Linkedin Profile got clicks", "The link was clicked!");
                    firstView.setVisibility(View.VISIBLE);
                    secondView.setVisibility(View.GONE);
                }
            }, leading_full.length(), leading_full.length()+trailing_full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.summary_full.setText(stringBuilderFull);  
            holder.summary_full.setMovementMethod(LinkMovementMethod.getInstance());
            holder.summary_full.setLinkTextColor(Color.GRAY);
            
        } else {
            holder.summary_half.setVisibility(View.GONE);
            holder.summary_full.setVisibility(View.GONE);
        }
        
        String dateRangeStr = ((Position) data.get(position)).getDateRange();
        if (dateRangeStr != null) {
            holder.dateRange.setText(dateRangeStr);
        } else {
            holder.dateRange.setText("");
        }

        return vi;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter. It caches the
     * five row views in the tag.
     */
    public class ViewHolder {
        public TextView title;
        public TextView company;
        public TextView summary_half;
        public TextView summary_full;
        public TextView dateRange;
    }
}
