/*
 * Shows a dialog listing every activity that accepts a plain-text ACTION_SEND, then launches the
 * one the user picks. createShareDialog queries the package manager, lets an optional filter
 * replace the list, and shows the list through ShareIntentListAdapter. On a tap it builds an
 * explicit intent for the chosen activity, passes it to the optional ShareActionListener to add
 * extras, then starts it. share uses this with no filter and fills in program text chosen by the
 * target's package name.
 */
package com.ralnoren.android.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramURL;
import com.ralnoren.android.ui.widget.ViewCache;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    /**
     * Shows a share dialog for the given program. Supports Facebook, email or all other means
     * of sharing.
     */
    public static void share(final Activity context, final ProgramModel programToShare) {
        final Resources resources = context.getResources();

        // Passing null skips filtering, so every share target is listed.
        createShareDialog(context, null, new ShareActionListener() {
            @Override
            public void onClick(ResolveInfo info, Intent intent) {
                // Without a permalink, the link becomes an empty string in the formatted texts,
                // and the Facebook branch adds no text at all.
                ProgramURL url = programToShare.urlWithType("permalink");
                String link = url != null ? url.url : "";

                // Branches are tested in order, so a package whose name contains facebook gets
                // only the bare link, even if its name also ends in mail. This path sets no
                // subject.
                if (info.activityInfo.packageName.contains("facebook")) {
                    AnalyticsHelper.trackEvent(
                            context,
                            "UserSharedProgram",
                            "Facebook",
                            String.format("%s (%s)", programToShare.programTitle, programToShare.programId),
                            null
                    );

                    // Facebook needs the URL, so just put it as extra text
                    if (url != null) {
                        intent.putExtra(Intent.EXTRA_TEXT, url.url);
                    }
                } else if (info.activityInfo.packageName.endsWith("google.android.gm") || info.activityInfo.packageName.endsWith("mail")) {
                    // Reached for packages ending in google.android.gm, such as
                    // com.google.android.gm, or ending in mail. These get the long text, which
                    // adds the short description, plus a subject.
                    AnalyticsHelper.trackEvent(
                            context,
                            "UserSharedProgram",
                            "Email",
                            String.format("%s (%s)", programToShare.programTitle, programToShare.programId),
                            null
                    );

                    String showTimeString = TimeHelper.format(programToShare.programStart,
                            TimeHelper.Format.ONLY_TIME);
                    String showTimeDay = TimeHelper.formatDayForTimestamp(programToShare.programStart, false);
                    // Arguments are title, channel names, start time, start day, short description
                    // and link, and they must match the placeholders of share_text_long in that
                    // order.
                    String text = String.format(resources.getString(R.string.share_text_long),
                            programToShare.programTitle,
                            programToShare.channelNames(),
                            showTimeString,
                            showTimeDay,
                            programToShare.programDescriptionShort,
                            link);

                    intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_text_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                    // Every other target gets the short text, with the same arguments minus the
                    // description, and no analytics event is sent.
                    String showTimeString = TimeHelper.format(programToShare.programStart,
                            TimeHelper.Format.ONLY_TIME);
                    String showTimeDay = TimeHelper.formatDayForTimestamp(programToShare.programStart, false);
                    String text = String.format(resources.getString(R.string.share_text_short),
                            programToShare.programTitle,
                            programToShare.channelNames(),
                            showTimeString,
                            showTimeDay,
                            link);

                    intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_text_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
            }
        });
    }

    /**
     * Creates a share dialog for the given Activity.
     */
    public static void createShareDialog(final Activity context, ShareActivityFilterListener activityFilterListener,
                                         final ShareActionListener actionListener) {
        final Resources resources = context.getResources();
        // The query and each launched intent use the same action and MIME type, so every listed
        // activity accepts the intent that is later started.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");

        // Get the activities which can handle this action
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        // Copied into an ArrayList because the filter takes and returns that type.
        ArrayList<ResolveInfo> resolvedInfos = new ArrayList<ResolveInfo>(activities);

        // Do we need further filtration?
        if (activityFilterListener != null) {
    		// The list the filter returns replaces the query result entirely, so it may drop or
    		// reorder entries.
    		resolvedInfos = activityFilterListener.filter(resolvedInfos);
    	}

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(resources.getString(R.string.share_method_title));

        // The adapter gets an array of the final list, so a dialog position maps straight to the
        // matching entry.
        final ShareIntentListAdapter adapter = new ShareIntentListAdapter(context,
                resolvedInfos.toArray(new ResolveInfo[resolvedInfos.size()]));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ResolveInfo info = adapter.getItem(item);
                // A new explicit intent is built on each tap, aimed at the chosen activity's
                // package and class. This bypasses the system chooser and keeps extras from one
                // tap out of another.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                intent.setType("text/plain");

                if (actionListener != null) {
                    // The listener runs before startActivity, because extras added after the start
                    // would not reach the target.
                    actionListener.onClick(info, intent);
                }

                // The activity is started even with no listener, in which case the target gets an
                // intent with no text.
                context.startActivity(intent);
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Adapter for share intents. Each share intent is a different app.
     */
    private static class ShareIntentListAdapter extends ArrayAdapter<ResolveInfo> {
        /**
         * Both are taken from the Activity once and used for every row.
         */
        private LayoutInflater layoutInflater;
        private PackageManager packageManager;

        public ShareIntentListAdapter(Activity context, ResolveInfo[] resolveInfos) {
            super(context, R.layout.list_share, resolveInfos);

            layoutInflater = context.getLayoutInflater();
            packageManager = context.getPackageManager();
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            ViewCache cache;

            // A newly inflated row stores a ViewCache in its tag, and a recycled row takes that
            // cache back from its tag.
            if (rowView == null) {
                rowView = layoutInflater.inflate(R.layout.list_share, null);

                cache = new ViewCache(rowView);
                rowView.setTag(cache);
            } else {
                cache = (ViewCache) rowView.getTag();
            }

            // The label and icon come from the owning application, not the particular activity, so
            // two share activities of one app show the same row.
            ResolveInfo resolveInfo = getItem(position);

            // Set the app name
            ((TextView) cache.getById(R.id.share_text))
                    .setText(resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString());

            // Set the app icon
            ((ImageView) cache.getById(R.id.share_image))
                    .setImageDrawable(resolveInfo.activityInfo.applicationInfo.loadIcon(packageManager));

            return rowView;
        }
    }

    /**
     * Callback when the user selected an item in the share dialog.
     */
    public interface ShareActionListener {
        /**
         * Called on the dialog tap with the not-yet-started intent. Extras added to it here reach
         * the chosen app.
         */
        void onClick(ResolveInfo selectedResolveInfo, Intent shareIntent);
    }
    
    /**
     * Callback for filtering share options
     *
     */
    public interface ShareActivityFilterListener {
    	/**
    	 * Filter some options
    	 * 
    	 * @param options The original share options
    	 * @return The filtered share options
    	 */
    	ArrayList<ResolveInfo> filter(ArrayList<ResolveInfo> options);
    }
}
