/*
 * Shows a two-section filter screen, active items first and the rest below, for either topic
 * keywords or session types, picked by the "filterType" argument. Selection state is shared
 * through the lists in Costanti. showKeywords or showListSessionType copies those entries into
 * this fragment's active and inactive lists for AdapterSectionFilter. Apply writes the active list
 * back onto the shared entries by id, and Reset clears every shared flag; both then call the
 * listener. The listener must be set before either button is tapped, because both call it
 * directly.
 */
package com.brivenor.eso;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivenor.eso.adapter.AdapterSectionFilter;
import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.obj.Section;
import com.brivenor.eso.obj.SessionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentFilterDetails  extends Fragment {

    private static String TAG = "FRAGMENT_FILTER_DETAILS";
    RecyclerView recyclerView;
    ProgressBar progress_filter_details;
    ImageView imgHeaderClose, imgHeaderFilter, imgHeaderLeftBack, imgMenu;

    RelativeLayout rContentDettFilterApply;
    RelativeLayout rContentFilterDettReset;

    /**
     * Only "TOPIC" and "SESSION_TYPE" are acted on. With any other value no list is built, Apply
     * only calls the listener, and Reset does nothing.
     */
    String filterType = "";

    /**
     * These hold copies of the shared keywords, split by selection. Apply reads lKeyActive to
     * decide which shared ids end up selected.
     */
    ArrayList<Keywords> lKeyActive = new ArrayList<Keywords>();
    ArrayList<Keywords> lKeyInactive = new ArrayList<Keywords>();

    /**
     * Index 0 is the active section and index 1 the inactive one; the adapter gets this list in
     * that order.
     */
    List<Section> lSectionsTopic = new ArrayList<Section>();

    /**
     * Copies of the shared session types, split by selection. Apply reads lTypeActive the same way
     * as lKeyActive.
     */
    ArrayList<SessionType> lTypeActive = new ArrayList<SessionType>();
    ArrayList<SessionType> lTypeInactive = new ArrayList<SessionType>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_filter_details, container, false);
        Bundle bundle = getArguments();
        if(bundle != null) {
            // Read here so that onViewCreated can choose which list to build and what the buttons
            // do.
            filterType = bundle.getString("filterType");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header icons are looked up in the whole window rather than in this fragment's view,
        // as they sit outside the inflated layout.
        View rootView  = getActivity().getWindow().getDecorView().getRootView();
        imgHeaderClose = rootView.findViewById(R.id.imgHeaderClose);
        imgHeaderFilter = rootView.findViewById(R.id.imgHeaderFilter);
        imgHeaderLeftBack = rootView.findViewById(R.id.imgHeaderLeftBack);
        imgMenu = rootView.findViewById(R.id.imgMenu);

        progress_filter_details = view.findViewById(R.id.progress_filter_details);
        recyclerView = view.findViewById(R.id.sectioned_recycler_view);
        rContentDettFilterApply = view.findViewById(R.id.rContentDettFilterApply);
        rContentFilterDettReset = view.findViewById(R.id.rContentFilterDettReset);

        // This swaps the menu icon for a back arrow while the screen is open; goBack swaps them
        // back.
        imgMenu.setVisibility(View.GONE);
        imgHeaderLeftBack.setVisibility(View.VISIBLE);
        imgHeaderLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        rContentDettFilterApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "rContentDettFilterApply");
                if(filterType.equals("SESSION_TYPE")) {
                    getActiveType();
                }else if(filterType.equals("TOPIC")){
                    getActiveKeywords();
                }

                // This runs after the shared list has been updated, so the host sees the new
                // selection when notified.
                onApplyFilterDetailsListner.onApplyFilterDetailsListner();
            }
        });

        rContentFilterDettReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "rContentFilterDettReset");
                if(filterType.equals("SESSION_TYPE")) {
                    resetFilterSessionType();
                }else if(filterType.equals("TOPIC")){
                    resetFilterTopic();
                }
            }
        });

        getFilter();
    }

    /**
     * First clears every shared session type, then marks each shared entry whose id matches an
     * entry in lTypeActive. For example, with shared ids 1, 2 and 3 where 2 is selected and
     * lTypeActive holding only id 3, only 3 ends up selected. An empty lTypeActive leaves nothing
     * selected.
     */
    private void getActiveType() {
        for (SessionType sessionType : Costanti.L_SESSION_TYPE) {
            sessionType.setSelected(false);
        }
        if(lTypeActive!= null && lTypeActive.size() >0){
            for(SessionType sessionType : lTypeActive){
                int id = sessionType.getId();
                for (SessionType session : Costanti.L_SESSION_TYPE) {
                    if(session.getId() == id){
                        session.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Same steps as getActiveType, applied to the shared keywords and lKeyActive. Every shared
     * entry with a matching id is marked, not just the first one.
     */
    private void getActiveKeywords() {
        for (Keywords keyword : Costanti.L_KEYWORDS) {
            keyword.setSelected(false);
        }
        if(lKeyActive!= null && lKeyActive.size() >0){
            for(Keywords keyword : lKeyActive){
                int id = keyword.getId();
                for (Keywords key : Costanti.L_KEYWORDS) {
                    if(key.getId() == id){
                        key.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Restores the header icons, then pops the last fragment from Costanti.myFragList and commits
     * a transaction that removes it. The entry leaves the list before the commit, and any
     * exception from the transaction is printed and swallowed. With an empty list only the icons
     * change.
     */
    private void goBack() {
        imgMenu.setVisibility(View.VISIBLE);
        imgHeaderLeftBack.setVisibility(View.GONE);
        Log.d(TAG, "goBack");
        if(Costanti.myFragList != null && Costanti.myFragList.size() > 0){
            Fragment fragment = Costanti.myFragList.get(Costanti.myFragList.size()-1);
            if(fragment != null) {
                Costanti.myFragList.remove(fragment);
                if (getActivity().getSupportFragmentManager()!=null) {
                    try {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Clears the selected flag on every shared session type and notifies the listener. The lists
     * shown on this screen are not rebuilt here.
     */
    private void resetFilterSessionType() {
        if(Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size() > 0){
            for(SessionType sessionType : Costanti.L_SESSION_TYPE){
                sessionType.setSelected(false);
            }
        }
        onApplyFilterDetailsListner.onApplyFilterDetailsListner();
    }

    /**
     * Does the same as resetFilterSessionType, but for the shared keywords.
     */
    private void resetFilterTopic() {
        if(Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size() > 0){
            for(Keywords keywords : Costanti.L_KEYWORDS){
                keywords.setSelected(false);
            }
        }
        onApplyFilterDetailsListner.onApplyFilterDetailsListner();
    }

    /**
     * Called once from onViewCreated. It builds the list that matches filterType.
     */
    private void getFilter() {
        if(filterType.equals("TOPIC")) {
            showKeywords();
        }else if(filterType.equals("SESSION_TYPE")) {
            showListSessionType();
        }
    }

    /**
     * Rebuilds both lists from scratch, copying each shared entry with the copy constructor so the
     * displayed items are separate objects. If the shared list is null or empty, no adapter is set
     * and the progress bar stays as it is.
     */
    private void showListSessionType() {
        lTypeInactive = new ArrayList<SessionType>();
        lTypeActive = new ArrayList<SessionType>();

        if(Costanti.L_SESSION_TYPE != null && Costanti.L_SESSION_TYPE.size() > 0) {
            for(SessionType sessionType : Costanti.L_SESSION_TYPE){
                if(sessionType.isSelected()) {
                    SessionType sessioneType = new SessionType(sessionType);
                    lTypeActive.add(sessioneType);
                }else{
                    SessionType sessioneType = new SessionType(sessionType);
                    lTypeInactive.add(sessioneType);
                }
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // The active section's title comes from R.string.filteredTopic for both filter kinds.
            Section sectionActiveType = new Section(getResources().getString(R.string.filteredTopic));
            sectionActiveType.setAllSessionTypeInSection(lTypeActive);

            Section sectionInactiveType = new Section(getResources().getString(R.string.filterBy));
            sectionInactiveType.setAllSessionTypeInSection(lTypeInactive);

            // Both lists are sorted by name, ignoring case, after they are given to their
            // sections. Keywords are not sorted and keep the shared list's order.
            Collections.sort(lTypeActive, new Comparator<SessionType>() {
                @Override
                public int compare(SessionType value1, SessionType value2) {
                    return value1.getName().compareToIgnoreCase(value2.getName());
                }
            });

            Collections.sort(lTypeInactive, new Comparator<SessionType>() {
                @Override
                public int compare(SessionType value1, SessionType value2) {
                    return value1.getName().compareToIgnoreCase(value2.getName());
                }
            });

            lSectionsTopic = new ArrayList<Section>();
            lSectionsTopic.add(sectionActiveType);
            lSectionsTopic.add(sectionInactiveType);
            AdapterSectionFilter adapter = new AdapterSectionFilter(getActivity().getApplicationContext(), lSectionsTopic);
            recyclerView.setAdapter(adapter);

            // The progress bar is hidden only after an adapter has been set.
            if(progress_filter_details != null && progress_filter_details.getVisibility() == View.VISIBLE){
                progress_filter_details.setVisibility(View.GONE);
            }
        }
    }

    private void showKeywords() {
        lKeyInactive = new ArrayList<Keywords>();
        lKeyActive = new ArrayList<Keywords>();

        if (Costanti.L_KEYWORDS != null && Costanti.L_KEYWORDS.size() > 0) {
            for (Keywords keyword : Costanti.L_KEYWORDS) {
                // A keyword counts as active if it is selected, or if LIST_ACTIVE equals
                // LIST_FAVOURITE and the keyword is a favourite. So in favourites mode an
                // unselected favourite is shown as active, and a later Apply turns it into a
                // selected keyword.
                if (keyword.isSelected() || (Costanti.LIST_ACTIVE.equals(Costanti.LIST_FAVOURITE)&&keyword.isFavourite())) {
                    Keywords key = new Keywords(keyword);
                    lKeyActive.add(key);
                } else {
                    Keywords key = new Keywords(keyword);
                    lKeyInactive.add(key);
                }
            }

            // This mirrors the session-type path, except that the sections are filled with
            // setAllItemsInSection.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            Section sectionActiveTopic = new Section(getResources().getString(R.string.filteredTopic));
            sectionActiveTopic.setAllItemsInSection(lKeyActive);

            Section sectionInactiveTopic = new Section(getResources().getString(R.string.filterBy));
            sectionInactiveTopic.setAllItemsInSection(lKeyInactive);

            lSectionsTopic = new ArrayList<Section>();
            lSectionsTopic.add(sectionActiveTopic);
            lSectionsTopic.add(sectionInactiveTopic);
            AdapterSectionFilter adapter = new AdapterSectionFilter(getActivity().getApplicationContext(), lSectionsTopic);
            recyclerView.setAdapter(adapter);

            if(progress_filter_details!= null && progress_filter_details.getVisibility() == View.VISIBLE){
                progress_filter_details.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The host registers its callback here. Apply and Reset both call it without a null check.
     */
    public void setOnApplyFilterDetailsListner(OnApplyFilterDetailsListner onApplyFilterDetailsListner) {
        this.onApplyFilterDetailsListner = onApplyFilterDetailsListner;
    }

    OnApplyFilterDetailsListner onApplyFilterDetailsListner;

    /**
     * The callback takes no arguments, so the receiver has to read the updated selection from the
     * shared Costanti lists.
     */
    public interface OnApplyFilterDetailsListner{
        public void onApplyFilterDetailsListner();
    }
}
