/*
 * Groups a flat list of visited sites into sections labelled by date, feeds them to an expandable
 * list, and gives each row a delete icon. The constructor builds the grouping once through
 * createGroups. After that, every count, getter and view method turns a group position into a
 * label via historyCategories, then uses that label as the key into historyCollections. Each row
 * shows the URL, plus the title, formatted visit time and visit count when present. Its delete
 * icon removes the entry from its group and from the shared list passed in, then asks the list to
 * redraw.
 */
package com.tt.android.dm.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BrowserHistoryExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * The hosting activity, used for resources, layout inflaters and string lookup.
     */
    private BrowserActivity bAct;
    /**
     * The same list object the caller passed in, not a copy, so row deletions are seen by the
     * caller.
     */
    private ArrayList<SiteParams> historyItems;
    /**
     * Maps each label text to the sites in that group, kept in the order they appear in
     * historyItems.
     */
    private Map<String, ArrayList<SiteParams>> historyCollections;
    /**
     * Group labels in order of first appearance, kept in step with the keys of historyCollections;
     * this is what lets a group position be turned into a map key.
     */
    private ArrayList<String> historyCategories;

    public BrowserHistoryExpandableListAdapter(BrowserActivity context, ArrayList<SiteParams> hItems)
    {
        bAct = context;
        historyItems = hItems;
        // Grouping runs only here, so changes made to historyItems outside this adapter do not
        // regroup it; the only change made in place is the delete listener's.
        createGroups();
    }

    /**
     * Puts each item under exactly one label and builds the map and the ordered label list
     * together. Two items share a group only when their label strings match exactly.
     * Calendar.getInstance uses the device's default time zone and locale.
     */
    private void createGroups()
    {
        historyCollections = new HashMap<String, ArrayList<SiteParams>>();
        historyCategories = new ArrayList<String>();
        Calendar cNow = Calendar.getInstance();
        Calendar cHist = Calendar.getInstance();

        for (int i = 0; i < historyItems.size(); i++)
        {
            // A visit time of zero means no known time; all such items share one group labelled
            // "...".
            if(historyItems.get(i).lastVisitTime == 0)
            {
                String categoryText = "...";
                if (!historyCollections.containsKey(categoryText))
                {
                    historyCollections.put(categoryText, new ArrayList<SiteParams>());
                    historyCategories.add(categoryText);
                }
                historyCollections.get(categoryText).add(historyItems.get(i));
            }
            else
            {
                cHist.setTimeInMillis(historyItems.get(i).lastVisitTime);
                // Items from another year are grouped by month and year only. For example, a visit
                // on 5 March 2023 viewed in 2024 gives "March 2023" with an English locale on API
                // 9 and later, where Calendar.getDisplayName exists, or "03/2023" below that
                // level.
                if(cHist.get(Calendar.YEAR) != cNow.get(Calendar.YEAR))
                {
                    String categoryText = "";
                    if (Build.VERSION.SDK_INT >= 9) categoryText += cHist.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
                    else
                    {
                        // Calendar.MONTH is zero-based
                        if (cHist.get(Calendar.MONTH) + 1 > 9) categoryText += (cHist.get(Calendar.MONTH) + 1) + "/";
                        else categoryText += "0" + (cHist.get(Calendar.MONTH) + 1) + "/";
                    }
                    categoryText += cHist.get(Calendar.YEAR);

                    if (!historyCollections.containsKey(categoryText))
                    {
                        historyCollections.put(categoryText, new ArrayList<SiteParams>());
                        historyCategories.add(categoryText);
                    }
                    historyCollections.get(categoryText).add(historyItems.get(i));
                }
                else if(cHist.get(Calendar.MONTH) == cNow.get(Calendar.MONTH) && cHist.get(Calendar.DAY_OF_MONTH) == cNow.get(Calendar.DAY_OF_MONTH))
                {
                    // The year already matches here, so an equal month and day means the visit was
                    // today; the label is day, month and year plus a localized "today" suffix from
                    // resources.
                    String categoryText = "";
                    if (Build.VERSION.SDK_INT >= 9) categoryText = " " + cHist.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
                    else
                    {
                        if (cHist.get(Calendar.MONTH) + 1 > 9) categoryText += "/" + (cHist.get(Calendar.MONTH) + 1) + "/";
                        else categoryText += "/0" + (cHist.get(Calendar.MONTH) + 1) + "/";
                    }
                    // The day is padded to two digits, and the month part already carries its
                    // spaces or slashes. So 5 March 2024 becomes "05 March 2024" on API 9 and
                    // later, or "05/03/2024" below it, and the next line then appends " - " and
                    // the resource text.
                    if (cHist.get(Calendar.DAY_OF_MONTH) > 9) categoryText = cHist.get(Calendar.DAY_OF_MONTH) + categoryText + cHist.get(Calendar.YEAR);
                    else categoryText = "0" + cHist.get(Calendar.DAY_OF_MONTH) + categoryText + cHist.get(Calendar.YEAR);
                    categoryText += " - " + bAct.getResources().getString(R.string.browser_history_today);

                    if (!historyCollections.containsKey(categoryText))
                    {
                        historyCollections.put(categoryText, new ArrayList<SiteParams>());
                        historyCategories.add(categoryText);
                    }
                    historyCollections.get(categoryText).add(historyItems.get(i));
                }
                else
                {
                    // Other visits in the current year get one group per calendar day, labelled as
                    // in the today branch but without the suffix.
                    String categoryText = "";
                    if (Build.VERSION.SDK_INT >= 9) categoryText = " " + cHist.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
                    else
                    {
                        if (cHist.get(Calendar.MONTH) + 1 > 9) categoryText += "/" + (cHist.get(Calendar.MONTH) + 1) + "/";
                        else categoryText += "/0" + (cHist.get(Calendar.MONTH) + 1) + "/";
                    }
                    if (cHist.get(Calendar.DAY_OF_MONTH) > 9) categoryText = cHist.get(Calendar.DAY_OF_MONTH) + categoryText + cHist.get(Calendar.YEAR);
                    else categoryText = "0" + cHist.get(Calendar.DAY_OF_MONTH) + categoryText + cHist.get(Calendar.YEAR);

                    if (!historyCollections.containsKey(categoryText))
                    {
                        historyCollections.put(categoryText, new ArrayList<SiteParams>());
                        historyCategories.add(categoryText);
                    }
                    historyCollections.get(categoryText).add(historyItems.get(i));
                }
            }
        }
    }

    @Override
    public int getGroupCount()
    {
        // The map size equals the size of historyCategories, since createGroups always adds to
        // both together.
        return historyCollections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // The group position picks the label, and the label picks the list; a position outside
        // historyCategories throws IndexOutOfBoundsException.
        return historyCollections.get(historyCategories.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // Returns the label String, which getGroupView casts back.
        return historyCategories.get(groupPosition);
    }

    @Override
    public SiteParams getChild(int groupPosition, int childPosition)
    {
        return historyCollections.get(historyCategories.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child IDs are positions within their own group, so the same ID repeats across groups.
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        String groupTitle = (String) getGroup(groupPosition);
        // Inflates only when no recycled view is offered; a reused view already has the layout, so
        // only its text is reset.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) bAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.browser_history_group_title_layout, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.historyGroupTitleText);
        // Bold is applied on every bind, whether the view is recycled or new.
        item.setTypeface(null, Typeface.BOLD);
        item.setText(groupTitle);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final String url = getChild(groupPosition, childPosition).url;
        LayoutInflater inflater = bAct.getLayoutInflater();

        if (convertView == null) convertView = inflater.inflate(R.layout.browser_history_item_layout, null);

        TextView mainTxt = (TextView) convertView.findViewById(R.id.historyDialogMainText);
        TextView titleTxt = (TextView) convertView.findViewById(R.id.historyDialogTitleText);
        TextView lastVisitTxt = (TextView) convertView.findViewById(R.id.historyDialogLastVisitTimeText);
        TextView hitCountTxt = (TextView) convertView.findViewById(R.id.historyDialogHitCountText);
        ImageView delete = (ImageView) convertView.findViewById(R.id.historyDialogDeleteImg);

        // A new listener is attached on every bind so a recycled row never keeps the positions of
        // the row it showed before; the captured groupPosition and childPosition belong to this
        // bind.
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayList<SiteParams> groupItems = historyCollections.get(historyCategories.get(groupPosition));
                // Removes by index from the group's list, then by object from historyItems using
                // equals. notifyDataSetChanged makes the list rebind its rows, so each listener
                // gets fresh positions.
                SiteParams removed = groupItems.remove(childPosition);
                notifyDataSetChanged();
                historyItems.remove(removed);
            }
        });

        mainTxt.setText(url);

        // The title row is hidden when the title is null or empty; the null test comes first, so
        // equals is never called on null.
        if(getChild(groupPosition, childPosition).title == null || getChild(groupPosition, childPosition).title.equals("") || getChild(groupPosition, childPosition).title.length() < 1)
        {
            titleTxt.setVisibility(View.GONE);
        }
        else
        {
            titleTxt.setVisibility(View.VISIBLE);
            titleTxt.setText(getChild(groupPosition, childPosition).title);
        }

        // A visit time of zero hides the time field, matching the "..." group in createGroups.
        if(getChild(groupPosition, childPosition).lastVisitTime == 0)
        {
            lastVisitTxt.setVisibility(View.GONE);
        }
        else
        {
            lastVisitTxt.setVisibility(View.VISIBLE);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(getChild(groupPosition, childPosition).lastVisitTime);
            String timeTxt = "";

            // Builds year/month/day hour:minute:second in local time with two-digit padding, for
            // example 2024/03/05 09:07:03.
            timeTxt += c.get(Calendar.YEAR);
            timeTxt += "/";

            // Calendar.MONTH is zero-based
            if(c.get(Calendar.MONTH) + 1 > 9) timeTxt += (c.get(Calendar.MONTH) + 1) + "/";
            else timeTxt += "0" + (c.get(Calendar.MONTH) + 1) + "/";

            if(c.get(Calendar.DAY_OF_MONTH) > 9) timeTxt += c.get(Calendar.DAY_OF_MONTH) + " ";
            else timeTxt += "0" + c.get(Calendar.DAY_OF_MONTH) + " ";

            if(c.get(Calendar.HOUR_OF_DAY) > 9) timeTxt += c.get(Calendar.HOUR_OF_DAY) + ":";
            else timeTxt += "0" + c.get(Calendar.HOUR_OF_DAY) + ":";

            if(c.get(Calendar.MINUTE) > 9) timeTxt += c.get(Calendar.MINUTE) + ":";
            else timeTxt += "0" + c.get(Calendar.MINUTE) + ":";

            if(c.get(Calendar.SECOND) > 9) timeTxt += c.get(Calendar.SECOND);
            else timeTxt += "0" + c.get(Calendar.SECOND);

            lastVisitTxt.setText(timeTxt);
        }

        // A count of zero hides the field; otherwise it shows the count followed by " - ", so 7
        // becomes "7 - ".
        if(getChild(groupPosition, childPosition).visitCount == 0)
        {
            hitCountTxt.setVisibility(View.GONE);
        }
        else
        {
            hitCountTxt.setVisibility(View.VISIBLE);
            hitCountTxt.setText(getChild(groupPosition, childPosition).visitCount + " - ");
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
