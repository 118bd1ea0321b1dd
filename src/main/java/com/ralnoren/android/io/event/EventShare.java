/*
 * Handles "share/[target]/[encoded text]" paths by opening a share dialog narrowed to apps for one
 * target. readUrlComponents lowercases the target and URL-decodes the text. executeWithContext
 * goes on only for "twitter", "sms" or "email" and hands ShareHelper a filter that keeps
 * activities whose package name fits that target. The shareListener field then adds the decoded
 * text to the chosen app's intent as EXTRA_TEXT.
 */
package com.ralnoren.android.io.event;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.util.ShareHelper;
import com.ralnoren.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class EventShare extends Event {

  private String target;
  private String text;

  public EventShare(String[] urlComponents) {
    super(urlComponents);
  }

  public static boolean canReadUrlComponents(String[] urlComponents) {
    // Example:
    // share/[twitter/sms/email]/[encoded share text]
    return null != urlComponents
        && urlComponents.length >= 3
        && urlComponents[0].equals("share");
  }

  @Override public void executeWithContext(AbstractBaseFragment fragment) {
    if (null == fragment || !fragment.isAdded() || null == fragment.getActivity()) {
      return;
    }

    // text stays null when the third part was empty or decoding failed, so no dialog opens.
    if (null == target || null == text) {
      return;
    }

    if (!target.equals("twitter")
        && !target.equals("sms")
        && !target.equals("email")) {
      return;
    }

    ShareHelper.createShareDialog(
        fragment.getActivity(),
        new ShareHelper.ShareActivityFilterListener() {
          // Returns a new list holding only the matching activities from input; it is empty when
          // no package name fits.
          @Override public ArrayList<ResolveInfo> filter(ArrayList<ResolveInfo> input) {
            ArrayList<ResolveInfo> output = new ArrayList<>();
            // Filter activities by the package name (hacky)
            for (ResolveInfo ri : input) {
              if (EventShare.this.target.equals("twitter")){
                if (ri.activityInfo.packageName.contains("twitter")) {
                  output.add(ri);
                }
              } else if (EventShare.this.target.equals("sms")) {
                // A substring test, so any package name containing "mms" or "sms" anywhere passes.
                if (ri.activityInfo.packageName.contains("mms") || ri.activityInfo.packageName.contains("sms")) {
                  output.add(ri);
                }
              } else if (EventShare.this.target.equals("email")) {
                // Unlike the other targets, this tests the end of the package name.
                if (ri.activityInfo.packageName.endsWith("google.android.gm") || ri.activityInfo.packageName.endsWith("mail")) {
                  output.add(ri);
                }
              }
            }
            return output;
          }
        },
        shareListener
    );
  }

  @Override public void readUrlComponents(String[] urlComponents) {
    if (null != urlComponents && urlComponents.length >= 3) {
      // Target
      target = urlComponents[1];
      if (null != target) {
        // Lowercasing lets "SMS" or "Email" pass the lowercase checks in executeWithContext.
        target = target.toLowerCase();
      }

      // Decode text
      String encodedShareText = urlComponents[2];

      try {
        if (null != encodedShareText && encodedShareText.length() > 0) {
          // Example: "Hello%20world+there" decodes to "Hello world there", since URLDecoder turns
          // both %20 and + into spaces.
          text = URLDecoder.decode(encodedShareText, "UTF-8");
        }
      } catch (UnsupportedEncodingException e) {
        Logger.e("EventShare :: readUrlComponents :: Failed to decode url string.", e);
      }
    }
  }

  private ShareHelper.ShareActionListener shareListener = new ShareHelper.ShareActionListener() {
    // Runs when the user picks an app, so it reads text as readUrlComponents left it at that
    // moment.
    @Override public void onClick(ResolveInfo appInfo, Intent shareIntent) {
      // Add text to message
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    }
  };
}
