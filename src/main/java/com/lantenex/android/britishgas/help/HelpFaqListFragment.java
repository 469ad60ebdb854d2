/*
 * Lists the top-level FAQ categories parsed from static help JSON and opens
 * HelpFAQQuestionListActivity for the tapped category. onCreateView reads the login flag from the
 * fragment arguments and wires the list click. onActivityCreated then starts LoadFaqsTask. The
 * task shows a progress view, parses the JSON off the main thread and fills the list back on the
 * UI thread. The listView field is shared between the view setup and the task, so the task has to
 * start after onCreateView has run.
 */
package com.lantenex.android.britishgas.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.help.dto.FAQCategory;
import com.lantenex.android.britishgas.help.dto.FAQChildren;
import com.lantenex.android.britishgas.helpjson.HelpJsonParser;
import com.lantenex.android.britishgas.helpjson.HelpParser;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import java.util.List;

import org.json.JSONException;

public final class HelpFaqListFragment extends Fragment {

    private ListView listView;
    private ListAdapter adapter;
    private boolean loginPage = false;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // The pager adapter in HelpActivity sets this Bundle for both of its pages; if the key is
        // absent, Bundle.getBoolean returns false.
        loginPage = getArguments().getBoolean("login_page_tile_identifier");
        View v = layoutInflater.inflate(R.layout.fragment_help_faq_list, parent, false);
        listView = (ListView) v.findViewById(R.id.list);

        // setOverscrollHeader and setOverscrollFooter exist only from Gingerbread, so older
        // versions turn off the fading edge instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            listView.setFadingEdgeLength(0);
        } else {
            listView.setOverscrollHeader(null);
            listView.setOverscrollFooter(null);
        }
        
        com.appdynamics.eumagent.runtime.c.a(listView, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, final int index, long id) {
                final FAQCategory category = (FAQCategory) adapterView.getAdapter().getItem(index);
                if (category != null) {
                    Intent questionListIntent = new Intent(getActivity(), HelpFAQQuestionListActivity.class);
                    // Bundles the category's questions with its title under FaqChildExtra, which
                    // the question list reads back.
                    questionListIntent.putExtra("FaqChildExtra", new FAQChildren(category.getChildren(), category.getTitle()));
                    questionListIntent.putExtra("login_page_tile_identifier", loginPage);
                    startActivityForResult(questionListIntent, 1);
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated follows onCreateView, so listView is already set when onPreExecute
        // hides it.
        new LoadFaqsTask().execute();
    }

    private final class LoadFaqsTask extends AsyncTask<Void, Void, List<FAQCategory>> {

        private View progressView;
        private FragmentActivity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity = getActivity();
            // Looked up in the activity's view hierarchy rather than the fragment's, so
            // helpProgress must exist in the hosting layout or the next line fails.
            progressView = activity.findViewById(R.id.helpProgress);
            progressView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected List<FAQCategory> doInBackground(final Void... params) {
            return loadFaqs();
        }

        private List<FAQCategory> loadFaqs() {
            // Stays null when parsing throws, which makes onPostExecute skip filling the list.
            List<FAQCategory> categories = null;
            HelpParser parser;
            parser = HelpJsonParser.getInstance();
            try {
                categories = parser.parseFaqs(JsonContentHelper.readStaticContent(activity));
            } catch (JSONException e) {
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
            return categories;
        }

        @Override
        protected void onPostExecute(final List<FAQCategory> result) {
            super.onPostExecute(result);

            // getActivity() is null if the fragment was detached while parsing ran; then no
            // adapter is set and nothing is tracked.
            if (result != null && getActivity() != null) {
                adapter = new HelpSectionAdapter(getActivity(), result);
                listView.setAdapter(adapter);

                OmnitureTracker.trackPage(getActivity(), getString(R.string.help_and_advice_freq_question_1), getString(R.string.help_and_advice));
            }
            // Runs whether or not loading succeeded, so a failed parse ends with the progress
            // hidden and an empty list shown.
            listView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }
}
