/*
 * Lets the user pick which installed activity should handle one or more intents.
 * ResolverListCreator queries the package manager for each intent, merges the results as a union
 * or an intersection, drops excluded activity class names, and collapses a multi-entry list to a
 * preferred default when one matches. onCreate dismisses at once for zero or one candidate and
 * otherwise lists the candidates. A row click stores its ResolveInfo, clears the canceled flag and
 * dismisses, after which callers read getResult and isCanceled.
 */
package com.elterix.contacts.android.activities.multicompose;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.elterix.contacts.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class ActivityChooserDialog extends AlertDialog
{
    /**
     * Without a creator, one is built around the single intent. The AGGREGATE mode given then has
     * no effect, because getResolverList queries a lone intent directly.
     */
    public ActivityChooserDialog(Context context, Intent intent, ResolverListCreator resolverListCreator, HashSet<String> excludeList, PackageManager packageManager)
    {
        super(context);
        mIntent = intent;
        mExcludeList = excludeList;
        mPackageManager = packageManager;

        if (resolverListCreator != null)
        {
            mResolverListCreator = resolverListCreator;
        }
        else
        {
            List<Intent> allIntents = new LinkedList<Intent>();
            allIntents.add(intent);
            mResolverListCreator = new ResolverListCreator(allIntents, ResolverListCreator.AGGREGATE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chooser_dialog);
        // Candidates are resolved here, when the dialog is created, not in the constructor.
        final List<ResolveInfo> resolveInfoList = mResolverListCreator.getResolverList(mExcludeList, mPackageManager);

        // Nothing can handle the intent: dismiss with a null result, which still clears the
        // canceled flag. Posted like the single candidate below, as a dismiss inside onCreate,
        // before the dialog shows, does nothing.
        if (resolveInfoList.size() == 0)
        {
            new Handler().post(new Runnable() {
                public void run() {
                    setResultAndDismiss(null);
                }
            });
        }
        else if (resolveInfoList.size() == 1)
        {
            // A single candidate is chosen without showing the list, and is posted for the same
            // reason as the empty case.
            new Handler().post(new Runnable() {
                public void run() {
                    setResultAndDismiss(resolveInfoList.get(0));
                }
            });
        }
        else {
            ListView list = (ListView) findViewById(R.id.activity_chooser_dialog_list);
            if (list != null) {
                // Each row gets the shared click listener, which reads the ResolveInfo stored as
                // the row's tag.
                list.setAdapter(new ResolveInfoAdapter(getContext(), resolveInfoList, mPackageManager, mItemClickListener));
            }
        }
    }

    /**
     * Builds the candidate list for a set of intents. The mode matters only with more than one
     * intent: INTERSECT_ONLY keeps activities that handle every intent, and any other value unions
     * them.
     */
    public static class ResolverListCreator
    {
        public static final int INTERSECT_ONLY  = 1;
        public static final int AGGREGATE       = 2;

        public ResolverListCreator(List<Intent> intents, int mode)
        {
            mAllIntents = intents;
            mSelectedMode = mode;
        }

        /**
         * After merging, a list with several entries is checked against the preferred default
         * activities, matched by package name joined to class name, so "p" + "p.Main" gives
         * "pp.Main". The first candidate in list order that matches replaces the whole list, and
         * the dialog then picks it automatically.
         */
        public List<ResolveInfo> getResolverList(HashSet<String> excludeList, PackageManager packageManager)
        {
            List<ResolveInfo> resolveInfoList;
            if (mAllIntents.size() == 1)
            {
                resolveInfoList = getResolveInfoList(mAllIntents.get(0), excludeList, packageManager);
            }
            else if (mSelectedMode == INTERSECT_ONLY)
            {
                resolveInfoList = getResolverListIntersect(mAllIntents, excludeList, packageManager);
            }
            else
            {
                resolveInfoList = getResolverListAggregate(mAllIntents, excludeList, packageManager);
            }

            if (resolveInfoList.size() > 1)
            {
                //Get the preferred list in case we want to filter further
                List<IntentFilter> outFilters = new LinkedList<IntentFilter>();
                List<ComponentName> outActivities = new LinkedList<ComponentName>();

                // A null package name asks for the preferred activities of all packages.
                packageManager.getPreferredActivities(outFilters, outActivities, null);

                HashSet<String> allPreferedActivities = new HashSet<String>();

                for (ComponentName componentName: outActivities)
                {
                    allPreferedActivities.add(componentName.getPackageName() + componentName.getClassName());
                }

                for (ResolveInfo info: resolveInfoList)
                {
                    if (info.activityInfo != null && (allPreferedActivities.contains(info.activityInfo.packageName + info.activityInfo.name)))
                    {
                        // The loop breaks right after changing the list it iterates; continuing
                        // would make the for-each iterator throw.
                        resolveInfoList.clear();
                        resolveInfoList.add(info);
                        break;
                    }
                }
            }
            return resolveInfoList;
        }

        /**
         * Exclusion matches activityInfo.name, the class name, not the package. With a null
         * exclude list the package manager's list is returned as it is; otherwise entries lacking
         * activityInfo or a name are dropped as well.
         */
        private List<ResolveInfo> getResolveInfoList(Intent intent, HashSet<String> excludeList, PackageManager packageManager)
        {
            List<ResolveInfo> unfilteredResolveInfoList = packageManager.queryIntentActivities(intent, 0);
            List<ResolveInfo> filteredResolveInfoList = unfilteredResolveInfoList;

            if (excludeList != null)
            {
                filteredResolveInfoList = new LinkedList<ResolveInfo>();
                for (ResolveInfo info: unfilteredResolveInfoList)
                {
                    if ((info.activityInfo != null) &&
                            (info.activityInfo.name != null))
                    {
                        if (!excludeList.contains(info.activityInfo.name))
                            filteredResolveInfoList.add(info);
                    }
                }
            }
            return filteredResolveInfoList;
        }

        /**
         * Counts how many query results contain each activity class name and adds the entry when
         * its count reaches the number of intents. For example, with three intents and activity X
         * in each result, the counts go 1, 2, 3 and X is added on the third, using the ResolveInfo
         * from the last query. The class name is the only key, so the same class name in two
         * packages counts together.
         */
        private List<ResolveInfo> getResolverListIntersect(List<Intent> intents, HashSet<String> excludeList, PackageManager packageManager)
        {
            List<ResolveInfo> finalfilteredResolveInfoList = new LinkedList<ResolveInfo>();
            HashMap<String, Integer> activityNameToCountMap = new HashMap<String, Integer>();

            for (Intent intent: intents)
            {
                List<ResolveInfo> unfilteredResolveInfoList = packageManager.queryIntentActivities(intent, 0);
                for (ResolveInfo info: unfilteredResolveInfoList)
                {
                    if ((info.activityInfo != null) &&
                            (info.activityInfo.name != null))
                    {
                        if (activityNameToCountMap.containsKey(info.activityInfo.name)) {
                            int newCount = activityNameToCountMap.get(info.activityInfo.name) + 1;
                            activityNameToCountMap.put(info.activityInfo.name, newCount);
                            if ((newCount == intents.size()) && ((excludeList == null) || !excludeList.contains(info.activityInfo.name))) {
                                finalfilteredResolveInfoList.add(info);
                            }
                        } else {
                            activityNameToCountMap.put(info.activityInfo.name, 1);
                        }
                    }
                }
            }

            return finalfilteredResolveInfoList;
        }

        /**
         * Takes the union in intent order: the first entry seen for each class name is kept and
         * later duplicates are skipped. An excluded name is never marked as seen, so it is tested
         * again and rejected on each occurrence.
         */
        private List<ResolveInfo> getResolverListAggregate(List<Intent> intents, HashSet<String> excludeList, PackageManager packageManager)
        {
            HashSet<String> seenInfo = new HashSet<String>();
            List<ResolveInfo> finalfilteredResolveInfoList = new LinkedList<ResolveInfo>();
            for (Intent intent: intents)
            {
                List<ResolveInfo> unfilteredResolveInfoList = packageManager.queryIntentActivities(intent, 0);
                for (ResolveInfo info: unfilteredResolveInfoList)
                {
                    if ((info.activityInfo != null) &&
                            (info.activityInfo.name != null))
                    {
                        if (!seenInfo.contains(info.activityInfo.name)) {
                            if ((excludeList == null) || !excludeList.contains(info.activityInfo.name)) {
                                finalfilteredResolveInfoList.add(info);
                                seenInfo.add(info.activityInfo.name);
                            }
                        }
                    }
                }
            }

            return finalfilteredResolveInfoList;
        }

        private final int mSelectedMode;
        private List<Intent> mAllIntents;
    }

    /**
     * Null until a candidate is chosen, and also after an automatic dismissal with no candidates.
     */
    public ResolveInfo getResult()
    {
        return mResult;
    }

    public Intent getIntent()
    {
        return mIntent;
    }

    /**
     * Stays true if the dialog is closed any way other than setResultAndDismiss, such as back or
     * an outside touch.
     */
    public boolean isCanceled()
    {
        return mCanceled;
    }

    /**
     * The result and the flag are set before dismiss, so dismiss handling sees the final values.
     */
    private void setResultAndDismiss(ResolveInfo result)
    {
        mResult = result;
        mCanceled = false;
        dismiss();
    }


    /**
     * A row whose tag is not set is ignored; tags are set in ResolveInfoAdapter.getView.
     */
    private final View.OnClickListener mItemClickListener =
            new View.OnClickListener() {

                public void onClick(View view)
                {
                    ResolveInfo tag = (ResolveInfo) view.getTag();

                    if (tag != null)
                        setResultAndDismiss(tag);
                }
            };

    /**
     * Row text comes from the labels list handed to ArrayAdapter, while the icon and tag come from
     * mResolveInfoList. Both are built from the same list in the same order, so one position
     * indexes both.
     */
    private static class ResolveInfoAdapter extends ArrayAdapter<String>
    {
        public ResolveInfoAdapter(Context context, List<ResolveInfo> resolveInfoList, PackageManager packageManager, View.OnClickListener itemClickListener)
        {
            super(context,
                    R.layout.activity_chooser_dialog_row,
                    R.id.activity_chooser_dialog_row_text,
                    getListOfResolveInfoStrings(resolveInfoList, packageManager));
            mResolveInfoList = resolveInfoList;
            mPackageManager = packageManager;
            mItemClickListener = itemClickListener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);

            ResolveInfo resolveInfo = mResolveInfoList.get(position);
            // The icon is loaded each time a row is bound, recycled views included.
            Drawable drawable = resolveInfo.loadIcon(mPackageManager);

            if (drawable != null)
            {
                ImageView imageView = (ImageView) view.findViewById(R.id.activity_chooser_dialog_row_image);
                if (imageView != null)
                    imageView.setImageDrawable(drawable);
            }

            view.setTag(resolveInfo);
            view.setOnClickListener(mItemClickListener);

            return view;
        }

        private static List<String> getListOfResolveInfoStrings(List<ResolveInfo> resolveInfoList, PackageManager packageManager)
        {
            List<String> strings = new LinkedList<String>();

            for (ResolveInfo resolveInfo: resolveInfoList)
            {
                strings.add(resolveInfo.loadLabel(packageManager).toString());
            }

            return strings;
        }

        private final List<ResolveInfo> mResolveInfoList;
        private final PackageManager mPackageManager;
        private final View.OnClickListener mItemClickListener;

    }

    private ResolveInfo mResult;
    /**
     * Starts true, so a dialog closed without a choice reads as canceled.
     */
    private boolean mCanceled = true;

    private final HashSet<String> mExcludeList;
    private final Intent mIntent;
    private final ResolverListCreator mResolverListCreator;
    private final PackageManager mPackageManager;
}
