package com.melvarel.sdk;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the in-app contents of a category and type, one under the other: the title, then the
 * body as HTML, image or web page by type, then the links as buttons. Each shown content counts as
 * opened.
 */
public class SMInAppContentListFragment extends SMInAppContentFragment {

    /**
     * @param type     The type of the contents to show.
     * @param category The category of the contents to show.
     * @param count    How many contents to show at most.
     * @return The fragment, to embed in an activity or to show full screen.
     */
    public static SMInAppContentListFragment newInstance(SMContentType type, String category, int count) {
        SMInAppContentListFragment fragment = new SMInAppContentListFragment();
        initialiseFragment(fragment, type, category, count);
        return fragment;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_sm_in_app_content, container, false);
        executeRefresh(view);
        return view;
    }

    @Override
    void executeRefresh(View view) {
        LinearLayout contentContainer = view.findViewById(R.id.sm_content_container);
        contentContainer.removeAllViews();

        if (contents == null) {
            return;
        }

        Context context = view.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (SMInAppContent content : contents) {
            TextView titleView = new TextView(context);
            titleView.setText(content.title);
            contentContainer.addView(titleView);

            contentContainer.addView(getContentView(context, content));

            if (content.links != null) {
                for (SMLink link : content.links) {
                    contentContainer.addView(getButtonFactory().createButton(context, R.layout.sm_dialog_button, inflater, link, content, null));
                }
            }

            sendOpenEvent(content);
        }
    }

    View getContentView(Context context, SMInAppContent content) {
        if (content.type == SMContentType.Image && content.image != null) {
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(content.image);
            return imageView;
        }

        SMWebView webView = new SMWebView(context);
        if (content.type == SMContentType.Image) {
            webView.loadImage(content.body);
        } else if (content.type == SMContentType.Html) {
            webView.loadData(Base64.encodeToString(content.body.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        } else {
            webView.loadUrl(content.body);
        }
        return webView;
    }
}
